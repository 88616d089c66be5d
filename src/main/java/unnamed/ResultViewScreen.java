/*
 * Displays a page of search results as a list of content items under a header item at index 0 that
 * carries left and right arrows. Results arrive through onResultSelected, which collects them in
 * the shared results vector and builds their items from a layout chosen by item type. refresh then
 * adds page links, starts image loading, marks the screen ready and rebuilds the header.
 * commandAction routes soft-key and item commands: paging shows search progress, and the done
 * command dispatches the selected item's first action handler or opens its detail view.
 * saveViewState and restoreViewState write the selection and results to the record store and
 * replay them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.plugins.SearchManager;
import com.nokia.mid.appl.search.plugins.SearchResult;

/**
 * Screen that displays multiple search results.
 */
public class ResultViewScreen extends BaseResultView {
	/**
	 * Static, so it is shared by every instance. The back command sets it, and from then on
	 * commandAction ignores commands and onResultSelected only records results without building
	 * items.
	 */
	public static boolean closing = false;

	/**
	 * Hash of the last accepted command; together with lastDisplayableHash it lets commandAction
	 * drop a repeat of the same command from the same displayable. The static setters at the end
	 * of the class let other classes overwrite both.
	 */
	private int lastCommandHash;

	private int lastDisplayableHash;

	/**
	 * Constructor
	 * 
	 * @param core
	 *            Searchcore instance
	 * @param searchManager
	 *            search manager of the results
	 */
	public ResultViewScreen(SearchController core,
			SearchManager searchManager) {
		// The value 2 is the same one getMode returns.
		super(core, 2, searchManager, null);
	}

	/**
	 * Moves the selection to the next item and returns its result, skipping
	 * disabled results.
	 * 
	 * @return the newly selected result, or null
	 */
	public SearchResult nextResult() {
		SearchResult result = null;

		if (hasNextResult()) {
			// The search starts at the item after the selection and runs forward. The selection
			// moves only when the found item is a ContentItem; otherwise result stays null.
			int selectedIndex = findEnabledItem(getSelectedIndex() + 1, true);
			BaseItem item = getItem(selectedIndex);

			if (item instanceof ContentItem) {
				result = ((ContentItem) item).getResult();
				selectItem(selectedIndex, true);
			}
		}

		// A disabled result makes the method recurse to step further forward. If nothing follows
		// it, the method turns back to previousResult only when the rank is at least the total.
		// For example, rank 20 of 20 goes back, while rank 12 of 20 returns null.
		if (result != null) {
			if (!result.isEnabled()) {
				SearchResult next = nextResult();

				if (next != null) {
					return next;
				} else if (next == null) {
					if (searchManager.getTotalResults() > result.getRank()) {
						return null;
					} else {
						return previousResult();
					}
				}

				return null;
			}
		}

		return result;
	}

	/**
	 * Moves the selection to the previous item and returns its result,
	 * skipping disabled results.
	 * 
	 * @return the newly selected result, or null
	 */
	public SearchResult previousResult() {
		SearchResult result = null;

		if (hasPreviousResult()) {
			int selectedIndex = findEnabledItem(getSelectedIndex() - 1, false);
			BaseItem item = getItem(selectedIndex);

			if (item instanceof ContentItem) {
				result = ((ContentItem) item).getResult();
				selectItem(selectedIndex, true);
			}
		}

		// This mirrors nextResult. A disabled result recurses backwards, and when nothing precedes
		// it the search turns forward, but only on the first page; on later pages it returns null.
		if (result != null) {
			if (!result.isEnabled()) {
				SearchResult previous = previousResult();

				if (previous != null) {
					return previous;
				} else if (previous == null) {
					if (searchManager.isFirstPage()) {
						return nextResult();
					}
				}

				return null;
			}
		}

		return result;
	}

	/**
	 * Whether an enabled item follows the selected one.
	 * 
	 * @return true if an enabled item follows the selected one
	 */
	public boolean hasNextResult() {
		int current = getSelectedIndex();

		// A hit is any index at or past the current one, so findEnabledItem must return something
		// below current when nothing is found. For example, with selection 3, a hit at 5 gives
		// true.
		return findEnabledItem(current + 1, true) >= current;
	}

	/**
	 * Whether an enabled item precedes the selected one.
	 * 
	 * @return true if an enabled item precedes the selected one
	 */
	public boolean hasPreviousResult() {
		int current = getSelectedIndex();

		return findEnabledItem(current - 1, false) <= current;
	}

