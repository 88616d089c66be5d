package unnamed;

final class ResetThread extends Thread {
    private final AlertDialog task;
    private final SelectionTask owner;

    ResetThread(SelectionTask owner, AlertDialog task) {
        this.owner = owner;
        this.task = task;
    }

    public void run() {
        try {
            while (!this.task.isShown()) {
                Thread.sleep(100L);
            }
            while (this.task.isShown()) {
                Thread.sleep(20L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CountryForm.getSearchContext().showCurrentView();
        SelectionTask.getOwner(this.owner).itemChanging = false;
    }
}
