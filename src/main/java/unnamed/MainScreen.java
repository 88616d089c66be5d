package unnamed;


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

public class MainScreen extends ItemListCanvas implements Callback, com.nokia.mid.appl.search.ItemActionListener, CommandListener, ItemCommandListener {
	
	// Commands
    private final Command openCommand;
    private final Command backCommand;
    private final Command exitCommand;
    private final Command homeCommand;
    private final Command aboutCommand;
    private final Command detailsCommand;
    private final Command settingsCommand;

    // Midlet
    private final SearchMIDlet midlet;
    
    // Vectors
    private Vector plugins = new Vector();
    private Vector items3 = new Vector();
   
    // Boolean
    private boolean pendingSelect = false;
    boolean ready = true;
    boolean startupError = false;
    
    private boolean loading2;
    
    // Miscellaneous
    PluginLoader pluginLoader = null; 
    private static SVGSVGElement svgRoot = null;
    private static long svgTimestamp = -1; 

	private int lastCommandHash;
	private int lastDisplayHash;

	private int lastItemCommandHash;
	private int lastItemHash;
    
    public MainScreen(SearchMIDlet dlet)
    {
        this(dlet, false);
    }

    public MainScreen(SearchMIDlet dlet, boolean pendingSelect) {
        super("");
        centerFocus = true;
        this.midlet = dlet;
        this.pendingSelect = pendingSelect;
        openCommand = new Command(LocalizedStrings.getInstance().getString(
                    165, null), 8, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString(
                    159, null), 7, 1);
        addCommand(backCommand);
        detailsCommand = new Command(LocalizedStrings.getInstance().getString(
                    113, null), 8, 2);
        aboutCommand = new Command(LocalizedStrings.getInstance().getString(
                    131, null), 8, 3);
        addCommand(aboutCommand);
        homeCommand = new Command(LocalizedStrings.getInstance().getString(
                    166, null), 8, 4);
        addCommand(homeCommand);
        exitCommand = new Command(LocalizedStrings.getInstance().getString(
                    0, null), 8, 5);
        addCommand(exitCommand);
        settingsCommand = new Command(LocalizedStrings.getInstance().getString(
                    160, null), 5, 1);
        addCommand(settingsCommand);
        boolean restoring = SearchMIDlet.hasSavedState;

        if(!restoring)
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

        setTitle((new StringBuffer())
                .append(LocalizedStrings.getInstance().getString(
                            147, null)).append(" (").
                append(dlet.getCountry()).append(")").toString());
        initialLoad();
        setCommandListener(this);
    }

    public Vector getPlugins()
    {
        return plugins;
    }

    public boolean isLoading()
    {
        return loading2;
    }


    public void setPendingSelect(boolean z)
    {
        pendingSelect = z;
    }


    public boolean isPendingSelect()
    {
        return pendingSelect;
    }


    public void commandAction(Command command, Displayable displayable)
    {
    	// Ignore the same command fired twice in a row
    	if (command != null && displayable != null
    			&& command.hashCode() == lastCommandHash && displayable.hashCode() == lastDisplayHash) {
    		return;
    	}
    	
    	lastCommandHash = command.hashCode();
    	lastDisplayHash = displayable.hashCode();
    	
    	new MainScreenCommandResetThread(this).start();
    	    	
        if(command == backCommand)
        {
            midlet.saveState();
        } 
        else if(command == exitCommand)
        {
            midlet.showAbout();
        } 
        else if(command == aboutCommand)
        {
            midlet.setUserBusy(false);
            String s = LocalizedStrings.getInstance().getString(147, null);
            String s1 = LocalizedStrings.getInstance().getString(13, null);
            (new AlertDialog(s, s1, null, AlertType.INFO, midlet, true, false)).show();
            startUpdateCheck(false);
        } 
        else if(command == settingsCommand)
        {
            midlet.showHelp(-1);
        } 
        else if(command.equals(homeCommand))
        {
            midlet.showSettings();
        } 
        else
        {
            commandAction(command, getItem(getSelectedIndex()));
        }
    }
    
    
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
    	
