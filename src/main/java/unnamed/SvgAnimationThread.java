/*
 * Advances the shared SVG root's time by 0.04 s every 40 ms and repaints the view until the root
 * is gone or its time in milliseconds reaches the stored timestamp; it then clears both shared
 * values.
 */
package unnamed;

/**
 * Timer thread that drives the SVG animation by advancing
 * the SVG root element's current time at ~25 fps.
 */
final class SvgAnimationThread extends Thread {

    private final MainScreen view;

    SvgAnimationThread(MainScreen view) {
        this.view = view;
    }

    public void run() {
        try {
            while (MainScreen.getSvgRoot() != null
                    && MainScreen.getSvgRoot().getCurrentTime() * 1000.0F
                    < MainScreen.getSvgTimestamp()) {

                Thread.sleep(40L);

                // The root may have been set to null by another thread during the sleep.
                if (MainScreen.getSvgRoot() != null) {
                    MainScreen.getSvgRoot().setCurrentTime(
                            MainScreen.getSvgRoot().getCurrentTime() + 0.04F);
                    view.repaint();
                }
            }

            MainScreen.setSvgRoot(null);
            MainScreen.setSvgTimestamp(-1L);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
