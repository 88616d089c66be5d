package unnamed;

class PluginUpdateCheckTask implements CancellableTask {
    private boolean fromSearch = false;

    private Callback target;

    public PluginUpdateCheckTask(boolean fromSearch, Callback target) {
        this.fromSearch = fromSearch;
        this.target = target;
    }

    public void run() {
        target.checkPluginUpdates(fromSearch);
        UpdateManager.running = false;
    }

    public void cancel() {
    }

}
