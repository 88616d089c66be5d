package unnamed;

/**
 * Shows the form's wait alert
 */

final class WaitAlertThread extends Thread
{
    private final LanguageForm view;

    WaitAlertThread(final LanguageForm view)
    {
        this.view = view;
    }

    public void run()
    {
		view.waitAlert.show();
    }
}
