package unnamed;

/**
 * Handles updating the screen from a background thread.
 * 
 */
final class ViewRefreshThread extends Thread {
	private final PollThread view;

	ViewRefreshThread(PollThread v) {
		view = v;
	}
		
	public void run() {
		
		try {
            // reload unless the focused item's data is ready
			if(!PollThread.getOwner(view).getItem(PollThread.getOwner(view).selectedIndex).getNode().advanceScroll()) {
				PollThread.getOwner(view).waitForPreload();
        	} 

        	ItemListCanvas.setDirty(PollThread.getOwner(view),true);
			PollThread.getOwner(view).repaint();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}

}
