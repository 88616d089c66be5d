package unnamed;

/**
 * Runs the screen's navigator task on a separate thread
 * 
 */
final class ScreenTaskThread extends Thread {
	private final SearchResultView screen;

	ScreenTaskThread(SearchResultView r) {
		screen = r;
	}

	public void run() {
		screen.navigator.run();
	}
}
