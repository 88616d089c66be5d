package unnamed;

/**
 * Waits up to ten seconds while the view is shown,
 * then resets the view's stored hashes.
 */
final class MainScreenItemCommandResetThread extends Thread {

    private final MainScreen view;

    MainScreenItemCommandResetThread(MainScreen view) {
        this.view = view;
    }

    public void run() {
        try {
            // Polls every 100 ms and gives up after 10 seconds even if the view is still shown.
            long timeout = System.currentTimeMillis() + 10000L;

            while (view.isShown()
                    && System.currentTimeMillis() < timeout) {
                Thread.sleep(100L);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs on every exit (hidden view, timeout or interrupt), so both hashes are always
            // cleared.
            MainScreen.setLastItemCommandHash(view, 0);
            MainScreen.setLastItemHash(view, 0);
        }
    }
}
