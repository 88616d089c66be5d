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

   private final SearchController navigator;
   public static Command stopCommand;
   private Displayable returnScreen = null;

   public SearchAlert(SearchController nav, String title, Displayable back) {
      super(nav.getCurrentPlugin().nameNode.getDisplayText(), title, null, AlertType.INFO);
      returnScreen = back;
      setTimeout(-2);
      Gauge gauge = new Gauge((String)null, false, -1, 2);
      setIndicator(gauge);
      navigator = nav;
      LocalizedStrings strings = LocalizedStrings.getInstance();
      String sTag = " ";
      String[] args = new String[1];
      args[0] = sTag;
      String localized = strings.getString(22, args);
      setTitle(localized);
      strings = LocalizedStrings.getInstance();
      localized = strings.getString(157, null);
      stopCommand = new Command(localized, Command.STOP, 1);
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
         navigator.clearSearchState();
         navigator.setUserBusy(false);
         if (returnScreen != null) {
            if (returnScreen instanceof SearchForm) {
               ((SearchMIDlet) navigator).popToSearchForm(!false);
            }
            else {
               navigator.popTo(returnScreen, !false);
            }
         }
      }
   }
}
