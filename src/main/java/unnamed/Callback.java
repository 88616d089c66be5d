package unnamed;

/**
 * Runs the plugin update check, started in the background by UpdateManager.startBackgroundCheck.
 */
public interface Callback {

    /**
     * Called on the thread UpdateManager.startBackgroundCheck starts, not the UI thread.
     */
    public void checkPluginUpdates(boolean automatic);
}
