package unnamed;

import com.nokia.mid.appl.search.SearchController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the linked text in MIDP form
 */
public class LinkedTextForm 
        extends Form 
        implements CommandListener, ItemCommandListener {
    
    private final SearchController controller;
    private final Command backCommand;
    private final Command extraCommand;
    protected static final Command linkCommand = new Command(
            LocalizedStrings.getInstance().getString(117, null), 
            Command.ITEM, 
            0);
    
    String query = "";
    
    public LinkedTextForm(
            SearchController parent,
            boolean showExtraCommand,
            String query) {
        super(LocalizedStrings.getInstance().getString(147, null));
        controller = parent;
        this.query = query;
        backCommand = new Command(LocalizedStrings.getInstance().getString(156, null), Command.BACK, 1);
        addCommand(backCommand);
        extraCommand = new Command(LocalizedStrings.getInstance().getString(159, null), Command.STOP, 2);
        if (showExtraCommand) {
            addCommand(extraCommand);
        }
        setCommandListener(this);
    }
    
    public void appendLinkedText(StringItem linkedTextItem) {
        String link = "http://";

        Font f = linkedTextItem.getFont();
        String text = linkedTextItem.getText();
        if (text.indexOf(link) != -1) {
            // There is a link
            int p = 0;
            int q = text.indexOf(link);
        
            while (q != -1 ) {
                //Description added as new StringItem

                // new StringItem ( String label, String text )
                StringItem si = new StringItem("", text.substring(p,q));
                si.setFont(f);
                append(si);
            
            
                //(Increase the range of the place
                //where you are starting the search.)
                p = q;
            
                //Find the end of the link
                int r = findLinkEnd(p,text.length(), text);
                
                si = new StringItem("","",StringItem.HYPERLINK);
                si.setDefaultCommand(linkCommand);
                si.setItemCommandListener(this);
                si.setFont(f);
                if (r != -1) {
                    // Check for additional characters such as ")"
                    // and "." 
                    r = findLinkEnd(p, r, text);
                    // Text of link
                    String t = text.substring(p,r);
                    
                    if (!t.endsWith(".") && !t.endsWith(",")) {
                        
                        //Set up the commandlistener
                        //(Necessary in order to have the screen shift over
                        //to the appropriate window with only one click.)
                        
                        si.setText(t);
                        append(si);
                    }
                    else {
                        si.setText(t.substring(0,t.length() - 1));
                        append(si);
                        
                        String s = (t.endsWith(".")) ? "." : ",";
                        si = new StringItem("",s);
                        si.setFont(f);
                        append(si);
                    }
                    
                    //Now setting up the stuff for continuation
                    //while looking for more text
                    
                    // (Move the search beginning point up to the end of the
                    // last line.)
                    p = r;
                    //(Now find another spot where there is a link...or not.)
                    
                    q = text.indexOf(link,p);
                    if (q == -1 && text.length() > r) {
                        si = new StringItem("", text.substring(p,text.length()));
                        si.setFont(f);
                        append(si);
                    }
                }
                else {
                    // Text
                    String t = text.substring(q,text.length());
                    
                    if (!t.endsWith(".") && !t.endsWith(",")) {
                        si.setText(t);
                        append(si);
                    }
                    else {
                        si.setText(text.substring(q,text.length() - 1));
                        append(si);
                        
                        String s = (t.endsWith(".")) ? "." : ",";
                        si = new StringItem("", s);
                        si.setFont(f);
                        append(si);
                    }
                    return;
                }
            }
        }
        // No links
        else {
            StringItem text2 = new StringItem("",text);
            text2.setFont(f);
            append(text2);
        }
    }
    private int findLinkEnd( int start, int end, String text ) {
        // Improvement for *http://foo*)
        int a = text.indexOf("\n", start);
        if ( a != -1 && a < end) {
            end = a;
        }
        // Improvement for *foo)*
        a = text.indexOf(")", start);
        if ( a != -1 && a < end) {
            end = a;
        }
        // Improvement for *http://foo*
        a = text.indexOf(" ", start);
        if ( a != -1 && a < end) {
            end = a;
        }
        
        return end;
    }        
    
    public void commandAction(Command command, Displayable disp) {
        if (command == backCommand) {
            controller.goBack();
        }
        else if (command == extraCommand) {
            controller.exitApp();
        }
    }
    
    /**
     * The user has selected a link. Open the new page.
     */
    public void commandAction(Command c, Item item) {
                        
        if (c == linkCommand && item instanceof StringItem) {
                        
            String link = ((StringItem) item).getText();
            link = "search://C2A?C2Aid=257&Version=1.0&257=" + link;
            SearchHandler.getInstance().dispatch(link, controller);
        }
    }
    
}
