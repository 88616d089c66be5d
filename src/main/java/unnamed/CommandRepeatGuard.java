package unnamed;

/**
 * Command repeat guard thread: clears the view's last command while it stays shown
 * at most 5 seconds, so that the same command is accepted again.
 */

final class CommandRepeatGuard extends Thread
{
    private final SearchResultView view;

    CommandRepeatGuard(final SearchResultView view)
    {
        this.view = view;
    }

    public void run()
    {
        try
        {
            final long stopTime = System.currentTimeMillis() + 5000;

            while (view.isShown()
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
        	SearchResultView.setLastCommandHash(view, 0);
        	SearchResultView.setLastDisplayHash(view, 0);
        }
    }
}
