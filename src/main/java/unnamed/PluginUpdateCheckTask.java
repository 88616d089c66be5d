/*
 * Runs one plugin update check on the callback, passing the automatic flag, then clears the shared
 * UpdateManager.running flag; cancel does nothing.
 */
package unnamed;

class PluginUpdateCheckTask implements CancellableTask {
    private boolean automatic = false;

    private Callback target;

    public PluginUpdateCheckTask(boolean automatic, Callback target) {
        this.automatic = automatic;
        this.target = target;
    }

    public void run() {
        target.checkPluginUpdates(automatic);
        UpdateManager.running = false;
    }

    public void cancel() {
    }

}
