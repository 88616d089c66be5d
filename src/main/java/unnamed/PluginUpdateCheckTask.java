package unnamed;

class PluginUpdateCheckTask implements CancellableTask {
    private boolean flag = false;

    private Callback target;

    public PluginUpdateCheckTask(boolean flag, Callback target) {
        this.flag = flag;
        this.target = target;
    }

    public void run() {
        target.checkPluginUpdates(flag);
        UpdateManager.running = false;
    }

    public void cancel() {
    }

}
