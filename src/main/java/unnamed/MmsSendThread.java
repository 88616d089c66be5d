package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Shows a progress alert and sends a multimedia message in the background.
 *
 */
final class MmsSendThread extends Thread {
	private final SendMessageForm owner;
	private final Alert alert;

	MmsSendThread(SendMessageForm owner, Alert alert) {
		this.owner = owner;
		this.alert = alert;
	}
	
	public void run(){
		
		owner.controller.showAlert(alert, null, false);
		
        //wait until the alert has been shown
        while(!alert.isShown()){
        	try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
		try{
			// If sendMms throws, owner.sent keeps its previous value, and that value picks the
			// result alert below.
			owner.sent = MessageSender.getInstance().sendMms(owner.numberField.getString(), owner.pictureUrl, owner.subject, owner.mmsText);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(owner.sent){
			//message sent ok
			owner.showSendResult(LocalizedStrings.getInstance().getString(29, new String[]{owner.numberField.getString()}), AlertType.INFO, true);
		}else{
			//sending failed
			owner.showSendResult(LocalizedStrings.getInstance().getString(28, null), AlertType.ERROR, false);
		}
	}
}
