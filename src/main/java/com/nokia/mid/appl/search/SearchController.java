/*
 * The contract the screens, widgets and result actions use to drive the application: view-stack
 * navigation, plugin and service access, country settings, search control and result actions.
 * Callers in this code use it in set orders: updateTitle before resetToMainScreen, and
 * clearSearchState, then setUserBusy(false), then showCurrentView when a search is stopped.
 */
package com.nokia.mid.appl.search;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import com.nokia.mid.appl.search.plugins.SearchPlugin;
import com.nokia.mid.appl.search.plugins.SearchResult;

import unnamed.AlertDialog;
import unnamed.ContactInfo;
import unnamed.ImageLoader;
import unnamed.SearchForm;

/**
 * What the screens, widgets and result actions ask of the application (played by SearchMIDlet).
 */
public interface SearchController {

    // screens and the view stack

    public void addScreen(Displayable d);

    public void pushScreen(Displayable screen, boolean showScreen);

    public void popTo(Displayable screen, boolean show);

    public void goBack();

    public void showCurrentView();

    public void resetToMainScreen();

    public void showSettings();

    public void showHelp(int topic);

    public void showAbout();

    /**
     * BinarySmsSendThread passes a null dialog and pop false, then polls Alert.isShown before
     * sending, so the send only goes ahead once the alert really reaches the display.
     */
    public void showAlert(Alert alert, AlertDialog dialog, boolean pop);

    public void exitApp();

    public void shutdown(boolean clearCaches);

    // services and plugins

    public SearchPlugin getCurrentPlugin();

    /**
     * CountryChoiceTask treats a null or empty vector as a country without services.
     */
    public Vector getPlugins();

    public Vector getServiceItems();

    public void loadPlugin(SearchPlugin plg);

    public void activatePlugin(SearchPlugin plg, boolean showScreen);

    public void openServiceSelection(String category, boolean openAfterSelect);

    public void updateTitle();

    /**
     * Country changes call it with (false, false) after UpdateManager.clearActions and
     * setUserBusy(true). DelayedStartTask passes true for offerActions so the pending actions are
     * offered in the update dialog.
     */
    public void handleUpdateCheck(boolean offerActions, boolean fromSearch);

    public void setUserBusy(boolean busy);

    public void setUpdatesChecked(boolean checked);

    // country

    public String getCountry();

    /**
     * CountryChoiceTask passes the chosen name with the code found by CountryCodes.getCodeByName,
     * and saves that code right after.
     */
    public void setCountryInfo(String country, String countryCode);

    public void setCountryChanged(boolean changed);

    public void showCountryCheck(boolean checkMcc, boolean firstRun, boolean fromSearch);

    // searching and results

    public String getSearchString();

    public void startSearch(SearchForm searchForm, String keyword);

    public void showSearchProgress(boolean forward);

    public void showResultsFor(String url);

    public void setResultMode(int mode);

    public void clearSearchState();

    public SearchResult getSelectedResult();

    public void setSelectedResult(SearchResult selectedResult);

    public void showDetail(SearchResult result, ImageLoader imageLoader);

    // result actions

    public void openUrl(String url);

    public void callPhone(String phoneNumber);

    public void saveContact(ContactInfo contactInfo);
}
