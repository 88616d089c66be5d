/*
 * Turns a tree of UiComponent nodes into display items on an ItemListCanvas, and makes filtered,
 * data-filled copies of such trees. buildItems walks the children recursively and switches on the
 * numeric node type. It creates ResultImageItem, RichTextItem, ContentItem or WeightedItem
 * objects, adds them to the canvas, and collects the container items in the instance's items
 * vector. copyMatching walks a template tree and keeps only nodes whose group shares a word with a
 * filter text. It clones those nodes under a target node and fills their text from a Hashtable
 * through resolveText and applyText. The static helpers search a tree for a node type, build a
 * panel item, or append one node to an LCDUI Form.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import com.nokia.mid.appl.search.plugins.SearchPlugin;

/**
 * Each instance keeps one items vector and one plugin, which buildItems, copyMatching and
 * resolveText rely on; the static helpers use no instance state.
 */
public class ItemBuilder {
    /**
     * Collects the ContentItem and WeightedItem objects made by buildItems, including those whose
     * preferred height keeps them off the canvas. Nothing in this class clears it, so repeated
     * buildItems calls on one instance keep appending to it.
     */
    private Vector items = new Vector(5);
    /**
     * Only copyMatching uses this, for expanded type-105 copies that have no icon, so it must be
     * set before copyMatching reaches such a node.
     */
    ImageLoader imageLoader;
    /**
     * Gives resolveText the uid prefix for localized string keys and the resultFields it checks
     * literal segments against.
     */
    private SearchPlugin plugin;

