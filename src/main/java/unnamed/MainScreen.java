/*
 * Shows the search plugins as a list of ContentItems on a canvas and routes the screen's and
 * items' commands to the midlet. On a fresh start the constructor runs the country check and
 * blocks until a location is stored, then loads the plugins. plugins and pluginItems are parallel
 * vectors, so an item's index in pluginItems is its plugin's index. An update check clears ready
 * until checkPluginUpdates finishes, and updatePlugin waits on that flag. Focusing an item that
 * holds an SVG fills the static svgRoot and svgTimestamp, and the selected plugin's uid can be
 * saved to and restored from a record store.
 */
package unnamed;


import com.nokia.mid.appl.search.ItemActionListener;
import com.nokia.mid.appl.search.SearchMIDlet;

import com.nokia.mid.appl.search.plugins.SearchPlugin;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.m2g.SVGImage;

import org.w3c.dom.svg.SVGSVGElement;

public class MainScreen extends ItemListCanvas implements Callback, ItemActionListener, CommandListener, ItemCommandListener {
	
	// Commands
    private final Command openCommand;
    private final Command exitCommand;
    private final Command aboutCommand;
    private final Command settingsCommand;
    private final Command checkUpdatesCommand;
    private final Command selectServiceCommand;
    private final Command helpCommand;

    // Midlet
    private final SearchMIDlet midlet;
    
    // Vectors
    private Vector plugins = new Vector();
    /**
     * Holds the ContentItem built for each plugin at the same index as in plugins; indexOf on a
     * list item is how the code finds its plugin.
     */
    private Vector pluginItems = new Vector();
   
    // Boolean
    private boolean pendingSelect = false;
    /**
     * Cleared by startUpdateCheck and set again only at the end of checkPluginUpdates;
     * updatePlugin polls it, and isLoaded returns it while no pluginLoader exists.
     */
    boolean ready = true;
    /**
     * Set by checkStartup when no usable device country is known; initialLoad then forces an
     * update check.
     */
    boolean startupError = false;
    
    /**
     * True only while reloadPlugins is rebuilding the list.
     */
    private boolean loading;
    
    // Miscellaneous
    PluginLoader pluginLoader = null; 
    /**
     * Static, so every MainScreen shares one SVG root and timestamp; null and -1 mean no SVG is
     * active.
     */
    private static SVGSVGElement svgRoot = null;
    private static long svgTimestamp = -1; 

	/**
	 * Hash codes of the last accepted screen command and its displayable, used to drop an
	 * identical repeat; MainScreenCommandResetThread puts both back to 0.
	 */
	private int lastCommandHash;
	private int lastDisplayHash;

	/**
	 * The same duplicate guard for item commands, reset by MainScreenItemCommandResetThread.
	 */
	private int lastItemCommandHash;
	private int lastItemHash;
    
    public MainScreen(SearchMIDlet midlet)
    {
        this(midlet, false);
    }

