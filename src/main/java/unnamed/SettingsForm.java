/*
 * Shows the settings screen with a country item and a default service item, each labelled with its
 * current value, plus OK and Back commands that the form handles itself. OK acts on whichever item
 * reports selected: the country item starts the controller's country check, and the service item
 * pushes a DefaultServiceScreen. Back returns through the controller. refreshItem recomputes the
 * labels from the controller and AppSettings, and commandAction drops an event that repeats the
 * previous command and displayable hash codes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.plugins.SearchPlugin;

public class SettingsForm extends Form implements CommandListener
{
	private SearchController controller = null;

	private Command okCommand = null;
	private Command backCommand = null;

	private SettingItem countryItem = null;
	private SettingItem defaultServiceItem = null;

	private DefaultServiceScreen nextPage = null;

	/**
	 * Hash codes of the last handled command and displayable; together they form the duplicate
	 * guard in commandAction.
	 */
	private int lastCommandHash;
	private int lastDisplayableHash;

	public SettingsForm(SearchController controller)
	{
		super(LocalizedStrings.getInstance().
				getString(166, null));
		
		this.controller = controller;

		buildForm();
	}

	public void commandAction(final Command command, final Displayable displayable)
	{		
		if(command != null && displayable != null)
		{
			// When both hash codes match the last handled pair, the event is dropped; this holds
			// until the stored values are overwritten, for example through the static setters
			// below.
			if(command.hashCode() == lastCommandHash &&
			   displayable.hashCode() == lastDisplayableHash)
			{
				return;		
			}
		}

		lastCommandHash = command.hashCode();
		lastDisplayableHash = displayable.hashCode();

		(new SettingsFormCommandResetThread(this)).start();

		if (command.equals(backCommand))
		{
			controller.goBack();

		} else if (command.equals(okCommand))
		{
			// The country item is checked first, so it wins if both items report selected; if
			// neither does, OK does nothing.
			if(countryItem.selected)
			{
				controller.setUserBusy(true);
				controller.showCountryCheck(false,false, true);
			}
			else if (defaultServiceItem.selected)
			{
				nextPage = new DefaultServiceScreen(controller.getServiceItems(), controller);
				nextPage.setItems(controller.getServiceItems());
				controller.addScreen(nextPage);
			}
		}
	}

	public void buildForm()
	{
		String countryName = controller.getCountry();
		if (countryName == null)
		{
			countryName = formatLocation(AppSettings.getLocation());
		}

		countryItem = new SettingItem(LocalizedStrings.
						getInstance().getString(114, null),
						countryName, this);

		String defaultServiceText = describeDefaultService(AppSettings.getDefaultSpCategory());
		defaultServiceItem = new SettingItem(LocalizedStrings.getInstance().
				getString(6, null), defaultServiceText, this);

		append(countryItem);
		append(defaultServiceItem);

		okCommand = new Command(LocalizedStrings.getInstance().
				getString(165, null), Command.ITEM, 1);
		addCommand(okCommand);
		backCommand = new Command(LocalizedStrings.getInstance().
				getString(156, null), Command.BACK, 1);
		addCommand(backCommand);

		setCommandListener(this);
	}

	public void refreshItem(SettingItem item)
	{
		if (item.equals(countryItem))
		{
			String countryName = controller.getCountry();
			if (countryName == null)
			{
				countryName = formatLocation(AppSettings.getLocation());
			}

			if (!countryName.equals(item.getText()))
			{
				item.setText(countryName);
			}
		}
		
		// Unlike the country label, the default service label is recomputed whichever item was
		// passed in.
		String defaultServiceText = describeDefaultService(AppSettings.getDefaultSpCategory());
		if (!defaultServiceItem.getText().equals(defaultServiceText))
		{
			defaultServiceItem.setText(defaultServiceText);
		}
	}

	private String formatLocation(String location)
	{
		return CountryCodes.getInstance().getNameByCode(location);
	}

	// Builds the "plugin - category" label for the given category
	public String describeDefaultService(String spName)
	{
		// A null category and a category with no default service both fall back to the same
		// localized string id 8.
		if (spName == null)
		{
			return LocalizedStrings.getInstance().getString(8, null);
		} else
		{
			spName = CategoryCache.getInstance().getDefaultService(
					spName);

			if (spName == null)
			{
				return LocalizedStrings.getInstance().getString(8, null);
			} else
			{
				SearchPlugin sp = PluginXmlParser.parseSearchPlugin(
					CategoryCache.getInstance().getItemXml(spName),
					1005);

				spName = LocalizedStrings.getInstance().getString(
						CategoryCache.getCategoryNameId(sp.category), null);
				// If the localized category name comes back as "X" or "E", the raw category string
				// is used; the label reads as the plugin's display name, " - ", then the category.
				if (spName.equals("X") || spName.equals("E"))
				{
					spName = sp.category;
				}

				return sp.nameNode.getDisplayText() + " - " + spName;
			}
		}
	}

	/**
	 * Static and package-visible, so other classes can overwrite the stored command hash behind
	 * the duplicate guard; returns the value written.
	 */
	static int setLastCommandHash(SettingsForm form, int value)
	{
		form.lastCommandHash = value;
		return value;
	}

	static int setLastDisplayableHash(SettingsForm form, int value)
	{
		form.lastDisplayableHash = value;
		return value;
	}
}
