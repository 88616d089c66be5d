/*
 * Lets the user pick the default search service for a category, or choose to be asked every time,
 * and saves the choice in AppSettings. setItems builds the rows: a prompt, the ask-always row,
 * then copies of the service items. On OK, commandAction acts on whichever row has focus.
 * loadServiceName also records the service's category in a static field that the OK handler reads
 * afterwards.
 */
package unnamed;

import java.util.Vector;

import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.plugins.SearchPlugin;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public class DefaultServiceScreen extends ItemListCanvas  implements CommandListener {

    /**
     * Last vector given to the constructor or setItems; its elements are cast to ContentItem.
     */
    Vector serviceItems = null;

    Command okCommand = null;

    Command backCommand = null;

    SearchController controller = null;

    RichTextItem promptItem = null;

    /**
     * Set by loadServiceName and read afterwards by the OK handler for the alert text and the
     * saved category.
     */
    private static String lastCategoryName = null;

    private ContentItem headerItem;

    /**
     * With lastDisplayHash, remembers the last handled command and screen so a repeat is dropped;
     * the static setters below let package classes change them.
     */
    private int lastCommandHash;

    private int lastDisplayHash;

    public void commandAction(Command c, Displayable d) {
        // Ignore a repeated delivery of the same command on the same screen
        if (c != null && d != null && (c.hashCode() == lastCommandHash && d.hashCode() == lastDisplayHash))
            return;
        lastCommandHash = c.hashCode();
        lastDisplayHash = d.hashCode();
        new DefaultServiceCommandResetThread(this).start();

        if (c.equals(backCommand)) {
            controller.goBack();
            return;
        } else if (c.equals(okCommand)) {

            // Checks every row; the focused one decides the outcome. The ask-always row clears the
            // default category, and a service row saves its id and category.
            for (int i = 0; i < getItemCount(); i++) {
                if (getItem(i).equals(headerItem) && headerItem.isFocused()) {
                    AppSettings.setDefaultSp("ASK_ALLWAYS");

                    AppSettings.setDefaultSpCategory(null);

                    controller.showAlert(new Alert("",
                            LocalizedStrings.getInstance().getString(8, null),
                            null, AlertType.INFO), null, true);

                } else if ((getItem(i) instanceof ContentItem) &&
                        ((ContentItem) getItem(i)).isFocused()) {
                    String serviceId = ((ContentItem) getItem(i)).getServiceId();
                    // Must run before the alert and setDefaultSpCategory, because it is what sets
                    // lastCategoryName.
                    String name = loadServiceName(serviceId);
                    controller.showAlert(new Alert("",
                            LocalizedStrings.getInstance().getString(3,
                                    new String[]{name,
                                            LocalizedStrings.getInstance().getString(
                                                    CategoryCache.getCategoryNameId(lastCategoryName), null)}), null,
                            AlertType.INFO), null, true);

                    AppSettings.setDefaultSp(serviceId);
                    AppSettings.setDefaultSpCategory(lastCategoryName);
                }
            }
        }
    }

    /**
     * Items are only stored here; the list stays empty until setItems is called.
     */
    public DefaultServiceScreen(Vector items, SearchController controller) {
        super(LocalizedStrings.getInstance().getString(4, null));
        serviceItems = items;
        this.controller = controller;

        promptItem = new RichTextItem(null,
                LocalizedStrings.getInstance().getString(5,
                        null), 0, null, this, RichTextItem.STYLE_PLAIN_TEXT);

        promptItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        createAlwaysAskItem();

        okCommand = new Command(LocalizedStrings.getInstance().getString(
                165, null),
                Command.ITEM, 1);

        addCommand(okCommand);
        backCommand = new Command(LocalizedStrings.getInstance().getString(
                156, null),
                Command.BACK, 1);

        addCommand(backCommand);

        setCommandListener(this);
    }

    /**
     * A null id yields the same text as the ask-always choice. Otherwise parses the stored XML for
     * the id, returns its display name, and sets lastCategoryName.
     */
    public static String loadServiceName(String serviceId) {
        if (serviceId == null)
            return LocalizedStrings.getInstance().getString(8, null);

        SearchPlugin sp = PluginXmlParser.parseSearchPlugin(
                CategoryCache.getInstance().getItemXml(serviceId),
                1005);

        lastCategoryName = sp.category;
        return sp.nameNode
                .getDisplayText();
    }

    public void createAlwaysAskItem() {

        ListItem layout = new ListItem();
        TextNode label = new TextNode();

        UiComponent left = new UiComponent(109);
        UiComponent right = new UiComponent(109);

        label.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        label.setDisplayText(LocalizedStrings.getInstance().getString(7, null));
        label.setHorizontalAlign(RichTextItem.ALIGN_RIGHT);
        label.setScrollMode(0);
        label.setScale(27, 0);
        left.addChild(label);
        // The same label node is a child of both components.
        right.addChild(label);

        layout.addChild(left);
        layout.addChild(right);
        layout.setHorizontalAlign(RichTextItem.ALIGN_LEFT);

        // Full width and half the screen height; its empty service id sets it apart from service
        // rows.
        headerItem = new ContentItem(layout, getWidth(), this.getHeight() / 2,
                "");
    }

    /**
     * A null vector returns early and leaves the current rows shown. Otherwise clears and rebuilds
     * the list, skipping items whose id is "category" and giving each copy the original's node and
     * size.
     */
    public void setItems(Vector items) {
        serviceItems = items;
        if (serviceItems == null)
            return;
        if (this.getItemCount() > 0)
            clearItems();
        this.addItem(promptItem);

        addItem(headerItem);
        for (int i = 0; i < serviceItems.size(); i++) {
            ContentItem item = (ContentItem) serviceItems.elementAt(i);
            if (!item.getServiceId().equals("category")) {
                addItem(new ContentItem(item.getNode(), item
                        .getDesiredWidth(), item
                        .getDesiredHeight(), item.getServiceId()));
            }
        }
    }

    /**
     * Returns the stored hash so callers can use it in an expression.
     */
    static int setLastCommandHash(DefaultServiceScreen form, int hash) {
        form.lastCommandHash = hash;
        return hash;
    }

    static int setLastDisplayHash(DefaultServiceScreen form, int hash) {
        form.lastDisplayHash = hash;
        return hash;
    }

}
