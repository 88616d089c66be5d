/*
 * Runs a command on a SearchResultView from a background thread, polling every 20 ms until its
 * result provider reports ready, then calling commandAction with a null displayable.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CommandDispatchThread extends Thread {
	private final SearchResultView screen;
	private final Command command;
	
	CommandDispatchThread(SearchResultView screen, Command command) {
		this.screen = screen;
		this.command = command;
	}

	public void run() {
		
		try {
			// wait for the screen to be ready for commands
			while (!((ResultViewScreen)screen.resultProvider).ready) {
				Thread.sleep(20);
			}
			
			screen.commandAction(command, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