	/**
	 * The header text comes from the layout node for the current item type, falling back to the
	 * node keyed by an empty string. Text starting with RESULTS_INFO_KEY is replaced by localized
	 * string 149 plus a range such as (11-20/57); any other text is returned as it stands.
	 */
	protected String buildTitleText() {
		PanelNode titleNode = (PanelNode) itemSource.findNode(currentItemType);
		if (titleNode == null) {
			titleNode = (PanelNode) itemSource.findNode("");
			if (titleNode == null) {
				return null;
			}
		}
		String titleFinalText = null;
		if (searchManager != null) {
			titleFinalText = LocalizedStrings.getInstance().getString(
					149, null);
			if ((results != null) && (results.size() > 0)) {
				// A 0-based first index shifts the offset up by one. For example, offset 10 with
				// firstIndex 0 gives firstShown 11.
				int firstShown = searchManager.getOffset()
						+ ((searchManager.getFirstIndex() == 0) ? 1 : 0);
				int totalResults = searchManager.getTotalResults();
				// An unknown total of -1 is shown as 0.
				if (totalResults == -1) {
					totalResults = 0;
				}
				// On page 1 the end is just the page size. On later pages it is page size plus
				// firstShown minus 1, for example 10 + 11 - 1 = 20.
				int pageEnd = searchManager.getResultsPerPage()
						+ ((searchManager.getPageNumber() != 1) ? firstShown - 1 : 0);
				// Clamps the end to the total. For example, page 6 with firstShown 51 and 10 per
				// page gives pageEnd 60, which shows as 57 when the total is 57.
				int lastShown = (totalResults < pageEnd) ? totalResults : pageEnd;

				titleFinalText += " (" + firstShown + "-" + lastShown + "/"
						+ totalResults + ")";

			}
		}
		if (titleNode.getText() != null) {
			if (titleNode.getText().startsWith(ArrowTextItem.RESULTS_INFO_KEY)) {
				return titleFinalText;
			} else {
				return titleNode.getText();
			}
		}
		return null;
	}

	/**
	 * While closing, results are only recorded. Otherwise the first arrival of a result appends
	 * it. A repeat builds its items, stores lastIndex (the vector position on the first page, the
	 * result's own position on later pages) and makes it current.
	 */
	public void onResultSelected(SearchResult service) {
		String resultType;
		if (closing) {
			if (results.indexOf(service) < 0) {
				results.addElement(service);
			}
			return;
		}

		// Adds the header with a placeholder label; refresh replaces it later with the text from
		// buildTitleText.
		addNavigationItem(LocalizedStrings.getInstance().getString(
				149, null), false);
		resultType = "";
		if (results.indexOf(service) < 0) {
			results.addElement(service);
		} else {
			if (!noResultsFlag) {
				resultType = buildResultItems(service);
				if (searchManager.isFirstPage()) {
					lastIndex = results.indexOf(service);
				} else {
					lastIndex = service.getPosition();
				}
				setCurrentResult(service);
			}
		}
		if ((keepResults) && (results.size() == 0)) {
			currentItemType = resultType;
			lastIndex = service.getPosition();
		} else if (!keepResults) {
			lastIndex = service.getPosition();
			buildResultItems(service);
		}
		// Scrolls to the focused item without animation after every non-closing call.
		scrollToFocus(false);
	}

	/**
	 * Builds the arrow header from the node keyed by an empty string. It writes it into index 0,
	 * replacing an ArrowTextItem already there, so the screen keeps a single header. It returns
	 * early when that node or the label is missing.
	 */
	protected void addNavigationItem(String label, boolean forceRefresh) {
		if (itemSource.findNode("") == null) {
			return;
		}

		if (label == null) {
			return;
		}

		ArrowTextItem header = ItemBuilder.buildPanel(itemSource
				.findNode(""), this);
		header.setText(label);

		// Until refresh sets ready, both arrows stay hidden.
		if (isReady()) {
			int firstIndex;
			if (searchManager != null) {
				// With keepResults on the first page, lastIndex holds a vector index (see
				// onResultSelected), so the first position is 0 here.
				if ((keepResults) && (searchManager.isFirstPage())) {
					firstIndex = 0;
				} else {
					firstIndex = searchManager.getFirstIndex();
				}
				if (searchManager.isFirstPage()) {
					header.setLeftArrowHidden(true);
				}
			} else {
				firstIndex = 1;
			}
			if (lastIndex == firstIndex) {
				header.setLeftArrowHidden(true);
			}
			// The right arrow hides once lastIndex reaches the last result: the total itself for
			// 1-based indexing, the total minus 1 for 0-based. For example, 30 results with
			// firstIndex 0 hide it at lastIndex 29.
			if ((searchManager != null) && (((searchManager.getTotalResults() <= lastIndex)
					&& (searchManager.getFirstIndex() == 1))
					|| (((searchManager.getTotalResults() - 1) <= lastIndex)
							&& (searchManager.getFirstIndex() == 0)))) {
				header.setRightArrowHidden(true);
			}

			int currentIndex = results.indexOf(getCurrentResult());
			// With keepResults, the arrow also hides when the current result's vector index
			// reaches the total minus 1.
			if ((keepResults) && ((searchManager.getTotalResults() - 1) <= currentIndex)) {
				header.setRightArrowHidden(true);
			}
		} else {
			header.setLeftArrowHidden(true);
			header.setRightArrowHidden(true);
		}

		if (getItem(0) instanceof ArrowTextItem) {
			setItem(0, header, forceRefresh);
		} else {
			insertItemAt(0, header, forceRefresh);
		}
	}

