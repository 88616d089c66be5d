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

    public void resetToResults();

    public void showMainView();

    public void showActionList(int tag);

    public void showSummaryForm();

    public void showAlert(Alert alert, AlertDialog dialog, boolean pop);

    public void exitApp();

    public void shutdown(boolean clearCaches);

    // services and plugins

    public SearchPlugin getCurrentPlugin();

    public Vector getResults();

    public Vector getItems();

    public void loadPlugin(SearchPlugin plg);

    public void activatePlugin(SearchPlugin plg, boolean showScreen);

    public void openServiceSelection(String ext, boolean showSelection);

    public void updateTitle();

    public void handleUpdateCheck(boolean defUids, boolean search);

    public void setSearchRunning(boolean b);

    public void setRestoringState(boolean b);

    // country

    public String getCountry();

    public void setCountryInfo(String country, String operator);

    public void setCountryChanged(boolean changed);

    public void showCountryCheck(boolean checkMcc, boolean firstRun, boolean fromSearch);

    // searching and results

    public String getSearchString();

    public void startSearch(SearchForm searchForm, String keyword);

    public void showSearchProgress(boolean openInBrowser);

    public void showResultsFor(String category);

    public void setResultMode(int mode);

    public void clearSearchState();

    public SearchResult getSelectedResult();

    public void setSelectedResult(SearchResult selectedResult);

    public void showDetail(SearchResult result, ImageLoader imageLoader);

    // result actions

    public void openUrl(String url);

    public void callPhone(String aStrPhoneNumber);

    public void showContactAlert(ContactInfo contactInfo);
}
