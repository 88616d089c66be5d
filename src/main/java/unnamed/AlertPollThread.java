/*
 * Waits for the owning task's no-services alert to appear and then close, polling every 100 ms and
 * then every 20 ms. It then marks the search context busy, shows the current view and clears
 * itemChanging, even after an exception.
 */
package unnamed;

final class AlertPollThread extends Thread {
    private final CountryChoiceTask owner;

    AlertPollThread(CountryChoiceTask owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            // Wait until the dialog is shown, then until it is hidden again.
            while (!CountryChoiceTask.getNoServicesAlert(owner).isShown()) {
                Thread.sleep(100L);
            }
            while (CountryChoiceTask.getNoServicesAlert(owner).isShown()) {
                Thread.sleep(20L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CountryForm.getSearchContext().setUserBusy(true);
        CountryForm.getSearchContext().showCurrentView();
        CountryChoiceTask.getOwner(owner).itemChanging = false;
    }
}