	/**
	 * The steps run in a fixed order. Items for a pending result are built first, then page links
	 * are added. Then ready is set, so that addNavigationItem computes arrows instead of hiding
	 * both. Only then are the layout recalculated and the screen repainted.
	 */
	public void refresh(boolean hasNextPage, boolean frontInsert) {
		SearchResult service;

		// With both flags set, the last collected result is built now, the same way the repeat
		// branch of onResultSelected builds one.
		if (noResultsFlag && keepResults) {
			service = (SearchResult) results.elementAt(results.size() - 1);
			currentItemType = buildResultItems(service);
			if (searchManager.isFirstPage()) {
				lastIndex = results.indexOf(service);
			} else {
				lastIndex = service.getPosition();
			}
			setCurrentResult(service);
		}

		// Loading starts only if none is already running; the insert mode must be set before
		// startLoading.
		if (!imageLoader.isLoadingNow()) {
			imageLoader.setFrontInsert(frontInsert);
			imageLoader.startLoading(this);
		}

		// request for the next page
		if ((hasNextPage) && (itemSource.getNextSibling() != null)) {
			// The link's label is the sibling node's text after LocalLabels substitution. The item
			// carries nextItemCommand, while nextPageCommand goes on the screen itself.
			RichTextItem next = new RichTextItem("", LocalLabels.replaceLabels(itemSource
					.getNextSibling().getText()), 0, itemSource
					.getNextSibling(), this);
			next.addCommand(nextItemCommand);
			addItem(next);
			addCommand(nextPageCommand);
		}

		// request for the previous page
		if ((searchManager != null) && (!searchManager.isFirstPage())
				&& (itemSource.getPrevSibling() != null)) {

			// The previous-page link is added only after the first page and only when the layout
			// has a previous sibling node.
			RichTextItem prev = new RichTextItem("", LocalLabels.replaceLabels(itemSource
					.getPrevSibling().getText()), 0, itemSource
					.getPrevSibling(), this);
			prev.addCommand(previousItemCommand);
			addItem(prev);
			addCommand(previousPageCommand);
		}

		ready = true;

		// add the header item provided from the response
		addNavigationItem(buildTitleText(), true);

		// check if this is the first time we have received results
		if (!resultsReceived) {
			resultsReceived = true;
			// Runs once per screen. resultsReceived is also written and read by the view-state
			// methods, so a restored screen does not repeat it.
			searchCore.setUserBusy(true);
			searchCore.handleUpdateCheck(false, true);
		}

		// check if this was the first time we received the no results flag
		if (noResultsFlag) {
			// Clearing the flag makes the selection adjustment below run only on the first refresh
			// after the flag was set.
			noResultsFlag = false;
			if (!keepResults) {
				int index;

				index = countItems() - 1;
				while ((index >= 0) && !(getItem(index) instanceof ContentItem)) {
					index--;
					selectItem(findEnabledItem(index, false), false);
				}
			}
		}

		// Layout height must be recalculated after items are added and before repainting.
		recalcContentHeight();
		refresh();
		serviceRepaints();
		startPreload();
	}

