package unnamed;

final class ScreenTaskRunner extends Thread {
	private final SearchResultView screen;

	ScreenTaskRunner(SearchResultView r) {
		screen = r;
	}

	public void run() {
		screen.navigator.run();
	}
}
