package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import java.util.Vector;

// Applies the chosen country and restarts the search once the wait alert is done.
final class CountryChoiceTask extends Thread {
    private final LanguageForm owner;
    private final String query;
    private final AlertDialog results;

    CountryChoiceTask(final LanguageForm owner,
                       final String                    query,
                       final AlertDialog    results)
    {
        this.owner = owner;
        this.query = query;
        this.results = results;
    }

    public void run() {
        try {
            // Wait until user has dismissed or timed out of search widget's pop-up alert
            while(!owner.waitAlert.isShown()){
                sleep (100);
            }
        }
        catch(Exception e) {}
        
        String code = CountryCodes.getInstance().getCodeByName(query);
        LanguageForm.getSearchContext().setCountryInfo(query,code);
        CountryCodes.getInstance().saveCountryCode(code);

        if (LanguageForm.getSearchContext() != null){
            UpdateManager.clearActions();
            LanguageForm.getSearchContext().updateTitle();
            LanguageForm.getSearchContext().setUserBusy(true);
            LanguageForm.getSearchContext().handleUpdateCheck(false,
                    false);
            while ((!SearchMIDlet.isMainScreenLoaded() || !SearchMIDlet.isStarted()) 
                    && !LanguageForm.busy){
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                    }
            }
            if (LanguageForm.busy){ 
                owner.itemChanging = false;
                return;
            }
            Vector history = LanguageForm.getSearchContext().getPlugins();
            if (history == null || history.size() <= 0){
                Thread pollThread;
                results.show();
                pollThread = new AlertPollThread(this);
                pollThread.start();
            } else {
                LanguageForm.getSearchContext().updateTitle();
                LanguageForm.getSearchContext().resetToMainScreen();
                owner.itemChanging = false;
            }
        }
    }

    static AlertDialog getResults(CountryChoiceTask task) {
        return task.results;
    }

    static LanguageForm getOwner(CountryChoiceTask task) {
        return task.owner;
    }
}
