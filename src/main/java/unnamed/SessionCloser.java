/*
 * Tears down a result view session off the UI thread, after any preload finishes, and resets
 * plugin URLs only when no result provider is set.
 */
package unnamed;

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
		if (canvas.imageLoader != null) {
			canvas.imageLoader.clear();
		}
		canvas.searchCore.clearSearchState();
		canvas.searchCore.goBack();
		canvas.reset();
		if (canvas.resultProvider == null) {
			canvas.searchPlugin.resetUrls();
		}
		ResultViewScreen.closing = false;
    }
}
