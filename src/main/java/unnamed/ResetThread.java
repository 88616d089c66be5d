/*
 * Waits, polling every 100 ms, for the alert to appear, then every 20 ms until it is dismissed. It
 * then asks the search context to show its current view and clears the owner's itemChanging flag.
 * An interrupted sleep still reaches these last two steps.
 */
package unnamed;

final class ResetThread extends Thread {
    private final AlertDialog alert;
    private final SelectionTask owner;

    ResetThread(SelectionTask owner, AlertDialog alert) {
        this.owner = owner;
        this.alert = alert;
    }

    public void run() {
        try {
            while (!this.alert.isShown()) {
                Thread.sleep(100L);
            }
            while (this.alert.isShown()) {
                Thread.sleep(20L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CountryForm.getSearchContext().showCurrentView();
        SelectionTask.getOwner(this.owner).itemChanging = false;
    }
}
