/*
 * A thread that sleeps for a fixed delay, then calls TextItem.setScrolling with false for its
 * owner item.
 */
package unnamed;

final class DelayedResetTask extends Thread {
    private final long delayMillis;
    private final TextItem owner;

    DelayedResetTask(TextItem owner, long delayMillis) {
        this.owner = owner;
        this.delayMillis = delayMillis;
    }

    public void run() {
        try {
            Thread.sleep(delayMillis);
            TextItem.setScrolling(owner, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
