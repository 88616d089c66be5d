package unnamed;

/**
 * Shows the form's wait alert
 */

final class ViewRefresher extends Thread
{
    private final LanguageForm view;

    ViewRefresher(final LanguageForm view)
    {
        this.view = view;
    }

    public void run()
    {
		view.waitAlert.show();
    }
}
