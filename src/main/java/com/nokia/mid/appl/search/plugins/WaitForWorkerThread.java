package com.nokia.mid.appl.search.plugins;

/**
 * Waits until the search worker has no pending URL.
 */
final class WaitForWorkerThread extends Thread
{

	private final SearchExecutor executor;


	WaitForWorkerThread(SearchExecutor executor)
	{
		this.executor = executor;
	}


	public void run()
	{
		try
		{
			// Polls every 100 ms with no timeout, so the thread runs for as long as a URL stays
			// pending.
			while (SearchExecutor.getPendingUrl(executor) != null)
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
