/*
 * Builds an LCDUI Form from a search plugin's form-field tree, turning each child into a text
 * field, choice group, action button, map or image, navigation button, or a generic item through
 * ItemBuilder. The two commandAction handlers send back, about, help and service-selection
 * requests to the SearchController and run searches through performSearch. performSearch first
 * loads the plugin's parameter sections and resets its URLs, then collects field values and either
 * starts an in-app search or dispatches a query string. Choice groups of choice type 4 push their
 * selected text into plugin.selectSection when built, on any group change and before each search.
 * Form input can be saved to a record store in item order and restored in that same order.
 */
package unnamed;

import com.nokia.mid.appl.search.ItemActionListener;
import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.plugins.SearchExecutor;
import com.nokia.mid.appl.search.plugins.SearchPlugin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import org.kxml2.io.KXmlParser;

// class is used to display search forms (input forms)
public class SearchForm extends Form implements CommandListener, 
                                                ItemCommandListener, ItemStateListener, ItemActionListener
{
  // whether the engine version is shown in the title
  private boolean showVersion = false;
  // text fields of the form, created with the first text field
  private Vector textFields;
  // map items of the form
  private Vector mapItems;
  // this vector is for choicegroups
  private Vector choiceGroups;
  // these are commands for action
  private Command backCommand;
  /**
   * searchCommand is the screen command and searchButtonCommand the in-form button command; both
   * end in performSearch. backButtonCommand shares its label with searchButtonCommand, so the
   * handlers tell them apart by the Command object, not by text.
   */
  private Command searchCommand;
  private Command searchButtonCommand;
  private Command aboutCommand;
  private Command helpCommand;
  private Command backButtonCommand;
  private Command pluginCommand;

  // current search host
  private SearchController searchHost;
  // current plugin (search engine)
  private SearchPlugin plugin;
  // choice items (different from choice groups)
  private Vector choiceItems;
  // text (field) values
  private Vector fieldValues;

  // these are commands for items
  private Command itemCommand;
  /**
   * These three item commands are attached only to action buttons built in case 104, chosen by the
   * aid in their command string.
   */
  private Command openCommand = new Command(
      LocalizedStrings.getInstance().getString(117, null), Command.ITEM, 0);
  private Command callCommand = new Command(
      LocalizedStrings.getInstance().getString(112, null), Command.ITEM, 0);
  private Command saveContactCommand = new Command(
      LocalizedStrings.getInstance().getString(110, null), Command.ITEM, 0);
  // these are used for "don't reaccept same commands consistently" hack
  private int lastItemCommandHash;
  /**
   * Hash codes of the last accepted command and its target, one pair per handler. A later call
   * with the same pair is ignored until something overwrites them through the static setters
   * below.
   */
  private int lastItemHash;
  private int lastCommandHash;
  private int lastDisplayableHash;

  /**
   * Commands are added only after buildItems, and searchHost is assigned after that, so nothing
   * reached from buildItems may use searchHost. The service-selection command appears only when
   * more than one plugin matches the category.
   */
  public SearchForm(SearchPlugin plugin, 
                    SearchController searchHost) 
  {
    // form title from the locale strings
    super(LocalizedStrings.getInstance().getString(23, null));
    // -1 means the category has no name string, and the form keeps the plain base title.
    int categoryId = CategoryCache.getCategoryNameId(plugin.category); 
    String title = null;
    if (categoryId != -1)
    {
      title = LocalizedStrings.getInstance().getString(categoryId, null);

      if (title != null)
      {
        if (showVersion)
          title += " (v" + plugin.version + ")";

        // edit form label
        this.setTitle(LocalizedStrings.getInstance().getString(23, null) +
            " - " + title);
      }
    }

    this.plugin = plugin;
    choiceItems = new Vector();
    choiceGroups = new Vector();
    // set commandlistener
    this.setCommandListener(this);
    this.setItemStateListener(this);
    // create form commands and add listener
    backCommand = new Command(LocalizedStrings.getInstance().getString(156, null), Command.BACK, 1);
    searchCommand = new Command(LocalizedStrings.getInstance().getString(122, null), Command.OK, 1);
    searchButtonCommand = new Command(LocalizedStrings.getInstance().getString(165, null), Command.OK, 1);
    backButtonCommand = new Command(LocalizedStrings.getInstance().getString(165, null), Command.OK, 1);
    aboutCommand = new Command(LocalizedStrings.getInstance().getString(0, null), Command.BACK, Integer.MAX_VALUE - 1);
    helpCommand = new Command(LocalizedStrings.getInstance().getString(160, null), Command.BACK, Integer.MAX_VALUE);
    pluginCommand = new Command(LocalizedStrings.getInstance().getString(113, null), Command.BACK, 2);
    
    // build form items
    buildItems();
    addCommand(backCommand);
    addCommand(aboutCommand);
    addCommand(helpCommand);
    if (PluginLoader.countMatches(plugin.category) > 1)
      addCommand(pluginCommand);
    addCommand(searchCommand);

    this.searchHost = searchHost;

    // start a new session
    plugin.parser.resetSessionId();
  }

  /**
   * Needs buildItems to have run, since mapItems is created there; the focused flag does not
   * change what is refreshed.
   */
  public void onRefresh(boolean focused)
  {
    for(int i = 0; i < mapItems.size(); i++)
      ((ContentItem)mapItems.elementAt(i)).refresh();

  }

  // builds form items from the plugin's form fields
  public void buildItems() {
    // create vector for mapitems
    mapItems = new Vector();

    // Items are appended in child order. collectFormValues depends on this, because it pairs the
    // n-th type-102 child with the n-th entry of textFields.
    int amountOfChildren = plugin.formFields.getChildCount();
    for(int i = 0; i < amountOfChildren; i++) {
      UiComponent current = plugin.formFields.getChild(i);
      // handle according to type
      switch(current.getType()) {
        // create textfield
        case 102:
          TextElement el = (TextElement) current;
          // create vector for textfields if first
          if(textFields == null) {
            textFields = new Vector();
          }
          TextField textField = new TextField(el.getTitle(), "", 1024, TextField.ANY);
          textField.setLayout(Item.LAYOUT_LEFT);
          textFields.addElement(textField);
          append(textField);
          // append possible kw
          String kw = CategoryCache.getInstance()
              .readRecordString(plugin.uid, el.getKeyword());
          if(kw == null || kw == "") {
            textField.setString(kw);
          } else {
            textField.insert(kw, textField.getCaretPosition());
          }
          itemStateChanged(textField);
          break;

        case 104:
          RichTextItem stringItem = new RichTextItem(null,
              ((ActionHandler)current).getDisplayText(),((ActionHandler)current).isMultiLine(),
              Item.BUTTON, current, this);
          // The command string is the primary data, else the fallback data, else "". Its aid picks
          // the item command: "513" call, "257", "3000" and "5000" open, "769" save contact. Any
          // other or missing aid gets no command.
          String command = ((ActionHandler)current).getPrimaryData();
          if(command == null) {
            if(((ActionHandler)current).getFallbackData() != null)
              command = ((ActionHandler)current).getFallbackData();
          }
          if(command == null)
            command = "";

          String aid = QueryParser.extractAid(command);
          String noAid = "";
          if (aid == null)
            noAid = "";
          else if (aid.equals("513"))
          {
            stringItem.addCommand(callCommand);
          } else if (aid.equals("257")) {
            stringItem.addCommand(openCommand);
          } else if (aid.equals("769")) {
            stringItem.addCommand(saveContactCommand);
          } else if (aid.equals("3000")) {
            stringItem.addCommand(openCommand);
          } 
          else if(aid.equals("5000"))
            stringItem.addCommand(openCommand);
          stringItem.setItemCommandListener(this);
          append(stringItem);
          break;
        // create choice group with options
        case 106:
          int amount = current.getChildCount();
          String labelString = "";
          ChoiceGroup group = null;
          ChoiceItem choiceItem = (ChoiceItem)current;
          // Choice type 1 and 4 give exclusive groups, 2 a popup and 3 multiple. Type 4 also
          // selects the plugin section from its current text at build time.
          int choiceType = choiceItem.getChoiceType();
          if(choiceType == 2) {
            group = new ChoiceGroup(choiceItem.getTitle(), ChoiceGroup.POPUP);
          } else if(choiceType == 1) {
            group = new ChoiceGroup(choiceItem.getTitle(), ChoiceGroup.EXCLUSIVE);
          } else if(choiceType == 3) {
            group = new ChoiceGroup(choiceItem.getTitle(), ChoiceGroup.MULTIPLE);
          }
          else if(choiceType == 4) {
            group = new ChoiceGroup(choiceItem.getTitle(), ChoiceGroup.EXCLUSIVE);
            plugin.selectSection(choiceItem.getSelectedItemText());
          }
          choiceItems.addElement(current);
          choiceGroups.addElement(group);
          // Links the LCDUI group to its ChoiceItem, so later getSelectedItemText calls in this
          // class reflect what the user picked.
          choiceItem.setChoiceGroup(group);
          // fill choicegroup with items
          for(int c = 0; c < amount; c++) {
            LabeledItem item = (LabeledItem)current.getChild(c);

            // get label string (might be locale string)
            labelString = item.getSecondaryText();
            if(labelString == null || labelString.length() == 0) {
              // An option with no secondary text falls back to the localized string for its text
              // key.
              labelString = LocalizedStrings.getInstance().getStringByKey(item.getTextKey(), null);
            }

            group.append(labelString, item.getIcon());
            // size() - 1 is the option just appended, so each option gets its own item's font.
            group.setFont(group.size() - 1, item.getFont());
          }

          // set default
          group.setSelectedIndex(choiceItem.getDefaultIndex(), true);
          if(choiceItem.isTextWrap()) {
            group.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
          } else {
            group.setFitPolicy(ChoiceGroup.TEXT_WRAP_OFF);
          }
          append(group);
          break;

        // create map item or image
        case 108:
          // map - create form content item
          if(current.isEnabled()) {
            ContentItem renderItem =
                new ContentItem(current, getWidth(), getHeight(), plugin.uid);

            renderItem.setLayout(Item.LAYOUT_LEFT);
            renderItem.setScale(current.getOffsetX(), current.getOffsetY());
            renderItem.setItemCommandListener(this);
            renderItem.setFocusListener(this);
            mapItems.addElement(renderItem);
            append(renderItem);
          }
          // create generic image
          else {
            // Offsets are percentages of the form size. On a 240x320 form, offsetX 50 and offsetY
            // 25 give 120x80. If the laid-out content is only 60 high, the image is cut to 60.
            double imageHeight = current.getOffsetY() / 100.0;
            double imageWidth = current.getOffsetX() / 100.0;
            imageHeight = imageHeight * this.getHeight();
            int width = (int) (imageWidth * getWidth());
            int height = (int)imageHeight;
            current.setSize(width, height);
            current.layout();
            int h = current.computeExtent(false);
            height = h > height ? height : h;
            Image img = ListItem.renderToImage(current, width, height);
            append(img);
          }
          break;
        // Label comes from the localized text key when present, otherwise from the node title.
        // Button type 101 is back, 102 is search and 103 fires the node's own action.
        case 112:
          NavigationNode node = (NavigationNode)current;
          String label = "";
          if(current.getTextKey() != null) {
            label = LocalizedStrings.getInstance().getStringByKey(current.getTextKey(), null);
          } else {
            label = node.getTitle();
          }
          int type = node.getButtonType();
          if(type == 101)
          {
            ActionStringItem item = new ActionStringItem(this, "", label, Item.BUTTON);
            item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            item.addCommand(backButtonCommand);
            item.setItemCommandListener(this);
            append(item);
          }
          else if(type == 102)
          {
            ActionStringItem item = new ActionStringItem(this, "", label, Item.BUTTON);
            if(node.getHorizontalAlign() == RichTextItem.ALIGN_CENTER) {
              item.setLayout(Item.LAYOUT_2|Item.LAYOUT_CENTER);
            }
            else if(node.getHorizontalAlign() == RichTextItem.ALIGN_RIGHT) {
              item.setLayout(Item.LAYOUT_2|Item.LAYOUT_RIGHT);
            }
            item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            item.addCommand(searchButtonCommand);
            item.setItemCommandListener(this);
            // Wraps the new button together with the item currently last on the form, so a search
            // button needs at least one item appended before it.
            TraversalItem ti = new TraversalItem(item, get(size() - 1));
            ti.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER);
            append(ti);
            append(item);
          }
          else if(type == 103)
          {
            ActionStringItem item = new ActionStringItem(this, "", label, Item.BUTTON);
            item.setNode(node);
            item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            // One item command is created lazily and shared by every type-103 button on this form.
            if(itemCommand == null) {
              itemCommand = new Command(LocalizedStrings.getInstance().getString(165, null),
                  Command.ITEM, 1);
            }
            item.addCommand(itemCommand);
            item.setItemCommandListener(this);
            append(item);
          }
          break;
        case 117:
          // Commands added here reach commandAction; a SearchCommand is dispatched to the search
          // host there before the other checks.
          if(((CommandNode)current).getCommand() != null)
            addCommand(((CommandNode)current).getCommand());
          // falls through to the generic builder
        default:
          ItemBuilder.appendToForm(this, current);
      }
    }
  }

  // collect values from textfields on form
  private String collectFormValues() {
    // Walks the fields in the same order as buildItems and advances index only on type-102
    // children to stay aligned with textFields. fieldValues is emptied and refilled with each
    // field's text. For the "searchTerms" field, a non-null host search string replaces the field
    // text and becomes the value. If several such fields exist, the last one wins.
    int amountOfChildren = plugin.formFields.getChildCount();
    String searchString = "";
    int index = -1;
    if(fieldValues != null) {
      fieldValues.removeAllElements();
    }

    for(int element = 0; element < amountOfChildren; element++) {
      if(plugin.formFields.getChild(element).getType() == 102) {
        index++;
        TextElement el = (TextElement)plugin.formFields.getChild(element);
        TextField field = (TextField) textFields.elementAt(index);
        String str = field.getString();
        if(el.getKeyword().equals("searchTerms")) {
          // get keywords
          String text = searchHost.getSearchString();
          if(text != null)
          {
              // After clearing, the caret is at 0, so the insert puts the host text at the start
              // of the empty field.
              field.setString("");
            field.insert(text, field.getCaretPosition());
            str = text;
          }
          el.setValue(str);
          searchString = str;
        }
        else
          el.setValue(str);

        // create vector for values if first
        if(fieldValues == null) {
          fieldValues = new Vector();
        }
        fieldValues.addElement(str);
      }
    }
    // return the search terms value
    // TODO: This could return blank string if there are no text fields
    return searchString;
  }

  // returns vector of string values as user's input
  public Vector getFieldValues() {
    // Returns the live vector refilled by each collectFormValues call. It is null until the first
    // collection has seen a text field.
    return fieldValues;
  }

  /**
   * A SearchCommand is dispatched and then still runs through the checks below. The remembered
   * hashes are updated before the reset thread is started for this form.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    // ignore a repeated command
    if(command != null && displayable != null && command.hashCode() == lastCommandHash
                                              && displayable.hashCode() == lastDisplayableHash)
      return;
    if(command instanceof SearchCommand)
    {
      ((SearchCommand)command).dispatch(searchHost);
    }
    lastCommandHash = command.hashCode();
    lastDisplayableHash = displayable.hashCode();

    new SearchFormCommandResetThread(this).start();

    // back command
    if(command.equals(backCommand)) {
                                     // turn on the busy screen
      searchHost.setUserBusy(true);
      searchHost.resetToMainScreen();
      searchHost.handleUpdateCheck(true,false);
    }
    // search command
    else if(command.equals(searchCommand)) {
      // Section choices are synced again here so the search uses whatever the user picked last.
      int amountOfChildren = plugin.formFields.getChildCount();
      // select the plugin sections of the section choices
      for(int i = 0; i < amountOfChildren; i++) {
        UiComponent current = plugin.formFields.getChild(i);
        if(current instanceof ChoiceItem) {
          ChoiceItem choice = (ChoiceItem)current;
          if(choice.getChoiceType() == 4)
            plugin.selectSection(choice.getSelectedItemText());
        }
      }
      performSearch();
    }
    // show about
    else if(command.equals(aboutCommand)) {
      searchHost.showAbout();
    }
    // show help
    else if(command.equals(helpCommand)) {
      searchHost.showHelp(143);
    }
    // use plugin command
    else if(command.equals(pluginCommand)) {
      String name = plugin.category;
      // Service selection opens by category name, or by the plugin uid when the category is empty.
      if(name == null || name.length() == 0)
        name = plugin.uid;
      searchHost.openServiceSelection(name, true);
    }
  }

  /**
   * Parameter sections are loaded and the URLs reset before values are collected, so each search
   * starts from the plugin defaults. Only a "searchTerms" text field triggers a search.
   * Presentation 1002 sets result mode 2 and starts an in-app search. Presentation 1001 builds the
   * search URL, appends it to a fixed query string, logs it and dispatches it through
   * SearchHandler. Any other presentation starts nothing.
   */
  public void performSearch()
  {
    savePluginState();
    // Set the base and search urls to their defaults
    plugin.setBaseUrl(plugin.getDefaultBaseUrl());
    plugin.setSearchUrl(plugin.getDefaultSearchUrl());

    // get search string
    int amountOfChildren = plugin.formFields.getChildCount();

    for(int i = 0; i < amountOfChildren; i++) {
      UiComponent current = plugin.formFields.getChild(i);
      if(current.getType() == 102) {
        TextElement el = (TextElement) current;
        if(el.getKeyword().equals("searchTerms")) {
          if(el.getPresentation() == 1002) {
            searchHost.setResultMode(2);
            searchHost.startSearch(this, collectFormValues());
          }
          else if(el.getPresentation() == 1001) {
            SearchExecutor exec = new SearchExecutor(null, plugin);
            // collectFormValues runs twice on this path; each run clears and refills fieldValues,
            // so the second gives the same text unless the host search string changed in between.
            String url = exec.buildSearchUrl(collectFormValues(), 0, 1);
            String query = "search://C2A?C2Aid=257&Version=1.0&257=" + url ;
            plugin.parser.setQuery(collectFormValues());
            exec.logSearch("search", "", 0);
            SearchHandler.getInstance().
            dispatch(query, searchHost);
          }
        }
      }
    }
  }

  /**
   * Fills plugin.params from section "G" and plugin.extraParams from section "E" of the plugin
   * XML, but only when that container is still empty. One byte stream and parser serve both
   * parses. Any exception is printed and may leave a section partly filled.
   */
  private void savePluginState()
  {
    ByteArrayInputStream xmlStream = null;
    PluginSectionParser parser = null;
    KXmlParser reader = null;
    try
    {
      // parse the plugin's G and E sections if they are not loaded yet
      if(plugin.params.getChildCount() == 0){
        if(xmlStream == null)
        {
          xmlStream = new ByteArrayInputStream(plugin.xmlSource.getBytes());
          parser = new PluginSectionParser();
          parser.setEngine(plugin);
          reader = new KXmlParser();
        }
        reader.setInput(xmlStream, null);
        parser.findSection(plugin.params, "G", plugin.getKey(), null, reader);

        // ByteArrayInputStream.reset rewinds to its mark, which starts at 0, so the "E" parse
        // reads the XML from the beginning.
        xmlStream.reset();
      }
      if(plugin.extraParams.getChildCount() == 0){
        if(xmlStream == null)
        {
          xmlStream = new ByteArrayInputStream(plugin.xmlSource.getBytes());
          parser = new PluginSectionParser();
          parser.setEngine(plugin);
          reader = new KXmlParser();
        }
        reader.setInput(xmlStream, null);
        parser.findSection(plugin.extraParams, "E", plugin.getKey(), null, reader);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
     try {
       if(xmlStream != null)
       xmlStream.close();
      }
      catch(Exception e) {
        e.printStackTrace();
      }


    }
  }

  // handles custom commands for items
  public void commandAction(Command command, Item item)
  {
    // ignore a repeated command
    if(command != null && item != null && command.hashCode() == lastItemCommandHash &&
    item.hashCode() == lastItemHash)
      return;
    if(command instanceof SearchCommand)
    {
      ((SearchCommand)command).dispatch(searchHost);
    }
    lastItemCommandHash = command.hashCode();
    lastItemHash = item.hashCode();
    new SearchFormItemCommandResetThread(this).start();
    if(command.equals(searchButtonCommand))
    {
      // again initially need to update the host plugin
      // with the sections of the section choices
      int amountOfChildren = plugin.formFields.getChildCount();
      for(int i = 0; i < amountOfChildren; i++) {
        UiComponent current = plugin.formFields.getChild(i);
        if(current instanceof ChoiceItem) {
          ChoiceItem choice = (ChoiceItem)current;
          if(choice.getChoiceType() == 4)
            plugin.selectSection(choice.getSelectedItemText());
        }
      }
      performSearch();
    }
    else if(command.equals(backButtonCommand))
    {
      searchHost.setUserBusy(true);
      searchHost.handleUpdateCheck(true,false);
      // Same steps as the form back command, but the update check runs before the reset to the
      // main screen.
      searchHost.resetToMainScreen();
    }
    else if(command.equals(itemCommand))
    {
      // Plugin sections are loaded before the button's own action fires, as they are before an
      // open event.
      savePluginState();
      if(item instanceof ActionStringItem)
                                       // Delegate functionality to Action string Item
        ((ActionStringItem)item).fireAction();
    }

    else if(command.equals(callCommand))
    {
    ((RichTextItem)item).getNode().dispatchEvent(searchHost, 4);
  }
    else if(command.equals(openCommand))
    {
    savePluginState();
          ((RichTextItem)item).getNode().dispatchEvent(searchHost, 0);
  }
  else if(command.equals(saveContactCommand))
  {
          ((RichTextItem)item).getNode().dispatchEvent(searchHost, 3);
  }
}

  // called when the state of an item changes
  public void itemStateChanged(Item item)
  {
    // check if item is a choice group
    if(item instanceof ChoiceGroup)
    {
      // Any choice-group change re-syncs every type-4 choice, not only the changed group; other
      // item types are ignored.
      int amountOfChildren = plugin.formFields.getChildCount();
      for(int i = 0; i < amountOfChildren; i++) {
        UiComponent current = plugin.formFields.getChild(i);
        if(current instanceof ChoiceItem) {
          ChoiceItem choice = (ChoiceItem)current;
          if(choice.getChoiceType() == 4)
          {
            plugin.selectSection(choice.getSelectedItemText());
          }
        }
      }

    }
  }

  public void onItemAction(int action, Item item) {
  }

  // this is part of search convenience so that when going to
  // search results form and back, previous form values are
  // set automatically

  public void saveFormState() {
    // Saves the main screen view state for this plugin only when none is stored yet, then drops
    // any earlier form state.
    boolean exists = RecordStoreHelper
        .storeExists("main_view_state");
    if(!exists && plugin != null) {
      MainScreen.saveViewState(plugin.uid);
    }
    // clear previous state
    clearSavedState();

    RecordStoreHelper storage = new RecordStoreHelper();

    ByteWriter writer = new ByteWriter();
    try {
      DataOutputStream stream = writer.open();

      // Layout, in item order: each TextField as one UTF string, each ChoiceGroup as one boolean
      // per option, then the plugin key or "". Other items write nothing. Example: text "pizza"
      // and a 3-option group with option 1 selected give "pizza", false, true, false, key.
      // restoreFormState must read the same layout.
      for(int i = 0; i < size(); i++) {
        if(get(i) instanceof TextField) {
          stream.writeUTF(((TextField)get(i)).getString());
        } else if(get(i) instanceof ChoiceGroup) {
          boolean[] sel = new boolean[((ChoiceGroup)get(i)).size()];
          ((ChoiceGroup)get(i)).getSelectedFlags(sel);
          for(int b = 0; b < sel.length; b++) {
            stream.writeBoolean(sel[b]);
          }
        }
      }

      String key = plugin.getKey();
      if(key == null)
        key = "";
      stream.writeUTF(key);

      storage.addRecord("search_form_state",
          writer.toByteArray(), true);
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      writer.close();
    }
  }

  public void restoreFormState() {
    RecordStoreHelper storage = new RecordStoreHelper();
    // Only the first record is read. The form must have the same text fields and group sizes, in
    // the same order, as when it was saved. A mismatch throws, is printed and leaves the items
    // before it already restored.
    Vector records = storage.getAllRecordsByIndex("search_form_state");
    if(records == null)
      return;
    ByteReader reader = new ByteReader();
    try {
      DataInputStream input =
          reader.open((byte[])records.elementAt(0));
      for(int i = 0; i < size(); i++) {
        if(get(i) instanceof TextField) {
          ((TextField)get(i)).setString(input.readUTF());
        } else if(get(i) instanceof ChoiceGroup) {
          boolean[] sel = new boolean[((ChoiceGroup)get(i)).size()];
          for(int b = 0; b < sel.length; b++) {
            sel[b] = input.readBoolean();
            System.out.println("read " + b + " " + sel[b]);
          }
          ((ChoiceGroup)get(i)).setSelectedFlags(sel);
        }
      }

      String key = input.readUTF();
      // An empty saved key means no section is selected on restore.
      if(!key.equals("")) {
        plugin.selectSection(key);
      }
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      reader.close();
    }
  }

  /**
   * Deletes the whole store rather than single records, so the next save starts from an empty
   * store.
   */
  public static void clearSavedState() {
    if(RecordStoreHelper
        .storeExists("search_form_state")) {
      RecordStoreHelper storage = new RecordStoreHelper();

      storage.deleteStore("search_form_state");
    }
  }

  public SearchPlugin getPlugin()
  {
    return plugin;
  }

  /**
   * Overwrites the remembered screen-command hash and returns the stored value. Any hash that
   * differs from the next command's re-enables a command that would otherwise be ignored as a
   * repeat.
   */
  static int setLastCommandHash(SearchForm form, int hash)
  {
    form.lastCommandHash = hash;
    return hash;
  }

  static int setLastDisplayableHash(SearchForm form, int hash)
  {
    form.lastDisplayableHash = hash;
    return hash;
  }

  /**
   * Item-command counterparts of the setters above, working on the separate pair used by the item
   * handler.
   */
  static int setLastItemCommandHash(SearchForm form, int hash)
  {
    form.lastItemCommandHash = hash;
    return hash;
  }

  static int setLastItemHash(SearchForm form, int hash)
  {
    form.lastItemHash = hash;
    return hash;
  }

  /**
   * Gives other classes in the package access to this form's search controller.
   */
  static SearchController getSearchHost(SearchForm form)
  {
    return form.searchHost;
  }
}