	/**
	 * Builds the content items for a result from the layout matching its item
	 * type and sets the screen title.
	 * 
	 * @param result
	 *            The result to display
	 * @return the item type of the result
	 */
	public String buildResultItems(SearchResult result) {
		Hashtable fields = result.fields;
		UiComponent source;
		// The item type comes from the nsp:itemExt@type field and defaults to the screen's
		// itemType. The returned value is what callers store as currentItemType.
		String schemaStr = (String) fields.get("nsp:itemExt@type");

		source = new UiComponent(101);
		if (schemaStr == null) {
			schemaStr = itemType;
		}
		String titleText = itemSource.lookupText(schemaStr);

		if (titleText != null) {
			setTitle(titleText);
		}
		source.setGroupNonNull(schemaStr);

		// reset children / copy structure from schema
		UiComponent template = findItem(schemaStr, itemSource);
		// When the schema has no layout, the one for itemType is used. With neither, source stays
		// an empty type-101 component, and populateItems still runs on it.
		if (template != null) {
			applyStyle(template, source, fields);
		} else {
			template = findItem(itemType, itemSource);
			if (template != null) {
				applyStyle(template, source, fields);
			}
		}

		populateItems(source, result);
		return schemaStr;
	}

	/**
	 * Runs synchronized on the screen. New items are tagged with the result and queued in
	 * pendingResults. Then every queued ContentItem, old or new, gets this screen as focus
	 * listener and doneCommand as default command.
	 */
	protected void populateItems(UiComponent model, SearchResult result) {
		synchronized (this) {
			Vector newItems = new ItemBuilder(searchPlugin).buildItems(model, this,
					viewType);

			for (int i = 0; i < newItems.size(); i++) {
				// Every item built from the model is cast to ContentItem.
				ContentItem customItem = (ContentItem) newItems.elementAt(i);
				customItem.setResult(result);
				pendingResults.addElement(customItem);
			}
			for (int i = 0; i < pendingResults.size(); i++) {
				if (pendingResults.elementAt(i) instanceof ContentItem) {
					((ContentItem) pendingResults.elementAt(i))
							.setFocusListener(this);
					((ContentItem) pendingResults.elementAt(i))
							.setDefaultCommand(doneCommand);
				}
			}
		}
	}

	public int getMode() {
		return 2;
	}

	public void commandAction(Command command, Displayable source) {

		// ignore a repeated command from the same displayable
		if ((command != null) && (command != nextItemCommand) && (command != previousItemCommand)
				&& (source != null)
				&& (command.hashCode() == lastCommandHash)
				&& (source.hashCode() == lastDisplayableHash)) {
			return;
		}

		// This check comes after the repeat filter, so a null command or a closing screen returns
		// without updating the stored hashes.
		if (closing || (command == null)) {
			return;
		}

		lastCommandHash = command.hashCode();
		if (source != null) {
			lastDisplayableHash = source.hashCode();
		}

		// A reset thread starts for every command that passes both checks, before the command is
		// dispatched.
		new ResultViewCommandResetThread(this).start();

		if (command.equals(backCommand)) {
			// Because closing is static, only the first back command starts a SessionCloser; later
			// commands on any instance stop at the check above.
			if (!closing) {
				closing = true;
				new SessionCloser(this).start();
			}
		} else if ((command.equals(nextItemCommand)) || (command.equals(nextPageCommand))) {
			// Paging forward happens only while the page end is below the total. For example,
			// offset 10, 10 per page and firstIndex 0 give 20, which is below a total of 57.
			if ((isReady())
					&& (((searchManager.getOffset() + searchManager.getResultsPerPage())
							- searchManager.getFirstIndex()) < searchManager.getTotalResults())) {
				waitForPreload();
				searchCore.showSearchProgress(true);
			}
		} else if ((command.equals(previousItemCommand)) || (command.equals(previousPageCommand))) {
			if ((isReady()) && (!searchManager.isFirstPage())) {
				waitForPreload();
				searchCore.showSearchProgress(false);
			}
		} else if (command.equals(helpCommand)) {
			searchCore.showHelp(139);
		} else if (command.equals(doneCommand)) {
			ContentItem item;
			SearchResult service;
			UiComponent actionHandler;
			int actionType;
			boolean actionDispatched;

			// The done command acts only when a ContentItem is selected.
			if (!(getItem(getSelectedIndex()) instanceof ContentItem)) {
				return;
			}
			waitForPreload();
			item = (ContentItem) getItem(getSelectedIndex());
			service = item.getResult();
			actionHandler = item.getNode();
			actionType = -1;

			if (actionHandler != null) {
				// The first type-104 component under the item's node supplies action data, primary
				// or else fallback. The aid in that data picks actionType 6 for 257 and 5 for
				// 3000, and -1 otherwise.
				actionHandler = ItemBuilder.findFirstOfType(
						actionHandler, 104);
				if (actionHandler != null) {
					ActionHandler handler = (ActionHandler) actionHandler;
					String actionData = handler.getPrimaryData();
					if (actionData == null) {
						actionData = handler.getFallbackData();
					}

					if (actionData != null) {
						String aid = QueryParser.extractAid(actionData);
						if ("257".equals(aid)) {
							actionType = 6;
						} else if ("3000".equals(aid)) {
							actionType = 5;
						}
					}
				}
			}
			actionDispatched = false;
			if (actionHandler != null) {
				actionDispatched = actionHandler.dispatchEvent(
						searchCore, actionType);
			}

			// When no handler consumed the event, the detail view opens for the result.
			if (!actionDispatched) {
				searchCore.showDetail(service, imageLoader);
			}

			// Results handled with action type 6 or 5 are not submitted.
			if ((actionType != 6) && (actionType != 5)) {
				submitResult(false, results.indexOf(service));
			}
		} else {
			// Before the model is ready, the command is handed to a CommandDispatcher thread. Once
			// ready, SearchCommand instances dispatch themselves and any other command goes to
			// handleCommand.
			if (!ready) {
				// hold on to the event until the model loaded
				new CommandDispatcher(this, command).start();
			} else {
				if (command instanceof SearchCommand) {
					((SearchCommand) command).dispatch(searchCore);
				} else {
					handleCommand(command);
					return;
				}
			}
		}
	}

