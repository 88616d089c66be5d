package unnamed;

/**
 * Handles updating the screen from a background thread.
 * 
 */
final class ViewRefreshThread extends Thread {
	private final PollThread pollThread;

	ViewRefreshThread(PollThread pollThread) {
		this.pollThread = pollThread;
	}
		
	public void run() {
		
		try {
            // stop once the focused item's text has scrolled to its end
			if(!PollThread.getOwner(pollThread).getItem(PollThread.getOwner(pollThread).selectedIndex).getNode().advanceScroll()) {
				PollThread.getOwner(pollThread).waitForPreload();
        	} 

        	ItemListCanvas.setDirty(PollThread.getOwner(pollThread),true);
			PollThread.getOwner(pollThread).repaint();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}

}
