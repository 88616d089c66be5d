package unnamed;

/**
 * Clears the form's last command state once it is hidden or ten seconds have passed
 */
final class CountryFormCommandResetThread extends Thread
{
    /**
     * Kept so the reset can clear the duplicate-command guard of this particular form.
     */
    private final CountryForm form;

    CountryFormCommandResetThread(final CountryForm form)
    {
        this.form = form;
    }

    public void run()
    {
    	try
        {
            long stopTime = System.currentTimeMillis()
                + 10000;

            // Polls every 100 ms while the form is shown, for at most ten seconds.
            while (form.isShown()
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
        	// In finally so the guard is cleared even if the wait throws; zeroing lets the same
        	// command through again.
        	CountryForm.setLastCommandHash(form, 0);
        	CountryForm.setLastDisplayableHash(form, 0);
        }
    }
}
