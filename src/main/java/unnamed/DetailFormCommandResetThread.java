package unnamed;

final class DetailFormCommandResetThread extends Thread {
    private final DetailForm form;

    DetailFormCommandResetThread(DetailForm form) {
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
            return;
        } finally {
            //Reset these so selections can be made again
            DetailForm.setLastCommandHash(this.form, 0);
            DetailForm.setLastDisplayableHash(this.form, 0);
        }
    }
}
