/*
 * Form for choosing a country: a text field filters an exclusive choice list built from
 * CountryCodes, and picking an entry starts background work that stores the new code and reloads
 * services. The preselected country comes from AppSettings, falling back to the device country. In
 * settings mode (selectionMode false) a choice starts a SelectionTask behind a wait alert; in
 * selection mode it starts a CountryChoiceTask that may show a no-services alert. The controller
 * sits in a static field that those threads read, and commandAction drops a repeat of the last
 * command and screen pair.
 */
package unnamed;

import com.nokia.mid.appl.search.AlertCallback;
import com.nokia.mid.appl.search.SearchController;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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
	/**
	 * Static and replaced by each new form; helper threads reach it through getSearchContext.
	 */
	private static SearchController searchContext;
	private final Command exitCommand;
	private Vector countries;
	/**
	 * False for settings use, where a choice applies at once and exit goes back; true for the
	 * selection flow, where exit leaves the application.
	 */
	private boolean selectionMode = false;
	private TextField searchField = new TextField("", "", 100, TextField.ANY);
	private ChoiceGroup choices = new ChoiceGroup("", Choice.EXCLUSIVE);
	/**
	 * In selection mode, wait alerts never time out when this is true.
	 */
	boolean beforeStart = false;
	public static final Command stopCommand = new Command(LocalizedStrings.getInstance().getString(157, null), Command.STOP, 0);
	public static final Command okCommand = new Command(LocalizedStrings.getInstance().getString(163, null), Command.OK, 0);
	/**
	 * Set when Stop is pressed and cleared on each item change; SelectionTask reads it to decide
	 * whether to return to the main screen.
	 */
	public static boolean waitStopped;
	/**
	 * Hashes of the last handled command and screen, used to drop a repeated delivery of the same
	 * pair.
	 */
	private int lastCommandHash;
	private int lastDisplayableHash;
	/**
	 * True from an item change until the selection work finishes; the Stop handler polls until it
	 * turns false.
	 */
	boolean itemChanging;
	/**
	 * Rebuilt on each choice change and given a 60000 ms timeout when Stop is pressed.
	 */
	AlertDialog waitAlert;

	public CountryForm(SearchController aSearchContext, boolean beforeStart, boolean selectionMode) {
		super(LocalizedStrings.getInstance().getString(114, null));
		this.selectionMode = selectionMode;
		this.beforeStart = beforeStart;
		searchContext = aSearchContext;
		countries = this.loadItems();
		String countryCode = AppSettings.getLocation();
		if (countryCode == null) {
		
			countryCode = DeviceInfo.getCountryCode();
		}
		// Runs before the items are appended, so the choice list is filled and preselected before
		// the form shows.
		this.populate(countryCode);
		String btnText;
		if (!selectionMode) {
			btnText = LocalizedStrings.getInstance().getString(156, null);
		} else {
			btnText = LocalizedStrings.getInstance().getString(159, null);
		}
		// The exit label depends on the mode; commandAction goes back in settings mode and exits
		// in selection mode.
		this.exitCommand = new Command(btnText, Command.BACK, 1);
		addCommand(this.exitCommand);
		append(this.searchField);
		append(this.choices);
		setItemStateListener(this);
		setCommandListener(this);
	}
	public static AlertDialog buildWaitAlert(SearchController searchCore) {
		// Tagged "check", with Stop as its only command, so its button reaches commandAction
		// through the Stop label.
		AlertDialog waitAlert = new AlertDialog(LocalizedStrings.getInstance().getString(147, null),LocalizedStrings.getInstance().getString(12, null), null, AlertType.INFO, searchCore,true, true);
		waitAlert.setSingleCommand(stopCommand);
		waitAlert.setTag("check");
		return waitAlert;
	}

	private Vector loadItems() {
		return CountryCodes.getInstance().copyList();
	}

	/**
	 * Appends countries in order, skipping a name equal to the last kept name, so only adjacent
	 * duplicates drop; for the name stored for code 460, only the entry with that code is kept.
	 * Skipped entries are removed from countries and i steps back. Example: A(1), A(2), B(3) shows
	 * A and B and keeps A(1) and B(3).
	 */
	private void populate(String countryCode) {
		if (this.countries == null) {
			return;
		} else {
			int selectedIndex = 0;
			// With no code, found starts at 1, so no match is sought and the first entry stays
			// selected.
			int found = countryCode == null ? 1 : 0;

			String prev = "";
			String chinaCode = "460";
			String chinaName = CountryCodes.getInstance().getNameByCode(chinaCode);

			for (int i = 0; i < this.countries.size(); ++i) {
				Country countryEntry = (Country) this.countries.elementAt(i);
				boolean addToList = false;

				String name = countryEntry.name;
				String code = countryEntry.code;
				if (!name.equals(prev)) {
					if (name.equals(chinaName)) {
						if (code.equals(chinaCode)) {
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
					this.countries.removeElementAt(i);
					--i;
				}

				if (found == 0 && countryEntry.code.equals(countryCode)) {
					selectedIndex = i;
					found = 1;
				}
			}

			this.choices.setSelectedIndex(selectedIndex, true);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		// A second delivery of the same command on the same screen is ignored until the stored
		// hashes change.
		if (command != null && displayable != null && command.hashCode() == this.lastCommandHash
				&& displayable.hashCode() == this.lastDisplayableHash)
			return;
		this.lastCommandHash = command.hashCode() ;
		this.lastDisplayableHash = displayable.hashCode() ;
		(new CountryFormCommandResetThread(this)).start();
		// Stop and OK are matched by label, not by object, because the alerts carry the static
		// command objects.
		if (command.getLabel().equals(stopCommand.getLabel())) {
			waitStopped = true;
			waitAlert.setTimeout(60000);

			// Waits, polling every 100 ms, until the selection work clears itemChanging before
			// opening settings.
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
		// Typing filters the list. In settings mode a choice starts WaitAlertThread and
		// SelectionTask, passing the previous code and plugin list so the task can restore them.
		// In selection mode any other item change prepares a no-services alert with the country
		// name and starts CountryChoiceTask.
		if (item.equals(this.searchField)) {
			this.filterItems(((TextField) item).getString());
		} else if (!this.selectionMode) {
			if (item.equals(this.choices)) {
				String previousCode = AppSettings.getLocation();
				Vector previousPlugins = searchContext.getPlugins();
				waitAlert = buildWaitAlert(searchContext);
				waitAlert.setTimeout(Alert.FOREVER);
				waitAlert.setCommandListener(this);
				waitAlert.setCallback(this);
				waitAlert.setModal(false);
				new WaitAlertThread(this).start();
				(new SelectionTask(this, previousCode, previousPlugins)).start();
			}
		} else {
			waitAlert = buildWaitAlert(searchContext);
			String countryName = this.choices.getString(this.choices.getSelectedIndex());
			if (this.beforeStart) {
				waitAlert.setTimeout(Alert.FOREVER);
			}

			waitAlert.setCommandListener(this);
			waitAlert.setCallback(this);
			new WaitAlertThread(this).start();

			String noServicesText = LocalizedStrings.getInstance().getString(26, new String[] { countryName });
			AlertDialog noServicesAlert = new AlertDialog(null, noServicesText, null, AlertType.INFO,
					searchContext,false, false);
			noServicesAlert.setSingleCommand(okCommand);
			noServicesAlert.setCommandListener(this);
			noServicesAlert.setTimeout(Alert.FOREVER);
			new CountryChoiceTask(this, countryName, noServicesAlert).start();
		}

	}

	/**
	 * Rebuilds the choices with every country whose name contains the query, ignoring case; an
	 * empty query lists all.
	 */
	private void filterItems(String query) {
		this.choices.deleteAll();

		for (int i = 0; i < this.countries.size(); ++i) {
			String name = ((Country) this.countries.elementAt(i)).name;
			if (name.toLowerCase().indexOf(query.toLowerCase()) != -1) {
				this.choices.append(name, null);
			}
		}

	}

	public void onDialogResult(AlertDialog alert) {
		// Acts only on a confirmed dialog tagged "selection": its data is taken as the country
		// name, whose code is stored before titles are updated and an update check begins.
		if (alert.getTag().equals("selection")) {
			if (alert.isConfirmed()) {
				AlertDialog wait = new AlertDialog(LocalizedStrings.getInstance().getString(147, null),LocalizedStrings.getInstance().getString(146, null), null, AlertType.INFO, searchContext,true, true);
				wait.setCommandListener(this);
				if (this.beforeStart) {
					wait.setTimeout(Alert.FOREVER);
				}

				wait.show();
				String countryCode = CountryCodes.getInstance().getCodeByName(alert.getData().toString());
				searchContext.setCountryInfo(alert.getData().toString(), countryCode);
				CountryCodes.getInstance().saveCountryCode(countryCode);
				if (searchContext != null) {
					UpdateManager.clearActions();
					searchContext.updateTitle();
					searchContext.handleUpdateCheck(false, false);
				}
			}
		}
	}

	/**
	 * Static accessors give helper classes access to private state; the setters return the hash
	 * they store.
	 */
	static int setLastCommandHash(CountryForm form, int hash) {
		form.lastCommandHash = hash;
		return hash;
	}

	static int setLastDisplayableHash(CountryForm form, int hash) {
		form.lastDisplayableHash = hash;
		return hash;
	}

	static SearchController getSearchContext() {
		return searchContext;
	}

	static ChoiceGroup getChoices(CountryForm form) {
		return form.choices;
	}

}
