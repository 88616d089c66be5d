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
    private final Command exitCommand;
    /**
     * Shared by every form and matched by identity in commandAction, so each hyperlink item must
     * carry this exact instance as its default command.
     */
    protected static final Command linkCommand = new Command(
            LocalizedStrings.getInstance().getString(117, null), 
            Command.ITEM, 
            0);
    
    String query = "";
    
    public LinkedTextForm(
            SearchController controller,
            boolean showExitCommand,
            String query) {
        // The title and back labels use ids 147 and 156, which LocalLabels also maps to
        // SYSTEM_LOCAL_SEARCH and SYSTEM_LOCAL_BACK.
        super(LocalizedStrings.getInstance().getString(147, null));
        this.controller = controller;
        this.query = query;
        backCommand = new Command(LocalizedStrings.getInstance().getString(156, null), Command.BACK, 1);
        addCommand(backCommand);
        exitCommand = new Command(LocalizedStrings.getInstance().getString(159, null), Command.STOP, 2);
        // Exit is only registered when requested, so the exit branch of commandAction can only
        // fire in that case.
        if (showExitCommand) {
            addCommand(exitCommand);
        }
        setCommandListener(this);
    }
    
    public void appendLinkedText(StringItem linkedTextItem) {
        String linkPrefix = "http://";

        Font f = linkedTextItem.getFont();
        String text = linkedTextItem.getText();
        if (text.indexOf(linkPrefix) != -1) {
            // There is a link
            int start = 0;
            int linkStart = text.indexOf(linkPrefix);
        
            // Each pass first appends the gap before the link, which is an empty item when a link
            // starts the text or directly follows another. The loop always advances, since a link
            // end lies past the prefix, which holds no newline, ")" or space.
            while (linkStart != -1 ) {
                //Description added as new StringItem

                // new StringItem ( String label, String text )
                StringItem si = new StringItem("", text.substring(start,linkStart));
                si.setFont(f);
                append(si);
            
            
                //(Increase the range of the place
                //where you are starting the search.)
                start = linkStart;
            
                //Find the end of the link
                int linkEnd = findLinkEnd(start,text.length(), text);
                
                si = new StringItem("","",StringItem.HYPERLINK);
                si.setDefaultCommand(linkCommand);
                si.setItemCommandListener(this);
                si.setFont(f);
                if (linkEnd != -1) {
                    // Check for additional characters such as ")"
                    // and "." 
                    linkEnd = findLinkEnd(start, linkEnd, text);
                    // Text of link
                    String t = text.substring(start,linkEnd);
                    
                    // Only one trailing "." or "," is split off, so sentence punctuation stays out
                    // of the text that is passed on when the link is selected.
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
                    start = linkEnd;
                    //(Now find another spot where there is a link...or not.)
                    
                    linkStart = text.indexOf(linkPrefix,start);
                    // Text after the last link is added here; when the link runs to the end of the
                    // text nothing follows.
                    if (linkStart == -1 && text.length() > linkEnd) {
                        si = new StringItem("", text.substring(start,text.length()));
                        si.setFont(f);
                        append(si);
                    }
                }
                else {
                    // Text
                    String t = text.substring(linkStart,text.length());
                    
                    if (!t.endsWith(".") && !t.endsWith(",")) {
                        si.setText(t);
                        append(si);
                    }
                    else {
                        si.setText(text.substring(linkStart,text.length() - 1));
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
            StringItem plainItem = new StringItem("",text);
            plainItem.setFont(f);
            append(plainItem);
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
        // Identity comparison works because both commands are created once per form in the
        // constructor.
        if (command == backCommand) {
            controller.goBack();
        }
        else if (command == exitCommand) {
            controller.exitApp();
        }
    }
    
    /**
     * The user has selected a link. Open the new page.
     */
    public void commandAction(Command c, Item item) {
                        
        // The displayed link text, with any trailing "." or "," already removed, is appended as is
        // as the last value of the search URI and dispatched with this form's controller.
        if (c == linkCommand && item instanceof StringItem) {
                        
            String link = ((StringItem) item).getText();
            link = "search://C2A?C2Aid=257&Version=1.0&257=" + link;
            SearchHandler.getInstance().dispatch(link, controller);
        }
    }
    
}
