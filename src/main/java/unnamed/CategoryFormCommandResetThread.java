package unnamed;

final class CategoryFormCommandResetThread extends Thread {
    private final CategoryForm owner;

    CategoryFormCommandResetThread(CategoryForm owner) {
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
            return;
        } finally {
            CategoryForm.setLastCommandHash(owner, 0);
            CategoryForm.setLastDisplayHash(owner, 0);
        }
    }
}