	/**
	 * Acts only when the selected item carries the command. The result index is the selected index
	 * minus 1, which skips the header at index 0. The rebuilt layout's top-level children are
	 * offered the event in order until one returns true.
	 */
	protected void handleCommand(Command command) {
		int commandType = commandToType(command);
		BaseItem selectedItem = getItem(getSelectedIndex());
		int resultIndex = getSelectedIndex() - 1;

		if (selectedItem.indexOfCommand(command) > -1) {
			SearchResult service = (SearchResult) results.elementAt(resultIndex);

			UiComponent layout = buildItem(service.fields);

			for (int idx = 0, max = layout.getChildCount(); idx < max; idx++) {
				if (layout.getChild(idx).dispatchEvent(searchCore, commandType)) {
					return;

				}
			}
		}
	}

	/**
	 * Counts only ContentItems, so the return value is a position among content items. For
	 * example, a header followed by three content items, with anItem the third of them, gives 2.
	 * It returns -1 when the item is not found.
	 */
	private int indexOfItem(BaseItem anItem) {
		int contentIndex = -1;
		for (int i = 0; i < items.length; i++) {
			if (getItem(i) instanceof ContentItem) {
				contentIndex++;
				if (getItem(i).equals(anItem)) {
					return contentIndex;
				}
			}
		}
		return -1;
	}

