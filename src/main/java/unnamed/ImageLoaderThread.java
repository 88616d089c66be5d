package unnamed;

/**
 * Runs the screen's navigator task on a separate thread
 * 
 */
final class ImageLoaderThread extends Thread {
	private final SearchResultView screen;

	ImageLoaderThread(SearchResultView r) {
		screen = r;
	}

	public void run() {
		screen.navigator.run();
	}
}
