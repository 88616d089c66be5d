package unnamed;

/**
 * Runs the screen's imageLoader task on a separate thread
 * 
 */
final class ImageLoaderThread extends Thread {
	private final SearchResultView screen;

	ImageLoaderThread(SearchResultView screen) {
		this.screen = screen;
	}

	public void run() {
		// Calls run() directly in this thread, so imageLoader must be set before start().
		screen.imageLoader.run();
	}
}
