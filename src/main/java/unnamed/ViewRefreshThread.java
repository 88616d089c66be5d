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
			if(!view.getOwner().getItem(view.getOwner().focusIndex).getData().isReady()) {
				view.getOwner().reload();
        	} 

        	ItemListCanvas.setDirty(view.getOwner(),true);
			view.getOwner().repaint();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}

}
