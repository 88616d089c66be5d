/*
 * Runs one page fetch for a SearchManager on its own thread. It computes the start index from the
 * manager's offset and counters, calls the worker's search, and passes each result to the
 * listener. It then writes the new totals back and reports whether more results follow.
 * Cancellation is a flag checked at several points, and cancelling also stops the worker and
 * removes it from the manager.
 */
package com.nokia.mid.appl.search.plugins;

import unnamed.CancellableTask;

class SearchTask implements CancellableTask
{

	private final SearchManager manager;

	private boolean cancelled;

	/** search direction */
	boolean forward;


	public SearchTask(SearchManager manager, boolean forward, boolean refresh)
	{
		this.manager = manager;
		this.forward = false;
		cancelled = false;

		this.forward = forward;
	}


	/**
	 * Run task.
	 */
	public void run()
	{
		try
		{
			System.gc();
			int startIndex;

			// For example, offset 10 with fetchedCount 10 gives 20 going forward, and offset 20
			// with skippedCount 10 gives 10 going back.
			if (SearchManager.readForward(manager))
			{
				startIndex = SearchManager.readOffset(manager) + manager.getFetchedCount(); // Move to the next page, increase offset by the count of fetched results.
			}
			else
			{
				startIndex = SearchManager.readOffset(manager) - manager.getSkippedCount(); // Move one page down.
			}

			// Page 1 or lower always starts at 0, as does any negative start.
			if (startIndex < 0 || SearchManager.readPageNumber(manager) <= 1)
			{
				startIndex = 0;
			}

			SearchResults result = SearchManager.readWorker(manager).search(SearchManager.readKeyword(manager), startIndex, SearchManager.readPageNumber(manager), SearchManager.readListener(manager));

			if (result != null)
			{
				for (int i = 0; i < result.getItemCount(); i++)
				{
					// Checked before each item, so delivery stops partway through a page.
					if (cancelled)
					{
						SearchManager.readListener(manager).onSearchCancelled();
						return;
					}

					SearchManager.readListener(manager).onResultReceived(result.getItem(i));
				}
			}

			if (cancelled)
			{
				// Undoes the page step made by startSearch, since no page was completed.
				adjustPageNumber(SearchManager.readForward(manager));
				return;
			}

			if (result == null)
			{
				SearchManager.readListener(manager).updateResults(null, false);
				return;
			}


			SearchManager.writeTotalResults(manager, result.getTotal());
			SearchManager.writeResultsPerPage(manager, result.getResultsPerPage());
			// The old offset is kept so it can be put back if the search is cancelled below.
			int offset = SearchManager.readOffset(manager);
			SearchManager.writeOffset(manager, result.getFirstResultPosition());

			if (SearchManager.readForward(manager))
			{
				// Going forward, the previous page's size becomes the step back; going backward,
				// skippedCount is left as it was.
				SearchManager.writeSkippedCount(manager, SearchManager.readFetchedCount(manager));
			}

			SearchManager.writeFetchedCount(manager, SearchManager.readResultsPerPage(manager));


			if (cancelled)
			{
				SearchManager.writeOffset(manager, offset);
				adjustPageNumber(SearchManager.readForward(manager));
				SearchManager.readListener(manager).onSearchCancelled();
				return;
			}

			// For example, offset 11, 10 per page, firstIndex 1 and a total of 25 give 20 < 25, so
			// more results remain.
			boolean hasMore = SearchManager.readOffset(manager) + SearchManager.readResultsPerPage(manager) - SearchManager.readFirstIndex(manager) < SearchManager.readTotalResults(manager);
			SearchManager.readListener(manager).updateResults(result, hasMore); // Finish search.
		}
		catch (Throwable t)
		{
			t.printStackTrace();

			return;
		}
	}


	/**
	 * Reverses the increment or decrement of pageNumber made by startSearch.
	 */
	private void adjustPageNumber(boolean forward)
	{
		if (forward)
		{
			SearchManager.writePageNumber(manager, SearchManager.readPageNumber(manager) - 1);
		}
		else
		{
			SearchManager.writePageNumber(manager, SearchManager.readPageNumber(manager) + 1);
		}
	}


	public void cancel()
	{
		cancelled = true;
		// Clearing the manager's worker makes the next startSearch create a new executor.
		if (SearchManager.readWorker(manager) != null)
		{
			SearchManager.readWorker(manager).cancel();
			SearchManager.writeWorker(manager, null);
		}
	}
}