	/**
	 * Maps the item to its result through indexOfItem and rebuilds that result's layout. An index
	 * of -1, or one past the results, adds no commands.
	 */
	protected void addItemCommands(BaseItem item) {
		SearchResult service = null;
		int index = indexOfItem(item);
		if ((index < results.size()) && (index != -1)) {
			service = (SearchResult) results.elementAt(index);
			UiComponent layout = buildItem(service.fields);

			// A layout containing type 101 gets save and download commands. It also gets
			// sendPictureCommand for each type-101 child with a follow-up action, and the scan
			// looks one level into type-109 children only when their group equals the layout's.
			if (ItemBuilder.containsType(layout, 101)) {
				item.addCommand(saveCommand);
				item.addCommand(downloadCommand);

				int cnt = layout.getChildCount();
				if (cnt < 0) {
					cnt = 0;
				}

				for (int k = 0; k < cnt; k++) {
					UiComponent child = layout.getChild(k);
					if (child.getType() == 101) {
						if (((ListItem) child).getFollowupAction() != null) {
							item.addCommand(sendPictureCommand);
						}
					} else {
						if (child.getType() == 109) {
							if (!child.getGroup().equals(layout.getGroup())) {
								continue;
							}
							for (int l = 0; l < child.getChildCount(); l++) {
								if ((child.getChild(l).getType() == 101)
										&& (((ListItem) child.getChild(l))
												.getFollowupAction() != null)) {
									item.addCommand(sendPictureCommand);
								}
							}
						}
					}
				}
			}

			// Runs the same scan for type-105 components.
			if (ItemBuilder.containsType(layout, 105)) {
				item.addCommand(saveCommand);
				item.addCommand(downloadCommand);

				int cnt = layout.getChildCount();
				if (cnt < 0) {
					cnt = 0;
				}

				for (int k = 0; k < cnt; k++) {
					UiComponent child = layout.getChild(k);
					if (child.getType() == 105) {
						if (((ListItem) child).getFollowupAction() != null) {
							item.addCommand(sendPictureCommand);
						}
					} else {
						if (child.getType() == 109) {
							if (!child.getGroup().equals(layout.getGroup())) {
								continue;
							}
							for (int l = 0; l < child.getChildCount(); l++) {
								if ((child.getChild(l).getType() == 105)
										&& (((ListItem) child.getChild(l))
												.getFollowupAction() != null)) {
									item.addCommand(sendPictureCommand);
								}
							}
						}
					}
				}
			}

			// Each type-104 handler, whether direct or inside a same-group type-109 child, adds
			// commands from its primary, follow-up and result data through addCommandFor.
			if (ItemBuilder.containsType(layout, 104)) {
				int cnt = layout.getChildCount();
				if (cnt < 0) {
					cnt = 0;
				}

				for (int l = 0; l < cnt; l++) {

					UiComponent child = layout.getChild(l);

					if (child.getType() == 104) {

						addCommandFor(((ActionHandler) child)
								.getPrimaryData(), item, (ActionHandler) child);

						addCommandFor(((ActionHandler) child)
								.getFollowupData(), item, (ActionHandler) child);

						addCommandFor(((ActionHandler) child).getResultData(),
								item, (ActionHandler) child);

					} else {
						if (child.getType() == 109) {
							if (!child.getGroup().equals(layout.getGroup())) {
								continue;
							}

							for (int m = 0; m < child.getChildCount(); m++) {
								if (child.getChild(m).getType() == 104) {
									addCommandFor(
											((ActionHandler) child.getChild(m))
													.getPrimaryData(), item,
											(ActionHandler) child.getChild(m));
									addCommandFor(
											((ActionHandler) child.getChild(m))
													.getFollowupData(), item,
											(ActionHandler) child.getChild(m));
									addCommandFor(
											((ActionHandler) child.getChild(m))
													.getResultData(), item,
											(ActionHandler) child.getChild(m));
								}
							}
						}
					}

				}
			}
		}
	}

	public boolean isReady() {
		return (ready);
	}

	/**
	 * Unlike buildResultItems, the schema default and the first layout lookup use
	 * searchPlugin.extraParams, fields are copied with copyMatching instead of applyStyle, and no
	 * title is set.
	 */
	protected UiComponent buildItem(Hashtable fields) {
		UiComponent source = new UiComponent(101);
		String schema = (String) fields.get("nsp:itemExt@type");

		// construct source item
		if (schema == null) {
			schema = searchPlugin.extraParams.getGroup();
		}
		source.setGroupNonNull(schema);
		UiComponent template = findItem(schema, searchPlugin.extraParams);
		if (template != null) {
			itemBuilder.copyMatching(template, source, fields, template
					.getGroup(), false);
		} else {
			template = findItem(itemType, itemSource);
			if (template != null) {
				itemBuilder.copyMatching(template, source, fields, template
						.getGroup(), false);
			}
		}

		return (source);
	}

	protected void hideNotify() {
		super.hideNotify();
		// Asks for a garbage collection each time the screen is hidden.
		System.gc();
	}

	protected void addCommandFor(String data, BaseItem item,
			ActionHandler handler) {

		// Null data falls back to the handler's fallback data, but only when that exists and the
		// display text is not empty.
		if (data == null) {
			if (handler == null) {
				return;
			}

			if ((handler.getFallbackData() == null)
					|| (handler.getDisplayText().equals(""))) {
				return;
			}

			data = handler.getFallbackData();
		}

		// The aid parsed from the data selects at most one command; any aid not listed adds
		// nothing.
		String aid = QueryParser.extractAid(data);
		if (aid == null) {
			return;
		}

		// some action ids have no command of their own
		if (aid.equals("769")) {
			item.addCommand(addToContactsCommand);
		} else if (aid.equals("257")) {
			item.addCommand(openWebPageCommand);
		} else if (aid.equals("513")) {
			item.addCommand(callCommand);
		} else if (aid.equals("3000")) {
		} else if (aid.equals("2310")) {
		} else if (aid.equals("1282")) {
			item.addCommand(openWebPageCommand);
		} else if (aid.equals("258")) {
		} else if (aid.equals("1281")) {
			item.addCommand(downloadCommand);
		} else if (aid.equals("2305")) {
		} else if (aid.equals("5200")) {
			item.addCommand(sendMessageCommand);
		} else if (aid.equals("5100")) {
			item.addCommand(sendPictureCommand);
		} else if (aid.equals("5300")) {
			item.addCommand(sendLandmarkCommand);
		} else if (aid.equals("5400")) {
			item.addCommand(sendBusinessCardCommand);
		}
	}

