package unnamed;

import com.nokia.mid.appl.search.ActionRequest;
import com.nokia.mid.appl.search.AlertCallback;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.SearchPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Loads search plug-ins for the application. The plug-ins are stored in the
 * category cache and can be updated from the net.
 */
public class PluginLoader implements ActionRequestHandler, AlertCallback,
        CommandListener {

    /**
     * Category entry template, shared by all instances and loaded on first use by formatCategory.
     */
    private static String categoryXml = null;

    UpdateManager updateManager;

    SearchMIDlet app;

    /**
     * Ids removed through apply or a confirmed "remove" dialog. Stays null until the first
     * removal.
     */
    Hashtable removedPlugins;

    /**
     * Set to false when work starts and back to true by the dialog and command callbacks.
     * checkForUpdates polls it.
     */
    private boolean finished;

    private boolean updated;

    /**
     * Starts as the constructor's MIDlet and is replaced by each checkForUpdates call. Dialogs and
     * alerts are shown on it.
     */
    SearchMIDlet activeMidlet;


    /**
     * Constructor.
     * 
     * @param midlet The application MIDlet.
     * @param owner  The owning object.
     */
    public PluginLoader(SearchMIDlet midlet,
            Callback owner) {
        this.app = midlet;
        this.activeMidlet = midlet;
        updateManager = new UpdateManager();
        // The loader registers itself as the update manager's callback.
        updateManager.setCallback(this);
    }

    /**
     * Install the plug-ins listed in the plugins.txt file to the category
     * cache.
     */
    public void installPlugins() {
        String[] pluginList = readPluginList();
        String uid;
        String version;
        byte[] xml;
        String[] parsedXml;
        CategoryCache cache = CategoryCache.getInstance();
        // Counted once before the loop, so entries stored below do not change which branch later
        // entries take.
        int storedPluginCount = cache.countItems(null);
        
        // Names are processed from the last one in plugins.txt back to the first.
        for (int i = pluginList.length - 1; i >= 0; i--) {
            // A missing resource reads as an empty string and reaches the parser as zero bytes.
            xml = readResource(pluginList[i]).getBytes();
            parsedXml = new PluginXmlParser().
                    extractUidVersionCategory(xml);
            uid = parsedXml[0];
            version = parsedXml[1];

            // With a filled cache only missing or outdated entries are
            // stored, otherwise every entry is stored.
            if (storedPluginCount > 1) {
                if (!cache.isUpToDate(uid, version)) {
                    cache.storeEntry(uid, xml);
                }
            } else {
                cache.storeEntry(uid, xml);
            }

        }// for
    }

    /**
     * Read the plugins list from the first line of the plugins list file.
     *
     * @return A list of plugin names.
     */
    public String[] readPluginList() {
        InputStream is = null;
        String[] result = new String[0];

        // A missing resource or any read error is caught, and the empty array is returned.
        try {
            is = getClass().getResourceAsStream("/plugins.txt");
            byte[] buffer = new byte[512];
            int len;
            StringBuffer list = new StringBuffer();
            while ((len = is.read(buffer)) != -1) {
                list.append(new String(buffer, 0, len));
            }

            // Only the first line is used. Trimming first skips leading blank lines, so "a, b"
            // followed by a line "c" yields only the names from "a, b".
            String firstLine = list.toString().trim();
            int lineEnd = firstLine.indexOf("\n");
            if (lineEnd != -1) {
                firstLine = firstLine.substring(0, lineEnd);
            }
            result = TextUtils.splitTrimmed(firstLine, ',', true);
        
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Applies the given update item.
     * 
     * @param toBeUpdated The item to be updated or removed.
     *
     * @return true if a plug-in was updated or removed.
     */
    public synchronized boolean apply(ActionRequest toBeUpdated) {

        finished = false;
        boolean returnValue = false;

        // An item whose id equals the build id stands for the application itself. A different
        // version opens its uri, and the call returns false either way.
        if (AppSettings.getBuildId().equals(toBeUpdated.id)) {
            if (!AppSettings.getAppVersion().equals(toBeUpdated.version)) {
                if (activeMidlet != null) {
                    activeMidlet.openUrl(toBeUpdated.uri);
                }
            }
            // app version is same as update version so returnValue stays false
        } else {
            // Action 1 installs. Actions 2 and 3 remove and record the id in removedPlugins. Any
            // other action leaves the result false.
            switch (toBeUpdated.getAction()) {
                case 1:
                    if (toBeUpdated.isForced()) {
                        toBeUpdated.install(updateManager, app);
                    } else {
                        toBeUpdated.install(updateManager, app);
                    }
                    returnValue = true;
                    break;
                case 2:
                case 3:
                    if (toBeUpdated.isForced()) {
                        toBeUpdated.remove(toBeUpdated);
                        if(removedPlugins == null) {
                            removedPlugins = new Hashtable();
                        }
                        removedPlugins.put(toBeUpdated.id, "removed");
                    } else {
                        toBeUpdated.remove(toBeUpdated);
                        if(removedPlugins == null) {
                            removedPlugins = new Hashtable();
                        }
                        removedPlugins.put(toBeUpdated.id, "removed");
                    }
                    returnValue = true;
                    break;
            } // end of switch case.
        }
        return returnValue;
    }

    /**
     * Extract the contents of the resource. Returns an empty string if
     * resource is not found or an other exception occurs.
     *
     * @param name Resource name.
     *
     * @return Resource contents.
     */
    public String readResource(String name) {

        InputStreamReader resourceReader = null;
        InputStream resourceStream = getClass().getResourceAsStream(
                name);

        if (resourceStream == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        char[] buffer = new char[512];
        int read;
        try {
            resourceReader = new InputStreamReader(resourceStream);
            // Reading stops at the first read of zero or fewer chars. An IOException mid-stream
            // keeps what was read so far.
            while ((read = resourceReader.read(buffer)) > 0) {
                if (read == buffer.length) {
                    out.append(buffer);
                } else {
                    // A short read appends only the chars just read, dropping stale data left in
                    // the buffer from the previous pass.
                    out.append(new String(buffer).substring(0, read));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (resourceReader != null) {
                    resourceReader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return out.toString();
    }

    /**
     * Return all available plug-ins sorted by category order and weight.
     *
     * @return A vector containing all search plug-ins.
     */
    public Vector getPlugins() {
        
        CategoryCache cache = CategoryCache.getInstance();
        String[] categories = cache.getCategoryNames();
        String defaultService;
        
        if (categories == null) {
            categories = new String[0];
        }
        
        // One slot per category, at the same index. A slot stays null when the category has no
        // default service and no plug-in passes the filter. buildPluginList skips null slots.
        String[] plugins = new String[categories.length];
        
        for (int i = 0; i < plugins.length; i++) {
            // The category's default service.
            defaultService = cache.getDefaultService(categories[i]);
            if (defaultService == null) {
                if (hasMatchingPlugin(categories[i])) {
                    // Insert a "category plugin" to the list
                    plugins[i] = formatCategory(categories[i]);
                }
            } else {
                plugins[i] = cache.findItem(categories[i], defaultService);
            }
        }

        return buildPluginList(plugins);
    }

    /**
     * A plug-in passes when its country rules allow the current location and the device's MNC.
     */
    public static boolean matchesFilter(String plugin) {
        return matchesLocation(PluginXmlParser.parseCountryRules(plugin),
                        AppSettings.getLocation(), DeviceInfo.getMnc());
    }
    
    /**
     * True as soon as one plug-in of the category passes matchesFilter. A category without items
     * gives false.
     */
    public boolean hasMatchingPlugin(String category) {
        
        String[] plugins = CategoryCache.getInstance().
                getItemXmls(category);
        
        if (plugins == null) {
            return false;
        }
        
        for (int i = plugins.length - 1; i >= 0; i--) {
            if (matchesFilter(plugins[i])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Counts the category's plug-ins that pass matchesFilter. Gives 0 when the category has no
     * items.
     */
    public static int countMatches(String category) {
        
        int count = 0;
        
        String[] items = CategoryCache.getInstance().
                getItemXmls(category);
        
        if (items == null) {
            return count;
        }
                
        for (int i = items.length - 1; i >= 0; i--) {
            if (matchesFilter(items[i])) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Blocks the caller while the confirmation dialog is open, so it must run on a thread other
     * than the one delivering dialog and command callbacks. Returns the plug-in versions for
     * status 3 and unlisted statuses, and null otherwise.
     */
    public Hashtable checkForUpdates(SearchMIDlet midlet,
            boolean automatic) {
        finished = false;
        activeMidlet = midlet;
        Hashtable pluginVersions = updateManager.getPluginVersions();
        // Without stored versions no request is built.
        if (pluginVersions == null){
            finished = true;
            return null;
        }
        
        updateManager.buildConfigRequest(pluginVersions, midlet);
        int status = updateManager.checkForUpdates(automatic);

        // Forced actions are applied first, and the user is asked only about those still pending.
        if (status == 3) {
            updateManager.applyForcedActions();
            if (!midlet.isUserBusy() && updateManager.getPendingCount() > 0) {
                // ask confirmation from user
                AlertDialog ad = new AlertDialog(
                        LocalizedStrings.getInstance().getString(
                                33, null),
                        LocalizedStrings.getInstance().getString(
                                32, null),
                        null, AlertType.CONFIRMATION, midlet, false, false);
                ad.setCallback(this);
                ad.setTag("update");
                ad.show();
                // jump to onDialogResult to continue processing
                while (!isFinished()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // When the user is busy or nothing is pending, pending actions are flushed without
                // asking.
                updateManager.flushActions();
                finished = true;
            }
        } else if (status == 2) {
            if (!midlet.isUserBusy()) {
                String title = LocalizedStrings.getInstance().
                        getString(33, null);
                String body = LocalizedStrings.getInstance().
                        getString(19, null);

                AlertDialog ad = new AlertDialog(title, body, null,
                        AlertType.INFO, midlet, false, false);
                ad.show();
                // While the user is busy, both the info dialog and the checked flag are skipped.
                midlet.setUpdatesChecked(true);
            }
            finished = true;
            return null;

        } else if (status == 1) {
            if (!midlet.isUserBusy()) {
                // no dialog in this case
            }
            finished = true;
            return null;
        } else {
            finished = true;
        }
        return pluginVersions;
    }
    
    /**
     * Event handler for callback.
     * 
     * @param dialog
     */
    public void onDialogResult(AlertDialog dialog) {
        // Holds the loader's lock, so apply cannot run while a dialog result is handled.
        synchronized (this) {
            if (activeMidlet != null) {
                activeMidlet.showCurrentView();
            }
            if (dialog.isConfirmed()) {
                if (dialog.getTag().equals("update")) {
                    AlertDialog ad = new AlertDialog(
                            LocalizedStrings.getInstance().getString(
                                    147, null),
                            LocalizedStrings.getInstance().getString(
                                    146, null),
                            null, AlertType.INFO, activeMidlet, true, false);
                    ad.show();
                    // Waits until the wait alert is on screen before the flush below runs.
                    while (!ad.getAlert().isShown()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // clear state and apply the pending actions
                    UpdatedServices.getInstance().clear();
                    // UpdatedServices is cleared before the flush, so message 31 lists only
                    // services changed by this flush.
                    updateManager.flushActions();
                    UpdateManager.clearActions();
                    activeMidlet.updateTitle();
                    String message = LocalizedStrings.getInstance().
                            getString(31,
                                    new String[]{
                                UpdatedServices.getInstance().getValue()});
                    if (message == null) {
                        // nothing updated: leave the wait alert, as SearchMIDlet's "update" answer does
                        activeMidlet.showCurrentView();
                        updated = false;
                        finished = true;
                        return;
                    }
                    Alert alert = new Alert(LocalizedStrings.getInstance().
                            getString(147,
                                    null), message, null, AlertType.INFO);
                    // The result alert stays until dismissed. finished is set only then, by
                    // commandAction, so checkForUpdates keeps waiting until that happens.
                    alert.setTimeout(Alert.FOREVER);
                    activeMidlet.showAlert(alert, null, true);
                    if (SearchMIDlet.getDisplay().
                            getCurrent() instanceof Alert){
                    ((Alert) SearchMIDlet.getDisplay().
                            getCurrent()).setCommandListener(this);
                    }
                    updated = true;
                } else if (dialog.getTag().equals("remove")) {
                    // For the "remove" tag, the dialog data is the ActionRequest to remove.
                    ActionRequest toBeRemoved = (ActionRequest) dialog.getData();
                    toBeRemoved.remove(toBeRemoved);
                    if(removedPlugins == null) {
                        removedPlugins = new Hashtable();
                    }
                    removedPlugins.put(toBeRemoved.id, "removed");
                    finished = true; 
                }
            } else { // cancel is selected.
                // On cancel, the dialog data is the Vector of pending actions, saved for a later
                // check.
                updateManager.saveActions((Vector) dialog.getData());
                finished = true;
            }
        }// end of synchronized 
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isUpdated() {
        return updated;
    }

    public Hashtable getRemoved() {
        return removedPlugins;
    }

    /**
     * Builds the list of plug-ins ordered by category order, and by weight
     * for plug-ins whose category is not known.
     *
     * @param plugins The extracted list of plug-ins.
     *
     * @return Vector containing the Search plug-ins in order.
     */
    private Vector buildPluginList(String[] plugins) {
        
        Vector sortedPlugins = new Vector(plugins.length);
        SearchPlugin plugin = null;
        int index;
        
        // Slots are processed from last to first. Null slots carry no plug-in.
        for (int i = plugins.length - 1; i >= 0; i--) {
            
            if (plugins[i] == null) {
                // DO nothing 
            } else {
                plugin = PluginXmlParser.parseSearchPlugin(
                        plugins[i], 1005);

                    // Gives an index inside the list, -2 for an unknown category, or -1 when the
                    // plug-in belongs after every element.
                    index = findInsertIndexForName(plugin.category, sortedPlugins, 0);

                    if (index > -1) {
                        // Maintain category order.
                        sortedPlugins.insertElementAt(plugin, index);
                    } else if (index == -2) {
                        // The category of the plugin is not known.
                        // Just insert the plugin according to its weight.
                        index = findInsertIndexByWeight(plugin, 
                                sortedPlugins, 0);
                        // A weight result of -1, or a position past the end, means append.
                        if (index < 0 || index >= sortedPlugins.size()) {
                            sortedPlugins.addElement(plugin);
                        } else {
                            sortedPlugins.insertElementAt(plugin, index);
                        }

                    } else {
                        sortedPlugins.addElement(plugin);
                    }
                        
            }
        }
        return sortedPlugins;
    }
    
    /**
     * Find the position for a search plugin based on its weight. Plug-ins
     * with a known category are compared by their category offset.
     * 
     * @param plugin 
     * @param plugins
     * @param index
     * 
     * @return 
     * 
     */
    public static int findInsertIndexByWeight(SearchPlugin plugin,
            Vector plugins, int index) {
        
        // index is an offset added to the position found. With index 0 the result is 0 for an
        // empty list, the first position whose value is below the plug-in's weight, or -1 when
        // there is none.
        int returnValue = index - 1;
        int count = plugins.size();
        
        if (count == 0) {
            returnValue = index;
        }
        
        int pluginWeight = plugin.getWeight();
        
        for (int i = 0; i < count; i++) {
            SearchPlugin compare = (SearchPlugin) plugins.elementAt(i);
            // Known categories compare by category offset and others by weight, on one shared
            // scale. For values 50 and 30, a weight of 40 gives 1.
            int compareWeight = CategoryCache.
                    getCategoryOffset(compare.category);
            if (compareWeight == -1) {
                compareWeight = compare.getWeight();
            }
            if (pluginWeight > compareWeight) {
                return i + index;
            }
        }
        
        return returnValue;
    }
    
    /**
     * Find the right position for a searchplugin. using random selection.
     *
     * @param plugin A plug-in to be inserted.
     * @param plugins The currently ordered list of plug-ins.
     *
     * @return An addition index, or a negative value if there is no addition
     *         index.
     */
    public static int findRandomIndex(SearchPlugin plugin,
            Vector plugins, int index) {
        
        // Same return rules as findInsertIndexByWeight: index for an empty list and index - 1 when
        // no position is found.
        int returnValue = index - 1;
        int count = plugins.size();
        if (count == 0) {
            returnValue = index;
        }

        // Decide the position based on weighted randomness.
        
        int pluginWeight = plugin.getRandomWeight();
        // Both factors are drawn once per call, each from 0 to 99.
        Random generator = new Random();
        int otherFactor = generator.nextInt(100);
        int pluginFactor = generator.nextInt(100);
        
        for (int i = 0; i < count; i++) {
            // Insert the search plug-in to its position based on weighted
            // randomness.
            int otherWeight = ((SearchPlugin) plugins.elementAt(i)).
                    getRandomWeight() * otherFactor;
            pluginWeight *= pluginFactor;
            if (otherWeight <= pluginWeight) {                
                return i + index;
            }
        }
        return returnValue;
    }
    
    /**
     * Category order is enforced in the plugin list.
     * 
     * @param category The category of the plugin to be inserted.
     * @param plugins The plug-ins to be searched.
     * 
     * @return An addition index, or a negative value if there is no addition
     * index. Return -2 in case the plugin category doesn't 
     * match the current plugin category map.
     */
    public static int findInsertIndexForName(String category, Vector plugins,
            int index) {
        // The list is kept in descending category offset. For offsets 5 and 3, a new offset of 4
        // gives 1. An equal offset goes after existing ones because the test is strict.
        int returnValue = index - 1;
        int count = plugins.size();
        if (count == 0) {
            returnValue = index;
        }
        
        int categoryOffset = CategoryCache.
                    getCategoryOffset(category);

        // A result of -2 tells the caller to fall back to weight order.
        if (!CategoryCache.hasCategory(category)) {
            return -2;
        }

        for (int i = 0; i < count; i++) {
            int compareOffset = CategoryCache.
                    getCategoryOffset(((SearchPlugin) plugins.elementAt(i)).category);
            if (compareOffset == -1) {
                compareOffset = ((SearchPlugin) plugins.elementAt(i)).getWeight();
            }

            if (compareOffset < categoryOffset) {
                return i + index;
            }
        }

        return returnValue;
    }

    /**
     * Checks whether the country rules allow the given location and
     * operator.
     * 
     * @param countryRules The country rules of a plugin
     * @param location The location to match
     * @param mnc The operator code
     * 
     * @return 
     */
     public static boolean matchesLocation(Vector countryRules, 
             String location, String mnc) {
        // first check we have country rules
        if (countryRules == null) {
            // A null list allows every location.
            return true;
        }
        //can only return false if a country rule vector exists with entries
        //otherwise we need to show it
        int count = countryRules.size();
        if (count == 0) {
            return true;
        }
        CountryRule rule = null;
        // Rules are scanned from last to first and the first match wins. With no matching rule the
        // plug-in is hidden.
        boolean found = false;
        String countryCode = location;
        // first check country
        for (int i = count - 1; i >= 0; i--) {
            rule = (CountryRule) countryRules.elementAt(i);
            // Type 2 rules compare against the device country code, all others against the given
            // location.
            if (rule.getType() == 2) {
                countryCode = DeviceInfo.getCountryCode();
            } else {
                countryCode = location;
            }
            if (rule.getId().equals(countryCode)) {
                found = true;
                break;
            }
            found = false;
        }
        // found means rule holds the matching country rule
        if (found) {
            // now is the operator already enabled
            return rule.isOperatorEnabled(mnc);
        } else {
            return false;
        }
    }
     
     /**
      * Creates a "plugin" for categorization of 
      * the search provider list.
      * 
      * @param category Name of the category.
      * @return 
      */
     private String formatCategory(String category) {
         // Loaded once per class. If loading fails the field stays null, and the load is retried
         // on the next call.
         if (categoryXml == null) {
             loadCategoryXml();
         }
         
         String categoryName = LocalizedStrings.getInstance().
                    getString(CategoryCache.
                    getCategoryNameId(category), null);
         // Without a localized name, the raw category name is shown.
         if (categoryName == null) {
             categoryName = category;
         }
         
         String categoryDescription = null;
         if (CategoryCache.hasCategory(category)) {
             categoryDescription = LocalizedStrings.getInstance().
                getString(CategoryCache.getCategoryDescriptionId(category), null);
         } else {
             // An unknown category keeps its raw name and gets an empty description.
             categoryName = category;
             categoryDescription = "";
         }
         
         String returnValue = TextUtils.replaceText(categoryXml, "{category}", 
                 category, true);
         // The weight placeholder takes the category offset, so a category entry sorts with the
         // plug-ins of that category.
         returnValue = TextUtils.replaceText(returnValue, "{weight}", 
         Integer.toString(CategoryCache.
                 getCategoryOffset(category)), true);
         returnValue = TextUtils.replaceText(returnValue, "{title}", categoryName, true);
         
         returnValue = TextUtils.replaceText(returnValue, 
                 "{description}", categoryDescription, true);
         
        return returnValue;
      }
     
     private void loadCategoryXml() {
         InputStream in = null;
         try {
             StringBuffer sb = new StringBuffer();
             in = getClass().getResourceAsStream("/category.xml");
             byte[] buffer = new byte[512];
             int len;
             
             while ((len = in.read(buffer)) != -1) {
                 sb.append(new String(buffer, 0, len));
             }
             
             categoryXml = sb.toString().trim();   
         } catch (Exception ex) {
             ex.printStackTrace();
         } finally {
             try {
                 if (in != null) {
                     in.close();
                 }
             } catch (Exception ex) {
                 ex.printStackTrace();
             }
         }
     }
     
    /**
     * For callbacks from some dialogs which want to monitor the event.
     * 
     * @param c
     * @param d
     */
    public void commandAction(Command c, Displayable d) {
        // Dismissing the result alert ends the wait in checkForUpdates, with updated set to false.
        updated = false;
        finished = true;
        if (activeMidlet != null){
            activeMidlet.showCurrentView();
        }
    }
     
}
