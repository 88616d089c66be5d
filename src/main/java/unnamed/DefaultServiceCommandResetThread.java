/*
 * Clears the service screen's last command and displayable hashes once the screen is hidden or ten
 * seconds pass, so a repeated command is accepted again.
 */
package unnamed;

final class DefaultServiceCommandResetThread extends Thread {
    private final DefaultServiceScreen owner;

    DefaultServiceCommandResetThread(DefaultServiceScreen owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            long deadline = System.currentTimeMillis() + 10000L;
            // Wait while the form is shown, for at most ten seconds.
            while (owner.isShown() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs after this return, so both hashes are reset whether the
            // wait ends normally or fails.
            return;
        } finally {
            DefaultServiceScreen.setLastCommandHash(owner, 0);
            DefaultServiceScreen.setLastDisplayHash(owner, 0);
        }
    }
}