	protected void keyPressed(int keyCode) {
		int gameAction;

		try {
			// getGameAction may throw for unmapped key codes, and such keys are ignored.
			gameAction = getGameAction(keyCode);
		} catch (Exception ex) {
			return;
		}
		switch (gameAction) {
		case Canvas.LEFT:
			// LEFT moves within a row of WeightedItems. Inside a group it goes to the nearest item
			// in the same row; from a group's first column it goes to the previous enabled item if
			// that is a WeightedItem. Without a WeightedItem neighbour, it pages back through
			// commandAction.
			if ((getItem(selectedIndex) instanceof WeightedItem) && selectedIndex > 0 && (getItem(selectedIndex - 1) instanceof WeightedItem)) {

				if (getGroupIndex(selectedIndex) > 0) {
					int nearest = findItemInRow(getSelectedIndex(),
							getRowCount(getSelectedIndex()), false);

					if (nearest != -1) {
						focusItem(nearest, gameAction);
					}
				} else {
					int nearest = findEnabledItem(getSelectedIndex() - 1,
							false);

					if ((nearest != -1)
							&& (getItem(nearest) instanceof WeightedItem)) {
						focusItem(nearest, gameAction);
					}
				}

				scrollToFocus(true);
				break;
			} else {
				commandAction(previousPageCommand, this);
				break;
			}
		case Canvas.RIGHT:
			if ((getItem(selectedIndex) instanceof WeightedItem)
					&& selectedIndex < getItemCount() - 1
					&& (getItem(selectedIndex + 1) instanceof WeightedItem)) {
				// RIGHT stays in the group while the group index is below the item's weight minus
				// 1. For example, weight 3 allows moves from columns 0 and 1. Otherwise it moves
				// to the next enabled WeightedItem, or pages forward when no WeightedItem follows.
				if (getGroupIndex(selectedIndex) < (((WeightedItem) getItem(selectedIndex))
						.getWeight()) - 1) {
					int nearest = findItemInRow(getSelectedIndex(),
							getRowCount(getSelectedIndex()), true);

					if (nearest != -1) {
						focusItem(nearest, gameAction);
					}
				} else {
					int nearest = findEnabledItem(getSelectedIndex() + 1,
							true);
					if ((nearest != -1)
							&& (getItem(nearest) instanceof WeightedItem)) {
						focusItem(nearest, gameAction);
					}
				}

				scrollToFocus(true);
				break;
			} else {
				commandAction(nextPageCommand, this);
				break;
			}
		case Canvas.FIRE:
			// FIRE triggers the call command only when the screen holds it; every other action
			// goes to the base handler.
			if (commands.contains(callCommand)) {
				commandAction(callCommand, this);
			}
			break;
		default:

			super.keyPressed(keyCode);
			break;
		}
	}

	/**
	 * Rewrites the target before focusing. Entering a WeightedItem group from outside lands on its
	 * first column, at newIndex minus the group index. DOWN and UP pick the item in the next or
	 * previous row, wrapping to the first or last enabled item when there is none.
	 */
	public void focusItem(int newIndex, int direction) {
		int groupIndex;
		int row;
		int next;

		if (newIndex == getSelectedIndex()) {
			return;
		}

		if (getSelectedIndex() != -1) {
			groupIndex = getGroupIndex(newIndex);

			if (!(getItem(getSelectedIndex()) instanceof WeightedItem)
					&& (getItem(newIndex) instanceof WeightedItem)
					&& groupIndex > 0) {
				// entering a group focuses its 1st col
				newIndex -= groupIndex;
			} else if (direction == Canvas.DOWN) {
				row = getRowCount(getSelectedIndex()) + 1;
				next = findItemInRow(getSelectedIndex(), row, true);

				if (next != -1) {
					newIndex = next;
				} else {
					newIndex = findEnabledItem(0, true);
				}
			} else if (direction == Canvas.UP) {
				row = getRowCount(getSelectedIndex()) - 1;
				next = findItemInRow(getSelectedIndex(), row, false);

				if (next != -1) {
					newIndex = next;
				} else {
					newIndex = findEnabledItem(items.length - 1, false);
				}
			}

			// The old item loses focus before selectedIndex changes; when nothing was selected
			// (-1) this step is skipped.
			items[getSelectedIndex()].loseFocus();
		}

		selectedIndex = newIndex;
		items[getSelectedIndex()].gainFocus(direction);
		recalcContentHeight();

		// Restarts scrolling of the new item's node and then resumes preloading around the new
		// focus.
		getItem(newIndex).getNode().restartScroll();

		startPreload();
	}

