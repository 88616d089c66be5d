package unnamed;

final class ServiceSelectionCommandResetThread extends Thread {
	private final ServiceSelectionScreen display;
	
	ServiceSelectionCommandResetThread(ServiceSelectionScreen display) {
		this.display = display;
	}
	
	public void run() {
		try {
			// Wait while the display is shown, at most ten seconds.
			
			long timeout = System.currentTimeMillis() + 10*1000;
		
			while (display.isShown()) {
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
			ServiceSelectionScreen.setLastCommandHash(display, 0);
			ServiceSelectionScreen.setLastDisplayableHash(display, 0);
		}
	}
}
