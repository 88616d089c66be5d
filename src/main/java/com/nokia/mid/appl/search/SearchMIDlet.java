/*
 * Acts as the application's central controller: it keeps a stack of screens whose top is the one
 * on display, drives startup, runs searches through SearchManager objects and reacts to their
 * results and to dialogs. startApp shows a splash screen and starts helper threads, while
 * initialize blocks in sleep loops until the main screen loads, may run an immediate search from
 * the search_string system property, and then either rebuilds saved views from record stores or
 * shows the main screen. A search starts in startSearch, showSearchProgress or startSearchFor,
 * each of which shows a progress alert and starts a SearchManager. onResultReceived builds and
 * pushes the result view on the first result, and updateResults closes each batch. Dialog answers
 * return through onDialogResult by tag and commands through commandAction, while saveState writes
 * the open views to record stores before shutdown and restoreState replays them.
 */
package com.nokia.mid.appl.search;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.appl.search.plugins.SearchResults;
import com.nokia.mid.appl.search.plugins.SearchManager;
import com.nokia.mid.appl.search.plugins.SearchPlugin;
import com.nokia.mid.appl.search.plugins.SearchResult;

import org.kxml2.io.KXmlParser;

import unnamed.AnalyticsThread;
import unnamed.AppSettings;
import unnamed.ResultViewScreen;
import unnamed.Logger;
import unnamed.CategoryCache;
import unnamed.UpdateManager;
import unnamed.PluginLoader;
import unnamed.ImageCache;
import unnamed.ContactInfo;
import unnamed.HelpList;
import unnamed.SettingsForm;
import unnamed.AlertDialog;
import unnamed.DeviceInfo;
import unnamed.ListItem;
import unnamed.PluginXmlParser;
import unnamed.MainScreen;
import unnamed.BaseResultView;
import unnamed.CountryForm;
import unnamed.UpdatedServices;
import unnamed.SearchAlert;
import unnamed.RecordStoreHelper;
import unnamed.SearchResultView;
import unnamed.ImageLoader;
import unnamed.SearchForm;
import unnamed.CountryCodes;
import unnamed.ContactStore;
import unnamed.PluginSectionParser;
import unnamed.Callback;
import unnamed.ServiceSelectionScreen;
import unnamed.SplashScreen;
import unnamed.LinkedTextForm;
import unnamed.LocalizedStrings;

import unnamed.TextUtils;

/**
 * Many fields are static so that other classes can reach the display, the main screen and the
 * startup flags through the static accessors without holding this instance. The instance fields
 * viewStack, resultView, searchManager and detailView are read and written from several threads
 * (startup, search callbacks, UI commands), and only the result view creation in onResultReceived
 * is synchronized.
 */
