/*
 * Polls every 100 ms while the screen is shown, for at most ten seconds, then zeroes its stored
 * item command hash and item hash, even if the sleep is interrupted.
 */
package unnamed;

final class ServiceSelectionItemCommandResetThread extends Thread
{
  private final ServiceSelectionScreen screen;

  ServiceSelectionItemCommandResetThread(ServiceSelectionScreen screen)
  {
    this.screen = screen;
  }

  public void run()
  {
    try {
      long maxTime = System.currentTimeMillis() + 10000;

      while(screen.isShown() && (System.currentTimeMillis() < maxTime))
        Thread.sleep(100);

    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      ServiceSelectionScreen.setLastItemCommandHash(this.screen, 0);
      ServiceSelectionScreen.setLastItemHash(screen, 0);
    }
  }
}
