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

    Vector items2 = null;

    Command okCommand = null;

    Command backCommand = null;

    SearchController searchHandler = null;

    RichTextItem list = null;

    private static String lastCategoryName = null;

    private ContentItem headerItem;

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
            searchHandler.goBack();
            return;
        } else if (c.equals(okCommand)) {

            for (int i = 0; i < getItemCount(); i++) {
                if (getItem(i).equals(headerItem) && headerItem.isFocused()) {
                    AppSettings.setDefaultSp("ASK_ALLWAYS");

                    AppSettings.setDefaultSpCategory(null);

                    searchHandler.showAlert(new Alert("",
                            LocalizedStrings.getInstance().getString(8, null),
                            null, AlertType.INFO), null, true);

                } else if ((getItem(i) instanceof ContentItem) &&
                        ((ContentItem) getItem(i)).isFocused()) {
                    String filename = ((ContentItem) getItem(i)).getServiceId();
                    String name = loadServiceName(filename);
                    searchHandler.showAlert(new Alert("",
                            LocalizedStrings.getInstance().getString(3,
                                    new String[]{name,
                                            LocalizedStrings.getInstance().getString(
                                                    CategoryCache.getCategoryId(lastCategoryName), null)}), null,
                            AlertType.INFO), null, true);

                    AppSettings.setDefaultSp(filename);
                    AppSettings.setDefaultSpCategory(lastCategoryName);
                }
            }
        }
    }

    public DefaultServiceScreen(Vector v, SearchController t) {
        super(LocalizedStrings.getInstance().getString(4, null));
        items2 = v;
        searchHandler = t;

        list = new RichTextItem(null,
                LocalizedStrings.getInstance().getString(5,
                        null), 0, null, this, 4);

        list.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        loadScrollBarImages();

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

    public static String loadServiceName(String engine) {
        if (engine == null)
            return LocalizedStrings.getInstance().getString(8, null);

        SearchPlugin sp = PluginXmlParser.parseSearchPlugin(
                CategoryCache.getInstance().getItemXml(engine),
                1005);

        lastCategoryName = sp.category;
        return sp.nameNode
                .getDisplayText();
    }

    public void loadScrollBarImages() {

        ListItem lay = new ListItem();
        TextNode lab = new TextNode();

        UiComponent left = new UiComponent(109);
        UiComponent right = new UiComponent(109);

        lab.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        lab.setDisplayText(LocalizedStrings.getInstance().getString(7, null));
        lab.setHorizontalAlign(1);
        lab.setScrollMode(0);
        lab.setScale(27, 0);
        left.addChild(lab);
        right.addChild(lab);

        lay.addChild(left);
        lay.addChild(right);
        lay.setHorizontalAlign(0);

        headerItem = new ContentItem(lay, getWidth(), this.getHeight() / 2,
                "");
    }

    public void setItems(Vector v) {
        items2 = v;
        if (items2 == null)
            return;
        if (this.getItemCount() > 0)
            clearItems();
        this.addItem(list);

        addItem(headerItem);
        for (int i = 0; i < items2.size(); i++) {
            ContentItem cursor = (ContentItem) items2.elementAt(i);
            if (!cursor.getServiceId().equals("category")) {
                addItem(new ContentItem(cursor.getNode(), cursor
                        .getDesiredWidth(), cursor
                        .getDesiredHeight(), cursor.getServiceId()));
            }
        }
    }

    static int setLastCommandHash(DefaultServiceScreen form, int hash) {
        form.lastCommandHash = hash;
        return hash;
    }

    static int setLastDisplayHash(DefaultServiceScreen form, int hash) {
        form.lastDisplayHash = hash;
        return hash;
    }

}
