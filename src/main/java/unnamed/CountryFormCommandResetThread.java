package unnamed;

/**
 * Clears the form's last command state once it is hidden or ten seconds have passed
 */
final class CountryFormCommandResetThread extends Thread
{
    private final CountryForm display;

    CountryFormCommandResetThread(final CountryForm display)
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
        	CountryForm.setLastCommandHash(display, 0);
        	CountryForm.setLastDisplayableHash(display, 0);
        }
    }
}
