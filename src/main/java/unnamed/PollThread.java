/*
 * Starts a ViewRefreshThread roughly every 20 ms while the owning canvas is displayed, not waiting
 * and has a selection, then clears its loading flag.
 */
package unnamed;

final class PollThread extends Thread
{
  private final ItemListCanvas owner;

  PollThread(ItemListCanvas owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    while((owner.isDisplayed()) && (!ItemListCanvas.isWaiting(owner))
        && (owner.selectedIndex != -1))
    {
      try {
        (new ViewRefreshThread(this)).start();

        Thread.sleep(20);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }



    ItemListCanvas.setLoading(owner, false);
  }

  static ItemListCanvas getOwner(PollThread thread)
  {
    return thread.owner;
  }
}
