package unnamed;

import com.nokia.mid.appl.search.SearchController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * A form that displays informative texts to the user.
 * 
 */
public class MessageForm extends Form implements CommandListener {

    private SearchController owner;

    private Command closeCommand;

    /**
     * 
     * @param owner Notified when the form is closed
     * @param titleId   Id of the localized title
     * @param messageId Id of the localized message
     */
    public MessageForm(SearchController owner, int titleId, int messageId) {
        // Both the title and the message are looked up by id, so callers pass string ids and never
        // display text.
        super(LocalizedStrings.getInstance().getString(titleId, null));
        this.owner = owner;

        closeCommand = new Command(LocalizedStrings.getInstance().
                getString(156, null), Command.BACK, 1);
        // As a BACK command, the close action sits where the device puts its back key.
        addCommand(closeCommand);

        StringItem message = new StringItem("", LocalizedStrings.getInstance().getString(
                messageId, null));
        message.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
        append(message);

        // This form is its own listener, so pressing close always reaches commandAction below.
        setCommandListener(this);
    }

    /**
     * Handle events.
     * 
     * @param cmd
     * @param disp
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd.equals(closeCommand)) {
            owner.goBack();
        }
    }

}
