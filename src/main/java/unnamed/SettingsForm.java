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

	private SettingItem cityItem = null;
	private SettingItem regionItem = null;

	private DefaultServiceScreen nextPage = null;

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
			if(cityItem.selected)
			{
				controller.setUserBusy(true);
				controller.showCountryCheck(false,false, true);
			}
			else if (regionItem.selected)
			{
				nextPage = new DefaultServiceScreen(controller.getServiceItems(), controller);
				nextPage.setItems(controller.getServiceItems());
				controller.addScreen(nextPage);
			}
		}
	}

	public void buildForm()
	{
		String labelCity = null;
		String labelRegion = null;

		labelCity = controller.getCountry();
		if (labelCity == null)
		{
			labelCity = formatLocation(AppSettings.getLocation());
		}

		cityItem = new SettingItem(LocalizedStrings.
						getInstance().getString(114, null),
						labelCity, this);

		labelRegion = describeCity(AppSettings.getDefaultSpCategory());
		regionItem = new SettingItem(LocalizedStrings.getInstance().
				getString(6, null), labelRegion, this);

		append(cityItem);
		append(regionItem);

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
		if (item.equals(cityItem))
		{
			String labelCity = controller.getCountry();
			if (labelCity == null)
			{
				labelCity = formatLocation(AppSettings.getLocation());
			}

			if (!labelCity.equals(item.getText()))
			{
				item.setText(labelCity);
			}
		}
		
		String labelRegion = describeCity(AppSettings.getDefaultSpCategory());
		if (!regionItem.getText().equals(labelRegion))
		{
			regionItem.setText(labelRegion);
		}
	}

	private String formatLocation(String location)
	{
		return CountryCodes.getInstance().getNameByCode(location);
	}

	// Builds the "plugin - category" label for the given category
	public String describeCity(String spName)
	{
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
						CategoryCache.getCategoryId(sp.category), null);
				if (spName.equals("X") || spName.equals("E"))
				{
					spName = sp.category;
				}

				return sp.nameNode.getDisplayText() + " - " + spName;
			}
		}
	}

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
