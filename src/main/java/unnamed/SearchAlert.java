/*
 * A progress alert with an indefinite running gauge whose stop command clears the controller's
 * search state, marks the user not busy and returns to a saved screen.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

public class SearchAlert extends Alert implements CommandListener {

   private final SearchController controller;
   /**
    * Static and recreated by every constructor, so the show, hide and identity check all use the
    * command of the most recently built alert.
    */
   public static Command stopCommand;
   private Displayable returnScreen = null;

   public SearchAlert(SearchController controller, String text, Displayable returnScreen) {
      super(controller.getCurrentPlugin().nameNode.getDisplayText(), text, null, AlertType.INFO);
      this.returnScreen = returnScreen;
      setTimeout(Alert.FOREVER);
      setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
      this.controller = controller;
      // Replaces the plugin-name title passed to super with localized string 22.
      setTitle(LocalizedStrings.getInstance().getString(22, new String[] {" "}));
      stopCommand = new Command(LocalizedStrings.getInstance().getString(157, null), Command.STOP, 1);
      setCommandListener(this);
   }

   public void showStopCommand() {
      addCommand(stopCommand);
   }

   public void hideStopCommand() {
      removeCommand(stopCommand);
   }

   public void commandAction(Command cmd, Displayable displayable) {
      if (cmd == stopCommand) {
         controller.clearSearchState();
         controller.setUserBusy(false);
         if (returnScreen != null) {
            // A SearchForm is reached through popToSearchForm, which needs the controller to be a
            // SearchMIDlet; when returnScreen is null, the state is cleared but the screen stays.
            if (returnScreen instanceof SearchForm) {
               ((SearchMIDlet) controller).popToSearchForm(true);
            }
            else {
               controller.popTo(returnScreen, true);
            }
         }
      }
   }
}
