package unnamed;

final class AlertPollThread extends Thread {
    private final SearchTask owner;

    AlertPollThread(SearchTask owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            // Wait until the dialog is shown, then until it is hidden again.
            while (!SearchTask.getResults(owner).isShown()) {
                Thread.sleep(100L);
            }
            while (SearchTask.getResults(owner).isShown()) {
                Thread.sleep(20L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LanguageForm.getSearchContext().setSearchRunning(true);
        LanguageForm.getSearchContext().showCurrentView();
        SearchTask.getOwner(owner).itemChanging = false;
    }
}