        int i = items3.indexOf(item);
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
                        if(AppSettings.getDefaultSp() == null && plugin.category.equalsIgnoreCase("Web"))
                        {
                        	AppSettings.setDefaultSp(plugin.uid);
                        	AppSettings.setDefaultSpCategory(plugin.category);
                        }
                        midlet.loadPlugin(plugin);
                        if(pendingSelect)
                        {
                            removeItem(0);
                            pendingSelect = false;
                        }
                    }
                }
            } else
            if(command.equals(detailsCommand))
            {
                String s2 = plugin.category;
                if(s2 == null || s2.equals(""))
                    s2 = plugin.uid;
                midlet.openServiceSelection(s2, false);
            }
        } else
        {
            throw new RuntimeException("Unknown search type");
        }
    }

    public void updatePlugin(SearchPlugin plugin, boolean flag)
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
        if(flag)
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

    public synchronized void reloadPlugins(boolean flag)
    {
        loading2 = true;
        clearItems();
        PluginLoader pl = new PluginLoader(midlet, this);
        String s = AppSettings.getAppVersion();
        if(flag && !s.equals(SearchMIDlet.getAppVersion()))
        {
            CategoryCache.clearAll();
            pl.installPlugins();
            AppSettings.setAppVersion(SearchMIDlet.getAppVersion());
        }
        plugins = pl.getPlugins();
        items3 = new Vector(plugins.size());
        for(int i = 0; i < plugins.size(); i++)
            insertResultItem((SearchPlugin)plugins.elementAt(i), i);

        selectItem(0, true);
        loading2 = false;
    }


    public Vector getServiceItems()
    {
        Vector v = new Vector(2);
        for(int i = 0; i < getItemCount(); i++)
            if(getItem(i) instanceof ContentItem)
                v.addElement(getItem(i));

        return v;
    }


    public void startUpdateCheck(boolean flag)
    {
        ready = false;
        UpdateManager.startBackgroundCheck(flag, this);
    }


    public void checkPluginUpdates(boolean fromSearch)
    {
    	pluginLoader = new PluginLoader(midlet, this);
    	pluginLoader.checkForUpdates(midlet, fromSearch);
        Hashtable hashtable = pluginLoader.getRemoved();
        if(hashtable != null && !hashtable.isEmpty())
        {
            int i = plugins.size();
            for(int j = 0; j < i; j++)
            {
                String obj = (String)hashtable.get(((SearchPlugin)plugins.elementAt(j)).uid);
                if(obj == null)
                    continue;
                plugins.removeElementAt(j);
                items3.removeElementAt(j);
                removeItem(j);
                break;
            }

        }
        ready = true;
    }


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


    private void insertResultItem(SearchPlugin plugin, int i)
    {
        ContentItem item = new ContentItem(plugin.serviceEntry, getWidth(), getHeight(), plugin.uid);
        if(i < items3.size())
        {
            items3.setElementAt(item, i);
            setItem(i, item, true);
        } else
        {
            items3.addElement(item);
            addItem(item);
        }
        selectItem(i, true);
        if(PluginLoader.countMatches(plugin.category) > 1)
            item.setDefaultCommand(detailsCommand);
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


    private void initialLoad()
    {
        reloadPlugins(true);
        if(startupError)
        {
            ready = false;
            startUpdateCheck(false);
        }
    }


    private void checkStartup()
    {
        String s = DeviceInfo.getCountryCode();
        String s1 = AppSettings.getLocation();
        if(s == null || s.equals("-1"))
        {
            if(s1 != null && s1.equals(s))
            {
                if("-1".equals(s1))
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
        if(!s.equals(s1) && s1 != null && !s1.equals("-1"))
        {
            midlet.showCountryCheck(true, false, false);
        } else
        {
        	AppSettings.setLocation(s);
            midlet.showCurrentView();
        }
    }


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
                SvgItem svgItem = findSvgItem(getItem(i).getNode());
                renderSvg(svgItem);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    private SvgItem findSvgItem(UiComponent node)
    {
        for(int i = 0; i < node.getChildCount(); i++)
        {
            UiComponent node2 = node.getChild(i);
            if(node2 instanceof SvgItem) {
                SvgItem found = (SvgItem)node2;
                return found;
            }
            if(findSvgItem(node2) == null)
                continue;
            SvgItem nested = findSvgItem(node2);
            return nested;
        }

        return null;
    }

    private void renderSvg(SvgItem si)
    {
    	if(si.getTimeStamp() > 0L)
        {
            si.loadImage();
            SVGImage i = si.getSvgImage();
            if(i != null)
            {
                SVGSVGElement root = (SVGSVGElement)i.getDocument().getDocumentElement();
                setSvgRoot(root);
                setSvgTimestamp(si.getTimeStamp());
                (new SvgAnimationThread(this)).start();
            }
        }
    }


    public void saveViewState()
    {
        if(getSelectedPlugin() != null)
            saveViewState(getSelectedPlugin().uid);
    }

    public static void saveViewState(String s)
    {
        clearViewState();
        RecordStoreHelper store = new RecordStoreHelper();
        ByteWriter writer = new ByteWriter();
        try{    
        	writer.open().writeUTF(s);
            store.addRecord("main_view_state", writer.toByteArray(), true);
        }    
            catch(Exception exc) {
            	exc.printStackTrace();
            }
            finally{
        writer.close();
        }
    }


    public void restoreViewState()
    {
        RecordStoreHelper rs = new RecordStoreHelper();
        Vector v = rs.getAllRecordsByIndex("main_view_state");
        if(v == null)
            return;
        ByteReader reader = new ByteReader();
        try{    
        	String s = reader.open((byte[])(byte[])v.elementAt(0)).readUTF();
            loadImage(s);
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
            RecordStoreHelper rs = new RecordStoreHelper();
            rs.deleteStore("main_view_state");
        }
    }


    public void openSelectedSearchForm(boolean flag)
    {
        int i = items3.indexOf(getItem(getSelectedIndex()));
        
        if(i >= 0)
        {
            SearchPlugin plugin = (SearchPlugin)plugins.elementAt(i);
            plugin = PluginXmlParser.parseSearchPlugin(plugin.xmlSource, 1001);
            
            if(midlet instanceof SearchMIDlet)
                ((SearchMIDlet)midlet).openSearchForm(plugin);
        }
    }

    public SearchPlugin getSelectedPlugin()
    {
        if(midlet instanceof SearchMIDlet)
            return ((SearchMIDlet)midlet).getSelectedPlugin();
        int i = items3.indexOf(getItem(getSelectedIndex()));
        if(i >= 0)
            return (SearchPlugin)plugins.elementAt(i);
        else
            return null;
    }


    public void loadImage(String s)
    {
        for(int i = 0; i < countItems(); i++)
        {
            if(!(getItem(i) instanceof ContentItem))
                continue;
            int j = items3.indexOf(getItem(i));
            if(j >= 0 && ((SearchPlugin)plugins.elementAt(j)).uid.equals(s))
            {
                selectItem(i, true);
                return;
            }
        }

        selectItem(0, true);
    }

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
