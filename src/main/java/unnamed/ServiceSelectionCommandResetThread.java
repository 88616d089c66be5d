/*
 * Once started, polls every 100 ms until the screen is hidden or ten seconds pass, then zeroes its
 * stored command and displayable hashes from the finally block.
 */
package unnamed;

final class ServiceSelectionCommandResetThread extends Thread {
	private final ServiceSelectionScreen screen;
	
	ServiceSelectionCommandResetThread(ServiceSelectionScreen screen) {
		this.screen = screen;
	}
	
	public void run() {
		try {
			// Wait while the screen is shown, at most ten seconds.
			
			long timeout = System.currentTimeMillis() + 10*1000;
		
			// isShown is tested before the deadline, so a screen that is already hidden ends the
			// wait at once.
			while (screen.isShown()) {
				if (System.currentTimeMillis() < timeout) {
					Thread.sleep(100);
				} else {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Reset fields
			ServiceSelectionScreen.setLastCommandHash(screen, 0);
			ServiceSelectionScreen.setLastDisplayableHash(screen, 0);
		}
	}
}
