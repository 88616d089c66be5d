/*
 * Abstract canvas that lists search results for the current search plugin and turns user commands
 * into events dispatched to the search controller. The constructor reads a style component from
 * the plugin (params for view type 2, extraParams otherwise), applies its colours, images and
 * title, and wires an ImageLoader into an ItemBuilder that turns result field tables into UI
 * component trees. Subclasses decide how the results Vector is shown through onResultSelected,
 * refresh, getMode and addItemCommands. Left and right item actions step to the previous or next
 * result through the attached ResultProvider, clearing the list before showing the new one, and
 * submitResult reports a chosen result to an AnalyticsThread.
 */
package unnamed;

import com.nokia.mid.appl.search.ItemActionListener;
import com.nokia.mid.appl.search.ResultProvider;
import com.nokia.mid.appl.search.ImageObserver;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.SearchManager;
import com.nokia.mid.appl.search.plugins.SearchPlugin;
import com.nokia.mid.appl.search.plugins.SearchResult;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public abstract class BaseResultView extends ItemListCanvas implements ItemActionListener, ResultProvider, CommandListener, ImageObserver {

	/**
	 * Set once in the constructor; 2 makes init use the plugin's params component, centres focus,
	 * and makes handleCommand resolve commands against the result under the selection, while any
	 * other value uses extraParams.
	 */
	protected final int viewType;

	protected com.nokia.mid.appl.search.SearchController searchCore;

	/**
	 * Commands are built once per class load from localized string ids; several share a label, and
	 * commandToType and handleCommand compare them with equals, so each object is told apart even
	 * where labels match.
	 */
	protected static final Command selectCommand = new Command(LocalizedStrings.getInstance().getString(117, null), Command.ITEM, 0);

	protected static final Command sendMessageItemCommand = new Command(LocalizedStrings.getInstance().getString(124, null), Command.ITEM, 3);

	protected static final Command sendPictureItemCommand = new Command(LocalizedStrings.getInstance().getString(129, null), Command.ITEM, 3);

	protected static final Command sendLandmarkItemCommand = new Command(LocalizedStrings.getInstance().getString(127, null), Command.ITEM, 3);

	protected static final Command sendBusinessCardItemCommand = new Command(LocalizedStrings.getInstance().getString(126, null), Command.ITEM, 3);

	protected static final Command openCommand = new Command(LocalizedStrings.getInstance().getString(132, null), Command.ITEM, 0);

	protected static final Command downloadCommand = new Command(LocalizedStrings.getInstance().getString(121, null), Command.ITEM, 3);

	protected static final Command callItemCommand = new Command(LocalizedStrings.getInstance().getString(112, null), Command.ITEM, 0);

	protected static final Command saveToContactsCommand = new Command(LocalizedStrings.getInstance().getString(110, null), Command.ITEM, 0);

	protected static final Command openWebPageCommand = new Command(LocalizedStrings.getInstance().getString(118, null), Command.ITEM, 3);

	protected static final Command sendMessageCommand = new Command(LocalizedStrings.getInstance().getString(125, null), Command.ITEM, 3);

	protected static final Command sendPictureCommand = new Command(LocalizedStrings.getInstance().getString(130, null), Command.ITEM, 3);

	protected static final Command sendLandmarkCommand = new Command(LocalizedStrings.getInstance().getString(128, null), Command.ITEM, 3);

	protected static final Command sendBusinessCardCommand = new Command(LocalizedStrings.getInstance().getString(126, null), Command.ITEM, 3);

	protected static final Command saveCommand = new Command(LocalizedStrings.getInstance().getString(133, null), Command.ITEM, 3);

	protected static final Command addToContactsCommand = new Command(LocalizedStrings.getInstance().getString(111, null), Command.ITEM, 3);

	protected static final Command callCommand = new Command(LocalizedStrings.getInstance().getString(112, null), Command.ITEM, 3);

	protected static final Command doneCommand = new Command(LocalizedStrings.getInstance().getString(117, null), Command.OK, 0);
	protected static final Command backCommand = new Command(LocalizedStrings.getInstance().getString(156, null), Command.BACK, 1);
	protected static final Command nextItemCommand = new Command(LocalizedStrings.getInstance().getString(117, null), Command.OK, 1);

	protected static final Command previousItemCommand = new Command(LocalizedStrings.getInstance().getString(117, null), Command.OK, 1);
	protected static final Command nextPageCommand = new Command(LocalizedStrings.getInstance().getString(115, null), Command.ITEM, 1);
	protected static final Command previousPageCommand = new Command(LocalizedStrings.getInstance().getString(120, null), Command.ITEM, 1);
	protected static final Command helpCommand = new Command(LocalizedStrings.getInstance().getString(160, null), Command.HELP, 1);
	protected static final Command previousResultCommand = new Command(LocalizedStrings.getInstance().getString(119, null), Command.ITEM, 2);
	protected static final Command nextResultCommand = new Command(LocalizedStrings.getInstance().getString(116, null), Command.ITEM, 1);

	/**
	 * Results shown by this view, in list order; reset empties it unless keepResults is set.
	 */
	protected Vector results;

	protected Vector pendingResults;

	protected SearchPlugin searchPlugin;

	protected String itemType;

	protected String currentItemType;

	protected UiComponent itemSource;

	protected SearchManager searchManager;

	protected ItemBuilder itemBuilder;

	protected ResultProvider resultProvider;

	protected ImageLoader imageLoader;

	/**
	 * Assigned through setCurrentResult, which also publishes the same result to CurrentResult.
	 */
	protected SearchResult currentResult = null;

	/**
	 * onItemAction acts on left and right actions only when the provider view reports this flag as
	 * true.
	 */
	boolean ready = false;

	protected static boolean resultsReceived;

	/**
	 * Static, so shared by all result views; set when stepping left finds no previous result
	 * outside the first page.
	 */
	protected static boolean noResultsFlag = false;

	/**
	 * Compared with the search manager's first index to hide the left arrow in addItem and to stop
	 * left navigation in onItemAction.
	 */
	int lastIndex = 0;
	static Vector pendingQueue = new Vector();
	/**
	 * When true, reset keeps the results and left navigation on the first page treats index 0 as
	 * the first position.
	 */
	protected boolean keepResults = false;

	public BaseResultView(com.nokia.mid.appl.search.SearchController searchCore, int viewType, SearchManager searchManager, ImageLoader imageLoader) {
		super(LocalizedStrings.getInstance().getString(149, null));
		this.centerFocus = viewType == 2;

		this.searchManager = searchManager;

		this.searchCore = searchCore;
		this.viewType = viewType;
		// init must run after searchCore and viewType are assigned, because it reads the current
		// plugin and branches on the view type.
		this.init();

		// A shared loader gets this view added as a listener; without one, a new loader is created
		// around this view.
		if (imageLoader == null) {
			imageLoader = new ImageLoader(this);
		} else {
			imageLoader.addListener(this);
		}

		this.imageLoader = imageLoader;

		itemBuilder = new ItemBuilder(searchCore.getCurrentPlugin());
		itemBuilder.setImageLoader(imageLoader);

	}

	public SearchManager getSearchManager() {
		return searchManager;
	}

	protected void paint(Graphics g) {
		super.paint(g);
	}

	public void setResultProvider(ResultProvider provider) {
		resultProvider = provider;
	}

	public String getPluginUid() {
		return searchCore.getCurrentPlugin() == null ? null : searchCore.getCurrentPlugin().uid;
	}

	protected void init() {
		results = new Vector();
		pendingResults = new Vector();

		// Back and help are registered for every view type; item commands are added per item
		// through addItemCommands.
		registerCommand(backCommand, false);

		registerCommand(helpCommand, false);

		this.setCommandListener(this);

		searchPlugin = searchCore.getCurrentPlugin();

		if (viewType == 2) {
			itemSource = searchPlugin.params;
		} else {
			itemSource = searchPlugin.extraParams;
		}

		itemType = itemSource.getGroup();

		// -69 marks an unset colour value
		if (itemSource.getBgColor() != -69)
			setBackgroundColor(itemSource.getBgColor());
		if (itemSource.getBackgroundImage() != null)
			setBackgroundImage(itemSource.getBackgroundImage());
		if (itemSource.getScrollBarColor() != -69)
			setScrollBarColor(itemSource.getScrollBarColor());
		if (itemSource.getScrollBarImages() != null)
			setScrollBarImages(itemSource.getScrollBarImages());

		// An empty-key lookup returns the style component's title text, applied only when present.
		if (itemSource.lookupText("") != null)
			setTitle(itemSource.lookupText(""));
	}

	public void reset() {
		// Clears the visible items, pending results and the builder's cached items, then asks for
		// garbage collection.
		clearItems();
		pendingResults.removeAllElements();

		if (!keepResults)
			results.removeAllElements();

		if (itemBuilder != null) {
			itemBuilder.getItems().removeAllElements();
		}
		System.gc();
	}

	/**
	 * Scans results from the front or the back for the first result whose rank is set (neither -1
	 * nor UNSET) and which carries the SYSTEM_INDEXING_AUTO field. If none matches, the rank of
	 * the last result visited is returned, and an empty list gives -1. Example: ranks UNSET, 5
	 * (auto), 6 (auto) give 5 from the start and 6 from the end.
	 */
	protected int findAutoIndexedRank(boolean fromStart) {

		int rank = -1;
		if (fromStart) {
			for (int j = 0; j < results.size(); j++) {
				SearchResult result = (SearchResult) results.elementAt(j);
				rank = result.getRank();

				if (rank != -1 && rank != SearchResult.UNSET && isAutoIndexing(result)) {
					break;
				}

			}
		} else {
			for (int j = results.size() - 1; j >= 0; j--) {
				SearchResult result = (SearchResult) results.elementAt(j);
				rank = result.getRank();

				if (rank != -1 && rank != SearchResult.UNSET && isAutoIndexing(result)) {
					break;
				}
			}
		}
		return rank;
	}

	private boolean isAutoIndexing(SearchResult searchResult) {
		return searchResult.fields.get("SYSTEM_INDEXING_AUTO") != null;
	}

	public abstract void onResultSelected(SearchResult searchResult);

	public abstract void refresh(boolean hasNextPage, boolean frontInsert);

	public void setCurrentResult(SearchResult searchResult) {
		CurrentResult.setResult(searchResult);
		currentResult = searchResult;
	}

	public SearchResult getCurrentResult() {
		return currentResult;
	}

	/**
	 * Gathers every direct child of parent whose group matches through ItemBuilder.wordsMatch into
	 * a new type-109 container named after group. Only when no direct child matches does it
	 * recurse depth-first into each child, returning the first non-null result, or null when
	 * nothing in the tree matches.
	 */
	public UiComponent findItem(String group, UiComponent parent) {
		UiComponent parentGroup = null;
		int max = parent.getChildCount();

		for (int i = 0; i < max; i++) {
			UiComponent child = parent.getChild(i);
			if (ItemBuilder.wordsMatch(child.getGroup(), group)) {
				if (parentGroup == null) {
					parentGroup = new UiComponent(109);
					parentGroup.setGroupNonNull(group);
				}

				parentGroup.addChild(child);
			}
		}

		if (parentGroup == null) {
			for (int i = 0; i < max; i++) {
				parentGroup = findItem(group, parent.getChild(i));
				if (parentGroup != null) {
					return parentGroup;
				}
			}
		}

		return parentGroup;
	}

	public void addItem(BaseItem item) {

		// For arrow items, the left arrow is hidden when lastIndex equals the first index (1 when
		// there is no manager). The right arrow is hidden once lastIndex reaches the last result:
		// total for 1-based indexing, total minus 1 for 0-based. Example: with 20 results, first
		// index 1 and lastIndex 20 hide it, as do first index 0 and lastIndex 19.
		if (item instanceof ArrowTextItem) {

			int firstIndex = 1;
			if(searchManager!=null )
			firstIndex = searchManager.getFirstIndex();
			if (lastIndex == firstIndex) {

				((ArrowTextItem) item).setLeftArrowHidden(true);

			}
			if (searchManager != null && (searchManager.getTotalResults() <= lastIndex && searchManager.getFirstIndex() == 1
					|| searchManager.getTotalResults() - 1 <= lastIndex && searchManager.getFirstIndex() == 0)) {

				((ArrowTextItem) item).setRightArrowHidden(true);

			}

		}

		super.addItem(item);
		// Runs after the item is added to the canvas, so the subclass attaches commands to an item
		// already in the list.
		addItemCommands(item);
	}

	/**
	 * Maps both the item and menu variant of each action to one type code passed to dispatchEvent;
	 * unknown commands such as back or help give -1.
	 */
	protected int commandToType(Command command) {
		int type = -1;
		if (command.equals(openWebPageCommand) || command.equals(selectCommand))
			type = 0;
		else if (command.equals(saveToContactsCommand) || command.equals(addToContactsCommand))
			type = 3;
		else if (command.equals(openCommand) || command.equals(saveCommand))
			type = 1;
		else if (command.equals(callItemCommand) || command.equals(callCommand))
			type = 4;
		else if (command.equals(downloadCommand))
			type = 2;
		else if (command.equals(sendMessageItemCommand) || command.equals(sendMessageCommand))
			type = 8;
		else if (command.equals(sendPictureItemCommand) || command.equals(sendPictureCommand))
			type = 7;
		else if (command.equals(sendLandmarkItemCommand) || command.equals(sendLandmarkCommand))
			type = 9;
		else if (command.equals(sendBusinessCardItemCommand) || command.equals(sendBusinessCardCommand))
			type = 10;

		return type;
	}

	protected void applyStyle(UiComponent styleRenderer, UiComponent targetRenderer, Hashtable fields) {
		// The last argument is true only when the subclass reports mode 2.
		itemBuilder.copyMatching(styleRenderer, targetRenderer, fields, styleRenderer.getGroup(), getMode() == 2);
	}

	public void onRefresh(boolean full) {
		// Clears itemX to -1 before the superclass redraws.
		itemX = -1;
		refresh();
	}

	/**
	 * Right takes the first result in the list and left the last; a disabled one is replaced by
	 * the provider step in the same direction before the detail view opens.
	 */
	public void navigateResult(boolean right) {
		SearchResult result = null;
		if (right) {
			result = (SearchResult) results.elementAt(0);
			if (!result.isEnabled())
				result = nextResult();

		} else {
			result = (SearchResult) results.elementAt(results.size() - 1);
			if (!result.isEnabled())
				result = this.previousResult();

		}
		searchCore.showDetail(result, imageLoader);
		
	}

	protected void submitResult(boolean last, int index) {
		Hashtable params = new Hashtable();
		// The reported ordinal is the result's rank when index is within results, otherwise index
		// plus the manager's offset. Example: index 3 outside the list with offset 20 gives 23.
		int ordnum = index;

		if (index >= 0 && index < results.size()) {
			ordnum = ((SearchResult) results.elementAt(index)).getRank();
		} else if (searchManager != null)
			ordnum += searchManager.getOffset();

		params.put("cmd", "result");
		params.put("country", DeviceInfo.getCountryCode());

		params.put("phoneid", DeviceInfo.getImeiHash());
		params.put("APPVERSION", SearchMIDlet.getAppVersion());
		params.put("pluginuid", searchPlugin.uid);
		BaseItem item = this.getItem(this.getSelectedIndex());
		// Starts as "1" and is replaced by the value that getParamOr returns for the selected
		// item's node.
		String actionUid = "1";
		if (item != null)
			actionUid = item.getNode().getParamOr(actionUid, "");
		params.put("actionuid", actionUid);
		params.put("ordnum", "" + ordnum);
		SearchResult searchResult;
		// When last is false, index must be a valid position in results, because that element's
		// fields are parsed for filters; when true, options come from the first result.
		if (last) {
			searchResult = (SearchResult) results.elementAt(0);
			searchPlugin.parser.parseOptions(searchResult.fields, params);
		} else {
			searchResult = (SearchResult) results.elementAt(index);
			searchPlugin.parser.parseFilters(searchResult.fields, params);
		}

		new AnalyticsThread().sendRequest(params, false);
	}

	public abstract int getMode();

	protected void handleCommand(Command c) {

		BaseItem selectedItem = this.getItem(this.getSelectedIndex());

		int type = commandToType(c);

		// In view type 2 the result position is the selected index minus 1, so the first list row
		// is not a result. The command is acted on only if the selected item carries it: the
		// result's component tree is rebuilt and each child is offered the event until one
		// dispatchEvent call returns true.
		if (viewType == 2) {
			int idx = this.getSelectedIndex() - 1;
			int pos = selectedItem.indexOfCommand(c);
			if (pos > -1) {
				SearchResult result = (SearchResult) results.elementAt(idx);

				UiComponent resultNode = buildItem(result.fields);

				int max = resultNode.getChildCount();

				for (int k = 0; k < max; k++) {
					UiComponent child = resultNode.getChild(k);
					if (child.dispatchEvent(searchCore, type))
						break;
				}
			}

		} else {
			// For each known action, when the selected item's default command is the primary
			// version of that action, the event goes straight to the selected node and the method
			// returns.
			if (c.equals(openWebPageCommand) || c.equals(selectCommand)) {

				if (selectedItem.getDefaultCommand().equals(selectCommand)) {
					selectedItem.getNode().dispatchEvent(searchCore, type);
					return;
				}
			} else if (c.equals(saveToContactsCommand) || c.equals(addToContactsCommand)) {

				if (selectedItem.getDefaultCommand().equals(saveToContactsCommand)) {
					selectedItem.getNode().dispatchEvent(searchCore, type);
					return;
				}
			} else if (c.equals(openCommand) || c.equals(saveCommand)) {
				if (selectedItem.getDefaultCommand().equals(openCommand)) {
					selectedItem.getNode().dispatchEvent(searchCore, type);
					return;
				}
			} else if (c.equals(callItemCommand) || c.equals(callCommand)) {
				if (selectedItem.getDefaultCommand().equals(callItemCommand)) {
					selectedItem.getNode().dispatchEvent(searchCore, type);
					return;
				}
			} else if (c.equals(downloadCommand)) {
				if (selectedItem.getDefaultCommand().equals(downloadCommand)) {

					selectedItem.getNode().dispatchEvent(searchCore, type);
					return;
				}
			}

			// Otherwise the selected node handles its own default command; any other command is
			// offered to every item's node in list order until one reports it handled.
			if (c.equals(selectedItem.getDefaultCommand())) {

				selectedItem.getNode().dispatchEvent(searchCore, type);
			}
			else {
				final int max = getItemCount();
				for (int i = 0; i < max; i++) {
					BaseItem item = getItem(i);

					UiComponent node = item.getNode();
					if (node != null) {
						if (node.dispatchEvent(searchCore, type))
							break;
					}
				}
			}
		}
	}

	protected void setDefaultCommandFor(Item item) {

		// ActionHandler nodes take a default from the aid extracted from their primary data, or
		// their fallback data when the primary is null. Aids without a branch that sets one leave
		// the item without a new default. A missing action or aid gives selectCommand, ListItem
		// nodes get openCommand, and other nodes are left unchanged.
		if (((BaseItem) item).getNode() instanceof ActionHandler) {
			UiComponent node = ((BaseItem) item).getNode();
			String action = ((ActionHandler) node).getPrimaryData();
			if (action == null)
				action = ((ActionHandler) node).getFallbackData();

			if (action != null) {
				String aid = QueryParser.extractAid(action);
				if (aid != null) {
					if (aid.equals("769"))
						item.setDefaultCommand(saveToContactsCommand);
					else if (aid.equals("257"))
						item.setDefaultCommand(selectCommand);
					else if (aid.equals("513"))
						item.setDefaultCommand(callItemCommand);
					else if (aid.equals("3000") || aid.equals("5000"))
						item.setDefaultCommand(selectCommand);
					else if (aid.equals("2310")) {
					} else if (aid.equals("1282"))
						item.setDefaultCommand(selectCommand);
					else if (aid.equals("258")) {
					} else if (aid.equals("1281"))
						item.setDefaultCommand(downloadCommand);
					else if (aid.equals("2305")) {
					}
				} else {
					item.setDefaultCommand(selectCommand);
				}
			} else {
				item.setDefaultCommand(selectCommand);
			}
		} else if (((BaseItem) item).getNode() instanceof ListItem) {

			item.setDefaultCommand(openCommand);
		}
	}

	protected abstract void addItemCommands(BaseItem item);

	public boolean isReady() {
		return ready;
	}

	/**
	 * Builds a type-101 root named after the result's nsp:itemExt@type field, or the extraParams
	 * group when that field is absent. A template is sought in extraParams first, then by itemType
	 * in itemSource; copyMatching fills the root from the fields, and with no template the root
	 * stays empty apart from its group.
	 */
	protected UiComponent buildItem(Hashtable fields) {
		UiComponent root = new UiComponent(101);

		String elemType = (String) fields.get("nsp:itemExt@type");
		if (elemType == null)
			elemType = this.searchPlugin.extraParams.getGroup();

		root.setGroupNonNull(elemType);

		UiComponent template = findItem(elemType, this.searchPlugin.extraParams);

		if (template != null) {
			itemBuilder.copyMatching(template, root, fields, template.getGroup(), getMode() == 2);
		} else {
			template = findItem(this.itemType, itemSource);
			if (template != null) {
				itemBuilder.copyMatching(template, root, fields, template.getGroup(), getMode() == 2);
			}
		}

		return root;
	}

	protected void hideNotify() {
		super.hideNotify();
		// Requests garbage collection each time the canvas leaves the screen.
		System.gc();
	}

	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
	}

	public void onItemAction(int type, Item item) {
		if (resultProvider == null)
			return;
		// Navigation is ignored unless the provider is itself a result view that reports ready.
		if (!(resultProvider instanceof BaseResultView) || !((BaseResultView) resultProvider).isReady())
			return;

		switch (type) {
		case Canvas.LEFT: {

			// The first position is 1 without a manager, 0 when results are kept on the first
			// page, and otherwise the manager's first index.
			int firstIndex = 1;
			if (searchManager != null) {

				if (keepResults && searchManager.isFirstPage())
					firstIndex = 0;
				else
					firstIndex = searchManager.getFirstIndex();

			}

			SearchResult result = resultProvider.previousResult();

			// Stops when already at the first position and the previous result is the current one,
			// or when there is no previous result and no earlier page exists.
			if (lastIndex == firstIndex && this.getCurrentResult().equals(result)

			|| result == null && (searchManager == null || searchManager.isFirstPage()))
				break;

			// A found result replaces the list: reset, then setCurrentResult, the subclass
			// selection hook and a refresh, in that order. Otherwise the progress display is
			// called with false and noResultsFlag is set.
			if (result != null) {
				reset();
				setCurrentResult(result);
				this.onResultSelected(result);
				onRefresh(true);
			} else {
				searchCore.showSearchProgress(false);

				noResultsFlag = true;
			}
			break;
		}

		case Canvas.RIGHT: {
			SearchResult result = resultProvider.nextResult();
			if (result != null) {
				reset();
				setCurrentResult(result);
				this.onResultSelected(result);
				onRefresh(true);
			} else {
				// With no next result, navigation stops when there is no manager or when the total
				// equals the last auto-indexed rank. Example: total 50 with last rank 50 stops,
				// while last rank 30 calls the progress display with true.
				if (searchManager == null || searchManager.getTotalResults() == findAutoIndexedRank(false))
					break;
				searchCore.showSearchProgress(true);
			}
			break;
		}

		}
	}

	public void saveViewState() {

	}

	public void restoreViewState() {
	}

	/**
	 * Deletes both saved-state record stores, each only if it exists.
	 */
	public static void clearSavedState() {
		if (RecordStoreHelper.storeExists("resultview_state")) {
			new RecordStoreHelper().deleteStore("resultview_state");
		}

		if (RecordStoreHelper.storeExists("detailed_resultview_state")) {
			new RecordStoreHelper().deleteStore("detailed_resultview_state");
		}
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
