package unnamed;

/**
 * Waits while the search form is shown, at most ten seconds, then clears its
 * last command so that the same command is accepted again.
 */
final class SearchFormCommandResetThread extends Thread {
    private final SearchForm form;

    SearchFormCommandResetThread(SearchForm form) {
        this.form = form;
    }

    public void run() {
        try {
            long deadline = System.currentTimeMillis() + 10000L;
            // Polls every 100 ms and stops as soon as the form is hidden or ten seconds have
            // passed.
            while (form.isShown() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the same command is accepted again even if the wait throws.
            SearchForm.setLastCommandHash(form, 0);
            SearchForm.setLastDisplayableHash(form, 0);
        }
    }
}
