package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Issues a command once the canvas is ready
 */

final class CommandDispatcher extends Thread
{
    private final ResultViewScreen canvas;
    private final Command command;

    CommandDispatcher (final ResultViewScreen canvas,
                               final Command         command)
    {
        this.canvas = canvas;
        this.command = command;
    }

    /**
     * Loops forever if ready never becomes true; any exception, including an interrupt, is only
     * printed.
     */
    public void run()
    {
    	try
        {
            // Poll every 20ms until the canvas is ready
            while (!canvas.ready)
            {
                Thread.sleep (20);
            }

            // Runs on this worker thread, not the UI thread, with null passed as the displayable.
            canvas.commandAction (command,
                                     null);
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