    public ItemBuilder(SearchPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A null argument is ignored, so an earlier loader stays in place.
     */
    public void setImageLoader(ImageLoader imgLoader) {
        if (imgLoader != null) {
            this.imageLoader = imgLoader;
        }
    }

    /**
     * Returns true when the two strings are equal or when any word of one equals any word of the
     * other. For example, "red car" and "blue car" match on "car", but "red" and "reddish" do not
     * match, because words are compared whole.
     */
    public static boolean wordsMatch(String key1, String key2) {
        // Check for valid input strings immediately.
        if (key1 == null || key2 == null || key1 == "" || key2 == "")
            return false;

        // If strings are equal, return true (fast path).
        if (key1.equals(key2))
            return true;

        // Split both strings into trimmed arrays.
        String[] firstWords = TextUtils.splitTrimmed(key1, ' ', true);
        String[] secondWords = TextUtils.splitTrimmed(key2, ' ', true);

        // Compare all words between the two sets.
        for (int pos1 = firstWords.length - 1; pos1 >= 0; pos1--) {
            for (int pos2 = secondWords.length - 1; pos2 >= 0; pos2--) {
                // The scan stops at the first shared word, so the order of the words never changes
                // the result; the cost is the product of the two word counts.
                if (firstWords[pos1].equals(secondWords[pos2])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Recurses depth-first through parent's children and adds items to canvasView in child order.
     * mode 1 adds every item kind, mode 2 skips text nodes, and any other mode adds only text
     * nodes and non-empty containers. Returns the shared items vector rather than a new one.
     */
    public Vector buildItems(UiComponent parent, ItemListCanvas canvasView, int mode) {
        int childCount = parent.getChildCount();

        for (int k = 0; k < childCount; k++) {
            UiComponent childNode = parent.getChild(k);

            ResultImageItem newItem;
            switch (childNode.getType()) {

                // List items are built in every mode but reach the canvas only in mode 1; in other
                // modes the new item is dropped.
                case 101: {
                    // List Item
                    Image img = ((ListItem) childNode).getIcon();
                    newItem = new ResultImageItem(null, null, canvasView, childNode);
                    newItem.setImage(img, false);

                    if (canvasView instanceof BaseResultView) {
                        newItem.setContainer((BaseResultView) canvasView);
                    }

                    // Alignment is set only on this path, so an item built in another mode keeps
                    // its default alignment.
                    if (mode == 1) {
                        newItem.setAlignment(childNode.getHorizontalAlign());
                        canvasView.addItem(newItem);
                    }
                    break;
                }

                case 103: {
                    // Text Item
                    if (mode == 2) break;

                    // Text nodes are added in every mode except 2, and their font is replaced only
                    // when the node defines one.
                    RichTextItem textItem = new RichTextItem("", ((TextItem) childNode).getDisplayText(), ((TextItem) childNode).isMultiLine(), 0, childNode, canvasView, RichTextItem.STYLE_PLAIN_TEXT);
                    // These MIDP layout flags put the item on its own row, with line breaks before
                    // and after it, and centre it.
                    textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    if (((TextItem) childNode).getFont() != null) {
                        textItem.setFont(((TextItem) childNode).getFont());
                    }

                    textItem.setAlignment(childNode.getHorizontalAlign());
                    textItem.setLineAfter(((TextItem) childNode).hasLineAfter());
                    textItem.setLineBefore(((TextItem) childNode).hasLineBefore());
                    // Unlike the list, field and contact cases, this cast has no instanceof check,
                    // so a type-103 node needs a BaseResultView canvas or the cast throws.
                    textItem.setContainer((BaseResultView) canvasView);
                    textItem.setMaxLines(((TextItem) childNode).getWrapMode());
                    canvasView.addItem(textItem);
                    break;
                }

                // The node is cast to both ActionHandler and TextItem, so any node of type 104
                // must be both; the canvas must also be a BaseResultView, because the cast below
                // is unchecked.
                case 104: {
                    // Action Handler
                    RichTextItem actionItem = new RichTextItem("", ((ActionHandler) childNode).getDisplayText(), ((TextItem) childNode).isMultiLine(), 1, childNode, canvasView, 1);
                    actionItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    if (((TextItem) childNode).getFont() != null) {
                        actionItem.setFont(((TextItem) childNode).getFont());
                    }

                    actionItem.setContainer((BaseResultView) canvasView);
                    actionItem.setAlignment(childNode.getHorizontalAlign());
                    actionItem.setLineAfter(((TextItem) childNode).hasLineAfter());
                    // As with list and field items, an action item reaches the canvas only in mode
                    // 1.
                    if (mode == 1) {
                        canvasView.addItem(actionItem);
                    }
                    break;
                }

                // buildItems does not descend into a type-108 node itself; the whole subtree is
                // handed to one ContentItem sized to the canvas.
                case 108: {
                    // Container
                    ContentItem containerItem = new ContentItem(childNode, canvasView.getWidth(), canvasView.getHeight(), null);
                    containerItem.setScale(childNode.getOffsetX(), childNode.getOffsetY());
                    // layout runs after the item takes its offsets and before its preferred height
                    // is checked below.
                    childNode.layout();
                    containerItem.setEnabled(childNode.isEnabled());
                    items.addElement(containerItem);
                    // A preferred content height of exactly 1 keeps the container off the canvas,
                    // though it is still recorded in items.
                    if (containerItem.getPrefContentHeight(0) != 1) {
                        canvasView.addItem(containerItem);
                    }

                    // The parent's backgrounds are applied first and the child's second, so when
                    // both define one the child's wins. A scaling flag on either side turns canvas
                    // scaling on, and nothing here turns it off again.
                    if (parent.getFocusedBackground() != null) {
                        containerItem.setFocusedBackground(parent.getFocusedBackground());
                        if (parent.isScaleBackground()) {
                            canvasView.setScaleImages(true);
                        }
                    }

                    if (childNode.getFocusedBackground() != null) {
                        containerItem.setFocusedBackground(childNode.getFocusedBackground());
                        if (childNode.isScaleBackground()) {
                            canvasView.setScaleImages(true);
                        }
                    }

                    if (parent.getUnfocusedBackground() != null) {
                        containerItem.setUnfocusedBackground(parent.getUnfocusedBackground());
                    }

                    if (childNode.getUnfocusedBackground() != null) {
                        containerItem.setUnfocusedBackground(childNode.getUnfocusedBackground());
                    }
                    break;
                }

                case 110: {
                    // Field Node
                    RichTextItem fieldItem = new RichTextItem("", ((FieldNode) childNode).getDisplayText(), ((TextItem) childNode).isMultiLine(), 1, childNode, canvasView, 2);
                    fieldItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    fieldItem.setAlignment(childNode.getHorizontalAlign());
                    if (((TextItem) childNode).getFont() != null) {
                        fieldItem.setFont(((TextItem) childNode).getFont());
                    }

                    if (canvasView instanceof BaseResultView) {
                        fieldItem.setContainer((BaseResultView) canvasView);
                    }

                    if (mode == 1) {
                        canvasView.addItem(fieldItem);
                    }
                    break;
                }

                case 111: {
                    // Contact Node
                    RichTextItem contactItem = new RichTextItem("", ((ContactNode) childNode).getDisplayText(), ((TextItem) childNode).isMultiLine(), 1, childNode, canvasView, 3);
                    contactItem.setAlignment(childNode.getHorizontalAlign());
                    if (((TextItem) childNode).getFont() != null) {
                        contactItem.setFont(((TextItem) childNode).getFont());
                    }

                    if (canvasView instanceof BaseResultView) {
                        contactItem.setContainer((BaseResultView) canvasView);
                    }

                    if (mode == 1) {
                        canvasView.addItem(contactItem);
                    }
                    break;
                }

                // Same steps as the type-108 case, with the node's column count passed to the
                // WeightedItem as an extra argument.
                case 115: {
                    // Weighted Container
                    WeightedItem weightedItem = new WeightedItem(childNode, canvasView.getWidth(), canvasView.getHeight(), null, childNode.getColumnCount());
                    weightedItem.setScale(childNode.getOffsetX(), childNode.getOffsetY());
                    childNode.layout();
                    weightedItem.setEnabled(childNode.isEnabled());
                    items.addElement(weightedItem);
                    if (weightedItem.getPrefContentHeight(0) != 1) {
                        canvasView.addItem(weightedItem);
                    }

                    if (parent.getFocusedBackground() != null) {
                        weightedItem.setFocusedBackground(parent.getFocusedBackground());
                        if (parent.isScaleBackground()) {
                            canvasView.setScaleImages(true);
                        }
                    }

                    if (childNode.getFocusedBackground() != null) {
                        weightedItem.setFocusedBackground(childNode.getFocusedBackground());
                        if (childNode.isScaleBackground()) {
                            canvasView.setScaleImages(true);
                        }
                    }

                    if (parent.getUnfocusedBackground() != null) {
                        weightedItem.setUnfocusedBackground(parent.getUnfocusedBackground());
                    }

                    if (childNode.getUnfocusedBackground() != null) {
                        weightedItem.setUnfocusedBackground(childNode.getUnfocusedBackground());
                    }
                    break;
                }

                // A command node adds its command to the canvas when it has one, then falls
                // through so that its children are still built.
                case 117:
                    if (((CommandNode) childNode).getCommand() != null) {
                        canvasView.addCommand(((CommandNode) childNode).getCommand());
                    }
                    // Falls through to default
                default: {
                    // Any type without its own case, including unknown ones, is treated as a plain
                    // grouping node, and only its children produce items.
                    buildItems(childNode, canvasView, mode);
                    break;
                }
            }
        }

        return items;
    }

    /**
     * The node must be a PanelNode, since it is cast without a check; the container is set only
     * when the canvas is a BaseResultView.
     */
    public static ArrowTextItem buildPanel(UiComponent panelNode, ItemListCanvas canvasView) {
        ArrowTextItem panelItem = new ArrowTextItem(canvasView, panelNode.getSubtitle(), panelNode);
        panelItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        if (((PanelNode) panelNode).getRemovedWords() != null) {
            panelItem.setRemovedWords(((PanelNode) panelNode).getRemovedWords());
        }

        if (((PanelNode) panelNode).getPanelText() != null) {
            panelItem.setText(((PanelNode) panelNode).getPanelText());
        }

        panelItem.setAlignment(panelNode.getHorizontalAlign());
        if (canvasView instanceof BaseResultView) {
            panelItem.setContainer((BaseResultView) canvasView);
        }

        // This call comes last, so getText replaces any panel text set at 245.
        panelItem.setText(panelNode.getText());
        return panelItem;
    }

    /**
     * Reports whether any descendant of parent, not parent itself, has the given type and either
     * measures above 0 at argument 0 or has type 101, 105 or 114. It does not stop at the first
     * hit, and it returns false for a node with no children.
     */
    public static boolean containsType(UiComponent parent, int componentType) {
        int childCount = parent.getChildCount();
        boolean result = false;

        for (int k = childCount - 1; k >= 0; k--) {
            UiComponent child = parent.getChild(k);

            // A child of the wanted type is judged only by itself; its own children are not
            // searched even when it fails the test.
            if (child.getType() == componentType) {
                if (child.measure(0) > 0) {
                    result = true;
                }
                // These types count even when nothing is measured
                else if (componentType == 101 || componentType == 105 || componentType == 114) {
                    result = true;
                }
            }
            else if (containsType(child, componentType)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the first qualifying node in depth-first, child-order traversal, or null. A node
     * qualifies here only when its measure is above 1, not above 0 as in containsType. For
     * example, a node measuring 1 makes containsType true but is passed over here.
     */
    public static UiComponent findFirstOfType(UiComponent parent, int componentType) {
        int childCount = parent.getChildCount();

        for (int k = 0; k < childCount; k++) {
            UiComponent child = parent.getChild(k);

            if (child.getType() == componentType) {
                // Types 101 and 105 are returned even when this measure fails; a matching node
                // that fails is skipped together with its subtree.
                if (child.measure(0) > 1) {
                    return child;
                }
                // These types count even when nothing is measured
                if (componentType == 101 || componentType == 105) {
                    return child;
                }
            } else {
                // The first non-null result from a subtree ends the whole search.
                UiComponent result = findFirstOfType(child, componentType);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Fills a copied node from its template. node receives the values and source supplies the
     * current display text; groupText becomes the node's group for every node type.
     */
    private void applyText(UiComponent node, UiComponent source, String text, String groupText) {
        int nodeType = node.getType();

        // For the four text-like types, text becomes the subtitle, and the source's display text
        // is kept unless it is null or empty.
        if (nodeType == 103 || nodeType == 104 || nodeType == 110 || nodeType == 111) {
            String currentText = ((TextItem) source).getDisplayText();
            ((TextItem) node).setSubtitle(text);

            // For example, if the source display text is "" and text is "Paris", both the subtitle
            // and the display text end up as "Paris".
            if (currentText == null || currentText.equals("")) {
                currentText = text;
            }
            ((TextItem) node).setDisplayText(currentText);
        }

        if (nodeType == 113) {
            node.setSubtitle(text);
        }

        // Types outside the text list and 113, such as 101, get only this group update from
        // applyText.
        node.setGroupNonNull(groupText);
    }

    /**
     * Locked on this instance for the whole recursive walk. Children whose group shares no word
     * with filterText are dropped along with their subtrees. Types 109, 115 and 108 are rebuilt
     * recursively. Other types are copied only when their type has a branch for the way their text
     * resolved.
     */
    public void copyMatching(UiComponent sourceNode, UiComponent targetNode, Hashtable dataMap, String filterText, boolean isExpanded) {
        synchronized (this) {
            int childCount = sourceNode.getChildCount();

            for (int k = 0; k < childCount; k++) {
                // A null group never matches, because wordsMatch returns false for null.
                UiComponent item = sourceNode.getChild(k);

                // Only items whose group shares a word with the filter are copied.
                if (wordsMatch(item.getGroup(), filterText)) {

                    // Container
                    if (item.getType() == 109) {
                        // A type-109 container is copied empty, then filled by the recursive call
                        // before it is attached to the target.
                        UiComponent newContainer = new UiComponent(109);
                        newContainer.copyFrom(item);
                        copyMatching(item, newContainer, dataMap, filterText, isExpanded);
                        // This writes to the source tree, not the copy. A type-109 parent takes
                        // its selectable flag from each matching type-109 child in turn, so the
                        // last such child wins.
                        if (sourceNode.getType() == 109) {
                            sourceNode.setSelectable(item.isSelectable());
                        }
                        targetNode.addChild(newContainer);
                        continue;
                    }

                    // Weighted Container
                    if (item.getType() == 115) {
                        UiComponent weightedContainer = new UiComponent(115);
                        weightedContainer.copyFrom(item);
                        copyMatching(item, weightedContainer, dataMap, filterText, isExpanded);
                        targetNode.addChild(weightedContainer);
                        continue;
                    }

                    // Duplicate groups node
                    if (item.getType() == 108) {
                        UiComponent groupNode = new UiComponent(108);
                        groupNode.copyFrom(item);
                        copyMatching(item, groupNode, dataMap, filterText, isExpanded);
                        targetNode.addChild(groupNode);
                        continue;
                    }

                    // The item's text resolved to a value.
                    String value = resolveText(item.getText(), dataMap, true);
                    if (value != null) {
                        if (item.getType() == 103) {
                            TextNode duplicateItem = new TextNode();
                            duplicateItem.copyFrom((TextNode) item);
                            applyText(duplicateItem, item, value, filterText);
                            targetNode.addChild(duplicateItem);
                            continue;
                        }

                        if (item.getType() == 104) {
                            ActionHandler duplicateAction = new ActionHandler();
                            duplicateAction.copyFrom((ActionHandler) item);
                            applyText(duplicateAction, item, value, filterText);
                            // The three data fields are resolved with preserveContent false; a
                            // field whose template yields no data map or LocalLabels value becomes
                            // null.
                            duplicateAction.setPrimaryData(resolveText(duplicateAction.getFallbackData(), dataMap, false));
                            duplicateAction.setFollowupData(resolveText(duplicateAction.getFollowupTemplate(), dataMap, false));
                            duplicateAction.setResultData(resolveText(duplicateAction.getResultTemplate(), dataMap, false));
                            targetNode.addChild(duplicateAction);
                            continue;
                        }

                        if (item.getType() == 110) {
                            FieldNode duplicateField = new FieldNode();
                            duplicateField.copyFrom((FieldNode) item);
                            applyText(duplicateField, item, value, filterText);
                            targetNode.addChild(duplicateField);
                            continue;
                        }

                        if (item.getType() == 105) {
                            // The expanded flag is written to the template item itself before
                            // copyFrom, so it stays set on the source after this call.
                            ListItem duplicateItem = new ListItem();
                            ((ListItem) item).setExpanded(isExpanded);
                            duplicateItem.copyFrom((ListItem) item);

                            // The resolved text value is the argument for loading an image, and
                            // loading happens only for an expanded copy with no icon; imageLoader
                            // must be set.
                            if (duplicateItem.getIcon() == null && isExpanded) {
                                imageLoader.loadImage(value, duplicateItem, false);
                            }

                            // Action and subtitle are resolved with preserveContent true, while
                            // caption and follow-up action use false.
                            duplicateItem.setAction(resolveText(duplicateItem.getAction(), dataMap, true));
                            duplicateItem.setSubtitle(resolveText(duplicateItem.getText(), dataMap, true));
                            duplicateItem.setCaption(resolveText(duplicateItem.getCaption(), dataMap, false));
                            duplicateItem.setFollowupAction(resolveText(duplicateItem.getFollowupAction(), dataMap, false));
                            targetNode.addChild(duplicateItem);
                            continue;
                        }

                        if (item.getType() == 111) {
                            ContactNode contactNode = new ContactNode();
                            contactNode.copyFrom((ContactNode) item);
                            applyText(contactNode, item, value, filterText);

                            // Build contact info from the node's contact fields
                            ContactInfo contactInfo = new ContactInfo();
                            // Each contact field is resolved from its own template on the copy,
                            // with preserveContent true, so a field that finds no data becomes
                            // null in the ContactInfo.
                            contactInfo.setGivenName(resolveText(contactNode.getGivenName(), dataMap, true));
                            contactInfo.setFamilyName(resolveText(contactNode.getFamilyName(), dataMap, true));
                            contactInfo.setNamePrefix(resolveText(contactNode.getNamePrefix(), dataMap, true));
                            contactInfo.setJobTitle(resolveText(contactNode.getJobTitle(), dataMap, true));
                            contactInfo.setOrganization(resolveText(contactNode.getOrganization(), dataMap, true));
                            contactInfo.setEmail(resolveText(contactNode.getEmail(), dataMap, true));
                            contactInfo.setHomePhone(resolveText(contactNode.getHomePhone(), dataMap, true));
                            contactInfo.setWebsite(resolveText(contactNode.getWebsite(), dataMap, true));
                            contactInfo.setCountry(resolveText(contactNode.getCountry(), dataMap, true));
                            contactInfo.setCity(resolveText(contactNode.getCity(), dataMap, true));
                            contactInfo.setPoBox(resolveText(contactNode.getPoBox(), dataMap, true));
                            contactInfo.setPostalCode(resolveText(contactNode.getPostalCode(), dataMap, true));
                            contactInfo.setStreet(resolveText(contactNode.getStreet(), dataMap, true));
                            contactInfo.setRegion(resolveText(contactNode.getRegion(), dataMap, true));
                            contactInfo.setMobile(resolveText(contactNode.getMobile(), dataMap, true));
                            contactInfo.setFax(resolveText(contactNode.getFax(), dataMap, true));

                            // The contact is attached only after all sixteen fields are set, and
                            // only to the copy.
                            contactNode.setContactInfo(contactInfo);
                            targetNode.addChild(contactNode);
                            continue;
                        }

                        if (item.getType() == 113) {
                            PanelNode duplicateButton = new PanelNode();
                            duplicateButton.copyFrom(item);
                            applyText(duplicateButton, item, value, filterText);
                            targetNode.addChild(duplicateButton);
                            continue;
                        }

                        if (item.getType() == 117) {
                            CommandNode duplicateCommand = new CommandNode();
                            duplicateCommand.copyFrom(item);
                            // getCommand is dereferenced without a null check here, unlike in
                            // buildItems, so a matching type-117 node must carry a command.
                            String commandLabel = duplicateCommand.getCommand().getLabel();

                            // The label is replaced by its resolved form only when resolveText
                            // finds something; otherwise the original label, even a null one, is
                            // stored as label text.
                            if (commandLabel != null) {
                                String resolvedLabel = resolveText(commandLabel, dataMap, false);
                                if (resolvedLabel != null) {
                                    duplicateCommand.setLabelText(resolvedLabel);
                                } else {
                                    duplicateCommand.setLabelText(commandLabel);
                                }
                            } else {
                                duplicateCommand.setLabelText(commandLabel);
                            }

                            applyText(duplicateCommand, item, value, filterText);
                            targetNode.addChild(duplicateCommand);
                            continue;
                        }
                    }
                    else {
                        // The item's text did not resolve to a value.
                        if (item.getType() == 101) {
                            // With value null here, applyText only sets the group on a type-101
                            // copy, since 101 is neither a text-like type nor 113.
                            ListItem copyItem = new ListItem();
                            copyItem.copyFrom((ListItem) item);
                            applyText(copyItem, item, value, filterText);
                            targetNode.addChild(copyItem);
                            continue;
                        }

                        // A text node whose text did not resolve is copied as is; applyText is not
                        // called, so its group is not replaced with filterText.
                        if (item.getType() == 103) {
                            TextNode copyItem = new TextNode();
                            copyItem.copyFrom((TextNode) item);
                            targetNode.addChild(copyItem);
                            continue;
                        }

                        if (item.getType() == 104) {
                            ActionHandler copyAction = new ActionHandler();
                            copyAction.copyFrom((ActionHandler) item);
                            // The action's own display text stands in for the missing value, so
                            // the subtitle becomes the display text.
                            applyText(copyAction, item, copyAction.getDisplayText(), filterText);
                            copyAction.setPrimaryData(resolveText(copyAction.getFallbackData(), dataMap, false));
                            targetNode.addChild(copyAction);
                            continue;
                        }

                        if (item.getType() == 110) {
                            FieldNode newFieldNode = new FieldNode();
                            newFieldNode.copyFrom((FieldNode) item);
                            applyText(newFieldNode, item, ((TextItem) item).getDisplayText(), filterText);
                            targetNode.addChild(newFieldNode);
                            continue;
                        }

                        if (item.getType() == 113) {
                            PanelNode copyButton = new PanelNode();
                            copyButton.copyFrom(item);
                            applyText(copyButton, item, value, filterText);
                            targetNode.addChild(copyButton);
                            continue;
                        }

                        if (item.getType() == 117) {
                            CommandNode copyCommand = new CommandNode();
                            copyCommand.copyFrom(item);
                            String commandLabel = copyCommand.getCommand().getLabel();

                            if (commandLabel != null) {
                                String resolvedText = resolveText(commandLabel, dataMap, false);
                                if (resolvedText != null) {
                                    copyCommand.setLabelText(resolvedText);
                                } else {
                                    copyCommand.setLabelText(commandLabel);
                                }
                            } else {
                                copyCommand.setLabelText(commandLabel);
                            }

                            applyText(copyCommand, item, value, filterText);
                            targetNode.addChild(copyCommand);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits text at single quotes and treats each trimmed segment as a data map key. Mapped
     * values and LocalLabels values are appended and count as found. Other segments become a
     * localized label or the raw segment. The result is null unless at least one segment counted
     * as found, so for null or empty text, or literal text alone, it returns null.
     */
    private String resolveText(String text, Hashtable dataMap, boolean preserveContent) {
        if (text != null && !text.equals("")) {
            boolean found = false;
            String result = null;
            StringBuffer buffer = new StringBuffer();
            String[] segments = TextUtils.split(text, '\'');

            for (int k = 0; k < segments.length; k++) {
                // For example, with "Name: 'name'" and a map holding name=Ann, and assuming no
                // label or result field for "Name:", the first segment is kept as literal text and
                // the second adds "Ann", giving "Name: Ann".
                Object fieldValue = dataMap.get(segments[k].trim());

                if (fieldValue != null) {
                    if (fieldValue.equals("") || fieldValue.equals(" ")) {
                        if (preserveContent) {
                            // With preserveContent, a blank value also skips the following
                            // segment. For segments "city", ", ", "zip" and an empty city, the ",
                            // " separator is dropped.
                            k++;
                        }
                    } else {
                        buffer.append(fieldValue);
                        found = true;
                    }
                } else if (fieldValue == null) {
                    // Segments missing from the map are tried against LocalLabels first, then
                    // against LocalizedStrings under plugin.uid followed by the trimmed segment.
                    String localizedText = LocalLabels.lookupLabel(segments[k].trim());

                    if (localizedText == null) {
                        String label = LocalizedStrings.getInstance().getStringByKey(plugin.uid + segments[k].trim(), null);

                        if (label != null && !label.equals("")) {
                            // A LocalizedStrings label is appended but does not set found, so
                            // labels alone never make the result non-null.
                            buffer.append(label);
                        } else if (segments[k].equals(" ") && preserveContent) {
                            buffer.append(segments[k]);
                        } else if ((!segments[k].equals("") || !segments[k].equals(" ")) && plugin.resultFields.indexOf(segments[k].trim()) < 0) {
                            buffer.append(segments[k]);
                        }
                    } else {
                        buffer.append(localizedText);
                        found = true;
                    }
                }
            }

            // The buffer is discarded when nothing was found, even if literal segments or labels
            // were appended.
            if (found) {
                result = buffer.toString();
            }

            return result;
        }
        return null;
    }

    /**
     * Appends one node's content to an LCDUI Form. Text-like types append their display text, type
     * 101 appends its icon, and type 116 appends a NavigationItem; any other type, a 101 without
     * an icon and a 116 with no rows add nothing.
     */
    public static void appendToForm(Form formView, UiComponent childNode) {
        int nodeType = childNode.getType();

        if (nodeType == 110 || nodeType == 111 || nodeType == 104 || nodeType == 103) {
            formView.append(((TextItem) childNode).getDisplayText());
        }
        else if (nodeType == 101) {
            if (((ListItem) childNode).getIcon() == null)
                return;
            // Image.createImage(Image) appends an immutable image made from the icon, not the icon
            // object.
            formView.append(Image.createImage(((ListItem) childNode).getIcon()));
        }
        else if (nodeType == 116) {
            DimensionNode dimNode = (DimensionNode) childNode;
            if (dimNode.getRows().length == 0)
                return;

            NavigationItem navItem = new NavigationItem(null, childNode);
            // The preferred size is a percentage of the form with integer division; for example,
            // width 240 at 33 percent gives 240 * 33 / 100 = 79.
            navItem.setPreferredSize(formView.getWidth() * dimNode.getWidthPercent() / 100, formView.getHeight() * dimNode.getHeightPercent() / 100);
            formView.append(navItem);
        }
    }

    /**
     * Returns the same live vector that buildItems fills and returns.
     */
    public Vector getItems() {
        return this.items;
    }
}
