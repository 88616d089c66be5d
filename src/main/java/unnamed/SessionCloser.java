package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

/**
 * Session closer thread
 */

final class SessionCloser extends Thread
{
    private final ResultViewScreen canvas;

    SessionCloser(final ResultViewScreen canvas)
    {
        this.canvas = canvas;
    }

    public void run()
    {
		canvas.waitForPreload();
		int background = 0;
		if (canvas.imageLoader != null) {
			canvas.imageLoader.clear();
		}
		canvas.searchCore.clearSearchState();
		((SearchMIDlet)(canvas.searchCore)).goBack();
		canvas.reset();
		if (canvas.resultProvider == null) {
			canvas.searchPlugin.resetUrls();
		}
		ResultViewScreen.navigating = false;
    }
}
