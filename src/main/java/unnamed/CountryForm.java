package unnamed;

import com.nokia.mid.appl.search.AlertCallback;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Country selection with a filterable list.
 */

public class CountryForm extends Form implements AlertCallback, CommandListener, ItemStateListener {
	private static com.nokia.mid.appl.search.SearchController searchContext;
	private final Command exitCommand;
	private Vector historyItems;
	private boolean selectionMode = false;
	private TextField searchField = new TextField("", "", 100, 0);
	private ChoiceGroup choices = new ChoiceGroup("", 1);
	boolean autoSelect = false;
	public static final Command stopCommand = new Command(LocalizedStrings.getInstance().getString(157, null), 6, 0);
	public static final Command okCommand = new Command(LocalizedStrings.getInstance().getString(163, null), 4, 0);
	public static boolean waitStopped;
	private int lastCommandHash;
	private int lastDisplayableHash;
	boolean itemChanging;
	AlertDialog waitAlert;

	public CountryForm(com.nokia.mid.appl.search.SearchController aSearchContext, boolean autoSelect, boolean selectCity) {
		super(LocalizedStrings.getInstance().getString(114, null));
		selectionMode = selectCity;
		this.autoSelect = autoSelect;
		searchContext = aSearchContext;
		historyItems = this.loadItems();
		String countryCode = AppSettings.getLocation();
		if (countryCode == null) {
		
			countryCode = DeviceInfo.getCountryCode();
		}
		this.populate(countryCode);
		String btnText = "Exit";
		if (!selectionMode) {
			btnText = LocalizedStrings.getInstance().getString(156, null);
		} else {
			btnText = LocalizedStrings.getInstance().getString(159, null);
		}
		this.exitCommand = new Command(btnText, 2, 1);
		addCommand(this.exitCommand);
		append(this.searchField);
		append(this.choices);
		setItemStateListener(this);
		setCommandListener(this);
	}
	public static AlertDialog buildWaitAlert(com.nokia.mid.appl.search.SearchController searchCore) {
		AlertDialog waitAlert = new AlertDialog((String) LocalizedStrings.getInstance().getString(147, null),LocalizedStrings.getInstance().getString(12, null), null, AlertType.INFO, searchCore,true, true);
		waitAlert.setSingleCommand(stopCommand);
		waitAlert.setTag("check");
		return waitAlert;
	}

	private Vector loadItems() {
		return CountryCodes.getInstance().copyList();
	}

	private void populate(String countryCode) {
		if (this.historyItems == null) {
			return;
		} else {
			int selIndex = 0;
			int selectedCode = 0;
			int firstTime = countryCode == null ? 1 : 0;

			String prev = "";
			String defaultCountry = "460";
			String defaultCountryName = CountryCodes.getInstance().getNameByCode(defaultCountry);

			for (int i = 0; i < this.historyItems.size(); ++i) {
				Country countryEntry = (Country) this.historyItems.elementAt(i);
				boolean addToList = false;

				String name = countryEntry.name;
				String code = countryEntry.code;
				if (!name.equals(prev)) {
					if (name.equals(defaultCountryName)) {
						if (code.equals(defaultCountry)) {
							addToList = true;
						} else {
							addToList = false;
						}
					} else {
						prev = name;
						addToList = true;
					}
				}

				if (addToList) {
					this.choices.append(countryEntry.name, null);
				} else {
					this.historyItems.removeElementAt(i);
					--i;
				}

				if (firstTime == 0 && countryEntry.code.equals(countryCode)) {
					selectedCode = i;
					firstTime = 1;
				}
			}

			this.choices.setSelectedIndex(selectedCode, true);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command != null && displayable != null && command.hashCode() == this.lastCommandHash
				&& displayable.hashCode() == this.lastDisplayableHash)
			return;
		this.lastCommandHash = command.hashCode() ;
		this.lastDisplayableHash = displayable.hashCode() ;
		(new CountryFormCommandResetThread(this)).start();
		if (command.getLabel().equals(stopCommand.getLabel())) {
			waitStopped = true;
			waitAlert.setTimeout(60000);

			while (this.itemChanging) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			searchContext.showSettings();
		} else if (command.getLabel().equals(okCommand.getLabel())) {
			searchContext.showSettings();
		} else if (command.equals(this.exitCommand)) {
			if (!selectionMode) {
				searchContext.goBack();
			} else {
				searchContext.exitApp();
			}
		}

	}

	public  void itemStateChanged(Item item) {
		this.itemChanging = true;
		waitStopped = false;
		if (item.equals(this.searchField)) {
			this.filterItems(((TextField) item).getString());
		} else if (!this.selectionMode) {
			if (item.equals(this.choices)) {
				String countryCode = AppSettings.getLocation();
				Vector currentItems = searchContext.getPlugins();
				waitAlert = buildWaitAlert(searchContext);
				waitAlert.setTimeout(-2);
				waitAlert.setCommandListener(this);
				waitAlert.setCallback(this);
				waitAlert.setModal(false);
				new WaitAlertThread(this).start();
				(new SelectionTask(this, countryCode, currentItems)).start();
			}
		} else {
			waitAlert = buildWaitAlert(searchContext);
			String query = this.choices.getString(this.choices.getSelectedIndex());
			if (this.autoSelect) {
				waitAlert.setTimeout(-2);
			}

			waitAlert.setCommandListener(this);
			waitAlert.setCallback(this);
			new WaitAlertThread(this).start();

			String listdata = LocalizedStrings.getInstance().getString(26, new String[] { query });
			AlertDialog searchAlert = new AlertDialog((String) null, listdata, null, AlertType.INFO,
					searchContext,false, false);
			searchAlert.setSingleCommand(okCommand);
			searchAlert.setCommandListener(this);
			searchAlert.setTimeout(-2);
			new CountryChoiceTask(this, query, searchAlert).start();
		}

	}

	private void filterItems(String query) {
		this.choices.deleteAll();
		String pattern = "";

		for (int i = 0; i < this.historyItems.size(); ++i) {
			String match = ((Country) this.historyItems.elementAt(i)).name;
			if (match.toLowerCase().indexOf(query.toLowerCase()) != -1) {
				this.choices.append(match, null);
			}
		}

	}

	public void onDialogResult(AlertDialog alert) {
		if (alert.getTag().equals("selection")) {
			if (alert.isConfirmed()) {
				AlertDialog wait = new AlertDialog((String) LocalizedStrings.getInstance().getString(147, null),LocalizedStrings.getInstance().getString(146, null), null, AlertType.INFO, searchContext,true, true);
				wait.setCommandListener(this);
				if (this.autoSelect) {
					wait.setTimeout(-2);
				}

				wait.show();
				String country = CountryCodes.getInstance().getCodeByName(alert.getData().toString());
				searchContext.setCountryInfo(alert.getData().toString(), country);
				CountryCodes.getInstance().saveCountryCode(country);
				if (searchContext != null) {
					UpdateManager.clearActions();
					searchContext.updateTitle();
					searchContext.handleUpdateCheck(false, false);
				}
			}
		}
	}

	static int setLastCommandHash(CountryForm form, int hash) {
		form.lastCommandHash = hash;
		return hash;
	}

	static int setLastDisplayableHash(CountryForm form, int hash) {
		form.lastDisplayableHash = hash;
		return hash;
	}

	static com.nokia.mid.appl.search.SearchController getSearchContext() {
		return searchContext;
	}

	static ChoiceGroup getChoices(CountryForm form) {
		return form.choices;
	}

}
