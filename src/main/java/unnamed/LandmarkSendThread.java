/*
 * Sends a landmark message on its own thread. It shows the owner's progress alert and polls every
 * 100 ms until the alert is on screen. It then builds the landmark XML from the owner's twelve
 * location fields and categories, sends it to the typed number, and reports success or failure
 * through the owner's showSendResult.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Shows a progress alert and sends a landmark message in the background.
 *
 */
final class LandmarkSendThread extends Thread {
	private final SendMessageForm owner;
	private final Alert alert;

	LandmarkSendThread(SendMessageForm owner, Alert alert) {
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
	        final String xml = new LandmarkXmlBuilder().buildXml(owner.locationFields[0], owner.locationFields[1], owner.locationFields[2], owner.locationFields[3], owner.locationFields[4], owner.locationFields[5], owner.locationFields[6], owner.locationFields[7], owner.locationFields[8], owner.locationFields[9], owner.locationFields[10], owner.locationFields[11], owner.locationCategories);
			// If building or sending throws, owner.sent is not assigned, so the result shown below
			// depends on the value it held before this thread ran.
			owner.sent = MessageSender.getInstance().sendLandmarks(owner.numberField.getString(), xml, owner.subject, owner.mmsText);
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
