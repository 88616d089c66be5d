package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

final class SelectionTask extends Thread {
	private final String query;
	private final Vector items;
	private final LanguageForm owner;

	SelectionTask(LanguageForm owner, String query, Vector items) {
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
		String selectedName = LanguageForm.getChoices(owner).getString(LanguageForm.getChoices(owner).getSelectedIndex());
		String country = CountryCodes.getInstance().getCodeByName(selectedName);
		LanguageForm.getSearchContext().setCountryInfo(selectedName, country);
		CountryCodes.getInstance().saveCountryCode(country);

		if (LanguageForm.getSearchContext() != null) {
			LanguageForm.getSearchContext().setCountryChanged(true);

			UpdateManager.clearActions();
			LanguageForm.getSearchContext().updateTitle();
			LanguageForm.getSearchContext().setUserBusy(false);
			LanguageForm.getSearchContext().setUpdatesChecked(false);

			if (LanguageForm.getSearchContext().getPlugins().size() > 0 && !LanguageForm.busy) {
				owner.itemChanging = false;
				LanguageForm.getSearchContext().resetToMainScreen();
			} else {
				CountryCodes.getInstance().saveCountryCode(query);

				LanguageForm.getSearchContext().getPlugins().removeAllElements();

				for (int i = 0; i < this.items.size(); ++i) {
					LanguageForm.getSearchContext().getPlugins().addElement(this.items.elementAt(i));
				}

				LanguageForm.getSearchContext().updateTitle();
				if (!LanguageForm.busy) {
					String listdata = LocalizedStrings.getInstance().getString(26, new String[] { selectedName });
					AlertDialog selectionAlert = new AlertDialog((String) null, listdata, null, AlertType.INFO,
							LanguageForm.getSearchContext(), false, false);
					selectionAlert.setSingleCommand(LanguageForm.cancelCommand);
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

	static LanguageForm getOwner(SelectionTask task) {
		return task.owner;
	}
}
