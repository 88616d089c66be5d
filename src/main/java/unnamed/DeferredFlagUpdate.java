package unnamed;

class DeferredFlagUpdate implements TaskRunnable {
    private boolean flag = false;

    private Callback target;

    public DeferredFlagUpdate(boolean flag, Callback target) {
        this.flag = flag;
        this.target = target;
    }

    public void run() {
        target.checkPluginUpdates(flag);
        UpdateManager.running = false;
    }

    public void perform() {
    }

}