public class SearchMIDlet extends MIDlet implements SearchController, SearchListener, PluginCallback,
        AlertCallback, Callback, CommandListener {

    /**
     * Set in the constructor. It is static so getDisplay can serve callers that have no reference
     * to the MIDlet.
     */
    private static Display display;
    /**
     * Holds the screens in navigation order, with the one on display on top. addScreen pushes and
     * shows, pushScreen can push without showing, and goBack never pops the last remaining screen.
     */
    private final Stack viewStack;
    /**
     * The detail SearchResultView built by showDetail or restoreState. updateResults refreshes it
     * only while detailShown is set and the view is on display.
     */
    private SearchResultView detailView = null;
    String country = null;
    String countryCode = null;
    /**
     * True from showDetail until goBack or a new search. While set, a new result view is pushed
     * without being displayed and updateResults moves through results in the detail view.
     */
    private boolean detailShown = false;
    /**
     * Read by initialize to choose the first-run confirmation for an empty service list.
     * showCountryCheck clears it once the first-run country form has been shown.
     */
    private boolean firstRun = true;
    /**
     * The view for the running search. onResultReceived creates it on the first result when it is
     * null, and updateResults and clearSearchState set it back to null. A non-null value also
     * makes showResultsFor start a LoadSearchTask instead of searching directly.
     */
    private BaseResultView resultView;
    SearchManager searchManager;
    public static final long startTime = System.currentTimeMillis();
    /**
     * Set at the end of initialize, after restoreState and by resetToMainScreen. showCountryCheck
     * reads it to choose which CountryForm variant to open.
     */
    static boolean started = false;
    private String searchString;
    private boolean updatesChecked = false;
    private static MainScreen mainScreen;
    private static String appVersion;
    private static String appName;
    /**
     * showSearchError shows its message only while this is true. initialize and
     * handlePlatformRequest set it before update checks.
     */
    private boolean userBusy = false;
    /**
     * Rebuilt by startSearch as each form value prefixed by a space. Values "a" and "b" give " a
     * b", which is passed into the searching alert text.
     */
    private String searchTerms = "";
    /**
     * Set by initialize when either saved-state store exists, and cleared after restoreState runs.
     */
    public static boolean hasSavedState = false;
    private SplashScreen splashScreen;
    /**
     * Set at the start of an update check and cleared on the paths that finish it.
     */
    public static boolean updating;
    private static String logVersion = null;
    /**
     * Read from the "fakeMCC" application property. It is only exposed through getFakeMcc.
     */
    private static String fakeMcc = null;
    private SearchPlugin currentPlugin;
    private SearchResult selectedResult = null;
    /**
     * Set by showSearchProgress. When it is set and a BaseResultView is on top, the first result
     * of that search pops and resets up to two stacked BaseResultViews before the new view is
     * pushed.
     */
    boolean pendingPop = false;
    /**
     * When true, the next onResultReceived or showDetail call is dropped and the flag is cleared.
     * Every search start resets it to false.
     */
    boolean ignoreNextEvent;
    /**
     * Set when a progress alert is shown and cleared by the first result that arrives.
     */
    boolean timeoutPending;
    SearchAlert searchAlert;
    /**
     * Makes sure showResultsFor starts only one LoadSearchTask at a time. startSearchFor clears it
     * when the follow-up search has started.
     */
    private boolean followUpStarting = false;
    /**
     * 2 selects ResultViewScreen and any other value selects SearchResultView. Once it is 1,
     * onResultReceived stops deriving it from the result type.
     */
    private int resultMode = 2;
    /**
     * The location held before the MCC question. The stop command restores it with
     * AppSettings.setLocation.
     */
    private String savedLocation;
    public static AlertDialog mccAlert;
    /**
     * initialize spins in 100 ms sleeps while this is true. The default branch of commandAction
     * and the update dialog paths clear it.
     */
    boolean waitingForSearch = false;
    ContactStore contactStore = new ContactStore();
    public static AlertDialog mccQuestion;
    /**
     * Record store name under which saveState writes updatesChecked as the text "true" or "false".
     * restoreState reads it and then deletes the store.
     */
    final String checkUpdatesKey = "check_updates";
    private boolean countryChanged = false;

    /**
     * Reads the application properties once. Any property that is missing leaves its static field
     * null; for example, getAppVersion returns null when MIDlet-Version is absent.
     */
    public SearchMIDlet() {
        display = Display.getDisplay(this);
        viewStack = new Stack();
        appVersion = this.getAppProperty("MIDlet-Version");
        appName = this.getAppProperty("MIDlet-Name");
        logVersion = this.getAppProperty("LogVersion");
        fakeMcc = this.getAppProperty("fakeMCC");
    }

    public void setUpdatesChecked(boolean checked) {
        updatesChecked = checked;
    }

    /**
     * Ignores the unconditional flag and always saves. saveState ends in shutdown, which calls
     * notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        saveState();
    }

    protected void pauseApp() {
    }

    public SearchResult getSelectedResult() {
        return selectedResult;
    }

    public void setSelectedResult(SearchResult selectedResult) {
        this.selectedResult = selectedResult;
    }

    public void startApp() {
        // The splash screen goes on the stack first, so the stack is not empty while startup runs.
        // Both threads are started and startApp returns without waiting for either of them.
        splashScreen = new SplashScreen();
        addScreen(splashScreen);
        new SplashAnimator(this).start();
        new StartupTask(this).start();
    }

    /**
     * Blocks in sleep loops while waiting for the main screen to load and while waitingForSearch
     * is set, so the calling thread is held until startup finishes.
     */
    void initialize() {
        if (getAppProperty("Debug") != null) {
            Logger.enabled = true;
        }

        // The log level 1001 is written into the shared settings before anything else reads it.
        AppSettings.getInstance().setLogLevel(1001);

        // Read before anything else changes the settings. When no saved state exists, a value
        // different from the current MIDlet-Version triggers an update check below.
        final String savedVersion = AppSettings.getAppVersion();

        boolean searched = false;
        // When a search_string system property is present, the saved view state is deleted first,
        // so the storeExists checks further down find no old views to restore.
        searchString = System.getProperty("search_string");

        if (searchString != null) {
            clearCaches();
            // An immediate search runs only when the device country code equals the saved
            // location. Otherwise the search is tried again after the main screen has loaded.
            if (DeviceInfo.getCountryCode().equals(AppSettings.getLocation())) {
                // When update actions are pending, DelayedStartTask runs and this thread waits
                // until something clears waitingForSearch before it searches.
                if (UpdateManager.hasActions()) {
                    startDelayedTask();
                    waitingForSearch = true;
                    while (waitingForSearch) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                searched = trySearch(searchString, this);
            }
        }

        // Either store on its own is enough to take the restore path.
        if (RecordStoreHelper.storeExists("main_view_state")
                || RecordStoreHelper.storeExists("search_form_state")) {
            hasSavedState = true;
        }
        mainScreen = new MainScreen(this);

        // MainScreen loads asynchronously, and the code below reads its plugins and state, so it
        // waits here in 100 ms steps.
        while (!mainScreen.isLoaded()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        // The restore path returns early and skips the search retry, the empty-service alerts,
        // PostInitTask and reportStartup.
        if (hasSavedState) {
            restoreState();
            hasSavedState = false;
            started = true;
            return;
        } else if (!savedVersion.equals(getAppVersion())) {
            // A version change runs handleUpdateCheck(false, false). With offerActions false and
            // updatesChecked false, that call marks updates as checked and runs
            // loadPluginList(false).
            setUserBusy(true);
            handleUpdateCheck(false, false);
        }

        // This is the second search attempt, for when the country test above failed or no search
        // string had been tried. It still requires a default service for the default category.
        if (!searched && searchString != null && CategoryCache.getInstance()
                .getDefaultService(AppSettings.getDefaultSpCategory()) != null) {

            if (UpdateManager.hasActions()) {
                startDelayedTask();
                waitingForSearch = true;
                while (waitingForSearch) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            searched = trySearch(searchString, this);
        }

        // A search that opened a plugin form leaves pendingSelect true. In the branch below, that
        // keeps resetToMainScreen from replacing the form.
        mainScreen.setPendingSelect(searched);
        // An empty service list leads to one of two alerts unless the user has already stopped the
        // country wait.
        if (mainScreen.getPlugins().size() < 1) {
            try {
                String msg;
                // Set by the stop command in commandAction; once set, neither alert is shown.
                if (!CountryForm.waitStopped) {
                    // On a first run before startup completes, a confirmation tagged
                    // "changeCountry" appears. onDialogResult then opens the country form if it is
                    // confirmed, or exits the app if it is declined.
                    if (!isStarted() && firstRun) {
                        msg = LocalizedStrings.getInstance().getString(
                                25, new String[]{this
                            .getCountry()});
                        AlertDialog noServicesAlert = new AlertDialog(LocalizedStrings
                                .getInstance().getString(147, null), msg,
                                null, AlertType.CONFIRMATION, this, false, true);
                        noServicesAlert.setTag("changeCountry");
                        noServicesAlert.setCallback(this);
                        noServicesAlert.show();
                    } else {
                        // Otherwise an info alert with a single OK command is shown. Its command
                        // reaches the default branch of commandAction, which clears
                        // waitingForSearch and returns to the current view.
                        msg = LocalizedStrings
                                .getInstance()
                                .getString(26,
                                new String[]{this.getCountry()});
                        AlertDialog noServicesAlert = new AlertDialog(null, msg, null,
                                AlertType.INFO, this, false, true);
                        noServicesAlert.setSingleCommand(CountryForm.okCommand);
                        noServicesAlert.setCommandListener(this);
                        noServicesAlert.setTimeout(Alert.FOREVER);
                        noServicesAlert.show();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            // Clears the stack and shows the main screen. Update actions are offered only after
            // that screen is in place.
            if (!mainScreen.isPendingSelect() && !CountryForm.waitStopped) {
                resetToMainScreen();
                if (UpdateManager.hasActions()) {
                    handleUpdateCheck(true, false);
                }
            }
            firstRun = true;
        }

        // The second helper task starts before started is set and before the startup analytics
        // event is sent.
        new PostInitTask(this).start();
        started = true;
        this.reportStartup();
    }

    /**
     * Returns false until initialize has created mainScreen, so callers never need to test for
     * null.
     */
    public static boolean isMainScreenLoaded() {
        if (mainScreen != null) {
            return mainScreen.isLoaded();
        }
        return false;
    }

    private void startDelayedTask() {
        new DelayedStartTask(this).start();
    }

    public static boolean isStarted() {
        return started;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    /*
     * Parses the given plugin and opens its search form
     */
    public void loadPlugin(SearchPlugin plg) {
        // The plugin is parsed again from its XML source with 1005. If that parse throws,
        // currentPlugin stays null rather than keeping the previous plugin.
        currentPlugin = null;

        currentPlugin = PluginXmlParser.parseSearchPlugin(plg.xmlSource, 1005);

        final PluginSectionParser sectionParser = new PluginSectionParser();
        final KXmlParser reader = new KXmlParser();
        // The XML text is turned into bytes with the platform default encoding before it goes to
        // the kXML parser.
        final ByteArrayInputStream bais = new ByteArrayInputStream(currentPlugin.xmlSource.getBytes());
        try {
            reader.setInput(bais, null);
            currentPlugin.formFields = new ListItem();
            sectionParser.setEngine(currentPlugin);
            // Fills formFields from the "F" section with "DEF_CAT". Any exception here is
            // swallowed, and the form is still built from whatever formFields holds.
            sectionParser.findSection(currentPlugin.formFields, "F", "DEF_CAT", null, reader);

            bais.close();
        } catch (Exception e) {
        } finally {
            try {
                bais.close();
            } catch (Exception e) {
            }
        }
        // The form is pushed and shown before it is prefilled, so the items it contains already
        // exist when the loop counts them.
        SearchForm theForm = new SearchForm(currentPlugin, this);
        addScreen(theForm);
        String searchString = getSearchString();
        // Prefill counts TextFields and ChoiceGroups. The first TextField receives the search
        // string and the second counted field receives focus. For the items [TextField,
        // ChoiceGroup], count becomes 2, firstTextIndex 0 and secondFieldIndex 1. With fewer than
        // two counted fields, the form's search runs at once.
        if (searchString != null && searchString.length() > 0) {
            int count = 0;
            int firstTextIndex = 0;
            int secondFieldIndex = 0;
            for (int i = 0; i < theForm.size(); i++) {
                if (theForm.get(i) instanceof TextField) {
                    count++;
                    if (count == 1) {
                        firstTextIndex = i;
                    }
                    if (count == 2) {
                        secondFieldIndex = i;
                    }
                } else if (theForm.get(i) instanceof ChoiceGroup) {
                    count++;
                    if (count == 2) {
                        secondFieldIndex = i;
                    }
                }
            }
            if (count < 2) {
                theForm.performSearch();
            } else {
                ((TextField) theForm.get(firstTextIndex)).insert(
                        searchString,
                        ((TextField) theForm.get(firstTextIndex)).getCaretPosition());
                theForm.itemStateChanged(theForm.get(firstTextIndex));
                display.setCurrentItem(theForm.get(secondFieldIndex));
            }
        }
        // Cleared so that a later loadPlugin call does not prefill the startup search text again.
        this.searchString = null;
    }

    public void openUrl(String url) {
        // The URL is trimmed before the request. Under MIDP, a true return from platformRequest
        // means the MIDlet must exit before the request can be served, so the exit confirmation is
        // shown. Any exception is ignored.
        url = url.trim();
        try {
            boolean exitMidlet = platformRequest(url);
            if (exitMidlet) {
                showExitConfirm();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A false showScreen lets restoreState build the whole stack and then display only the top
     * screen.
     */
    public void pushScreen(Displayable screen, boolean showScreen) {
        if (viewStack != null) {
            viewStack.addElement(screen);
            if (showScreen) {
                display.setCurrent(screen);
            }
        }
    }

    public void showHelp(int topic) {
        // Only topic -1 pushes the help list onto the stack. showTopic is called for every topic.
        HelpList list = new HelpList(this);
        if (topic == -1) {
            addScreen(list);
        }
        list.showTopic(topic);
    }

    public void openServiceSelection(String category, boolean openAfterSelect) {
        // The selection screen is pushed and shown, and openAfterSelect is passed on to it.
        ServiceSelectionScreen selectionForm = new ServiceSelectionScreen(category, this);
        selectionForm.setOpenAfterSelect(openAfterSelect);
        addScreen(selectionForm);
    }

    public static Display getDisplay() {
        return display;
    }

    public void showAlert(Alert alert, AlertDialog dialog, boolean pop) {
        try {
            // A placeholder form makes sure the stack is never empty, so the peek calls below
            // always have a screen to return to.
            if (viewStack == null || viewStack.size() == 0) {
                Form placeholder = new Form(LocalizedStrings.getInstance().getString(
                        147, null));
                placeholder.append(" ");
                viewStack.addElement(placeholder);
            }
            Displayable d = display.getCurrent();

            // An alert already on display is reused: either the new alert's text, type, timeout,
            // indicator and title are copied onto it, or the dialog takes it over. This avoids
            // stacking alerts on top of each other.
            if (d instanceof Alert) {
                if (dialog == null) {
                    // When a confirmation alert is replaced by one of another type, its OK and
                    // Cancel commands are removed so they do not stay on the changed alert.
                    if (((Alert) d).getType() != alert.getType()
                            && ((Alert) d).getType() == AlertType.CONFIRMATION) {
                        ((Alert) d).removeCommand(AlertDialog.cancelCommand);
                        ((Alert) d).removeCommand(AlertDialog.okCommand);
                    }

                    ((Alert) d).setCommandListener(null);
                    ((Alert) d).setString(alert.getString());
                    ((Alert) d).setType(alert.getType());
                    ((Alert) d).setTimeout(alert.getTimeout());
                    ((Alert) d).setIndicator(alert.getIndicator());
                    ((Alert) d).setTitle(alert.getTitle());

                    // With pop and more than one screen, the top screen is dropped and the alert
                    // returns to the new top. With exactly one screen and pop, the alert returns
                    // to that screen.
                    if (pop && viewStack != null && viewStack.size() > 1) {
                        viewStack.pop();
                        display.setCurrent((Alert) d, (Displayable) viewStack.peek());
                    } else if (viewStack != null) {
                        if (viewStack.size() == 1 && pop) {
                            display.setCurrent((Alert) d, (Displayable) viewStack.peek());
                        }
                    } else {
                        // When pop is false, this reused-alert branch changes only the alert's
                        // content and leaves the display call untouched.
                        display.setCurrent(d);
                    }
                } else {
                    ((Alert) d).removeCommand(AlertDialog.cancelCommand);
                    ((Alert) d).removeCommand(AlertDialog.okCommand);
                    // The dialog adopts the alert on display after its OK and Cancel commands have
                    // been removed.
                    dialog.replaceAlert((Alert) d);
                    if (pop && viewStack != null && viewStack.size() > 1) {
                        viewStack.pop();
                        display.setCurrent((Alert) d, (Displayable) viewStack.peek());
                    } else {
                        display.setCurrent(d);
                    }
                }
            } else {
                // For a fresh alert, the same pop rule applies. Without pop, the alert is shown
                // alone and the display falls back to its own default afterwards.
                if (pop && viewStack != null && viewStack.size() > 1) {
                    viewStack.pop();
                    display.setCurrent(alert, (Displayable) viewStack.peek());
                } else if (pop && viewStack != null && viewStack.size() == 1) {
                    display.setCurrent(alert, (Displayable) viewStack.peek());
                } else {
                    display.setCurrent(alert);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public SearchPlugin getCurrentPlugin() {
        return currentPlugin;
    }

    public String getSearchString() {
        return searchString;
    }

    private boolean trySearch(String text, PluginCallback callback) {
        // Returns true only when the default category and its default service exist, the item
        // parses into a plugin, and the plugin's country rules match both the saved location and
        // the SIM MCC. In that case the callback's loadPlugin has already run.
        if (text != null) {
            final String defaultCategory = AppSettings.getDefaultSpCategory();
            if (defaultCategory == null) {
                return false;
            }

            final String defaultService = CategoryCache.getInstance().getDefaultService(defaultCategory);
            if (defaultService == null) {
                return false;
            }

            SearchPlugin plugin = PluginXmlParser
                    .parseSearchPlugin(
                            CategoryCache.getInstance().findItem(defaultCategory, defaultService),
                            1005);

            if (plugin != null) {
                final String location = AppSettings.getLocation();
                final String simMcc = DeviceInfo.getMcc();

                if (PluginLoader.matchesLocation(plugin.countryRules, location, simMcc)) {
                    callback.loadPlugin(plugin);
                    return true;
                }
            }
        }
        return false;
    }

    public void activatePlugin(SearchPlugin plg,
            boolean showScreen) {
        // Polls every 20 ms until the main screen exists and has loaded, so updatePlugin is never
        // called on a screen that is half built.
        while (mainScreen == null || !mainScreen.isLoaded()) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mainScreen.updatePlugin(plg, showScreen);
    }

    public void reportStartup() {
        // Sends a single startup event. Hashtable rejects null values, so every DeviceInfo value
        // and the application version must be non-null here. ReleaseType falls back to "R" when
        // the property is missing.
        final AnalyticsThread analyticsThread = new AnalyticsThread();
        final Hashtable eventParams = new Hashtable();
        eventParams.put("cmd", "startup");
        eventParams.put("phoneid", DeviceInfo.getImeiHash());
        eventParams.put("APPVERSION", getAppVersion());
        eventParams.put("language", DeviceInfo
                .getLanguage());
        eventParams.put("country", DeviceInfo.getCountryCode());
        eventParams.put("operator", DeviceInfo
                .getOperatorCode());
        eventParams.put("phonemodel", DeviceInfo.getPlatform());
        String releaseType = this.getAppProperty("ReleaseType");
        if (releaseType == null) {
            releaseType = "R";
        }
        eventParams.put("release", releaseType);
        eventParams.put("phoneswversion", DeviceInfo
                .getPlatformVersion());
        analyticsThread.sendRequest(eventParams, true);
    }

    public void goBack() {
        detailShown = false;
        // The last screen is never popped. After a pop, searchManager is taken from a
        // BaseResultView that is now on top, so paging acts on the search the user has returned
        // to.
        if (viewStack != null && viewStack.size() > 1) {
            viewStack.pop();
            if (viewStack.peek() instanceof BaseResultView) {
                searchManager = ((BaseResultView) viewStack.peek()).getSearchManager();
            }
        }

        if (viewStack != null && viewStack.size() > 0) {
            display.setCurrent((Displayable) viewStack.peek());
        }
    }

    public void showCurrentView() {
        // Any non-empty stack shows its top screen. An empty stack shows a wait form instead, so
        // something is always on display.
        if (viewStack == null) {
            Form waitForm = new Form(LocalizedStrings.getInstance().getString(
                    147, null));
            waitForm.append(LocalizedStrings.getInstance().getString(
                    146, null));
            display.setCurrent(waitForm);
            return;
        }
        if (viewStack.size() == 0) {
            Form waitForm = new Form(LocalizedStrings.getInstance().getString(
                    147, null));
            waitForm.append(LocalizedStrings.getInstance().getString(
                    146, null));
            display.setCurrent(waitForm);
        } else if (viewStack.size() > 0) {
            display.setCurrent((Displayable) viewStack.peek());
        }
    }

    public void startSearch(SearchForm searchForm, String keyword) {
        // searchTerms is rebuilt before the keyword is checked. An empty keyword shows an info
        // alert and leaves searchManager unchanged.
        Vector formFields = searchForm.getFieldValues();
        searchTerms = "";
        for (int i = 0; i < formFields.size(); i++) {
            String value = (String) formFields.elementAt(i);
            searchTerms += " " + value;
        }
        if (keyword.length() <= 0) {
            showInfoAlert(
                    LocalizedStrings.getInstance().getString(
                    145, null));
        } else {
            detailShown = false;
            // A new manager is created for every search. The keyword is also saved to the settings
            // before the progress alert appears.
            searchManager = new SearchManager(this);
            searchManager.reset();
            searchManager.setKeyword(keyword);
            AppSettings.getInstance().setKeyword(keyword);
            AppSettings.getInstance().save();
            showSearching();
        }
    }

    private void showSearching() {
        // clearSearchState drops resultView so that the first result builds a new view. It also
        // cancels searchManager, which at this point is the manager startSearch has just created,
        // before startSearch is called on it.
        ignoreNextEvent = false;
        clearSearchState();
        Displayable returnTo = null;
        // The return target is the top screen only when the stack holds more than one screen.
        // Otherwise it is null.
        if (viewStack.size() > 1
                && viewStack.elementAt(viewStack.size() - 1) instanceof Displayable) {
            returnTo = (Displayable) viewStack.elementAt(viewStack.size() - 1);
        }

        SearchAlert searching =
                new SearchAlert(this, LocalizedStrings.getInstance().getString(
                22, new String[]{searchTerms}),
                returnTo);
        display.setCurrent(searching);
        searchManager.startSearch(true, false);
        System.gc();
        searching.showStopCommand();
    }

    /*
     * Shows a "please wait" alert and starts the search
     */
    public void showSearchProgress(boolean forward) {
        // Reuses the current searchManager, which clearSearchState has just cancelled, and
        // restarts it in the given direction. pendingPop makes the first result replace the
        // previous result views, and SearchCancelListener handles the stop command.
        System.gc();
        pendingPop = true;
        ignoreNextEvent = false;
        clearSearchState();

        Displayable returnTo = null;
        if (viewStack.size() > 1
                && viewStack.elementAt(viewStack.size() - 1) instanceof Displayable) {
            returnTo = (Displayable) viewStack.elementAt(viewStack.size() - 1);
        }

        searchAlert = new SearchAlert(this, LocalizedStrings.getInstance().getString(
                146, null), returnTo);
        timeoutPending = true;
        searchAlert.setCommandListener(new SearchCancelListener(this));
        display.setCurrent(searchAlert);
        searchAlert.showStopCommand();
        searchManager.startSearch(forward, false);
    }

    public void showResultsFor(String url) {
        // An existing result view starts a single background LoadSearchTask, guarded by
        // followUpStarting. Without one, startSearchFor runs directly on this thread.
        System.gc();
        if (detailShown) {
            detailShown = false;
        }

        if (resultView != null) {
            if (!followUpStarting) {
                new LoadSearchTask(this, url).start();
                followUpStarting = true;
            }
        } else {
            startSearchFor(url);
        }
    }

    public void popTo(Displayable screen, boolean show) {
        // Looks for the screen with equals and, only when it is found, pops until it is on top. A
        // screen that is absent leaves the stack as it is, and show then displays whatever is on
        // top.
        int found = -1;
        for (int i = 0; i < viewStack.size(); i++) {
            if (viewStack.elementAt(i).equals(screen)) {
                found = i;
            }
        }
        if (found != -1) {
            for (int i = viewStack.size(); i > 0; i--) {
                if (!viewStack.peek().equals(screen)) {
                    viewStack.pop();
                } else {
                    break;
                }
            }
        }
        if (show) {
            display.setCurrent((Displayable) viewStack.peek());
        }
    }

    public void startSearchFor(String url) {
        // Runs a follow-up search for a URL. The plugin's parser extracts the keyword, falling
        // back to the whole URL. The previous manager is kept for FollowUpCancelListener so that a
        // cancel can return to it.
        clearSearchState();
        ignoreNextEvent = false;
        SearchManager prevManager = searchManager;
        String query = currentPlugin.parser.extractQuery(url);
        if (query == null) {
            query = url;
        }
        Displayable returnTo = null;
        if (viewStack.size() > 1
                && viewStack.elementAt(viewStack.size() - 1) instanceof Displayable) {
            returnTo = (Displayable) viewStack.elementAt(viewStack.size() - 1);
        }
        SearchAlert pleaseWait = new SearchAlert(this, LocalizedStrings.getInstance()
                .getString(134, null), returnTo);
        timeoutPending = true;
        pleaseWait.setCommandListener(new FollowUpCancelListener(this, prevManager));
        display.setCurrent(pleaseWait);
        pleaseWait.showStopCommand();
        SearchManager manager = new SearchManager(this);
        manager.reset();
        // For a URL containing "http" whose split on '?' gives more than one part, part 0 becomes
        // the base URL and '?' plus part 1 becomes the search URL. A single part becomes the whole
        // search URL with an empty base. A URL without "http" keeps the plugin URLs and uses the
        // URL as the keyword.
        String[] urlParts = TextUtils.split(url, '?');
        if (urlParts != null && url.indexOf("http") > -1) {
            if (urlParts.length > 1) {
                currentPlugin.setSearchUrl("?" + urlParts[1]);
                currentPlugin.setBaseUrl(urlParts[0]);
            } else {
                currentPlugin.setSearchUrl(url);
                currentPlugin.setBaseUrl("");
            }
            manager.setKeyword(query);
        } else {
            manager.setKeyword(url);
        }
        manager.startSearch(true, true);
        // The new manager replaces searchManager only after its search has started.
        searchManager = manager;
        followUpStarting = false;
    }

    public void showSearchError(String message) {
        // An error message is shown only while the user is marked busy. In every case detailShown
        // is cleared.
        detailShown = false;
        if (isUserBusy()) {
            showInfoAlert(message);
        }
    }

    /*
     * The response could not be read; the search then ends with updateResults(null, false)
     */
    public void reportEmpty() {
    }

    /*
     * The search was cancelled by whoever changed the screen
     */
    public void onSearchCancelled() {
    }

    public void updateResults(SearchResults results,
            boolean hasMore) {
        // A missing result view or null results shows a failure alert over the top screen. In both
        // cases resultView ends as null, so the next result builds a new view.
        if (resultView != null && results != null) {
            // no next page without a total, a page size or a first position
            if (results.getTotal() <= 0
                    || results.getResultsPerPage() <= 0
                    || results.getFirstResultPosition() < 0) {
                hasMore = false;
            }
            resultView.refresh(hasMore, searchManager.isForward());

            // In detail mode, the result view first moves to the next or previous result in the
            // search direction, and then a detail view that is on display is refreshed.
            if (detailShown) {
                resultView.navigateResult(searchManager.isForward());

                if (detailView != null && detailView.isShown()) {
                    detailView.refresh(hasMore, searchManager.isForward());
                }
            }
        } else {
            Alert failed = new Alert(LocalizedStrings.getInstance().getString(
                    23, null));
            failed.setType(AlertType.INFO);
            failed.setString(LocalizedStrings.getInstance().getString(
                    18, null));
            display.setCurrent(failed, (Displayable) viewStack.peek());
        }
        resultView = null;
    }

    public void setResultMode(int mode) {
        resultMode = mode;
    }

    public int getSearchType(String itemExtType) {
        // Returns 2 when the type appears under the plugin params and 1 when it appears under
        // extraParams, with params checked first. A type found in neither, such as the default
        // "ds", keeps the current resultMode.
        if (currentPlugin.params.findDescendant(itemExtType) != null) {
            return 2;
        }
        if (currentPlugin.extraParams.findDescendant(itemExtType) != null) {
            return 1;
        }
        return resultMode;
    }

    /*
     * Called with a result item of the running search
     */
    public void onResultReceived(SearchResult item) {
        // A set ignoreNextEvent drops exactly one result and then clears the flag.
        if (ignoreNextEvent) {
            ignoreNextEvent = false;
            return;
        }

        // The progress alert gets a 10000 ms timeout and loses its stop command once results
        // arrive.
        if (searchAlert != null) {
            searchAlert.setTimeout(10000);
            searchAlert.hideStopCommand();
        }

        timeoutPending = false;
        ignoreNextEvent = false;
        // Synchronized so that two result callbacks cannot both find resultView null and push two
        // views. The item is forwarded outside the lock.
        synchronized (this) {
            if (resultView == null) {
                // Unless the mode is 1, it is derived from the first item's "nsp:itemExt@type"
                // field, with a missing field treated as "ds".
                if (resultMode != 1) {
                    String itemExtType =
                            (String) item.fields.get("nsp:itemExt@type");
                    if (itemExtType == null) {
                        itemExtType = "ds";
                    }

                    resultMode = getSearchType(itemExtType);
                }
                if (resultMode == 2) {
                    resultView = new ResultViewScreen(this, searchManager);
                } else {
                    resultView = new SearchResultView(this, searchManager, null);
                }

                // Removes the result views of the previous page: the top BaseResultView is popped
                // and reset, and so is the next one if it is also a BaseResultView. At most two
                // are removed.
                if (pendingPop && viewStack.peek() instanceof BaseResultView) {
                    pendingPop = false;
                    ((BaseResultView) viewStack.pop()).reset();
                    if (viewStack.peek() instanceof BaseResultView) {
                        ((BaseResultView) viewStack.pop()).reset();
                    }
                }
                viewStack.addElement(resultView);
                // In detail mode the new view is pushed but not shown, so the detail screen stays
                // in front.
                if (!detailShown) {
                    display.setCurrent(resultView);
                }
            }
        }
        resultView.onResultSelected(item);
    }

    private void showInfoAlert(String message) {
        // The alert returns to the top screen, which therefore has to exist.
        Alert info = new Alert(LocalizedStrings.getInstance().getString(17, null));
        info.setString(message);
        info.setType(AlertType.INFO);
        display.setCurrent(info, (Displayable) viewStack.peek());
    }

    public void showDetail(SearchResult result, ImageLoader imageLoader) {
        System.gc();
        // The same one-shot ignoreNextEvent rule as onResultReceived applies here.
        if (ignoreNextEvent) {
            ignoreNextEvent = false;
            return;
        }

        // check if already shown
        if (display.getCurrent() instanceof BaseResultView && display
        .getCurrent() instanceof SearchResultView) {
            return;
        }

        // The detail view takes the top screen as its ResultProvider, so that screen must
        // implement it. The view is then pushed and shown.
        detailShown = true;

        detailView = new SearchResultView(this, searchManager, imageLoader);
        detailView.setResultProvider((ResultProvider) viewStack.peek());
        detailView.setCurrentResult(result);
        detailView.onResultSelected(result);
        addScreen(detailView);
    }

    public void handlePlatformRequest(String url) {
        try {
            // If the MIDlet has to exit first, the exit confirmation appears. Otherwise, the first
            // call without an earlier update check starts one through PluginLoader, with the user
            // marked busy. A failed connection is ignored.
            boolean exitMidlet = platformRequest(url);
            if (exitMidlet) {
                showExitConfirm();
            } else if (!updatesChecked) {
                PluginLoader loader = new PluginLoader(this, this);
                setUserBusy(true);
                loader.checkForUpdates(this, true);
            }
        } catch (ConnectionNotFoundException cnfe) {
        }
    }

    private boolean showExitConfirm() {
        // The dialog is tagged "ExitOnPlatformRequest" so that onDialogResult can dispatch it. The
        // method returns true on every path.
        AlertDialog alert =
                new AlertDialog(LocalizedStrings.getInstance().getString(
                14, null), LocalizedStrings.getInstance().getString(
                15, null), null, AlertType.CONFIRMATION,
                this, false, false);
        alert.setCallback(this);
        alert.setTag("ExitOnPlatformRequest");
        alert.show();
        return true;
    }

    public void onDialogResult(AlertDialog alert) {
        try {
            // Dispatches on the dialog tag. A null tag throws here and is caught at the end, as is
            // any other exception.
            if (alert.getTag().equals("checkMcc")) {
                if (alert.isConfirmed()) {
                    // A confirmed MCC check saves the device country code, shows an indefinite
                    // alert tagged "checkConf" with the stop command, and changes the country on a
                    // background task.
                    CountryCodes.getInstance().saveCountryCode(DeviceInfo.getCountryCode());
                    mccAlert =
                            new AlertDialog(LocalizedStrings.getInstance().getString(
                            147, null), LocalizedStrings.getInstance()
                            .getString(12, null),
                            null, AlertType.INFO, this, true, false);
                    mccAlert.setSingleCommand(CountryForm.stopCommand);
                    mccAlert.setTag("checkConf");
                    mccAlert.setTimeout(Alert.FOREVER);
                    mccAlert.setCommandListener(this);
                    alert.dismiss();
                    mccAlert.show();
                    new CountryChangeTask(this).start();
                } else { // mcc check declined

                    // When declined, RestoreLocationTask receives the question dialog, whose data
                    // showCountryCheck set to the saved location.
                    mccAlert =
                            new AlertDialog(LocalizedStrings.getInstance().getString(
                            147, null), LocalizedStrings
                            .getInstance().getString(146, null),
                            null, AlertType.INFO, this, true, false);
                    mccAlert.setSingleCommand(CountryForm.stopCommand);
                    mccAlert.setCommandListener(this);
                    mccAlert.setTag("checkNotConf");
                    mccAlert.setTimeout(Alert.FOREVER);
                    alert.dismiss();
                    mccAlert.show();
                    new RestoreLocationTask(this, alert).start();
                }
            } else if (alert.getTag().equals("changeCountry")) {
                if (alert.isConfirmed()) {
                    // A confirmed "changeCountry" opens the country form through the non-MCC path.
                    // A decline exits and deletes the image cache files.
                    showCountryCheck(false, false, true);

                } else { // exit
                    exitApp();
                }
            } else if (alert.getTag().equals("update")) {
                if (alert.isConfirmed()) {
                    // Pending update actions are applied through a PluginLoader bound to the main
                    // screen and then cleared. updateTitle waits for the screen and reloads its
                    // plugins before the summary is built from UpdatedServices.
                    final UpdateManager updateManager = new UpdateManager();
                    updateManager.setCallback(new PluginLoader(this, mainScreen));
                    UpdatedServices.getInstance().clear();
                    updateManager.loadPendingActions();
                    UpdateManager.clearActions();
                    updateTitle();

                    final String message = LocalizedStrings.getInstance().getString(
                            31,
                            new String[]{UpdatedServices.getInstance().getValue()});
                    if (message != null) {
                        Alert msg = new Alert(LocalizedStrings.getInstance().getString(
                                147, null));
                        msg.setString(message);
                        msg.setType(AlertType.INFO);
                        msg.setTimeout(Alert.FOREVER);
                        // The summary alert replaces the top screen with pop set to true. Its
                        // command is routed to commandAction, which clears waitingForSearch when
                        // the alert is dismissed.
                        showAlert(msg, null, true);
                        if (getDisplay().getCurrent() instanceof Alert) {
                            ((Alert) getDisplay().getCurrent()).setCommandListener(this);
                        }
                    } else {
                        waitingForSearch = false;
                        if (display.getCurrent() instanceof Alert) {
                            showCurrentView();
                        }
                    }
                } else {
                    waitingForSearch = false;
                    showCurrentView();
                }
            } else if (alert.getTag().equals("ExitOnPlatformRequest")) {
                // Confirming the platform-request exit shuts down with the image cache index kept,
                // because shutdown(false) saves it rather than deleting the files.
                if (alert.isConfirmed()) {
                    showCurrentView();
                    shutdown(false);
                } else {
                    showCurrentView();
                }

            } else {
                // For every other tag, only a decline has an effect here: it returns to the
                // current view.
                if (!alert.isConfirmed()) {
                    showCurrentView();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveContact(ContactInfo contactInfo) {
        // The name for the alert is the family name followed by the given name, separated by a
        // space. The organization is used only when both are missing, and the mobile number only
        // when all three are missing. For example, family "F" and given "G" give "F G".
        if (contactStore == null) {
            contactStore = new ContactStore();
        }

        boolean saved = contactStore.save(contactInfo);
        Alert alert;

        String title = LocalizedStrings.getInstance().getString(
                10, null);
        StringBuffer name = new StringBuffer();
        if (contactInfo.getFamilyName() != null) {
            name.append(contactInfo.getFamilyName());
        }

        if (contactInfo.getGivenName() != null) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(contactInfo.getGivenName());
        }

        if (contactInfo.getOrganization() != null && name.length() == 0) {
            name.append(contactInfo.getOrganization());
        }

        if (name.length() == 0 && contactInfo.getMobile() != null) {
            name.append(contactInfo.getMobile());
        }

        if (saved) {
            alert =
                    new Alert(title, LocalizedStrings.getInstance().getString(
                    11,
                    new String[]{name.toString()}), null, AlertType.INFO);
        } else {
            alert =
                    new Alert(title, LocalizedStrings.getInstance().getString(
                    9,
                    new String[]{name.toString()}), null, AlertType.ERROR);
        }
        // Success and failure use different strings and alert types, and both return to the top
        // screen.
        display.setCurrent(alert, (Displayable) viewStack.peek());
    }

    public void callPhone(String phoneNumber) {
        try {
            // Removes all white spaces from the phone number
            phoneNumber = TextUtils.removeText(phoneNumber, " ", true);

            // Removes all '-' from the phone number
            phoneNumber = TextUtils.removeText(phoneNumber, "-", true);

            // Request platform to make a phone call
            platformRequest("tel:" + phoneNumber);
            // The calling thread is held for 2 s after the dial request. Any exception, including
            // one from the request itself, is swallowed.
            Thread.sleep(2000);
        } catch (Exception e) {
        }
    }

    public void clearSearchState() {
        // Cancels the running manager and drops resultView. searchManager itself is kept.
        if (searchManager != null) {
            searchManager.cancel();
        }
        resultView = null;
    }

    public void showAbout() {
        String versionLine = LocalizedStrings.getInstance().getString(147, null)
                + " v" + AppSettings.getAppVersion() + ".";
        final String infoTitle = LocalizedStrings.getInstance().getString(
                1, null);
        String infoText = versionLine + " " + LocalizedStrings.getInstance().getString(
                2, null);
        // Waits at most 5000 ms for the main screen, in 50 ms steps, which is at most 100 sleeps.
        // If the screen is still missing, no About form is shown.
        long timeout = 5000;
        while (mainScreen == null && timeout > 0) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
            timeout -= 50;
        }
        if (mainScreen == null) {
            return;
        }
        final Vector plugins = mainScreen.getPlugins();
        int size = plugins.size();
        final Vector contents = new Vector(size);

        StringItem aboutItem = new StringItem("", infoText);
        aboutItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
        contents.addElement(aboutItem);

        for (int i = 0; i < size; i++) {
            final SearchPlugin plg =
                    (SearchPlugin) plugins.elementAt(i);
            // Each plugin except the one with uid "category" adds three entries: a blank-line
            // string, its display name, and a label from buildLabel with the uid as key prefix and
            // its separator as label.
            if (!plg.uid.equals("category")) {
                contents.addElement(" \n\n");
                StringItem item =
                        new StringItem("", plg.nameNode.getDisplayText() + "\n");
                item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                contents.addElement(item);
                item = new StringItem("", buildLabel(plg.uid, "", plg.separator));
                item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                contents.addElement(item);
            }
        }
        showForm(infoTitle, contents, null, "-1");
    }

    public String buildLabel(String keyPrefix, String textPrefix, String label) {
        // Looks up the key keyPrefix + label. A missing, empty or single-space translation falls
        // back to textPrefix + label. With prefix "p" and label "x", the key is "px", and with no
        // translation the result is "" + "x" = "x".
        String localized =
                LocalizedStrings.getInstance().getStringByKey(keyPrefix + label,
                null);

        if (localized == null || localized.equals("") || localized.equals(" ")) {
            return textPrefix + label;
        } else {
            return textPrefix + localized;
        }
    }

    public void showForm(String formTitle, Vector contents, Image logo, String screenUrl) {
        LinkedTextForm infoForm = new LinkedTextForm(this, false, screenUrl);

        if (formTitle != null) {
            infoForm.setTitle(formTitle);
        }

        // StringItems are appended as linked text and Strings as plain text. Entries of any other
        // type are skipped.
        if (contents != null) {
            int size = contents.size();
            for (int i = 0; i < size; i++) {
                Object content = contents.elementAt(i);
                if (content instanceof StringItem) {
                    infoForm.appendLinkedText((StringItem) content);
                } else if (content instanceof String) {
                    infoForm.append((String) content);
                }
            }

        }
        addScreen(infoForm);
    }

    public void exitApp() {
        // Exiting this way deletes the image cache files instead of keeping their index.
        shutdown(true);
    }

    public void shutdown(boolean clearCaches) {
        // True deletes the cached image files and false saves their index for the next launch. The
        // search is cancelled and searchManager is dropped before notifyDestroyed.
        if (clearCaches) {
            ImageCache.clearFiles();
        } else {
            ImageCache.saveIndex();
        }

        clearSearchState();
        if (searchManager != null) {
            searchManager.cancel();
        }
        searchManager = null;
        notifyDestroyed();
    }

    public void showCountryCheck(boolean checkMcc, boolean firstRun, boolean fromSearch) {
        // The MCC path shows the current view, stores the current location, and builds a
        // confirmation tagged "checkMcc" that carries that location as data. CountryCheckTask
        // runs, and this thread polls every 100 ms until the question has appeared and then until
        // it has closed.
        if (checkMcc) {
            this.showCurrentView();
            CountryForm countryForm = new CountryForm(this, false, true);
            savedLocation = AppSettings.getLocation();
            String countryName = CountryCodes.getInstance().getNameByCode(
                    DeviceInfo.getCountryCode());
            String[] params = new String[]{countryName};
            mccQuestion =
                    new AlertDialog(LocalizedStrings.getInstance().getString(
                    147, null), LocalizedStrings.getInstance()
                    .getString(16, params),
                    null, AlertType.CONFIRMATION, this, false, false);


            mccQuestion.setTag("checkMcc");
            mccQuestion.setData(savedLocation);
            mccQuestion.setCallback(this);
            new CountryCheckTask(this).start();
            try {
                while (!mccQuestion.isShown()) {
                    Thread.sleep(100);
                }

                while (mccQuestion.isShown()) {
                    Thread.sleep(100);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // The firstRun parameter chooses the branch here, while this.firstRun is the field
            // that gets cleared. After startup, a plain country form is pushed.
            if (started) {
                CountryForm countryForm = new CountryForm(this, false, false);
                addScreen(countryForm);
            } else {
                if (firstRun) {

                    // On a first run, the country form is pushed without being shown so that the
                    // info alert appears first and then falls back to the form.
                    CountryForm countryForm = new CountryForm(this, true, true);
                    Alert alert =
                            new Alert(LocalizedStrings.getInstance().getString(
                            147, null), LocalizedStrings.getInstance()
                            .getString(24, null), null,
                            AlertType.INFO);
                    viewStack.addElement(countryForm);
                    display.setCurrent(alert, countryForm);
                    this.firstRun = false;
                } else {
                    CountryForm countryForm = new CountryForm(this, true, false);
                    addScreen(countryForm);
                }
            }
        }
    }

    public void updateTitle() {
        // Waits while the main screen is still loading, then sets its title to the localized name
        // followed by the country in parentheses, and reloads its plugins.
        if (mainScreen != null) {
            try {
                while (mainScreen.isLoading()) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
            }
            mainScreen.setTitle(LocalizedStrings.getInstance().getString(
                    147, null) + " (" + this.getCountry() + ")");
            mainScreen.reloadPlugins(true);
        }
    }

    public void showSettings() {
        // An existing SettingsForm is reused: every screen above it is popped and it is shown
        // again. Otherwise a new one is pushed.
        boolean found = false;
        for (int i = viewStack.size() - 1; i >= 0; i--) {
            if (viewStack.elementAt(i) instanceof SettingsForm) {
                found = true;
                break;
            }
        }

        if (found) {
            while (!(viewStack.peek() instanceof SettingsForm)) {
                viewStack.pop();
            }
            display.setCurrent((SettingsForm) viewStack.peek());
        } else {
            addScreen(new SettingsForm(this));
        }
    }

    public void setCountryInfo(String country, String countryCode) {
        this.country = country;
        this.countryCode = countryCode;
    }

    public void setCountryChanged(boolean changed) {
        countryChanged = changed;
    }

    public String getCountry() {
        // Looks the name up again from the saved location on every call, which overwrites any
        // value given to setCountryInfo.
        country = CountryCodes.getInstance().getNameByCode(AppSettings.getLocation());
        return country;
    }

    public Vector getPlugins() {
        if (mainScreen != null) {
            return mainScreen.getPlugins();
        }
        return null;
    }

    /*
     * The service items of the main screen
     */
    public Vector getServiceItems() {
        // Returns null until initialize has created the main screen.
        if (mainScreen != null) {
            return mainScreen.getServiceItems();
        }
        return null;
    }

    public void handleUpdateCheck(boolean offerActions, boolean fromSearch) {
        updating = true;
        // Actions are offered only when offerActions is set, no check has run yet and the call
        // does not come from a search. For example, initialize's handleUpdateCheck(true, false)
        // with updatesChecked false takes the offer path.
        final boolean offer = offerActions && !updatesChecked && !fromSearch;
        boolean availableUpdates = true;
        if (offer) {
            if (UpdateManager.hasActions()) {
                // Pending actions are synchronized first. If some remain afterwards, a
                // confirmation tagged "update" is shown and the check is marked done. If none
                // remain, updating is cleared and the method continues to the reload.
                final UpdateManager updateManager = new UpdateManager();
                updateManager.setCallback(new PluginLoader(this, mainScreen));
                updateManager.loadAndSyncActions();
                availableUpdates = UpdateManager.hasActions();
                if (!availableUpdates) {
                    updating = false;
                }
                if (availableUpdates) {
                    updatesChecked = true;
                    AlertDialog alert =
                            new AlertDialog(LocalizedStrings.getInstance().getString(
                            33, null),
                            LocalizedStrings.getInstance().getString(
                            32, null), null,
                            AlertType.CONFIRMATION, this, false, false);
                    alert.setCallback(this);
                    alert.setTag("update");
                    alert.show();
                    updating = false;
                }
            } else {
                // With no pending actions, the offer path returns here and skips the plugin reload
                // at the end.
                updating = false;
                return;
            }
        } else if (!updatesChecked) {
            // Only a call with both flags false marks the check as done. For example,
            // handleUpdateCheck(false, false) sets updatesChecked and then loads the plugin list.
            if (!offerActions && !fromSearch) {
                updatesChecked = true;
            }

            loadPluginList(fromSearch);

        } else if (!updatesChecked) {
            loadPluginList(fromSearch);
        } else {
            updating = false;
        }

        // When the main screen is on top, its plugins are reloaded to reflect the outcome of the
        // check. This requires a non-empty stack.
        if (viewStack.peek() instanceof MainScreen) {
            ((MainScreen) viewStack.peek()).reloadPlugins(true);
        }
    }

    public void checkForUpdatesAtStart(final boolean fromStartup) {
        // Marks the check as done at once. The plugin check runs only when the "actions" store has
        // no records and the main screen exists; otherwise updating stays set.
        updating = true;
        updatesChecked = true;
        final Vector pendingActions =
                new RecordStoreHelper().getAllRecords("actions");
        if ((pendingActions == null || pendingActions.size() <= 0)
                && mainScreen != null) {
            checkPluginUpdates(fromStartup);
            mainScreen.reloadPlugins(false);
        }
    }

    public boolean isUserBusy() {
        return userBusy;
    }

    public void setUserBusy(boolean busy) {
        userBusy = busy;
    }

    private void loadPluginList(boolean fromSearch) {
        // Runs only when no update actions are stored and the main screen exists. It starts the
        // screen's update check, waits for it to finish loading, and reloads its plugins.
        final Vector pendingActions =
                new RecordStoreHelper().getAllRecords("actions");
        if ((pendingActions == null || pendingActions.size() <= 0)
                && mainScreen != null) {
            mainScreen.startUpdateCheck(fromSearch);
            while (!mainScreen.isLoaded()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            mainScreen.reloadPlugins(false);
        }
    }

    public void checkPluginUpdates(boolean automatic) {
        PluginLoader loader = new PluginLoader(this, null);
        // The PluginLoader is created without a screen, and updating is cleared as soon as
        // checkForUpdates returns.
        loader.checkForUpdates(this, automatic);
        updating = false;

    }

    public void addScreen(Displayable d) {
        // Every screen shown this way is also pushed, so goBack can return from it.
        viewStack.addElement(d);
        display.setCurrent(d);
    }


    public void resetToMainScreen() {
        // Waits until the main screen exists and has loaded. The stack is then emptied and the
        // main screen becomes its only entry, so back navigation cannot go past it.
        while (mainScreen == null || !mainScreen.isLoaded()) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clears the flag that initialize sets after a startup search opens a plugin form.
        if (mainScreen.isPendingSelect()) {
            mainScreen.setPendingSelect(false);
        }
        viewStack.setSize(0);

        while (!mainScreen.isLoaded()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        addScreen(mainScreen);
        started = true;
    }

    public void popToMainScreen(boolean showResults) {
        // When the main screen is on the stack, this pops down to it, and showResults also pops
        // the main screen itself. The display is not changed, and a stack without the main screen
        // is left untouched.
        if (viewStack.contains(mainScreen)) {
            while (!viewStack.peek().equals(mainScreen)) {
                viewStack.pop();
            }

            if (showResults) {
                viewStack.pop();
            }
        }
    }

    public void popToSearchForm(boolean show) {
        // Pops down to the topmost SearchForm if there is one. With no SearchForm, the stack is
        // unchanged, and show displays the top screen.
        int found = -1;
        for (int i = 0; i < viewStack.size(); i++) {
            if (viewStack.elementAt(i) instanceof SearchForm) {
                found = i;
            }
        }
        if (found != -1) {
            for (int i = viewStack.size(); i > 0; i--) {
                if (!(viewStack.peek() instanceof SearchForm)) {
                    viewStack.pop();
                } else {
                    break;
                }
            }
        }
        if (show) {
            display.setCurrent((Displayable) viewStack.peek());
        }
    }

    public void commandAction(Command c, Displayable d) {
        // The stop command ends the country wait: it marks waitStopped, dismisses the MCC alert,
        // restores the location saved before the question, and shows the main screen on a
        // background task.
        if (c.equals(CountryForm.stopCommand)) {
            CountryForm.waitStopped = true;
            mccAlert.dismiss();
            AppSettings.setLocation(savedLocation);
            new ShowMainScreenTask(this).start();
        } else if (c.getLabel().equals(
                LocalizedStrings.getInstance().getString(
                163, null))) {
            goBack();
        } else {
            // Every other command releases initialize's wait loop and, when issued from an alert,
            // returns to the current view.
            waitingForSearch = false;
            if (d instanceof Alert) {
                showCurrentView();
            }
        }
    }

    /*
     * Saves the state of the open views and closes the application
     */
    public void saveState() {
        // The old saved state is deleted first, so only what is written now exists at the next
        // launch. The updatesChecked flag is stored as text in its own record store.
        clearCaches();
        final RecordStoreHelper helper = new RecordStoreHelper();
        helper.deleteStore(checkUpdatesKey);
        helper.addRecord(checkUpdatesKey, ("" + updatesChecked).getBytes(), true);
        if (mainScreen != null) {
            mainScreen.saveViewState();
        }

        // Only the first SearchForm from the bottom of the stack saves its state.
        for (int i = 0; i < viewStack.size(); i++) {
            if (viewStack.elementAt(i) instanceof SearchForm) {
                ((SearchForm) viewStack.elementAt(i)).saveFormState();
                break;
            }
        }

        // When a result view is on top, the manager and that view are saved. If the view's mode is
        // 1 and the screen below it is a BaseResultView in mode 2, that view is saved too. This
        // requires at least two screens on the stack.
        if (viewStack.lastElement() instanceof BaseResultView) {
            if (searchManager != null) {
                searchManager.saveState();
            }
            ((BaseResultView) viewStack.lastElement()).saveViewState();
            if (searchManager != null && ((BaseResultView) viewStack.lastElement())
                    .getMode() == 1) {
                Object prev = viewStack.elementAt(viewStack.size() - 2);
                if (prev instanceof BaseResultView && ((BaseResultView) prev)
                        .getMode() == 2) {
                    ((BaseResultView) prev).saveViewState();
                }
            }
        }
        // Shuts down with the image cache index kept, so cached images can be reused on the next
        // launch.
        shutdown(false);
    }

    public void restoreState() {
        try {
            if (RecordStoreHelper.storeExists(checkUpdatesKey)) {
                final RecordStoreHelper helper = new RecordStoreHelper();
                final Vector records = helper.getAllRecords(checkUpdatesKey);
                // Only the first record is read, and the exact text "true" sets the flag. The
                // store is then deleted so a stale value is not read again.
                final String checkedText = new String((byte[]) records.elementAt(0));
                if (checkedText.equals("true")) {
                    updatesChecked = true;
                }
                helper.deleteStore(checkUpdatesKey);
            }
            // Screens are pushed in navigation order without being shown: the main screen, then
            // the search form, result view and detail view whose stores exist. The top screen is
            // shown once at the end.
            mainScreen.restoreViewState();
            pushScreen(mainScreen, false);
            if (RecordStoreHelper.storeExists("search_form_state")) {
                mainScreen.openSelectedSearchForm(false);
                if (RecordStoreHelper.storeExists("resultview_state")) {
                    if (RecordStoreHelper
                            .storeExists("searchmanager_state")) {
                        searchManager = new SearchManager(this);
                        searchManager.loadState();
                    }
                    resultView = new ResultViewScreen(this, searchManager);
                    resultView.restoreViewState();
                    pushScreen(resultView, false);
                    // The detail view takes the result view just pushed as its provider and
                    // reopens that view's current result before its own state is restored.
                    if (RecordStoreHelper.storeExists("detailed_resultview_state")) {
                        detailShown = true;
                        detailView = new SearchResultView(this, searchManager, resultView
                                .getImageLoader());
                        detailView.setResultProvider((ResultProvider) viewStack.peek());
                        detailView.setCurrentResult(resultView.getCurrentResult());
                        detailView.onResultSelected(resultView.getCurrentResult());
                        detailView.restoreViewState();
                        pushScreen(detailView, false);
                    }
                } else if (RecordStoreHelper.storeExists("detailed_resultview_state")) {

                    if (RecordStoreHelper
                            .storeExists("searchmanager_state")) {
                        searchManager = new SearchManager(this);
                        searchManager.loadState();
                    }
                    detailView = new SearchResultView(this, searchManager, null);
                    detailView.restoreViewState();
                    pushScreen(detailView, false);
                }
                // If no update check had run before the state was saved, the plugin list is loaded
                // with fromSearch set to true.
                if (!updatesChecked) {
                    loadPluginList(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The top screen is shown even when restoring failed part way. The saved state is then
        // deleted, so the next launch starts fresh unless saveState runs again.
        display.setCurrent((Displayable) viewStack.peek());
        clearCaches();
    }

    public void clearCaches() {
        // Deletes the saved state of the main screen, search form, search manager and result
        // views, which are the stores that initialize and restoreState check.
        MainScreen.clearViewState();
        SearchForm.clearSavedState();
        SearchManager.deleteState();
        BaseResultView.clearSavedState();
    }

    public void openSearchForm(SearchPlugin currentPlugin) {
        // The plugin becomes current before its form restores saved values. The form is pushed
        // without being shown, for a later setCurrent on the top screen.
        this.currentPlugin = currentPlugin;
        final SearchForm theForm = new SearchForm(currentPlugin, this);
        theForm.restoreFormState();
        pushScreen(theForm, false);
    }

    public SearchPlugin getSelectedPlugin() {
        // Returns the plugin of the bottom-most SearchForm, or null when no form is open.
        for (int i = 0; i < viewStack.size(); i++) {
            if (viewStack.elementAt(i) instanceof SearchForm) {
                return ((SearchForm) viewStack.elementAt(i)).getPlugin();
            }
        }
        return null;
    }

    public static String getLogVersion() {
        return logVersion;
    }

    public static String getFakeMcc() {
        return fakeMcc;
    }

    public void backToSearchForm() {
        int viewStackSize = viewStack.size();
        // Acts only when the screen just below the top is a SearchForm. A result view on top is
        // popped, reset and dropped; in every other case the top screen is just shown again.
        if ((viewStack != null)
                && (viewStackSize > 1)
                && viewStack.elementAt(viewStackSize - 2) instanceof SearchForm) {
            if (viewStack.peek() == resultView) {
                viewStack.pop();
                resultView.reset();
                resultView = null;
            }
            display.setCurrent((Displayable) viewStack.peek());
        }
    }
}
