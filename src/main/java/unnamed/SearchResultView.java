package unnamed;

import com.nokia.mid.appl.search.ResultsListener;
import com.nokia.mid.appl.search.SearchCore;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.SearchManager;
import com.nokia.mid.appl.search.plugins.SearchResult;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class SearchResultView
    extends BaseResultView
{
  /**
   * Hash of the last handled command.
   */
  private int lastCommandHash;
  
  private int lastDisplayHash;
  
  public SearchResultView(final SearchCore sc, final SearchManager sm, 
      final ImageLoader iLoader)
  {
    super(sc, 1, sm, iLoader);
    initializing = true;
  }
  
  protected boolean analyticsPending = false;
  
  protected boolean initializing = false;
  
  public SearchResult updateThumb()
  {
    SearchResult r = null;
    if (getFirstVisibleIndex())
    {
      int index = resultList.indexOf(activeResult);
      r = (SearchResult)resultList.elementAt(index + 1);
    }
    if (r == null || r.isValid())
    {
      return r;
    }
    
    SearchResult next = updateThumb();
    
    if (next != null)
    {
      return next;
    }
    if (next == null)
    {
      if (resultsAdapter.getTotalCount() > r.getOrdinal())
      {
        return null;
      }
      
      return getLastVisibleIndex();
    }
    
    return null;
  }

  public SearchResult getLastVisibleIndex()
  {
    SearchResult r2 = null;
    if (setItemWidths())
    {
      int index2 = resultList.indexOf(activeResult);
      r2 = (SearchResult)resultList.elementAt(index2 - 1);
    }
    if (r2 == null || r2.isValid())
    {
      return r2;
    }
    
    SearchResult result = getLastVisibleIndex();
    if (result != null)
    {
      return result;
    }
    if (result == null && resultsAdapter.isListMode())
    {
      return updateThumb();
    }
    
    return null;
  }

  public boolean getFirstVisibleIndex()
  {
    boolean moveUp = false;
    
    if (resultList.indexOf(getCurrentResult()) < resultList.size() - 1)
    {
      moveUp = true;
    }
    
    return moveUp;
  }

  public boolean setItemWidths()
  {
    boolean moveDown = false;
    
    if (resultList.indexOf(getCurrentResult()) > 0)
    {
      moveDown = true;
    }
    
    return moveDown;
  }
  
  /**
   * Builds the title text: the button's label, or the results title with the
   * current position when the label starts with the results info key.
   * @return the title text
   */
  protected String hasFullBorderImages()
  {
    ButtonNode btn = null;
    btn = (ButtonNode)templates.lookupNode(unusedText);
    if (btn == null)
    {
      btn = (ButtonNode)templates.lookupNode("");
      if (btn == null)
      {
        return null;
      }
    }
    
    String s = null;
    if (resultsAdapter != null)
    {
      s = Texts.getInstance().getText(149, null);
      if (resultList != null && resultList.size() > 0)
      {
        int currentIndex = 0;
        
        if (!keepResults)
        {
          currentIndex = getResultNumber(true);
        }
        else if (activeResult != null)
        {
          currentIndex = activeResult.getOrdinal();
        }
        
        if (currentIndex == -1)
        {
          return " ";
        }
        
        int tmpIndex = 0;
        
        tmpIndex = getResultNumber(false);
        
        int totalResults = resultsAdapter.getTotalCount();
        if (totalResults == -1)
        {
          totalResults = tmpIndex;
        }
        s += " (" + currentIndex + "/" + totalResults + ")";
      }
    }
    
    if (btn.getLabel() != null)
    {
      if (btn.getLabel().startsWith(ArrowTextItem.RESULTS_INFO_KEY))
      {
        return s;
      }
      
      return btn.getLabel();
    }
    
    return null;
  }
  
  public void onResultSelected(SearchResult r)
  {
    if (resultList.indexOf(r) < 0 && keepResults)
    {
      resultList.addElement(r);
      return;
    }
    
    ResultTracker.setCurrent(r);
    pendingQueue.removeAllElements();

    String autoIndexingTitle = "";
    
    if (listener == null && !keepResults)
    {
      listener = this;
      keepResults = true;
      
      if (!noResultsFlag)
      {
        autoIndexingTitle = isAutoIndexing(r);
        unusedText = autoIndexingTitle;
        
        setCurrentResult(r);
      }
    }
    
    if (r.getIndex() != resultsAdapter.getFirstIndex())
    {
      pendingQueue.addElement(prevCommand);
    }

    if (r.getIndex()
        + (resultsAdapter.getFirstIndex() == 1 ? 0 : 1) < resultsAdapter.getTotalCount())
    {
      pendingQueue.addElement(nextCommand);
    }

    if (resultList.indexOf(r) < 0)
    {
      resultList.addElement(r);
    }
    else if (!noResultsFlag)
    {
      autoIndexingTitle = isAutoIndexing(r);
      
      if (resultsAdapter.isListMode())
      {
        lastIndex = resultList.indexOf(r);
      }
      else
      {
        lastIndex = r.getIndex();
      }
      setCurrentResult(r);
    }

    if (keepResults && resultList.size() == 0)
    {
      unusedText = autoIndexingTitle;
      lastIndex = r.getIndex();
    }
    else if (!keepResults)
    {
      lastIndex = r.getIndex();
      isAutoIndexing(r);
    }

    if (!keepResults)
    {
      int r_n = 0;
      int r_o = 0;
      int index = lastIndex;

      if (resultsAdapter != null)
      {
        r_n = resultsAdapter.getResultCount();
        r_o = resultsAdapter.getTotalCount();
        
        if (resultsAdapter.getFirstIndex() <= 0)
        {
          index += 1;
        }
      }

      if (r_o == -1)
      {
        r_o = r_n;
      }

      String trbuf = "";

      ButtonNode item = (ButtonNode)templates.lookupNode(unusedText);
      if (item != null)
      {
        String extraInfo = item.getLabel();

        if (extraInfo != null)
        {
          if (extraInfo.indexOf(ArrowTextItem.RESULTS_INFO_KEY) > -1)
          {
            String resultsInfo = Texts.getInstance().getText(148, null)
                + " (" + r.getOrdinal() + "/" + r_o + ")";
            trbuf = TextFormatter.format(TextUtil.replace(extraInfo,
                ArrowTextItem.RESULTS_INFO_KEY, resultsInfo, true));
          }
          else
          {
            trbuf = TextFormatter.format(extraInfo);
          }
        }
      }

      if (r.getOrdinal() != SearchResult.UNSET)
      {
        showText(trbuf, false);
      }
      updateCommands2();
    }
    else if (r.getOrdinal() != SearchResult.UNSET)
    {
      showText(hasFullBorderImages(), false);
    }
    
    layoutItems();

    if (!initializing)
    {
      if (analyticsPending)
      {
        analyticsPending = false;

        Hashtable params = new Hashtable();
        params.put("cmd", "result");
        params.put("country", DeviceInfo.getCountryCode());
        params.put("actionuid", "1");
        params.put("ordnum", "" + r.getOrdinal()); // position of the result
        params.put("pluginuid", getPluginUid());
        params.put("phoneid", DeviceInfo.getImei());
        params.put("APPVERSION", SearchMIDlet.getAppVersion());

        (new AnalyticsThread()).sendRequest(params, false);
      }
    }
    else
    {
      initializing = false;
    }
  }

  protected void updateCommands2()
  {
    BaseItem item = getItem(getSelectedIndex());

    for (int i = 0; i < pendingQueue.size(); i++)
    {
      if (item != null && item.getCommand() != null
          && !item.getCommand().equals(pendingQueue.elementAt(i)))
      {
        showCommand((Command)pendingQueue.elementAt(i), true);
      }
    }

    if (item != null && item.getCommand() != null)
    {
      showCommand(item.getCommand(), true);
    }

    // remove shown commands that are no longer pending
    for (int i = 0; i < shownCommands.size(); i++)
    {
      if (!pendingQueue.contains(shownCommands.elementAt(i))
          && item != null && item.getCommand() != null
          && !item.getCommand().equals(shownCommands.elementAt(i)))
      {
        removeCommand((Command)shownCommands.elementAt(i));
      }
    }
  }

  protected void updateCommands()
  {
    updateCommands2();
  }

  protected void showText(String text, boolean appending)
  {
    if (templates.lookupNode("") == null) // no buttons no text
      return;

    if (text == null)
      return;

    ArrowTextItem ati = ItemBuilder.buildPanel(templates.lookupNode(""), this);
    ati.setText(text);

    int tmpIndex = 1;
    if (resultsAdapter != null)
    {
      if (keepResults && resultsAdapter.isListMode())
      {
        tmpIndex = 0;
      }
      else
      {
        tmpIndex = resultsAdapter.getFirstIndex();
      }
    }

    if (lastIndex == tmpIndex)
    {
      ati.setPrevDisabled(true);
    }

    if (resultsAdapter.isListMode() && keepResults == false
        && getResultNumber(true) == 1)
    {
      ati.setPrevDisabled(true);
    }

    if (resultsAdapter.getTotalCount() <= lastIndex && resultsAdapter.getFirstIndex() == 1
        || ((resultsAdapter.getTotalCount() - 1) <= lastIndex && resultsAdapter
        .getFirstIndex() == 0))
    {
      ati.setNextDisabled(true);
    }

    int i = resultList.indexOf(getCurrentResult());
    if (keepResults && ((resultsAdapter.getTotalCount() - 1) <= i))
    {
      ati.setNextDisabled(true);
    }
    
    if (getItem(0) instanceof ArrowTextItem)
    {
      setItem(0, ati, appending);
    }
    else
    {
      insertItem(0, ati, appending);
    }
  }
  
  public void refresh(boolean navEnabled, boolean keepPosition)
  {
    if (noResultsFlag && keepResults)
    {
      SearchResult r = (SearchResult)resultList.elementAt((resultList.size() - 1));
      unusedText = isAutoIndexing(r);
      if (resultsAdapter.isListMode())
      {
        lastIndex = resultList.indexOf(r);
      }
      else
      {
        lastIndex = r.getIndex();
      }
      
      setCurrentResult(r);
    }
    
    if (!navigator.isActive())
    {
      navigator.activate(keepPosition);
      if (navigator.getOwner() == null)
      {
        navigator.setOwner(this);
      }
    }

    if ((lastIndex != resultsAdapter.getFirstIndex())
        && (pendingQueue.indexOf(prevCommand) == -1))
    {
      pendingQueue.addElement(prevCommand);
    }

    if ((lastIndex < resultsAdapter.getTotalCount())
        && (pendingQueue.indexOf(nextCommand) == -1))
    {
      pendingQueue.addElement(nextCommand);
    }
    
    dirty2 = true;
    showText(hasFullBorderImages(), true);
    
    if (!displayFlag)
    {
      displayFlag = true;
      searchCore.setResultsShown(true);
      searchCore.updateDisplay(false, true);
    }

    if (noResultsFlag)
    {
      noResultsFlag = false;

      if (!keepResults)
      {
        int i = countItems() - 1;
        
        while (!(getItem(i) instanceof ContentItem))
        {
          i--;
          int j = findEnabledItem(i, false);
          selectItem(j, false);
        }
      }
    }
    setScrollOffset(0, false);
    
    layoutItems();
  }

  public String isAutoIndexing(final SearchResult r)
  {
    final Hashtable fields = r.fields;

    Node n2 = null;
    n2 = new Node(101);

    String s = (String)fields.get("nsp:itemExt@type");
    if (s == null)
    {
      s = itemType;
    }
    final String btnNodeString = templates.getTitle(s);

    if (btnNodeString != null)
    {
      setTitle(btnNodeString);
    }

    n2.setItemType(s);
   
    Node templateRoot = findNode(s, templates);
    if(templateRoot != null){
      copyMatching(templateRoot, n2, fields); // n2 is now merged structure
    }else{
      templateRoot = findNode(itemType, templates);
      if(templateRoot != null){
        copyMatching(templateRoot, n2, fields); 
      }
    }
    
    analyticsPending = templateRoot.isSelectable();
    
    addCommandsFor(n2);

    createEditors(n2, r);

    return s;
  }

  protected void addCommandsFor(Node n2)
  {
    if(ItemBuilder.containsType(n2, 104))
    {
      int k = n2.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        Node n3 = n2.getChild(i);
        if(n3.getType() == 104)
        {
          this.addCommandForValue(((ActionHandler)n3).getOpdef(),
                                  null,
                                  (ActionHandler)n3);
          
          this.addCommandForValue(((ActionHandler)n3).getSecondOpdef(),
                                  null,
                                  (ActionHandler)n3);
          
          this.addCommandForValue(((ActionHandler)n3).getThirdOpdef(),
                                  null,
                                  (ActionHandler)n3);
        }
        else if(n3.getType() == 109 && n3.getKey().equals(n2.getKey()))
        {
          for (int j = 0; j < n3.getChildCount(); j++)
          {
            if(n3.getChild(j).getType() == 104)
            {
              this.addCommandForValue(((ActionHandler)n3.getChild(j)).getOpdef(),
                  null,
                  (ActionHandler)n3.getChild(j));

              this.addCommandForValue(((ActionHandler)n3.getChild(j)).getSecondOpdef(),
                  null,
                  (ActionHandler)n3.getChild(j));

              this.addCommandForValue(((ActionHandler)n3.getChild(j)).getThirdOpdef(),
                  null,
                  (ActionHandler)n3.getChild(j));
            }
          }
          
        }
      }
    }
    
    boolean listTypeFound = false;
    
    if (ItemBuilder.containsType(n2, 101))
    {
      listTypeFound = true;
      pendingQueue.addElement(aid1281Command);
      pendingQueue.addElement(aid1282Command);

      int k = n2.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        Node n3 = n2.getChild(i);
        if(n3.getType() == 101)
        {
          if (((ListItem)n3).getTarget() != null)
          {
            pendingQueue.addElement(aid5100Command);
          }          
        }
        else if(n3.getType() == 109 && n3.getKey().equals(n2.getKey()))
        {
          for (int j = 0; j < n3.getChildCount(); j++)
          {
            if(n3.getChild(j).getType() == 101)
            {
              if (((ListItem)n3.getChild(j)).getTarget() != null)
              {
                pendingQueue.addElement(aid5100Command);
              } 
            }
            
          }
          
        }
      }
    }
    
    if (!listTypeFound && ItemBuilder.containsType(n2, 105))
    {
      pendingQueue.addElement(aid1281Command);
      pendingQueue.addElement(aid1282Command);

      int k = n2.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        Node n3 = n2.getChild(i);
        if(n3.getType() == 105)
        {
          if (((ListItem)n3).getTarget() != null)
          {
            pendingQueue.addElement(aid5100Command);
          }          
        }
        else if(n3.getType() == 109 && n3.getKey().equals(n2.getKey()))
        {
          for (int j = 0; j < n3.getChildCount(); j++)
          {
            if(n3.getChild(j).getType() == 105)
            {
              if (((ListItem)n3.getChild(j)).getTarget() != null)
              {
                pendingQueue.addElement(aid5100Command);
              } 
            }
            
          }
          
        }
        
      }
    }
  }
  
  public void loadImages(BaseItem item)
  {
    super.loadImages(item);
    attachItem((Item)item);
  }

  protected void createEditors(final Node n2,
                               final SearchResult r)
  {
    synchronized (this)
    {
      ItemBuilder builder = new ItemBuilder(searchPlugin);
      
      ContentItem item = null;
      
      Vector result = builder.buildItems(n2, this, buildContext);
      
      for (int i = 0; i < result.size(); ++i)
      {
        item = (ContentItem)result.elementAt(i);
        item.setResult(r);
        pendingResults.addElement(item);
      }
      
      for (int i = 0; i < pendingResults.size(); ++i)
      {
        item = (ContentItem)pendingResults.elementAt(i);
        ((ContentItem)pendingResults.elementAt(i)).setView(this);
        if(ItemBuilder.containsType(item.getNode(), 104))
        {
          ((ContentItem)pendingResults.elementAt(i)).setDefaultCommand(defaultAid257Command);
          
          int k = item.getNode().getChildCount();
          for(int n2Index = 0 ; n2Index < k;++n2Index)
          {
            boolean cmdRemovedActionFound = false;
            Node n2i = item.getNode().getChild(n2Index);
            int n3k = n2i.getChildCount();
            if(n3k > 0)
            {
              for(int j = 0; j < n3k; j++)
              {
                if(n2i.getChild(j).getType() == 104)
                {
                  String actionValue = QueryParser.extractAid(((ActionHandler)n2i.getChild(j)).getDefaultOpdef());
                  if(actionValue != null)
                  {
                    if(actionValue.equals("257"))
                    {
                      ((ContentItem)pendingResults.elementAt(i)).addCommand(defaultAid257Command);
                      ((ContentItem)pendingResults.elementAt(i)).addCommand(aid1281Command);
                      cmdRemovedActionFound = true;
                      break;
                    }
                  }
                  
                }
              }
              if(cmdRemovedActionFound)
              {
                break;
              }
            }
            
            if(n2i.getType() == 104
                && "257".equals(QueryParser.extractAid(((ActionHandler)n2i).getDefaultOpdef())))
            {
              ((ContentItem)pendingResults.elementAt(i)).addCommand(defaultAid257Command);
              break;
            }
          }
        }
      }
    }
  }
  
  static int setLastCommandHash(SearchResultView searchResultView, int i)
  {
    searchResultView.lastCommandHash = i;
    return i;
  }
  
  static int setLastDisplayHash(SearchResultView searchResultView, int i)
  {
    searchResultView.lastDisplayHash = i;
    return i;
  }
  
  public void onRefresh(final boolean bool)
  {
    ImageItem item;
    ListItem li;
    Image img;
    
    for (int i = 0; i < getItemCount(); ++i)
    {
      if (getItem(i) instanceof ImageItem)
      {
        item = (ImageItem)getItem(i);
        li = (ListItem)item.getNode();
        img = li.getIcon3();
        
        String iconUID = li.getSubtitle();
        navigator.requestImage(iconUID, li, true);
        item.setContainer(li);
        
        img = li.getIcon3();
        if (img != null)
        {
          if (!img.equals(item.getImage()))
          {
            item.setImage(img, bool);
            item.setAlignment(item.getAlignment());
            setItem(i, item, true);
            layoutItems();
          }
        }
        
      }
      else if (getItem(i) instanceof ContentItem)
      {
        addItem(getItem(i).getNode());
      }
    }
  }
  
  public void addItem(Node n)
  {
    ListItem li;
    for (int i = n.getChildCount() - 1; i >= 0; --i)
    {
      if (n.getChild(i) instanceof ListItem)
      {
        li = (ListItem)n.getChild(i);
        Image img = li.getIcon3();
        
        if (img == null)
        {
          navigator.requestImage(li.getSubtitle(), li, true);
        }
      }
      
      if (n.getChild(i).getChildCount() > 0)
      {
        addItem(n.getChild(i));
      }      
    }
  }

  public int getMode()
  {
    return 1;
  }
  
  public void commandAction(Command c, Displayable s)
  {

    if(activeResult != null)
    {
      searchCore.setActiveResult(activeResult);
    }

    if (c == null || c == nextCommand || c == prevCommand)
    {
      // from item selection
    }
    else 
    {
      if (c.hashCode() == lastCommandHash)
      {
        // probably from key repeat.
        if (s == null && lastDisplayHash == -1)
        {
          return;
        }
        
        if (s != null && 
            s.hashCode() == lastDisplayHash)
        {
          return;
        }
      }
    }

    if (ResultViewScreen.navigating)
    {
      return;
    }
    else
    {
      lastCommandHash = c.hashCode();
      if (s != null)
      {
        lastDisplayHash = s.hashCode();
      }
      else
      {
        lastDisplayHash = -1;
      }
      
      new CommandRepeatGuard(this).start();
    }

    if (c.equals(backCommand))
    {
      // back command
      searchCore.prepareBack();
      if (listener instanceof ResultViewScreen)
      {
        navigator.remove(this);
        
        if (!ResultViewScreen.navigating)
        {
          ((ResultViewScreen)listener).onBack();
        }
      }
      if (!ResultViewScreen.navigating)
      {
        searchCore.showPrevious();
      }
      goBack();
      
      
      if (listener == null)
        searchPlugin.finish();
    }
    else if (c.equals(nextCommand))
    {
      onItemCommand(5, (Item)null);
    }
    else if (c.equals(prevCommand))
    {
      onItemCommand(2, (Item)null);
    }
    else if (c.equals(showScreenCommand))
    {
      searchCore.showScreen(139);
    }
    else if (c.equals(openCommand))
    {
      if (!(getItem(getSelectedIndex()) instanceof ContentItem))
        return;
        
      ContentItem item = (ContentItem)getItem(getSelectedIndex());

      SearchResult r = item.getResult();
      Node moreInfoNode = item.getNode();

      int type = -1;
      Node moreInfoQueryNode = null;
      if (moreInfoNode != null)
      {
        // find first action node
        moreInfoQueryNode = ItemBuilder.
          findFirstOfType(moreInfoNode, 104);
        if (moreInfoQueryNode != null)
        {
          ActionHandler actionHandler = (ActionHandler)moreInfoQueryNode;
          String opdef = actionHandler.getOpdef();

          if (opdef == null)
          {
            opdef = actionHandler.getDefaultOpdef();
          }

          String aid = QueryParser.extractAid(opdef);

          if (aid.equals("257"))
          {
            type = 6;
          }
          else if (aid.equals("3000"))
          {
            type = 5;
          }
        }
      }
      
      boolean done = false;
      if (moreInfoQueryNode != null)
      {
        done = moreInfoQueryNode.performAction(searchCore, type);
      }
      
      if (!done)
      {
        searchCore.openResult(r, navigator);
      }
      
      if (type != 5 && type != 6)
      {
        navigateResult(false, resultList.indexOf(r));
      }
    }
    else
    {
      if (listener instanceof ResultViewScreen)
      {
        if (((ResultViewScreen)listener).ready)
        {
          if (c instanceof Command2)
          {
            ((Command2)c).execute(searchCore);
          }
          else
          {
            handleCommand(c);
          }
        }
        else
        {
          new CommandDispatchThread(this, c).start();
        }
      }
      else
      {
        if (c instanceof Command2)
        {
          ((Command2)c).execute(searchCore);
        }
        else
        {
          handleCommand(c);
        }
      }
    }
  }

  protected void handleCommand(Command c)
  {
    BaseItem item = getItem(getSelectedIndex());
    
    if (item == null)
      return;
    
    int type = commandToType(c);
    
    if (c.equals(aid257Command) || c.equals(defaultAid257Command))
    {
      if (item.getCommand().equals(defaultAid257Command))
      {
        item.getNode().performAction(searchCore, type);
        return;
      }
    }
    else if (c.equals(defaultAid769Command) || c.equals(aid769Command))
    {
      if (item.getCommand().equals(defaultAid769Command))
      {
        item.getNode().performAction(searchCore, type);
        return;
      }
    }
    else if (c.equals(defaultAid1282Command) || c.equals(aid1282Command))
    {
      if (item.getCommand().equals(defaultAid1282Command))
      {
        item.getNode().performAction(searchCore, type);
        return;
      }
    }
    else if (c.equals(defaultAid513Command) || c.equals(aid513Command))
    {
      if (item.getCommand().equals(defaultAid513Command))
      {
        item.getNode().performAction(searchCore, type);
        return;
      }
    }
    else if (c.equals(aid1281Command) && item.getCommand().equals(aid1281Command))
    {
      item.getNode().performAction(searchCore, type);
      return;
    }
    
    if (c.equals(item.getCommand()))
    {
      item.getNode().performAction(searchCore,
               type);
    }
    else
    {
      int i = getItemCount();
      for (int j = 0; j < i; ++j)
      {
        Node n = getItem(j).getNode();
        if (n != null)
          if (n.performAction(searchCore, type))
          {
            break;
          }
      }
    }
  }
  
  protected void addItem2(BaseItem item)
  {
    BaseItem ci = item;
    Node n2 = ci.getNode();
    
    if (ItemBuilder.containsType(n2, 101))
    {
      addCommand(aid1282Command);
      addCommand(aid1281Command);
      
      int k = n2.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        Node n3 = n2.getChild(i);
        if(n3.getType() == 101)
        {
          if (((ListItem)n3).getTarget() != null)
          {
            addCommand(aid5100Command);
          }          
        }
        else if(n3.getType() == 109 && n3.getKey().equals(n2.getKey()))
        {
          for (int j = 0; j < n3.getChildCount(); j++)
          {
            if(n3.getChild(j).getType() == 101)
            {
              if (((ListItem)n3.getChild(j)).getTarget() != null)
              {
                addCommand(aid5100Command);
              } 
            }
            
          }
          
        }
      }      
    }

    if (ItemBuilder.containsType(n2, 105))
    {
      addCommand(aid1282Command);
      addCommand(aid1281Command);
      
      int k = n2.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        Node n3 = n2.getChild(i);
        if(n3.getType() == 105)
        {
          if (((ListItem)n3).getTarget() != null)
          {
            addCommand(aid5100Command);
          }          
        }
        else if(n3.getType() == 109 && n3.getKey().equals(n2.getKey()))
        {
          for (int j = 0; j < n3.getChildCount(); j++)
          {
            if(n3.getChild(j).getType() == 105)
            {
              if (((ListItem)n3.getChild(j)).getTarget() != null)
              {
                addCommand(aid5100Command);
              } 
            }
            
          }
          
        }
      }      
    }

    if (ItemBuilder.containsType(n2, 104))
    {
      int k = n2.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        Node n3 = n2.getChild(i);
        if(n3.getType() == 104)
        {
          this.addCommandForValue(((ActionHandler)n3).getOpdef(),
                                  ci,
                                  (ActionHandler)n3);
          
          this.addCommandForValue(((ActionHandler)n3).getSecondOpdef(),
                                  ci,
                                  (ActionHandler)n3);
          
          this.addCommandForValue(((ActionHandler)n3).getThirdOpdef(),
                                 ci,
                                 (ActionHandler)n3);          
        }
        else if(n3.getType() == 109 && n3.getKey().equals(n2.getKey()))
        {
          for (int j = 0; j < n3.getChildCount(); j++)
          {
            if(n3.getChild(j).getType() == 104)
            {
              this.addCommandForValue(((ActionHandler)n3.getChild(j)).getOpdef(),
                                      ci,
                                      (ActionHandler)n3.getChild(j));      
            
              this.addCommandForValue(((ActionHandler)n3.getChild(j)).getSecondOpdef(),
                                      ci,
                                      (ActionHandler)n3.getChild(j));                  
              
              this.addCommandForValue(((ActionHandler)n3.getChild(j)).getThirdOpdef(),
                                     ci,
                                     (ActionHandler)n3.getChild(j));    
            }
          }
          
        }
      }
    }
  }
  
  protected void addCommandForValue(String opdef,
                                    BaseItem item,
                                    ActionHandler ah)
  {
    if (opdef == null)
    {
      if (ah == null)
      {
        return;
      }
      
      if (ah.getDefaultOpdef() == null || ah.getItemType().equals(""))
        return;
      
      opdef = ah.getDefaultOpdef();
    }
    
    String aid = QueryParser.extractAid(opdef);
    if (aid == null)
      return;
    
    if (aid != null)
    {
      if (aid.equals("769"))
      {
        pendingQueue.addElement(aid769Command);
      }
      else if (aid.equals("257"))
      {
        pendingQueue.addElement(aid257Command);
      }
      else if (aid.equals("513"))
      {
        pendingQueue.addElement(aid513Command);
      }
      else if (aid.equals("3000") || aid.equals("5000"))
      {
        pendingQueue.addElement(aid257Command);
      }
      else if (aid.equals("2310"))
      {
        // no command for this action
      }
      else if (aid.equals("1282"))
      {
        pendingQueue.addElement(aid1282Command);
      }
      else if (aid.equals("258"))
      {
        // no command for this action
      }
      else if (aid.equals("1281"))
      {
        pendingQueue.addElement(aid1281Command);
      }
      else if (aid.equals("5200"))
      {
        pendingQueue.addElement(aid5200Command);
      }
      else if (aid.equals("2305"))
      {
        // no command for this action
      }
      else if (aid.equals("5100"))
      {
        pendingQueue.addElement(aid5100Command);
      }
      else if (aid.equals("5300"))
      {
        pendingQueue.addElement(aid5300Command);
      }
      else if (aid.equals("5400"))
      {
        pendingQueue.addElement(aid5400Command);
      }
    }    
  }
  
  protected void keyPressed(int keyCode)
  {
    int action = -1;
    
    try
    {
      action = getGameAction(keyCode);
    }
    catch (Exception e)
    {
      return;
    }
    
    switch (action)
    {
      case Canvas.LEFT:
      {
        commandAction(prevCommand, this);
        if (keepResults)
        {
          if (navigator != null)
            (new ScreenTaskThread(this)).start();
        }
        break;
      }
      case Canvas.RIGHT:
      {
        commandAction(nextCommand, this);
        if (keepResults)
        {
          if (navigator != null)
            (new ScreenTaskRunner(this)).start();
        }
        break;
      }
      case Canvas.FIRE:
      {
        if (pendingQueue.contains(aid513Command))
          commandAction(aid513Command, this);
        break;
      }
      default :
      {
        super.keyPressed(keyCode);
        break;
      }
    }
  }

  protected void moveUp(int gameAction)
  {
    if (getSelectedIndex() == findEnabledItem(0, true)
        && targetOffset == 0)
    {
      return;
    }
    super.moveUp(gameAction);
  }
  
  protected void moveDown(int gameAction)
  {
    if (getSelectedIndex() == findEnabledItem(countItems() - 1, false)
        && (targetOffset == getHeight() - contentHeight || getHeight() > contentHeight))
    {
      return;
    }
    super.moveDown(gameAction);
  }
  
  // Saves the view state.
  public void loadScrollBarImages()
  {
    RecordStoreHelper rh = new RecordStoreHelper();
    
    if (RecordStoreHelper.storeExists("detailed_resultview_state"))
    {
      rh.deleteStore("detailed_resultview_state");
    }
    
    if (keepResults)
    {
      saveFullState();
      return;
    }
    
    ByteWriter wr = new ByteWriter();
    
    try
    {
      DataOutputStream dos = wr.getStream();
      dos.writeBoolean(keepResults);
      
      dos.writeInt(getSelectedIndex());
      
      rh.addRecord("detailed_resultview_state", wr.toByteArray(), true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    finally
    {
      wr.close();
    }
  }
  
  private void saveFullState()
  {
    RecordStoreHelper rh = new RecordStoreHelper();
    ByteWriter wr = new ByteWriter();

    try
    {
      DataOutputStream dos = wr.getStream();
      dos.writeBoolean(keepResults);
      
      dos.writeInt(getSelectedIndex());
      
      dos.writeInt(lastIndex);
      
      dos.writeInt(resultList.indexOf(activeResult));
      
      dos.writeBoolean(displayFlag);

      rh.addRecord("detailed_resultview_state", wr.toByteArray(), true);

      // one record per result
      for (int i = 0; i < resultList.size(); i++)
      {
        rh.addRecord("detailed_resultview_state",
                    ((SearchResult)resultList.elementAt(i)).toBytes(), true);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    finally
    {
      wr.close();
    }    
  }
  
  // Restores the view state.
  public void onShow()
  {
    RecordStoreHelper rh = new RecordStoreHelper();
    Vector v = rh.getAllRecordsByIndex("detailed_resultview_state");

    byte record[];

    if (v != null && v.size() > 0)
    {
      record = (byte [])v.elementAt(0);

      if (record != null)
      {
        ByteReader rr = new ByteReader();

        try
        {
          DataInputStream dis = rr.open(record);

          keepResults = dis.readBoolean();

          if (keepResults)
          {
            rr.close();
            
            restoreFullState();
            
            return;
          }
          
          selectItem(dis.readInt(), true);
          
          refreshSelection();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          rr.close();
        }
      }
    }
    
    if (RecordStoreHelper.storeExists("detailed_resultview_state"))
    {
      rh.deleteStore("detailed_resultview_state");
    }
  }
  
  public void restoreFullState()
  {
    RecordStoreHelper rh = new RecordStoreHelper();
    Vector v = rh.getAllRecordsByIndex("detailed_resultview_state");

    byte record[];

    int selIndex = 0;
    int activeIndex = 0;

    if (v != null && v.size() > 0)
    {
      record = (byte [])v.elementAt(0);

      if (record != null)
      {
        ByteReader rr = new ByteReader();

        try
        {
          DataInputStream dis = rr.open(record);

          keepResults = dis.readBoolean();
          selIndex = dis.readInt();
          lastIndex = dis.readInt();
          activeIndex = dis.readInt();
          displayFlag = dis.readBoolean();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          rr.close();
        }
      }
      
      setListener((ResultsListener)this);
      for(int i = 1; i < v.size(); i++)
      {
        // create a new result and add that into the list
        SearchResult r  = new SearchResult();
        r.fromBytes((byte [])v.elementAt(i));
        onResultSelected(r);
      }
      
      if(resultList.size() <= activeIndex) {
        activeIndex = resultList.size() - 1;
      } 
      
      if(resultList.size() > 0 && activeIndex > -1) {
        goBack();
        onResultSelected((SearchResult)resultList.elementAt(activeIndex));
      }
      
      boolean bool = resultsAdapter.getTotalCount()
          > resultsAdapter.getOffset() + resultsAdapter.getResultCount();
      
      if (resultsAdapter.getTotalCount() <= 0
          || resultsAdapter.getResultCount() <= 0
          || resultsAdapter.getOffset() < 0)
      {
        bool = false;
      }
      
      refresh(bool, true);
      
      selectItem(selIndex, true);
      
      refreshSelection();
    }
    
    if (RecordStoreHelper.storeExists("detailed_resultview_state"))
    {
      rh.deleteStore("detailed_resultview_state");
    }
  }
  
  protected void showNotify()
  {
    super.showNotify();
    onRefresh(true);
  }
  
  public void clearItems()
  {
    for(int i=0;i<items.length;i++)
    {
      if(items[i] instanceof ImageItem)
      {
        ((ListItem)((ImageItem)items[i]).getNode()).setIcon((Image)null);
      }
      items[i] = null;
    }
    super.clearItems();
  }
}
