/*
 * Background thread started by CountryForm when a country is chosen in settings mode. It waits
 * until the form's wait alert is shown, stores the chosen country, and returns to the main screen
 * when plugins are available and Stop was not pressed. Otherwise it restores the previous country
 * code and plugin list and, unless stopped, shows a no-services alert watched by a ResetThread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class SelectionTask extends Thread {
	private final String previousCountryCode;
	private final Vector previousPlugins;
	private final CountryForm owner;

	SelectionTask(CountryForm owner, String previousCountryCode, Vector previousPlugins) {
		super();
		this.owner = owner;
		this.previousCountryCode = previousCountryCode;
		this.previousPlugins = previousPlugins;
	}

	public void run() {
		try{
		// Polls every 100 ms; an exception ends the wait early and the work goes on.
		while (!owner.waitAlert.isShown())
			Thread.sleep(100);
		}catch(Exception e ) {
			e.printStackTrace();
		}
		// Reads the selection at run time, so the country is whatever is selected once the alert
		// is visible.
		String selectedName = CountryForm.getChoices(owner).getString(CountryForm.getChoices(owner).getSelectedIndex());
		String countryCode = CountryCodes.getInstance().getCodeByName(selectedName);
		CountryForm.getSearchContext().setCountryInfo(selectedName, countryCode);
		CountryCodes.getInstance().saveCountryCode(countryCode);

		if (CountryForm.getSearchContext() != null) {
			CountryForm.getSearchContext().setCountryChanged(true);

			UpdateManager.clearActions();
			CountryForm.getSearchContext().updateTitle();
			CountryForm.getSearchContext().setUserBusy(false);
			CountryForm.getSearchContext().setUpdatesChecked(false);

			if (CountryForm.getSearchContext().getPlugins().size() > 0 && !CountryForm.waitStopped) {
				// Clearing itemChanging releases the Stop handler's polling loop in CountryForm.
				owner.itemChanging = false;
				CountryForm.getSearchContext().resetToMainScreen();
			} else {
				CountryCodes.getInstance().saveCountryCode(previousCountryCode);

				CountryForm.getSearchContext().getPlugins().removeAllElements();

				// Copies the saved plugins back one by one into the controller's own vector, which
				// was emptied first.
				for (int i = 0; i < this.previousPlugins.size(); ++i) {
					CountryForm.getSearchContext().getPlugins().addElement(this.previousPlugins.elementAt(i));
				}

				CountryForm.getSearchContext().updateTitle();
				if (!CountryForm.waitStopped) {
					String message = LocalizedStrings.getInstance().getString(26, new String[] { selectedName });
					AlertDialog noServicesAlert = new AlertDialog(null, message, null, AlertType.INFO,
							CountryForm.getSearchContext(), false, false);
					noServicesAlert.setSingleCommand(CountryForm.okCommand);
					noServicesAlert.setCommandListener(owner);
					noServicesAlert.setTimeout(Alert.FOREVER);
					noServicesAlert.show();
					(new ResetThread(this, noServicesAlert)).start();
				} else {
					// Cleared here too, so a pressed Stop can finish its wait.
					owner.itemChanging = false;
				}
			}
		}

	}

	static CountryForm getOwner(SelectionTask task) {
		return task.owner;
	}
}
