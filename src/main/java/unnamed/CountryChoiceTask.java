package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import java.util.Vector;

// Applies the chosen country and restarts the search once the wait alert is done.
final class CountryChoiceTask extends Thread {
    private final CountryForm owner;
    private final String query;
    private final AlertDialog noServicesAlert;

    CountryChoiceTask(final CountryForm owner,
                       final String                    query,
                       final AlertDialog    noServicesAlert)
    {
        this.owner = owner;
        this.query = query;
        this.noServicesAlert = noServicesAlert;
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
        CountryForm.getSearchContext().setCountryInfo(query,code);
        CountryCodes.getInstance().saveCountryCode(code);

        if (CountryForm.getSearchContext() != null){
            UpdateManager.clearActions();
            CountryForm.getSearchContext().updateTitle();
            CountryForm.getSearchContext().setUserBusy(true);
            CountryForm.getSearchContext().handleUpdateCheck(false,
                    false);
            while ((!SearchMIDlet.isMainScreenLoaded() || !SearchMIDlet.isStarted()) 
                    && !CountryForm.waitStopped){
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                    }
            }
            if (CountryForm.waitStopped){ 
                owner.itemChanging = false;
                return;
            }
            Vector history = CountryForm.getSearchContext().getPlugins();
            if (history == null || history.size() <= 0){
                Thread pollThread;
                noServicesAlert.show();
                pollThread = new AlertPollThread(this);
                pollThread.start();
            } else {
                CountryForm.getSearchContext().updateTitle();
                CountryForm.getSearchContext().resetToMainScreen();
                owner.itemChanging = false;
            }
        }
    }

    static AlertDialog getNoServicesAlert(CountryChoiceTask task) {
        return task.noServicesAlert;
    }

    static CountryForm getOwner(CountryChoiceTask task) {
        return task.owner;
    }
}
