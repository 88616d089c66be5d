package com.nokia.mid.appl.search.plugins;

/**
 * Waits until the search worker has no pending query.
 */
final class WaitForWorkerThread extends Thread
{

	private final SearchExecutor manager;


	WaitForWorkerThread(SearchExecutor manager)
	{
		this.manager = manager;
	}


	public void run()
	{
		try
		{
			while (SearchExecutor.getPendingUrl(manager) != null)
			{
				Thread.sleep(100);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
