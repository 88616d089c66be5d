package unnamed;

import org.w3c.dom.svg.SVGSVGElement;

/**
 * Timer thread that drives the SVG animation by advancing
 * the SVG root element's current time at ~25 fps.
 */
final class SvgAnimationThread extends Thread {

    private final SearchResultsScreen view;

    SvgAnimationThread(SearchResultsScreen view) {
        this.view = view;
    }

    public void run() {
        try {
            while (SearchResultsScreen.getSvgRoot() != null
                    && SearchResultsScreen.getSvgRoot().getCurrentTime() * 1000.0F
                    < SearchResultsScreen.getSvgTimestamp()) {

                Thread.sleep(40L);

                if (SearchResultsScreen.getSvgRoot() != null) {
                    SearchResultsScreen.getSvgRoot().setCurrentTime(
                            SearchResultsScreen.getSvgRoot().getCurrentTime() + 0.04F);
                    view.repaint();
                }
            }

            SearchResultsScreen.setSvgRoot((SVGSVGElement) null);
            SearchResultsScreen.setSvgTimestamp(-1L);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
