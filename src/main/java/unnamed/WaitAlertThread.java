/*
 * When started, calls show() on the given CountryForm's waitAlert from its own thread.
 */
package unnamed;

/**
 * Shows the form's wait alert
 */

final class WaitAlertThread extends Thread
{
    private final CountryForm view;

    WaitAlertThread(final CountryForm view)
    {
        this.view = view;
    }

    public void run()
    {
		view.waitAlert.show();
    }
}
