/*
 * A Runnable that also offers cancel() to whoever holds it.
 */
package unnamed;

public interface CancellableTask extends Runnable {
    public void cancel();
}
