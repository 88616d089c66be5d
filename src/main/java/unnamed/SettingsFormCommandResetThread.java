/*
 * Polls every 100 ms while the settings form is shown, for at most ten seconds, then zeroes the
 * form's stored command and displayable hashes.
 */
package unnamed;

final class SettingsFormCommandResetThread extends Thread {
    private final SettingsForm form;

    SettingsFormCommandResetThread(SettingsForm form) {
        this.form = form;
    }

    public void run() {
        try {
            long deadline = System.currentTimeMillis() + 10000L;
            while (this.form.isShown() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs after this return, so an interrupted wait also clears
            // both hashes.
            return;
        } finally {
            //Reset these so selections can be made again
            SettingsForm.setLastCommandHash(this.form, 0);
            SettingsForm.setLastDisplayableHash(this.form, 0);
        }
    }
}
