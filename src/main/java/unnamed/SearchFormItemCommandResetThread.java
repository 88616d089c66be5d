package unnamed;

/**
 * Waits while the search form is shown, at most ten seconds, then clears its
 * last item command so that the same item command is accepted again.
 */
final class SearchFormItemCommandResetThread extends Thread {
    private final SearchForm form;

    SearchFormItemCommandResetThread(SearchForm form) {
        this.form = form;
    }

    public void run() {
        try {
            long deadline = System.currentTimeMillis() + 10000L;
            // Checked every 100 ms, so the reset comes at most about 100 ms after the form is
            // hidden.
            while (form.isShown() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so the item hashes are reset even after an interruption and the same
            // item command goes through again.
            SearchForm.setLastItemCommandHash(form, 0);
            SearchForm.setLastItemHash(form, 0);
        }
    }
}