	protected void showNotify() {
		super.showNotify();
		// Preloading waits until the screen is ready.
		if (isReady()) {
			startPreload();
		}
	}

	/**
	 * Saves the screen state and the shown results to the record store.
	 */
	public void saveViewState() {

		// The store is deleted first so the records start fresh. The first record is a header
		// block, followed by one record per result in vector order; restoreViewState reads them
		// back in that order.
		RecordStoreHelper rs = new RecordStoreHelper();
		if (RecordStoreHelper
				.storeExists("resultview_state")) {
			rs
					.deleteStore("resultview_state");
		}

		ByteWriter byteWriter = new ByteWriter();
		try {
			DataOutputStream dos = byteWriter.open();
			// The header holds the selected index, lastIndex, the vector index of the selected
			// item's result (or -1), and resultsReceived.
			dos.writeInt(getSelectedIndex());
			dos.writeInt(lastIndex);
			BaseItem ci = getItem(getSelectedIndex());
			dos.writeInt((ci instanceof ContentItem) ? results.indexOf(((ContentItem) ci).getResult()) : -1);
			dos.writeBoolean(resultsReceived);

			rs.addRecord("resultview_state",
					byteWriter.toByteArray(), true);
			for (int number = 0; number < results.size(); number++) {
				rs.addRecord("resultview_state",
						((SearchResult) results.elementAt(number)).toBytes(),
						true);
			}
		} catch (Exception e) {
			// A failure is only printed, and records written before it stay in the store.
			e.printStackTrace();
		} finally {
			byteWriter.close();
		}

	}

	/**
	 * Restores the screen state saved by saveViewState and removes it
	 * from the record store.
	 */
	public void restoreViewState() {

		SearchResult result;
		RecordStoreHelper rs = new RecordStoreHelper();

		Vector records = rs
				.getAllRecordsByIndex("resultview_state");
		// Both stay 0 when the header record is missing or unreadable.
		int nSelectedIndex = 0, nServiceIndex = 0;
		if ((records != null) && (records.size() > 0)) {
			byte[] data = (byte[]) records.elementAt(0);
			if (data != null) {
				ByteReader byteReader = new ByteReader();
				try {
					DataInputStream dis = byteReader
							.open(data);
					nSelectedIndex = dis.readInt();
					lastIndex = dis.readInt();
					nServiceIndex = dis.readInt();
					resultsReceived = dis.readBoolean();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					byteReader.close();
				}
			}

			// Records from index 1 onward are replayed through onResultSelected as if each result
			// had just arrived.
			for (int number = 1; number < records.size(); number++) {
				result = new SearchResult();
				result.fromBytes((byte[]) records.elementAt(number));
				onResultSelected(result);
			}

			boolean hasNextPage = false;
			// A next page exists when the total exceeds offset plus page size, for example 57 > 10
			// + 10. A non-positive total or page size, or a negative offset, rules it out.
			if (searchManager.getTotalResults() > (searchManager.getOffset() + searchManager
					.getResultsPerPage()))
				hasNextPage = true;

			if ((searchManager.getTotalResults() <= 0) || (searchManager.getResultsPerPage() <= 0)
					|| (searchManager.getOffset() < 0)) {
				hasNextPage = false;
			}

			refresh(hasNextPage, true);
			selectItem(nSelectedIndex, false);
			scrollToFocus(false);

			// Clamps the saved index to the last result. With no results it becomes -1, and no
			// current result is set.
			if (results.size() <= nServiceIndex) {
				nServiceIndex = results.size() - 1;
			}

			if ((results.size() > 0) && (nServiceIndex > -1)) {
				result = (SearchResult) results.elementAt(nServiceIndex);
				setCurrentResult(result);
			}
		}
		// The store is removed after restoring, so saved state is read only once.
		if (RecordStoreHelper
				.storeExists("resultview_state")) {
			rs
					.deleteStore("resultview_state");
		}

	}

	static int setLastCommandHash(ResultViewScreen screen, int hash) {
		// Assigns the field and returns the new value.
		return screen.lastCommandHash = hash;
	}

	static int setLastDisplayableHash(ResultViewScreen screen, int hash) {
		return screen.lastDisplayableHash = hash;
	}

}
