/*
 * Applies the chosen country once the wait alert is up: it looks up and saves the code, then
 * clears pending actions and starts a new update check. When the start and main screen are ready,
 * it shows the main screen, or hands the no-services alert to an AlertPollThread.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import java.util.Vector;

// Applies the chosen country once the wait alert is shown, then returns to the main screen
// or shows the alert that the country has no services.
final class CountryChoiceTask extends Thread {
    private final CountryForm owner;
    private final String countryName;
    private final AlertDialog noServicesAlert;

    CountryChoiceTask(final CountryForm owner,
                       final String                    countryName,
                       final AlertDialog    noServicesAlert)
    {
        this.owner = owner;
        this.countryName = countryName;
        this.noServicesAlert = noServicesAlert;
    }

    public void run() {
        try {
            // Wait until the wait alert is shown
            while(!owner.waitAlert.isShown()){
                sleep (100);
            }
        }
        catch(Exception e) {}
        
        String code = CountryCodes.getInstance().getCodeByName(countryName);
        CountryForm.getSearchContext().setCountryInfo(countryName,code);
        CountryCodes.getInstance().saveCountryCode(code);

        if (CountryForm.getSearchContext() != null){
            UpdateManager.clearActions();
            CountryForm.getSearchContext().updateTitle();
            CountryForm.getSearchContext().setUserBusy(true);
            CountryForm.getSearchContext().handleUpdateCheck(false,
                    false);
            // This polls every 100 ms until both the main screen and the start are ready, and
            // gives up early if the user stopped the wait note.
            while ((!SearchMIDlet.isMainScreenLoaded() || !SearchMIDlet.isStarted()) 
                    && !CountryForm.waitStopped){
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                    }
            }
            // A stopped wait releases the form's itemChanging flag and leaves the screen as it is.
            if (CountryForm.waitStopped){ 
                owner.itemChanging = false;
                return;
            }
            Vector plugins = CountryForm.getSearchContext().getPlugins();
            if (plugins == null || plugins.size() <= 0){
                noServicesAlert.show();
                // On this branch itemChanging stays set. The poll thread gets this task and
                // reaches the alert and form through the two static accessors below.
                new AlertPollThread(this).start();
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
