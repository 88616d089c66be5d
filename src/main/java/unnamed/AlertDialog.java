/*
 * Wraps an LCDUI Alert and turns its command presses into a result. The constructor gives
 * confirmation alerts the shared OK and Cancel commands and can add a running indefinite gauge.
 * extraCommands tracks commands added later so clearCommands can remove them again. show hands the
 * alert to the SearchController host, while dismiss only marks the dialog so that isShown reports
 * false. commandAction records whether OK was pressed, then notifies the callback and then the
 * extra listener. replaceAlert carries content and commands over to another Alert and uses that
 * one from then on.
 */
package unnamed;

import com.nokia.mid.appl.search.AlertCallback;
import com.nokia.mid.appl.search.SearchController;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

public class AlertDialog implements CommandListener {
   /**
    * Shared by every dialog; commandAction compares the pressed command with okCommand, so any
    * other command counts as not confirmed.
    */
   public static final Command okCommand = new Command(LocalizedStrings.getInstance().getString(167, null), Command.OK, 1);
   public static final Command cancelCommand = new Command(LocalizedStrings.getInstance().getString(162, null), Command.CANCEL, 1);
   /**
    * Holds only the commands added through addCommand, not OK and Cancel; it is null until the
    * first addCommand.
    */
   private Vector extraCommands;
   private Alert alert;
   private SearchController host;
   private boolean confirmed;
   private String tag;
   private Object data;
   private AlertCallback callback;
   private CommandListener commandListener;
   private boolean modal = false;
   /**
    * Set by dismiss and cleared by show; while it is set, isShown returns false whatever the Alert
    * reports.
    */
   private boolean dismissed;

   public AlertDialog(String title, String text, Image image, AlertType type, SearchController host, boolean indicator, boolean modal) {
      this.alert = new Alert(title, text, image, type);
      this.modal = modal;
      this.host = host;
      if(AlertType.CONFIRMATION.equals(type)) {
         this.alert.addCommand(okCommand);
         this.alert.addCommand(cancelCommand);
         this.alert.setCommandListener(this);
      }

      if(indicator) {
         // An INDEFINITE gauge in CONTINUOUS_RUNNING state is a non-interactive running indicator
         // with no progress value.
         this.alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
      }

      this.confirmed = false;
   }

   public Alert getAlert() {
      return this.alert;
   }

   public void setModal(boolean modal) {
      this.modal = modal;
   }

   public void clearCommands() {
      if(this.extraCommands != null) {
         // Removes from the end so that each removeElementAt leaves the lower indices unchanged.
         for(int i = this.extraCommands.size() - 1; i >= 0; --i) {
            this.alert.removeCommand((Command)this.extraCommands.elementAt(i));
            this.extraCommands.removeElementAt(i);
         }
      }

      // The listener is dropped even on a confirmation alert, so OK and Cancel stop reaching
      // commandAction until addCommand sets the listener again.
      this.alert.setCommandListener(null);
      this.extraCommands = null;
   }

   public void setSingleCommand(Command command) {
      this.clearCommands();
      this.addCommand(command);
   }

   public void dismiss() {
      this.dismissed = true;
   }

   public void addCommand(Command command) {
      if(this.extraCommands == null) {
         this.extraCommands = new Vector();
      }

      this.alert.addCommand(command);
      this.extraCommands.addElement(command);
      // Registers this dialog as the listener on every call, which also restores it after
      // clearCommands.
      this.alert.setCommandListener(this);
   }

   public void setTimeout(int timeout) {
      if(this.alert != null) {
         this.alert.setTimeout(timeout);
      }

   }

   public boolean isShown() {
      boolean result = this.alert.isShown();
      if(this.dismissed) {
         result = false;
      }

      return result;
   }

   public void show() {
      this.dismissed = false;
      this.host.showAlert(this.alert, this, this.modal);
   }

   public void setTag(String tag) {
      this.tag = tag;
   }

   public String getTag() {
      return this.tag;
   }

   public void setCallback(AlertCallback callback) {
      this.callback = callback;
   }

   public void setCommandListener(CommandListener commandListener) {
      this.commandListener = commandListener;
   }

   public void setData(Object data) {
      this.data = data;
   }

   public Object getData() {
      return this.data;
   }

   public boolean isConfirmed() {
      return this.confirmed;
   }

   public void commandAction(Command command, Displayable displayable) {
      // Set before the callback runs, so the callback can read isConfirmed.
      this.confirmed = command.equals(okCommand);
      if(this.callback != null) {
         this.callback.onDialogResult(this);
      }

      if(this.commandListener != null) {
         this.commandListener.commandAction(command, displayable);
      }

   }

   // Copies this dialog's content and commands onto the given alert and uses it from now on.
   public void replaceAlert(Alert alert) {
      alert.setString(this.alert.getString());
      alert.setTitle(this.alert.getTitle());
      alert.setCommandListener(null);
      alert.setTimeout(this.alert.getTimeout());
      if(this.alert.getType() == AlertType.CONFIRMATION) {
         alert.addCommand(okCommand);
         alert.addCommand(cancelCommand);
         alert.setCommandListener(this);
      } else if(alert.getType() != this.alert.getType() && alert.getType() == AlertType.CONFIRMATION) {
         alert.removeCommand(cancelCommand);
         alert.removeCommand(okCommand);
      }

      // CountryForm.stopCommand is taken off the target alert; LCDUI ignores the removal when the
      // command is not there.
      alert.removeCommand(CountryForm.stopCommand);
      if(this.extraCommands != null) {
         for(int i = 0; i < this.extraCommands.size(); ++i) {
            alert.addCommand((Command)this.extraCommands.elementAt(i));
            alert.setCommandListener(this);
         }
      }

      if(this.alert.getImage() != null) {
         alert.setImage(this.alert.getImage());
      }

      alert.setType(this.alert.getType());
      // A new gauge is created instead of moving the old one, and when this dialog has no
      // indicator any indicator on the target is cleared.
      if(this.alert.getIndicator() != null) {
         alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
      } else {
         alert.setIndicator(null);
      }

      // From here on every method acts on the new alert.
      this.alert = alert;
   }
}
