/*
 * Shows one search result at a time in a detail view and lets the user step left and right through
 * the loaded results. onResultSelected drives each step: it clears pendingQueue, calls
 * buildResultItems (template merge, then addCommandsFor fills pendingQueue, then populateItems
 * builds the items), updates the arrow header via showText and registers the queued commands.
 * commandAction drops repeated commands using lastCommandHash and lastDisplayHash, then routes
 * each command to navigation, back, open, or handleCommand and node dispatch. saveViewState and
 * restoreViewState keep the state in the "detailed_resultview_state" record store: a header record
 * first, then in keep mode one record per result, read back in the same order.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchController;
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

/**
 * Detail view for single results in mode 1, the same value that the constructor passes to the base
 * class and that getMode returns. It keeps the visited results in the inherited results vector
 * when keepResults is set.
 */
public class SearchResultView
    extends BaseResultView
{
  /**
   * Hash of the last handled command.
   */
  private int lastCommandHash;
  
  /**
   * Hash of the Displayable that came with the last handled command, or -1 when it came with none.
   * commandAction compares it, together with lastCommandHash, to ignore a repeat of the same
   * command on the same screen.
   */
  private int lastDisplayHash;
  
  /**
   * The base class gets mode 1. Setting initializing means the first onResultSelected only clears
   * the flag and sends no analytics request.
   */
  public SearchResultView(final SearchController sc, final SearchManager sm, 
      final ImageLoader iLoader)
  {
    super(sc, 1, sm, iLoader);
    initializing = true;
  }
  
  /**
   * Set by buildResultItems when the applied template is selectable. onResultSelected uses it up
   * after initialization, so at most one analytics request goes out per build.
   */
  protected boolean analyticsPending = false;
  
  protected boolean initializing = false;
  
  /**
   * Returns the first enabled result after currentResult. Disabled results are skipped by moving
   * currentResult onto each one in turn and recursing. Example: with results [A, B(disabled), C]
   * and current A, r is B, currentResult becomes B, and the recursive call returns C.
   */
  public SearchResult nextResult()
  {
    SearchResult r = null;
    if (hasNextResult())
    {
      // If currentResult is not in the vector, indexOf gives -1 and hasNextResult still holds for
      // a non-empty list, so element 0 is taken.
      int index = results.indexOf(currentResult);
      r = (SearchResult)results.elementAt(index + 1);
    }
    if (r == null || r.isEnabled())
    {
      return r;
    }
    
    // The caller's current result is kept so it can be put back when nothing enabled follows.
    SearchResult current = currentResult;
    currentResult = r;
    SearchResult next = nextResult();
    
    if (next != null)
    {
      return next;
    }
    if (next == null)
    {
      // A disabled result at the end of the loaded list whose rank is below the total means more
      // results exist beyond what is loaded. Example: total 20 and rank 10 give null, with
      // currentResult restored. Otherwise the search turns backwards from the disabled result.
      if (searchManager.getTotalResults() > r.getRank())
      {
        currentResult = current;
        return null;
      }
      
      return previousResult();
    }
    
    return null;
  }

  /**
   * Mirror of nextResult: skips disabled results backwards by moving currentResult and recursing.
   * If nothing enabled precedes and this is the first page, it searches forward instead; otherwise
   * it restores currentResult and returns null.
   */
  public SearchResult previousResult()
  {
    SearchResult r = null;
    if (hasPreviousResult())
    {
      int index = results.indexOf(currentResult);
      r = (SearchResult)results.elementAt(index - 1);
    }
    if (r == null || r.isEnabled())
    {
      return r;
    }
    
    SearchResult current = currentResult;
    currentResult = r;
    SearchResult result = previousResult();
    if (result != null)
    {
      return result;
    }
    if (result == null && searchManager.isFirstPage())
    {
      return nextResult();
    }
    
    currentResult = current;
    return null;
  }

  /**
   * True when the current result sits before the last index. For an empty vector indexOf gives -1,
   * and -1 < -1 is false.
   */
  public boolean hasNextResult()
  {
    boolean hasNext = false;
    
    if (results.indexOf(getCurrentResult()) < results.size() - 1)
    {
      hasNext = true;
    }
    
    return hasNext;
  }

  /**
   * True only when the current result is at index 1 or later; an absent result (-1) gives false.
   */
  public boolean hasPreviousResult()
  {
    boolean hasPrevious = false;
    
    if (results.indexOf(getCurrentResult()) > 0)
    {
      hasPrevious = true;
    }
    
    return hasPrevious;
  }
  
  /**
   * Builds the title text: the panel's label, or the results title with the
   * current position when the label starts with the results info key.
   * @return the title text
   */
  protected String buildTitleText()
  {
    // Looks up the panel for the current item type, falling back to the panel keyed by the empty
    // string. It returns null if neither exists.
    PanelNode headerPanel = (PanelNode)itemSource.findNode(currentItemType);
    if (headerPanel == null)
    {
      headerPanel = (PanelNode)itemSource.findNode("");
      if (headerPanel == null)
      {
        return null;
      }
    }
    
    String title = null;
    if (searchManager != null)
    {
      // The base title is localized string 149. The position suffix is added only when results
      // exist, and title stays null without a searchManager.
      title = LocalizedStrings.getInstance().getString(149, null);
      if (results != null && results.size() > 0)
      {
        int currentIndex = 0;
        
        // Outside keep mode the position comes from findAutoIndexedRank(true); in keep mode it is
        // the current result's rank. Example: rank 3 with total -1 and last rank 10 gives "title
        // (3/10)".
        if (!keepResults)
        {
          currentIndex = findAutoIndexedRank(true);
        }
        else if (currentResult != null)
        {
          currentIndex = currentResult.getRank();
        }
        
        // -1 means no position could be found, and a single space is shown as the title.
        if (currentIndex == -1)
        {
          return " ";
        }
        
        int lastRank = findAutoIndexedRank(false);
        
        int totalResults = searchManager.getTotalResults();
        // The manager reports -1 when the total is unknown, so the last auto-indexed rank stands
        // in for the total.
        if (totalResults == -1)
        {
          totalResults = lastRank;
        }
        title += " (" + currentIndex + "/" + totalResults + ")";
      }
    }
    
    // Only panel text that starts with RESULTS_INFO_KEY is replaced by the computed title; other
    // panel text is shown unchanged.
    if (headerPanel.getText() != null)
    {
      if (headerPanel.getText().startsWith(ArrowTextItem.RESULTS_INFO_KEY))
      {
        return title;
      }
      
      return headerPanel.getText();
    }
    
    return null;
  }
  
  /**
   * Makes r the shown result. In keep mode a result not yet in the vector is only appended, which
   * is how restoreFullState refills the list. Otherwise it rebuilds the queued commands and items,
   * the header and the analytics state for r.
   */
  public void onResultSelected(SearchResult r)
  {
    if (results.indexOf(r) < 0 && keepResults)
    {
      results.addElement(r);
      return;
    }
    
    CurrentResult.setResult(r);
    // Commands queued for the previous result must not carry over; buildResultItems and the checks
    // below refill the queue.
    pendingQueue.removeAllElements();

    String resultType = "";
    
    // The first selection made while there is no provider switches the view into keep mode, with
    // itself as the provider, and builds items for r right away.
    if (resultProvider == null && !keepResults)
    {
      resultProvider = this;
      keepResults = true;
      
      if (!noResultsFlag)
      {
        resultType = buildResultItems(r);
        currentItemType = resultType;
        
        setCurrentResult(r);
      }
    }
    
    // Previous is offered unless r sits at the manager's first index.
    if (r.getPosition() != searchManager.getFirstIndex())
    {
      pendingQueue.addElement(previousResultCommand);
    }

    // Next is offered while another result follows. With 1-based positions the test is position <
    // total; with 0-based ones it is position + 1 < total. Example: total 10, first index 0,
    // position 9 gives 10 < 10, so no Next.
    if (r.getPosition()
        + (searchManager.getFirstIndex() == 1 ? 0 : 1) < searchManager.getTotalResults())
    {
      pendingQueue.addElement(nextResultCommand);
    }

    // A new result is appended without building. A known one is rebuilt, and lastIndex becomes its
    // vector index on the first page or its position otherwise; showText compares lastIndex
    // against the first index.
    if (results.indexOf(r) < 0)
    {
      results.addElement(r);
    }
    else if (!noResultsFlag)
    {
      resultType = buildResultItems(r);
      
      if (searchManager.isFirstPage())
      {
        lastIndex = results.indexOf(r);
      }
      else
      {
        lastIndex = r.getPosition();
      }
      setCurrentResult(r);
    }

    if (keepResults && results.size() == 0)
    {
      currentItemType = resultType;
      lastIndex = r.getPosition();
    }
    else if (!keepResults)
    {
      lastIndex = r.getPosition();
      buildResultItems(r);
    }

    // Outside keep mode the header is built from the panel text, with RESULTS_INFO_KEY replaced by
    // localized string 148 and "(rank/total)". A total of -1 becomes resultsPerPage. Example: rank
    // 2, total -1, 10 per page gives "(2/10)".
    if (!keepResults)
    {
      int resultsPerPage = 0;
      int totalResults = 0;

      if (searchManager != null)
      {
        resultsPerPage = searchManager.getResultsPerPage();
        totalResults = searchManager.getTotalResults();
      }

      if (totalResults == -1)
      {
        totalResults = resultsPerPage;
      }

      String headerText = "";

      PanelNode headerPanel = (PanelNode)itemSource.findNode(currentItemType);
      if (headerPanel != null)
      {
        String panelText = headerPanel.getText();

        if (panelText != null)
        {
          if (panelText.indexOf(ArrowTextItem.RESULTS_INFO_KEY) > -1)
          {
            String resultsInfo = LocalizedStrings.getInstance().getString(148, null)
                + " (" + r.getRank() + "/" + totalResults + ")";
            headerText = LocalLabels.replaceLabels(TextUtils.replaceText(panelText,
                ArrowTextItem.RESULTS_INFO_KEY, resultsInfo, true));
          }
          else
          {
            headerText = LocalLabels.replaceLabels(panelText);
          }
        }
      }

      // Results without a set rank get no header.
      if (r.getRank() != SearchResult.UNSET)
      {
        showText(headerText, false);
      }
      registerPendingCommands();
    }
    else if (r.getRank() != SearchResult.UNSET)
    {
      showText(buildTitleText(), false);
    }
    
    refresh();

    // The first call after construction only clears initializing. Later calls send one analytics
    // request if buildResultItems marked the template as selectable.
    if (!initializing)
    {
      if (analyticsPending)
      {
        analyticsPending = false;

        Hashtable params = new Hashtable();
        params.put("cmd", "result");
        params.put("country", DeviceInfo.getCountryCode());
        params.put("actionuid", "1");
        // ordnum carries the rank of the result, not its vector index.
        params.put("ordnum", "" + r.getRank()); // position of the result
        params.put("pluginuid", getPluginUid());
        params.put("phoneid", DeviceInfo.getImeiHash());
        params.put("APPVERSION", SearchMIDlet.getAppVersion());

        (new AnalyticsThread()).sendRequest(params, false);
      }
    }
    else
    {
      initializing = false;
    }
  }

  /**
   * Registers each queued command that differs from the selected item's default command, then the
   * default command itself. It then removes shown commands that are neither queued nor the
   * default. Every step needs a selected item with a default command; without one nothing is
   * registered or removed.
   */
  protected void registerPendingCommands()
  {
    BaseItem item = getItem(getSelectedIndex());

    for (int i = 0; i < pendingQueue.size(); i++)
    {
      if (item != null && item.getDefaultCommand() != null
          && !item.getDefaultCommand().equals(pendingQueue.elementAt(i)))
      {
        registerCommand((Command)pendingQueue.elementAt(i), true);
      }
    }

    if (item != null && item.getDefaultCommand() != null)
    {
      registerCommand(item.getDefaultCommand(), true);
    }

    // remove shown commands that are no longer pending
    for (int i = 0; i < commands.size(); i++)
    {
      if (!pendingQueue.contains(commands.elementAt(i))
          && item != null && item.getDefaultCommand() != null
          && !item.getDefaultCommand().equals(commands.elementAt(i)))
      {
        removeCommand((Command)commands.elementAt(i));
      }
    }
  }

  protected void updateCommands()
  {
    registerPendingCommands();
  }

  /**
   * Builds the arrow header from the panel keyed by the empty string and sets which arrows are
   * hidden. It places the header at index 0, replacing an existing arrow item so only one header
   * exists. Null text or a missing panel leaves the view unchanged.
   */
  protected void showText(String text, boolean forceRefresh)
  {
    if (itemSource.findNode("") == null) // no panel no text
      return;

    if (text == null)
      return;

    ArrowTextItem ati = ItemBuilder.buildPanel(itemSource.findNode(""), this);
    ati.setText(text);

    // In keep mode on the first page, lastIndex holds a vector index, so the first value is 0.
    // Otherwise it is the manager's first index, and 1 when there is no manager.
    int firstIndex = 1;
    if (searchManager != null)
    {
      if (keepResults && searchManager.isFirstPage())
      {
        firstIndex = 0;
      }
      else
      {
        firstIndex = searchManager.getFirstIndex();
      }
    }

    if (lastIndex == firstIndex)
    {
      ati.setLeftArrowHidden(true);
    }

    if (searchManager.isFirstPage() && !keepResults
        && findAutoIndexedRank(true) == 1)
    {
      ati.setLeftArrowHidden(true);
    }

    // Right arrow is hidden at the last position: total <= lastIndex for 1-based indexing, total -
    // 1 <= lastIndex for 0-based. Example: total 10, first index 0, lastIndex 9 gives 9 <= 9, so
    // it is hidden.
    if (searchManager.getTotalResults() <= lastIndex && searchManager.getFirstIndex() == 1
        || ((searchManager.getTotalResults() - 1) <= lastIndex && searchManager
        .getFirstIndex() == 0))
    {
      ati.setRightArrowHidden(true);
    }

    int i = results.indexOf(getCurrentResult());
    // In keep mode the vector index of the current result is checked against the total as well.
    if (keepResults && ((searchManager.getTotalResults() - 1) <= i))
    {
      ati.setRightArrowHidden(true);
    }
    
    if (getItem(0) instanceof ArrowTextItem)
    {
      setItem(0, ati, forceRefresh);
    }
    else
    {
      insertItemAt(0, ati, forceRefresh);
    }
  }
  
  /**
   * In no-results keep mode it first builds the last stored result. It then starts image loading
   * if idle, queues Previous and Next without duplicates, marks the view ready, redraws the header
   * and resets scrolling.
   */
  public void refresh(boolean hasNextPage, boolean frontInsert)
  {
    if (noResultsFlag && keepResults)
    {
      SearchResult r = (SearchResult)results.elementAt((results.size() - 1));
      currentItemType = buildResultItems(r);
      if (searchManager.isFirstPage())
      {
        lastIndex = results.indexOf(r);
      }
      else
      {
        lastIndex = r.getPosition();
      }
      
      setCurrentResult(r);
    }
    
    // frontInsert is passed to the loader only when a new loading run starts.
    if (!imageLoader.isLoadingNow())
    {
      imageLoader.setFrontInsert(frontInsert);
      imageLoader.startLoading(this);
    }

    // indexOf checks keep the navigation commands from being queued twice across repeated
    // refreshes.
    if ((lastIndex != searchManager.getFirstIndex())
        && (pendingQueue.indexOf(previousResultCommand) == -1))
    {
      pendingQueue.addElement(previousResultCommand);
    }

    if ((lastIndex < searchManager.getTotalResults())
        && (pendingQueue.indexOf(nextResultCommand) == -1))
    {
      pendingQueue.addElement(nextResultCommand);
    }
    
    ready = true;
    showText(buildTitleText(), true);
    
    // Runs only the first time results arrive. resultsReceived is saved by saveFullState, so a
    // restored view does not repeat the update check.
    if (!resultsReceived)
    {
      resultsReceived = true;
      searchCore.setUserBusy(true);
      searchCore.handleUpdateCheck(false, true);
    }

    if (noResultsFlag)
    {
      noResultsFlag = false;

      if (!keepResults)
      {
        // Walks back from the last item past trailing non-ContentItem entries, selecting via
        // findEnabledItem(i, false) at each step.
        int i = countItems() - 1;
        
        while (i >= 0 && !(getItem(i) instanceof ContentItem))
        {
          i--;
          selectItem(findEnabledItem(i, false), false);
        }
      }
    }
    setScrollOffset(0, false);
    
    refresh();
  }

  /**
   * The result type comes from the "nsp:itemExt@type" field, or the view's default itemType. The
   * template for that type is merged into a new type-101 node; if none exists, the default type's
   * template is used. Commands are queued and items are built from the merged node. The returned
   * type becomes currentItemType.
   */
  public String buildResultItems(final SearchResult r)
  {
    final Hashtable fields = r.fields;

    UiComponent resultNode = new UiComponent(101);

    String resultType = (String)fields.get("nsp:itemExt@type");
    if (resultType == null)
    {
      resultType = itemType;
    }
    final String title = itemSource.lookupText(resultType);

    if (title != null)
    {
      // The window title changes only when itemSource has text for the type.
      setTitle(title);
    }

    resultNode.setGroupNonNull(resultType);
   
    UiComponent templateRoot = findItem(resultType, itemSource);
    if(templateRoot != null){
      applyStyle(templateRoot, resultNode, fields); // resultNode is now merged structure
    }else{
      templateRoot = findItem(itemType, itemSource);
      if(templateRoot != null){
        applyStyle(templateRoot, resultNode, fields); 
      }
    }
    
    // No template found means no analytics request for this result.
    analyticsPending = templateRoot != null && templateRoot.isSelectable();
    
    addCommandsFor(resultNode);

    populateItems(resultNode, r);

    return resultType;
  }

  /**
   * Queues commands for node by scanning its direct children, and the children of type-109
   * children in the same group one level down. Each type-104 handler passes its primary, followup
   * and result data to addCommandForValue. Type 101 queues download and save; type 105 does the
   * same only when no 101 was found. Each such child with a followup action adds
   * sendPictureCommand, so duplicates are possible.
   */
  protected void addCommandsFor(UiComponent node)
  {
    if(ItemBuilder.containsType(node, 104))
    {
      int k = node.getChildCount();
      
      // A negative child count is treated as zero so the loop does not run.
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        UiComponent child = node.getChild(i);
        if(child.getType() == 104)
        {
          this.addCommandForValue(((ActionHandler)child).getPrimaryData(),
                                  null,
                                  (ActionHandler)child);
          
          this.addCommandForValue(((ActionHandler)child).getFollowupData(),
                                  null,
                                  (ActionHandler)child);
          
          this.addCommandForValue(((ActionHandler)child).getResultData(),
                                  null,
                                  (ActionHandler)child);
        }
        else if(child.getType() == 109 && child.getGroup().equals(node.getGroup()))
        {
          for (int j = 0; j < child.getChildCount(); j++)
          {
            if(child.getChild(j).getType() == 104)
            {
              this.addCommandForValue(((ActionHandler)child.getChild(j)).getPrimaryData(),
                  null,
                  (ActionHandler)child.getChild(j));

              this.addCommandForValue(((ActionHandler)child.getChild(j)).getFollowupData(),
                  null,
                  (ActionHandler)child.getChild(j));

              this.addCommandForValue(((ActionHandler)child.getChild(j)).getResultData(),
                  null,
                  (ActionHandler)child.getChild(j));
            }
          }
          
        }
      }
    }
    
    // listTypeFound keeps the type-105 branch from queueing download and save a second time.
    boolean listTypeFound = false;
    
    if (ItemBuilder.containsType(node, 101))
    {
      listTypeFound = true;
      pendingQueue.addElement(downloadCommand);
      pendingQueue.addElement(saveCommand);

      int k = node.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        UiComponent child = node.getChild(i);
        if(child.getType() == 101)
        {
          if (((ListItem)child).getFollowupAction() != null)
          {
            pendingQueue.addElement(sendPictureCommand);
          }          
        }
        else if(child.getType() == 109 && child.getGroup().equals(node.getGroup()))
        {
          for (int j = 0; j < child.getChildCount(); j++)
          {
            if(child.getChild(j).getType() == 101)
            {
              if (((ListItem)child.getChild(j)).getFollowupAction() != null)
              {
                pendingQueue.addElement(sendPictureCommand);
              } 
            }
            
          }
          
        }
      }
    }
    
    if (!listTypeFound && ItemBuilder.containsType(node, 105))
    {
      pendingQueue.addElement(downloadCommand);
      pendingQueue.addElement(saveCommand);

      int k = node.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        UiComponent child = node.getChild(i);
        if(child.getType() == 105)
        {
          if (((ListItem)child).getFollowupAction() != null)
          {
            pendingQueue.addElement(sendPictureCommand);
          }          
        }
        else if(child.getType() == 109 && child.getGroup().equals(node.getGroup()))
        {
          for (int j = 0; j < child.getChildCount(); j++)
          {
            if(child.getChild(j).getType() == 105)
            {
              if (((ListItem)child.getChild(j)).getFollowupAction() != null)
              {
                pendingQueue.addElement(sendPictureCommand);
              } 
            }
            
          }
          
        }
        
      }
    }
  }
  
  /**
   * Each added item gets its default command right after the base class stores it.
   */
  public void addItem(BaseItem item)
  {
    super.addItem(item);
    setDefaultCommandFor(item);
  }

  /**
   * Builds items from the merged node, binds each to r and appends it to pendingResults. It then
   * walks all of pendingResults, including entries left from earlier calls. Items whose node holds
   * an action get selectCommand as default. A child or grandchild action whose fallback data has
   * action id "257" also adds Select, plus Download when found at grandchild level.
   */
  protected void populateItems(final UiComponent node,
                               final SearchResult r)
  {
    // Synchronized on the view, so pendingResults is not changed by two builds at once.
    synchronized (this)
    {
      ItemBuilder builder = new ItemBuilder(searchPlugin);
      
      ContentItem item = null;
      
      Vector newItems = builder.buildItems(node, this, viewType);
      
      for (int i = 0; i < newItems.size(); ++i)
      {
        item = (ContentItem)newItems.elementAt(i);
        item.setResult(r);
        pendingResults.addElement(item);
      }
      
      for (int i = 0; i < pendingResults.size(); ++i)
      {
        item = (ContentItem)pendingResults.elementAt(i);
        item.setFocusListener(this);
        if(ItemBuilder.containsType(item.getNode(), 104))
        {
          item.setDefaultCommand(selectCommand);
          
          int k = item.getNode().getChildCount();
          for(int childIndex = 0 ; childIndex < k;++childIndex)
          {
            // The flag is per child and stops the outer loop once a grandchild match has added its
            // commands.
            boolean selectActionFound = false;
            UiComponent child = item.getNode().getChild(childIndex);
            int grandchildCount = child.getChildCount();
            if(grandchildCount > 0)
            {
              for(int j = 0; j < grandchildCount; j++)
              {
                if(child.getChild(j).getType() == 104)
                {
                  String actionValue = QueryParser.extractAid(((ActionHandler)child.getChild(j)).getFallbackData());
                  if(actionValue != null)
                  {
                    if(actionValue.equals("257"))
                    {
                      item.addCommand(selectCommand);
                      item.addCommand(downloadCommand);
                      selectActionFound = true;
                      break;
                    }
                  }
                  
                }
              }
              if(selectActionFound)
              {
                break;
              }
            }
            
            // A direct child action with id "257" adds only Select, and the search ends there.
            if(child.getType() == 104
                && "257".equals(QueryParser.extractAid(((ActionHandler)child).getFallbackData())))
            {
              item.addCommand(selectCommand);
              break;
            }
          }
        }
      }
    }
  }
  
  /**
   * Static setter that writes the given view's lastCommandHash and returns the stored value.
   */
  static int setLastCommandHash(SearchResultView searchResultView, int hash)
  {
    searchResultView.lastCommandHash = hash;
    return hash;
  }
  
  /**
   * Static setter that writes the given view's lastDisplayHash and returns the stored value.
   */
  static int setLastDisplayHash(SearchResultView searchResultView, int hash)
  {
    searchResultView.lastDisplayHash = hash;
    return hash;
  }
  
  /**
   * For image items, asks the loader for the icon named by the node's subtitle and swaps in the
   * image only when it differs, then repaints. ContentItems get their icon tree loaded and are
   * refreshed and re-set. showNotify calls this with full set.
   */
  public void onRefresh(final boolean full)
  {
    ResultImageItem item;
    ListItem li;
    Image img;
    
    for (int i = 0; i < getItemCount(); ++i)
    {
      if (getItem(i) instanceof ResultImageItem)
      {
        item = (ResultImageItem)getItem(i);
        li = (ListItem)item.getNode();
        
        String iconUID = li.getSubtitle();
        imageLoader.loadImage(iconUID, li, true);
        item.setNode(li);
        
        img = li.getIcon();
        if (img != null)
        {
          // An unchanged image skips setItem and refresh, which avoids redundant repaints on each
          // pass.
          if (!img.equals(item.getImage()))
          {
            item.setImage(img, full);
            item.setAlignment(item.getAlignment());
            setItem(i, item, true);
            refresh();
          }
        }
        
      }
      else if (getItem(i) instanceof ContentItem)
      {
        loadIcons(getItem(i).getNode());
        ((ContentItem)getItem(i)).refresh();
        setItem(i, getItem(i), true);
      }
    }
  }
  
  /**
   * Depth-first walk from the last child to the first that requests only icons that are still
   * null; nested nodes are visited recursively.
   */
  public void loadIcons(UiComponent node)
  {
    ListItem li;
    for (int i = node.getChildCount() - 1; i >= 0; --i)
    {
      if (node.getChild(i) instanceof ListItem)
      {
        li = (ListItem)node.getChild(i);
        Image img = li.getIcon();
        
        if (img == null)
        {
          imageLoader.loadImage(li.getSubtitle(), li, true);
        }
      }
      
      if (node.getChild(i).getChildCount() > 0)
      {
        loadIcons(node.getChild(i));
      }      
    }
  }

  /**
   * Matches the mode 1 passed to the base class in the constructor.
   */
  public int getMode()
  {
    return 1;
  }
  
  /**
   * Records the selected result first. Commands other than null and navigation are dropped when
   * their hash and the displayable's hash both match the last handled pair, where -1 stands for no
   * displayable. The new pair is recorded and a CommandRepeatGuard is started. The command is then
   * routed by identity.
   */
  public void commandAction(Command c, Displayable s)
  {

    if(currentResult != null)
    {
      searchCore.setSelectedResult(currentResult);
    }

    // Null and the navigation commands bypass the repeat check, so repeated arrow presses still
    // move through results.
    if (c == null || c == nextResultCommand || c == previousResultCommand)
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

    // Nothing runs while the result screen is closing or for a null command; those also leave the
    // stored hashes unchanged.
    if (ResultViewScreen.closing || c == null)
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

    // Back clears the search state and, when a ResultViewScreen is the provider, stops image
    // updates to this view and scrolls it to focus. It navigates back unless closing, then resets;
    // with no provider the plugin's URLs are reset too.
    if (c.equals(backCommand))
    {
      // back command
      searchCore.clearSearchState();
      if (resultProvider instanceof ResultViewScreen)
      {
        imageLoader.removeListener(this);
        
        if (!ResultViewScreen.closing)
        {
          ((ResultViewScreen)resultProvider).scrollToFocus(false);
        }
      }
      if (!ResultViewScreen.closing)
      {
        searchCore.goBack();
      }
      reset();
      
      
      if (resultProvider == null)
        searchPlugin.resetUrls();
    }
    else if (c.equals(nextResultCommand))
    {
      // Navigation commands become LEFT and RIGHT item actions, the same game actions keyPressed
      // maps to them.
      onItemAction(Canvas.RIGHT, null);
    }
    else if (c.equals(previousResultCommand))
    {
      onItemAction(Canvas.LEFT, null);
    }
    else if (c.equals(helpCommand))
    {
      // Help opens help topic 139.
      searchCore.showHelp(139);
    }
    else if (c.equals(openCommand))
    {
      // Open acts only on a selected ContentItem. The first action node's primary data, or its
      // fallback data, gives the action id: "257" selects event type 6, "3000" type 5, anything
      // else -1. If the node does not handle the event, the detail screen is shown. submitResult
      // runs except for types 5 and 6.
      if (!(getItem(getSelectedIndex()) instanceof ContentItem))
        return;
        
      ContentItem item = (ContentItem)getItem(getSelectedIndex());

      SearchResult r = item.getResult();
      UiComponent moreInfoNode = item.getNode();

      int type = -1;
      UiComponent moreInfoQueryNode = null;
      if (moreInfoNode != null)
      {
        // find first action node
        moreInfoQueryNode = ItemBuilder.
          findFirstOfType(moreInfoNode, 104);
        if (moreInfoQueryNode != null)
        {
          ActionHandler actionHandler = (ActionHandler)moreInfoQueryNode;
          String opdef = actionHandler.getPrimaryData();

          if (opdef == null)
          {
            opdef = actionHandler.getFallbackData();
          }

          String aid = QueryParser.extractAid(opdef);

          if ("257".equals(aid))
          {
            type = 6;
          }
          else if ("3000".equals(aid))
          {
            type = 5;
          }
        }
      }
      
      boolean done = false;
      if (moreInfoQueryNode != null)
      {
        done = moreInfoQueryNode.dispatchEvent(searchCore, type);
      }
      
      if (!done)
      {
        searchCore.showDetail(r, imageLoader);
      }
      
      if (type != 5 && type != 6)
      {
        submitResult(false, results.indexOf(r));
      }
    }
    else
    {
      // Other commands wait for a ResultViewScreen provider to become ready by running on a
      // CommandDispatchThread. Otherwise SearchCommand instances dispatch themselves and the rest
      // go to handleCommand.
      if (resultProvider instanceof ResultViewScreen)
      {
        if (((ResultViewScreen)resultProvider).ready)
        {
          if (c instanceof SearchCommand)
          {
            ((SearchCommand)c).dispatch(searchCore);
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
        if (c instanceof SearchCommand)
        {
          ((SearchCommand)c).dispatch(searchCore);
        }
        else
        {
          handleCommand(c);
        }
      }
    }
  }

  /**
   * Each paired command dispatches to the selected item's node only when the item's default
   * command is the first command of the pair. Example: saveCommand with default openCommand
   * dispatches on the selected node. Otherwise the command is sent to the selected node if it is
   * the default, else offered to every item's node until one handles it.
   */
  protected void handleCommand(Command c)
  {
    // No selected item means the command is ignored.
    BaseItem item = getItem(getSelectedIndex());
    
    if (item == null)
      return;
    
    int type = commandToType(c);
    
    if (c.equals(openWebPageCommand) || c.equals(selectCommand))
    {
      if (selectCommand.equals(item.getDefaultCommand()))
      {
        item.getNode().dispatchEvent(searchCore, type);
        return;
      }
    }
    else if (c.equals(saveToContactsCommand) || c.equals(addToContactsCommand))
    {
      if (saveToContactsCommand.equals(item.getDefaultCommand()))
      {
        item.getNode().dispatchEvent(searchCore, type);
        return;
      }
    }
    else if (c.equals(openCommand) || c.equals(saveCommand))
    {
      if (openCommand.equals(item.getDefaultCommand()))
      {
        item.getNode().dispatchEvent(searchCore, type);
        return;
      }
    }
    else if (c.equals(callItemCommand) || c.equals(callCommand))
    {
      if (callItemCommand.equals(item.getDefaultCommand()))
      {
        item.getNode().dispatchEvent(searchCore, type);
        return;
      }
    }
    else if (c.equals(downloadCommand) && downloadCommand.equals(item.getDefaultCommand()))
    {
      item.getNode().dispatchEvent(searchCore, type);
      return;
    }
    
    if (c.equals(item.getDefaultCommand()))
    {
      item.getNode().dispatchEvent(searchCore,
               type);
    }
    else
    {
      int count = getItemCount();
      for (int j = 0; j < count; ++j)
      {
        UiComponent n = getItem(j).getNode();
        if (n != null)
          if (n.dispatchEvent(searchCore, type))
          {
            break;
          }
      }
    }
  }
  
  /**
   * Same child scan as addCommandsFor, but save, download and send-picture go straight to
   * addCommand. Types 101 and 105 are checked independently, so both can add save and download.
   * Action data still goes through addCommandForValue, which queues into pendingQueue whatever
   * item is passed.
   */
  protected void addItemCommands(BaseItem item)
  {
    UiComponent node = item.getNode();
    
    if (ItemBuilder.containsType(node, 101))
    {
      addCommand(saveCommand);
      addCommand(downloadCommand);
      
      int k = node.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        UiComponent child = node.getChild(i);
        if(child.getType() == 101)
        {
          if (((ListItem)child).getFollowupAction() != null)
          {
            addCommand(sendPictureCommand);
          }          
        }
        else if(child.getType() == 109 && child.getGroup().equals(node.getGroup()))
        {
          for (int j = 0; j < child.getChildCount(); j++)
          {
            if(child.getChild(j).getType() == 101)
            {
              if (((ListItem)child.getChild(j)).getFollowupAction() != null)
              {
                addCommand(sendPictureCommand);
              } 
            }
            
          }
          
        }
      }      
    }

    if (ItemBuilder.containsType(node, 105))
    {
      addCommand(saveCommand);
      addCommand(downloadCommand);
      
      int k = node.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        UiComponent child = node.getChild(i);
        if(child.getType() == 105)
        {
          if (((ListItem)child).getFollowupAction() != null)
          {
            addCommand(sendPictureCommand);
          }          
        }
        else if(child.getType() == 109 && child.getGroup().equals(node.getGroup()))
        {
          for (int j = 0; j < child.getChildCount(); j++)
          {
            if(child.getChild(j).getType() == 105)
            {
              if (((ListItem)child.getChild(j)).getFollowupAction() != null)
              {
                addCommand(sendPictureCommand);
              } 
            }
            
          }
          
        }
      }      
    }

    if (ItemBuilder.containsType(node, 104))
    {
      int k = node.getChildCount();
      
      if (k < 0)
      {
        k = 0;
      }
      
      for (int i = 0; i < k; ++i)
      {
        UiComponent child = node.getChild(i);
        if(child.getType() == 104)
        {
          this.addCommandForValue(((ActionHandler)child).getPrimaryData(),
                                  item,
                                  (ActionHandler)child);
          
          this.addCommandForValue(((ActionHandler)child).getFollowupData(),
                                  item,
                                  (ActionHandler)child);
          
          this.addCommandForValue(((ActionHandler)child).getResultData(),
                                 item,
                                 (ActionHandler)child);          
        }
        else if(child.getType() == 109 && child.getGroup().equals(node.getGroup()))
        {
          for (int j = 0; j < child.getChildCount(); j++)
          {
            if(child.getChild(j).getType() == 104)
            {
              this.addCommandForValue(((ActionHandler)child.getChild(j)).getPrimaryData(),
                                      item,
                                      (ActionHandler)child.getChild(j));      
            
              this.addCommandForValue(((ActionHandler)child.getChild(j)).getFollowupData(),
                                      item,
                                      (ActionHandler)child.getChild(j));                  
              
              this.addCommandForValue(((ActionHandler)child.getChild(j)).getResultData(),
                                     item,
                                     (ActionHandler)child.getChild(j));    
            }
          }
          
        }
      }
    }
  }
  
  /**
   * Maps an action id parsed from opdef to a queued command. A null opdef falls back to the
   * handler's fallback data, but only if that data is present and the display text is non-empty.
   * Ids 257, 3000 and 5000 all queue openWebPageCommand. Ids 2310, 258, 2305 and unlisted ids
   * queue nothing.
   */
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
      
      if (ah.getFallbackData() == null || ah.getDisplayText().equals(""))
        return;
      
      opdef = ah.getFallbackData();
    }
    
    String aid = QueryParser.extractAid(opdef);
    // opdef without a parsable action id queues nothing.
    if (aid == null)
      return;
    
    if (aid != null)
    {
      if (aid.equals("769"))
      {
        pendingQueue.addElement(addToContactsCommand);
      }
      else if (aid.equals("257"))
      {
        pendingQueue.addElement(openWebPageCommand);
      }
      else if (aid.equals("513"))
      {
        pendingQueue.addElement(callCommand);
      }
      else if (aid.equals("3000") || aid.equals("5000"))
      {
        pendingQueue.addElement(openWebPageCommand);
      }
      else if (aid.equals("2310"))
      {
        // no command for this action
      }
      else if (aid.equals("1282"))
      {
        pendingQueue.addElement(saveCommand);
      }
      else if (aid.equals("258"))
      {
        // no command for this action
      }
      else if (aid.equals("1281"))
      {
        pendingQueue.addElement(downloadCommand);
      }
      else if (aid.equals("5200"))
      {
        pendingQueue.addElement(sendMessageCommand);
      }
      else if (aid.equals("2305"))
      {
        // no command for this action
      }
      else if (aid.equals("5100"))
      {
        pendingQueue.addElement(sendPictureCommand);
      }
      else if (aid.equals("5300"))
      {
        pendingQueue.addElement(sendLandmarkCommand);
      }
      else if (aid.equals("5400"))
      {
        pendingQueue.addElement(sendBusinessCardCommand);
      }
    }    
  }
  
  /**
   * LEFT and RIGHT run through commandAction as Previous and Next, so the repeat guard and routing
   * apply; in keep mode an ImageLoaderThread then starts. FIRE calls only when Call is queued.
   * Other keys go to the base class; a key with no game action is ignored.
   */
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
        commandAction(previousResultCommand, this);
        if (keepResults)
        {
          if (imageLoader != null)
            (new ImageLoaderThread(this)).start();
        }
        break;
      }
      case Canvas.RIGHT:
      {
        commandAction(nextResultCommand, this);
        if (keepResults)
        {
          if (imageLoader != null)
            (new ImageLoaderThread(this)).start();
        }
        break;
      }
      case Canvas.FIRE:
      {
        if (pendingQueue.contains(callCommand))
          commandAction(callCommand, this);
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
    // Stops at the first enabled item once the scroll offset is back at 0.
    if (getSelectedIndex() == findEnabledItem(0, true)
        && targetOffset == 0)
    {
      return;
    }
    super.moveUp(gameAction);
  }
  
  protected void moveDown(int gameAction)
  {
    // Stops at the last enabled item when scrolled to the bottom or when all content fits the
    // screen. Example: height 200 and content 300 put the bottom at offset -100.
    if (getSelectedIndex() == findEnabledItem(countItems() - 1, false)
        && (targetOffset == getHeight() - contentHeight || getHeight() > contentHeight))
    {
      return;
    }
    super.moveDown(gameAction);
  }
  
  // Saves the view state.
  public void saveViewState()
  {
    // The store is deleted first so the header is always record 0. Outside keep mode that record
    // holds the keep flag and the selected index.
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
      DataOutputStream dos = wr.open();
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
  
  /**
   * Writes a header record with the keep flag, the selected index, lastIndex, the current result's
   * vector index and resultsReceived, then one record per result. restoreFullState reads them in
   * this order, and it depends on saveViewState having cleared the store.
   */
  private void saveFullState()
  {
    RecordStoreHelper rh = new RecordStoreHelper();
    ByteWriter wr = new ByteWriter();

    try
    {
      DataOutputStream dos = wr.open();
      dos.writeBoolean(keepResults);
      
      dos.writeInt(getSelectedIndex());
      
      dos.writeInt(lastIndex);
      
      dos.writeInt(results.indexOf(currentResult));
      
      dos.writeBoolean(resultsReceived);

      rh.addRecord("detailed_resultview_state", wr.toByteArray(), true);

      // one record per result
      for (int i = 0; i < results.size(); i++)
      {
        rh.addRecord("detailed_resultview_state",
                    ((SearchResult)results.elementAt(i)).toBytes(), true);
      }
    }
    catch (Exception e)
    {
      // On failure the records already written stay in the store.
      e.printStackTrace();
      return;
    }
    finally
    {
      wr.close();
    }    
  }
  
  // Restores the view state.
  public void restoreViewState()
  {
    // Reads the header record. A true keep flag hands over to restoreFullState, which rereads the
    // store and deletes it. Otherwise the saved selection is restored and the store is deleted, so
    // a saved state is applied once.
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
          
          scrollToFocus(false);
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
  
  /**
   * Reads the header, then replays every result record through onResultSelected; in keep mode each
   * call only appends. The active index is clamped: 3 results and index 5 give 2, no results give
   * -1 and skip the step. After reset() the active result goes through onResultSelected again to
   * build its items.
   */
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
          resultsReceived = dis.readBoolean();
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
      
      setResultProvider(this);
      for(int i = 1; i < v.size(); i++)
      {
        // create a new result and add that into the list
        SearchResult r  = new SearchResult();
        r.fromBytes((byte [])v.elementAt(i));
        onResultSelected(r);
      }
      
      if(results.size() <= activeIndex) {
        activeIndex = results.size() - 1;
      } 
      
      if(results.size() > 0 && activeIndex > -1) {
        reset();
        onResultSelected((SearchResult)results.elementAt(activeIndex));
      }
      
      // More pages exist when the total exceeds offset plus page size, for example 30 > 10 + 10.
      // Non-positive totals or page sizes and negative offsets force false.
      boolean hasMoreResults = searchManager.getTotalResults()
          > searchManager.getOffset() + searchManager.getResultsPerPage();
      
      if (searchManager.getTotalResults() <= 0
          || searchManager.getResultsPerPage() <= 0
          || searchManager.getOffset() < 0)
      {
        hasMoreResults = false;
      }
      
      refresh(hasMoreResults, true);
      
      selectItem(selIndex, true);
      
      scrollToFocus(false);
    }
    
    // The store is removed after restoring so the same state is not applied again.
    if (RecordStoreHelper.storeExists("detailed_resultview_state"))
    {
      rh.deleteStore("detailed_resultview_state");
    }
  }
  
  /**
   * Each time the view is shown, icons are reloaded and images refreshed with full set.
   */
  protected void showNotify()
  {
    super.showNotify();
    onRefresh(true);
  }
  
  /**
   * Drops the icon held by each image item's ListItem node and nulls every slot before the base
   * class clears the items.
   */
  public void clearItems()
  {
    for(int i=0;i<items.length;i++)
    {
      if(items[i] instanceof ResultImageItem)
      {
        ((ListItem)((ResultImageItem)items[i]).getNode()).setIcon(null);
      }
      items[i] = null;
    }
    super.clearItems();
  }
}
