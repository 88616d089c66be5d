package unnamed;

/**
 * Clears the form's last command state once it is hidden or ten seconds have passed
 */
final class LanguageFormCommandResetThread extends Thread
{
    private final LanguageForm display;

    LanguageFormCommandResetThread(final LanguageForm display)
    {
        this.display = display;
    }

    public void run()
    {
    	try
        {
            long stopTime = System.currentTimeMillis()
                + 10000;

            while (display.isShown()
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
        	LanguageForm.setLastCommandHash(display, 0);
        	LanguageForm.setLastDisplayableHash(display, 0);
        }
    }
}
