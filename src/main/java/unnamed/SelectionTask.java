package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

final class SelectionTask extends Thread {
	private final String query;
	private final Vector items;
	private final CountryForm owner;

	SelectionTask(CountryForm owner, String query, Vector items) {
		super();
		this.owner = owner;
		this.query = query;
		this.items = items;
	}

	public void run() {
		try{
		while (!owner.waitAlert.isShown())
			Thread.sleep(100);
		}catch(Exception e ) {
			e.printStackTrace();
		}
		String selectedName = CountryForm.getChoices(owner).getString(CountryForm.getChoices(owner).getSelectedIndex());
		String country = CountryCodes.getInstance().getCodeByName(selectedName);
		CountryForm.getSearchContext().setCountryInfo(selectedName, country);
		CountryCodes.getInstance().saveCountryCode(country);

		if (CountryForm.getSearchContext() != null) {
			CountryForm.getSearchContext().setCountryChanged(true);

			UpdateManager.clearActions();
			CountryForm.getSearchContext().updateTitle();
			CountryForm.getSearchContext().setUserBusy(false);
			CountryForm.getSearchContext().setUpdatesChecked(false);

			if (CountryForm.getSearchContext().getPlugins().size() > 0 && !CountryForm.waitStopped) {
				owner.itemChanging = false;
				CountryForm.getSearchContext().resetToMainScreen();
			} else {
				CountryCodes.getInstance().saveCountryCode(query);

				CountryForm.getSearchContext().getPlugins().removeAllElements();

				for (int i = 0; i < this.items.size(); ++i) {
					CountryForm.getSearchContext().getPlugins().addElement(this.items.elementAt(i));
				}

				CountryForm.getSearchContext().updateTitle();
				if (!CountryForm.waitStopped) {
					String listdata = LocalizedStrings.getInstance().getString(26, new String[] { selectedName });
					AlertDialog selectionAlert = new AlertDialog((String) null, listdata, null, AlertType.INFO,
							CountryForm.getSearchContext(), false, false);
					selectionAlert.setSingleCommand(CountryForm.okCommand);
					selectionAlert.setCommandListener(owner);
					selectionAlert.setTimeout(-2);
					selectionAlert.show();
					(new ResetThread(this, selectionAlert)).start();
				} else {
					owner.itemChanging = false;
				}
			}
		}

	}

	static CountryForm getOwner(SelectionTask task) {
		return task.owner;
	}
}
