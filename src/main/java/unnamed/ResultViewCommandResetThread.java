/*
 * Polls the canvas every 100 ms, and the finally block zeroes both stored hashes, so the reset
 * also happens when the sleep is interrupted.
 */
package unnamed;

/**
 * Clears the view's last command once it is hidden or five seconds have passed

 */

final class ResultViewCommandResetThread extends Thread
{
    private final ResultViewScreen canvas;

    ResultViewCommandResetThread(final ResultViewScreen canvas)
    {
        this.canvas = canvas;
    }

    public void run()
    {
        try
        {
            final long stopTime = System.currentTimeMillis() + 5000;

            // isShown is checked first, so a canvas that is already hidden is reset at once,
            // without sleeping.
            while (canvas.isShown()
                && (System.currentTimeMillis() < stopTime))
            {
                Thread.sleep (100);
            }
        }

        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        finally
        {
        	ResultViewScreen.setLastCommandHash(canvas, 0);
        	ResultViewScreen.setLastDisplayableHash(canvas, 0);
        }
    }
}