    /**
     * exitCommand through helpCommand are added to the screen itself, while openCommand is added
     * to each item and selectServiceCommand is only ever set as an item's default command in
     * insertResultItem.
     */
    public MainScreen(SearchMIDlet midlet, boolean pendingSelect) {
        super("");
        centerFocus = true;
        this.midlet = midlet;
        this.pendingSelect = pendingSelect;
        openCommand = new Command(LocalizedStrings.getInstance().getString(
                    165, null), Command.ITEM, 1);
        exitCommand = new Command(LocalizedStrings.getInstance().getString(
                    159, null), Command.EXIT, 1);
        addCommand(exitCommand);
        selectServiceCommand = new Command(LocalizedStrings.getInstance().getString(
                    113, null), Command.ITEM, 2);
        checkUpdatesCommand = new Command(LocalizedStrings.getInstance().getString(
                    131, null), Command.ITEM, 3);
        addCommand(checkUpdatesCommand);
        settingsCommand = new Command(LocalizedStrings.getInstance().getString(
                    166, null), Command.ITEM, 4);
        addCommand(settingsCommand);
        aboutCommand = new Command(LocalizedStrings.getInstance().getString(
                    0, null), Command.ITEM, 5);
        addCommand(aboutCommand);
        helpCommand = new Command(LocalizedStrings.getInstance().getString(
                    160, null), Command.HELP, 1);
        addCommand(helpCommand);

        // Without saved state the country check runs first, and the loop below sleeps in 100 ms
        // steps until AppSettings holds a location other than null or "-1"; the constructor does
        // not return before then.
        if(!SearchMIDlet.hasSavedState)
        {
            checkStartup();

            // Wait until a location value has been set
            while(AppSettings.getLocation() == null || 
                AppSettings.getLocation().equals("-1"))
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // The title is string 147 followed by the country in brackets; for example a string X and
        // country fi give "X (fi)".
        setTitle((new StringBuffer())
                .append(LocalizedStrings.getInstance().getString(
                            147, null)).append(" (").
                append(midlet.getCountry()).append(")").toString());
        // The list is filled before this screen becomes its own command listener.
        initialLoad();
        setCommandListener(this);
    }

    public Vector getPlugins()
    {
        return plugins;
    }

    public boolean isLoading()
    {
        return loading;
    }


    public void setPendingSelect(boolean pendingSelect)
    {
        this.pendingSelect = pendingSelect;
    }


    public boolean isPendingSelect()
    {
        return pendingSelect;
    }


    /**
     * Drops a second identical command on the same displayable until the reset thread clears the
     * stored hashes, then dispatches by command; commands not matched here are handed to the item
     * handler with the selected item.
     */
    public void commandAction(Command command, Displayable displayable)
    {
    	// Ignore the same command fired twice in a row
    	if (command != null && displayable != null
    			&& command.hashCode() == lastCommandHash && displayable.hashCode() == lastDisplayHash) {
    		return;
    	}
    	
    	lastCommandHash = command.hashCode();
    	lastDisplayHash = displayable.hashCode();
    	
    	// A reset thread is started for every accepted command, so the guard lasts only while the
    	// screen stays shown, at most about ten seconds.
    	new MainScreenCommandResetThread(this).start();
    	    	
        if(command == exitCommand)
        {
            midlet.saveState();
        } 
        else if(command == aboutCommand)
        {
            midlet.showAbout();
        } 
        else if(command == checkUpdatesCommand)
        {
            // The user-busy flag is cleared and the info dialog shown before the background check
            // starts.
            midlet.setUserBusy(false);
            String title = LocalizedStrings.getInstance().getString(147, null);
            String text = LocalizedStrings.getInstance().getString(13, null);
            (new AlertDialog(title, text, null, AlertType.INFO, midlet, true, false)).show();
            startUpdateCheck(false);
        } 
        else if(command == helpCommand)
        {
            midlet.showHelp(-1);
        } 
        else if(command.equals(settingsCommand))
        {
            midlet.showSettings();
        } 
        else
        {
            // Unmatched commands go through the item guard and plugin lookup in the item overload,
            // using whichever item is selected now.
            commandAction(command, getItem(getSelectedIndex()));
        }
    }
    
    
    /**
     * Maps the item to its plugin through pluginItems. Open either shows the selection for a
     * category entry (uid "category") or loads the plugin; select-service opens the selection for
     * the plugin's category, using its uid when the category is null or empty. An item missing
     * from pluginItems raises RuntimeException.
     */
    public void commandAction(Command command, Item item)
    {
    	// Ignore the same item command fired twice in a row
    	if (command != null && item != null
    			&& command.hashCode() == lastItemCommandHash && item.hashCode() == lastItemHash) {
    		return;
    	}
    	
    	lastItemCommandHash = command.hashCode();
    	lastItemHash = item.hashCode();
    	
    	new MainScreenItemCommandResetThread(this).start();
    	
        int i = pluginItems.indexOf(item);
        if(i >= 0)
        {
            SearchPlugin plugin = (SearchPlugin)plugins.elementAt(i);
            if(command.equals(openCommand))
            {
                if(plugin.uid != null)
                {
                    if(plugin.uid.equals("category"))
                    {
                        midlet.openServiceSelection(plugin.category, false);
                    } else
                    {
                        // The first Web plugin opened while no default service is stored becomes
                        // the default, together with its category.
                        if(AppSettings.getDefaultSp() == null && plugin.category.equalsIgnoreCase("Web"))
                        {
                        	AppSettings.setDefaultSp(plugin.uid);
                        	AppSettings.setDefaultSpCategory(plugin.category);
                        }
                        midlet.loadPlugin(plugin);
                        // A pending selection drops the first list item once, on the first plugin
                        // loaded.
                        if(pendingSelect)
                        {
                            removeItem(0);
                            pendingSelect = false;
                        }
                    }
                }
            } else
            if(command.equals(selectServiceCommand))
            {
                String category = plugin.category;
                if(category == null || category.equals(""))
                    category = plugin.uid;
                midlet.openServiceSelection(category, false);
            }
        } else
        {
            throw new RuntimeException("Unknown search type");
        }
    }

    /**
     * Sleeps in 20 ms steps while an update check is running, then replaces the first plugin whose
     * category equals the new plugin's and rebuilds its item at that index. A plugin with no
     * matching category is ignored. With open set, the midlet goes back and loads the new plugin.
     */
    public void updatePlugin(SearchPlugin plugin, boolean open)
    {
        int i = -1;
        while(!ready)
            try
            {
                Thread.sleep(20L);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        for(int j = 0; j < countItems(); j++)
            if(plugin.category.equals(((SearchPlugin)plugins.elementAt(j)).category))
            {
                i = j;
                break;
            }

        if(i == -1)
            return;
        plugins.setElementAt(plugin, i);
        insertResultItem(plugin, i);
        if(pendingSelect)
            pendingSelect = false;
        if(open)
        {
            midlet.goBack();
            midlet.loadPlugin(plugin);
        }
    }


    public void onRefresh(boolean focused)
    {
    }

    public void onItemAction(int action, Item item)
    {
    }

    /**
     * Clears the list and rebuilds both vectors from a new PluginLoader, then selects the first
     * item. When installIfNewVersion is set and the stored app version differs from the running
     * one, the category cache is cleared, the plugins installed and the new version stored first,
     * so the install runs once for each version.
     */
    public synchronized void reloadPlugins(boolean installIfNewVersion)
    {
        loading = true;
        clearItems();
        PluginLoader loader = new PluginLoader(midlet, this);
        String storedVersion = AppSettings.getAppVersion();
        if(installIfNewVersion && !storedVersion.equals(SearchMIDlet.getAppVersion()))
        {
            CategoryCache.clearAll();
            loader.installPlugins();
            AppSettings.setAppVersion(SearchMIDlet.getAppVersion());
        }
        plugins = loader.getPlugins();
        // pluginItems starts empty, so each insertResultItem call below appends at index i rather
        // than replacing.
        pluginItems = new Vector(plugins.size());
        for(int i = 0; i < plugins.size(); i++)
            insertResultItem((SearchPlugin)plugins.elementAt(i), i);

        selectItem(0, true);
        loading = false;
    }


    /**
     * Returns the list items that are ContentItems, in list order; other item types are left out.
     */
    public Vector getServiceItems()
    {
        Vector v = new Vector(2);
        for(int i = 0; i < getItemCount(); i++)
            if(getItem(i) instanceof ContentItem)
                v.addElement(getItem(i));

        return v;
    }


    /**
     * ready stays false until checkPluginUpdates sets it back; no other method here sets it to
     * true.
     */
    public void startUpdateCheck(boolean automatic)
    {
        ready = false;
        UpdateManager.startBackgroundCheck(automatic, this);
    }


    /**
     * Runs the update check through a new loader that is kept in pluginLoader for isLoaded. At
     * most one plugin is removed: the first whose uid is a key of the removed table, taken out of
     * plugins, pluginItems and the list at the same index. ready is set at the end in every case.
     */
    public void checkPluginUpdates(boolean automatic)
    {
    	pluginLoader = new PluginLoader(midlet, this);
    	pluginLoader.checkForUpdates(midlet, automatic);
        Hashtable removed = pluginLoader.getRemoved();
        if(removed != null && !removed.isEmpty())
        {
            int i = plugins.size();
            for(int j = 0; j < i; j++)
            {
                if(removed.get(((SearchPlugin)plugins.elementAt(j)).uid) == null)
                    continue;
                plugins.removeElementAt(j);
                pluginItems.removeElementAt(j);
                removeItem(j);
                // Stopping after one removal also keeps j from indexing past the vectors, which
                // have just shrunk.
                break;
            }

        }
        ready = true;
    }


    /**
     * With a loader present, a loader that has finished and reports an update is waited on in 100
     * ms steps until isUpdated turns false, and then isFinished is returned; without a loader,
     * ready is returned.
     */
    public boolean isLoaded()
    {
        if(pluginLoader != null)
        {
            if(pluginLoader.isFinished() && pluginLoader.isUpdated())
            {
                while(pluginLoader.isUpdated()) 
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
            }
            return pluginLoader.isFinished();
        } else
        {
            return ready;
        }
    }


    /**
     * Builds the ContentItem for the plugin's service entry at the screen's size. An index inside
     * pluginItems replaces the item there, and any other index appends, so callers pass an
     * existing index or the current size. The item is then selected, gets this screen as focus
     * listener and the open command, and the static updating flag is cleared.
     */
    private void insertResultItem(SearchPlugin plugin, int i)
    {
        ContentItem item = new ContentItem(plugin.serviceEntry, getWidth(), getHeight(), plugin.uid);
        if(i < pluginItems.size())
        {
            pluginItems.setElementAt(item, i);
            setItem(i, item, true);
        } else
        {
            pluginItems.addElement(item);
            addItem(item);
        }
        selectItem(i, true);
        // A category matched by more than one plugin gets the select-service command as default
        // here, before addItemCommands runs.
        if(PluginLoader.countMatches(plugin.category) > 1)
            item.setDefaultCommand(selectServiceCommand);
        item.setFocusListener(this);
        addItemCommands(item);
        SearchMIDlet.updating = false;
    }


    private void addItemCommands(ContentItem item)
    {
        item.addCommand(openCommand);
        item.setDefaultCommand(openCommand);
        item.setItemCommandListener(this);
    }


    /**
     * Loads the plugins, installing them when the app version changed; after a startup error ready
     * is cleared and an update check is started.
     */
    private void initialLoad()
    {
        reloadPlugins(true);
        if(startupError)
        {
            ready = false;
            startUpdateCheck(false);
        }
    }


    /**
     * With no device country (null or "-1"), startupError is set in every branch: a saved location
     * of "-1" shows the country check as it is, and any other saved location is first reset to
     * "-1". A device country that differs from a real saved location shows the check with the
     * first flag set; for example device "fi" and saved "se". Otherwise, for example device "fi"
     * with saved null, the device country is stored and the current view is shown.
     */
    private void checkStartup()
    {
        String deviceCountry = DeviceInfo.getCountryCode();
        String savedCountry = AppSettings.getLocation();
        if(deviceCountry == null || deviceCountry.equals("-1"))
        {
            if(savedCountry != null && savedCountry.equals(deviceCountry))
            {
                if("-1".equals(savedCountry))
                {
                    startupError = true;
                    midlet.showCountryCheck(false, true, false);
                }
                startupError = true;
            } else
            {
                startupError = true;
                AppSettings.setLocation("-1");
                midlet.showCountryCheck(false, true, false);
            }
        } else
        if(!deviceCountry.equals(savedCountry) && savedCountry != null && !savedCountry.equals("-1"))
        {
            midlet.showCountryCheck(true, false, false);
        } else
        {
        	AppSettings.setLocation(deviceCountry);
            midlet.showCurrentView();
        }
    }


    /**
     * Any active SVG is cleared first: the timestamp goes to -1 and the screen repaints before the
     * root is set to null. Then, if the focused item's node tree holds a type-114 node, the first
     * SvgItem found depth first is rendered. Errors are printed and the focus change stands.
     */
    public void focusItem(int i, int j)
    {
        super.focusItem(i, j);
        try
        {
            if(getSvgRoot() != null)
            {
                setSvgTimestamp(-1L);
                repaint();
                setSvgRoot(null);
            }
            if(ItemBuilder.containsType(getItem(i).getNode(), 114))
            {
                renderSvg(findSvgItem(getItem(i).getNode()));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Depth-first search that checks each child before its subtree and returns the first SvgItem
     * found, or null. A subtree that holds one is searched twice, once to test and once to return.
     */
    private SvgItem findSvgItem(UiComponent node)
    {
        for(int i = 0; i < node.getChildCount(); i++)
        {
            UiComponent child = node.getChild(i);
            if(child instanceof SvgItem) {
                return (SvgItem)child;
            }
            if(findSvgItem(child) == null)
                continue;
            return findSvgItem(child);
        }

        return null;
    }

    /**
     * Only SvgItems with a positive timestamp are loaded. The root element and the timestamp are
     * stored in the static fields before SvgAnimationThread is started with this screen; an image
     * that fails to load leaves both as they were.
     */
    private void renderSvg(SvgItem svgItem)
    {
    	if(svgItem.getTimeStamp() > 0L)
        {
            svgItem.loadImage();
            SVGImage image = svgItem.getSvgImage();
            if(image != null)
            {
                setSvgRoot((SVGSVGElement)image.getDocument().getDocumentElement());
                setSvgTimestamp(svgItem.getTimeStamp());
                (new SvgAnimationThread(this)).start();
            }
        }
    }


    /**
     * Does nothing when no plugin is selected.
     */
    public void saveViewState()
    {
        if(getSelectedPlugin() != null)
            saveViewState(getSelectedPlugin().uid);
    }

    /**
     * Keeps a single record: the old store is deleted, then the uid is written as UTF into a new
     * record. Write errors are printed, and the writer is closed on every path.
     */
    public static void saveViewState(String pluginId)
    {
        clearViewState();
        RecordStoreHelper store = new RecordStoreHelper();
        ByteWriter writer = new ByteWriter();
        try{    
        	writer.open().writeUTF(pluginId);
            store.addRecord("main_view_state", writer.toByteArray(), true);
        }    
            catch(Exception exc) {
            	exc.printStackTrace();
            }
            finally{
        writer.close();
        }
    }


    /**
     * Reads only the first record. A missing store leaves the selection unchanged, and an unknown
     * uid selects the first item through selectPlugin.
     */
    public void restoreViewState()
    {
        Vector v = new RecordStoreHelper().getAllRecordsByIndex("main_view_state");
        if(v == null)
            return;
        ByteReader reader = new ByteReader();
        try{    
        	String pluginId = reader.open((byte[])v.elementAt(0)).readUTF();
            selectPlugin(pluginId);
            scrollToFocus(false);
        }    
            catch(Exception exc) {
            	exc.printStackTrace();
        }
        finally {
            reader.close();
        }
    }


    public static void clearViewState()
    {
        if(RecordStoreHelper.storeExists("main_view_state"))
        {
            new RecordStoreHelper().deleteStore("main_view_state");
        }
    }


    /**
     * The plugin is parsed again from its XML source with mode 1001, so the form receives a new
     * plugin object rather than the one held in plugins.
     */
    public void openSelectedSearchForm(boolean flag)
    {
        int i = pluginItems.indexOf(getItem(getSelectedIndex()));
        
        if(i >= 0)
        {
            SearchPlugin plugin = (SearchPlugin)plugins.elementAt(i);
            plugin = PluginXmlParser.parseSearchPlugin(plugin.xmlSource, 1001);
            
            if(midlet instanceof SearchMIDlet)
                midlet.openSearchForm(plugin);
        }
    }

    /**
     * With a midlet present, the midlet's selection is returned; the list lookup below is reached
     * only when midlet is null.
     */
    public SearchPlugin getSelectedPlugin()
    {
        if(midlet instanceof SearchMIDlet)
            return midlet.getSelectedPlugin();
        int i = pluginItems.indexOf(getItem(getSelectedIndex()));
        if(i >= 0)
            return (SearchPlugin)plugins.elementAt(i);
        else
            return null;
    }


    /**
     * Selects the first ContentItem whose plugin uid equals pluginId, or the first list item when
     * none matches.
     */
    public void selectPlugin(String pluginId)
    {
        for(int i = 0; i < countItems(); i++)
        {
            if(!(getItem(i) instanceof ContentItem))
                continue;
            int j = pluginItems.indexOf(getItem(i));
            if(j >= 0 && ((SearchPlugin)plugins.elementAt(j)).uid.equals(pluginId))
            {
                selectItem(i, true);
                return;
            }
        }

        selectItem(0, true);
    }

	/**
	 * Static setters through which the reset threads clear the stored hashes; each returns the
	 * value it stored.
	 */
	static int setLastCommandHash(MainScreen screen, int hash)
	{
		screen.lastCommandHash = hash;
		return hash;
	}

	static int setLastDisplayHash(MainScreen screen, int hash)
	{
		screen.lastDisplayHash = hash;
		return hash;
	}

	static int setLastItemCommandHash(MainScreen screen, int hash)
	{
		screen.lastItemCommandHash = hash;
		return hash;
	}

	static int setLastItemHash(MainScreen screen, int hash)
	{
		screen.lastItemHash = hash;
		return hash;
	}

	/**
	 * The SVG state is static, so every screen instance reads and writes the same root and
	 * timestamp.
	 */
	static SVGSVGElement getSvgRoot() 
	{ 
	    return svgRoot; 
	}
	
	// Get the timestamp
	static long getSvgTimestamp() 
	{ 
	    return svgTimestamp; 
	}
	
	// Set svg root
	static SVGSVGElement setSvgRoot(SVGSVGElement element) 
	{ 
		svgRoot = element;
		return element;
	}
	
	// Set timestamp
	static long setSvgTimestamp(long l) 
	{ 
		svgTimestamp = l;
		return l;
	}
    
}
