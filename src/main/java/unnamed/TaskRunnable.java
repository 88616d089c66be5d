package unnamed;

public interface TaskRunnable extends Runnable {
    public void perform();
}
