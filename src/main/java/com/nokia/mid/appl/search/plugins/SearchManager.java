/*
 * Tracks the paging state for one search keyword and runs each page fetch on a new thread through
 * a SearchTask. The task reads and writes this class's private counters through the package-level
 * static accessors at the end of the class. startSearch moves pageNumber one step before the
 * thread starts. After the fetch, the task stores the total, page size, offset and fetched/skipped
 * counts, or on cancellation puts the page number back. State can be kept in a record store with
 * saveState and loadState, or copied in memory with createSnapshot and restoreSnapshot.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import com.nokia.mid.appl.search.SearchListener;

import unnamed.ByteReader;
import unnamed.ByteWriter;
import unnamed.RecordStoreHelper;
import unnamed.CancellableTask;

public class SearchManager
{
	/** How many results fetched */
	private int fetchedCount;


	/** How many results skipped */
	private int skippedCount;


	private String previousKeyword;

	/**
	 * Starts at -1. It is added to the values given to setBeginIndex and setEndIndex, and
	 * subtracted in the task's more-results test.
	 */
	private int firstIndex;

	/**
	 * Holds -1 before any search and 0 after reset; each completed fetch then sets it to the total
	 * reported by the results.
	 */
	private int totalResults;

	private int resultsPerPage;

	/**
	 * Position of the current page's first result as reported by the results. The next forward
	 * request starts at offset plus fetchedCount, and a backward one at offset minus skippedCount.
	 */
	private int offset;

	/** search direction */
	private boolean forward;

	/** Whether the search is a refresh of the current results. */
	private boolean refreshing;

	/** Current page number */
	private int pageNumber;


	/** Search worker. */
	private SearchExecutor worker;
	/**
	 * Created by the first startSearch and reused by later calls until cancel clears it.
	 */
	private CancellableTask task;

	/** First ranks of the next page (begin) and of the previous page (end) */
	private int beginIndex;
	private int endIndex;

	/** Rank the current page's results are numbered from */
	private int firstRank;

	/** Search keyword */
	private String keyword;

	/** Told of the search progress and results (the MIDlet) */
	private final SearchListener listener;

	public SearchManager(SearchListener listener)
	{
		pageNumber = 0;
		firstIndex = -1;
		totalResults = -1;
		resultsPerPage = -1;
		offset = -1;
		forward = true;
		fetchedCount = 0;
		previousKeyword = null;
		worker = null;
		beginIndex = endIndex = 0;
		this.listener = listener;
		firstRank = 0;
	}


	public void setFirstRank(int rank)
	{
		firstRank = rank;
	}


	public int getFirstRank()
	{
		return firstRank;
	}


	public void setBeginIndex(int i)
	{
		// Stored relative to firstIndex, so call setFirstIndex first; for example firstIndex 1 and
		// i 10 give 11.
		beginIndex = i + firstIndex;
	}


	public void setEndIndex(int i)
	{
		endIndex = i + firstIndex;
	}


	public int getBeginIndex()
	{
		return beginIndex;
	}


	public int getEndIndex()
	{
		return endIndex;
	}

	public int getFetchedCount()
	{
		return fetchedCount;
	}

	public int getSkippedCount()
	{
		return skippedCount;
	}

	public void setFirstIndex(int i)
	{
		firstIndex = i;
	}

	/**
	 * Initiate the search.
	 */
	public void startSearch(boolean forward, boolean refresh)
	{
		// Holding the lock keeps concurrent callers from both creating a worker or a task.
		synchronized (this)
		{
			if (keyword == null)
			{
				throw new IllegalStateException("keyword missing");
			}

			if (worker == null)
			{
				// The executor is bound to the plugin that is current when it is created. It is
				// kept until reset or a cancel clears it, so a plugin change takes effect only
				// after one of those.
				worker = new SearchExecutor(this, listener.getCurrentPlugin());
			}

			this.forward = forward;
			this.refreshing = refresh;

			if (task == null)
			{
				// The task reads the search direction from this manager while it runs, so the
				// forward flag set above governs every run of a reused task.
				task = new SearchTask(this, forward, refresh);
			}


			// Stepped before the thread starts so the task sees the new page; for example, a
			// forward search from 0 requests page 1.
			if (forward)
			{
				pageNumber++; // Next

			}
			else
			{
				pageNumber--; // Prev
			}

			(new Thread(task)).start();
		}
	}



	public boolean isForward()
	{
		return forward;
	}


	public int getFirstIndex()
	{
		return firstIndex;
	}


	public boolean isFirstPage()
	{
		// True before the first page and on page 1. The task likewise restarts from index 0
		// whenever pageNumber is 1 or less.
		return pageNumber <= 1;
	}


	public int getPageNumber()
	{
		return pageNumber;
	}


	/**
	 * Get the keyword use for this search.
	 *
	 * @return keyword Keyword used for searching.
	 */
	public String getKeyword()
	{
		return keyword;
	}


	/**
	 * Set the keyword use for this search.
	 *
	 * @param keyword Keyword used for searching.
	 */
	public void setKeyword(String keyword)
	{
		this.keyword = keyword;
	}


	/**
	 * Resets the search state.
	 */
	public void reset()
	{
		// Unlike the constructor, counters go to 0 rather than -1. Dropping the worker makes the
		// next startSearch build one for the listener's current plugin. The task and firstRank are
		// kept.
		firstIndex = -1;
		beginIndex = endIndex = 0;
		pageNumber = 0;

		forward = true;
		totalResults = 0;
		resultsPerPage = 0;
		skippedCount = 0;
		offset = 0;
		keyword = null;
		previousKeyword = null;
		worker = null;
		fetchedCount = 0;
	}


	/**
	 * Cancels the running search task.
	 */
	public void cancel()
	{
		// Dropping the task makes the next startSearch create a fresh one whose cancelled flag is
		// clear.
		if (task != null)
			task.cancel();
		task = null;
	}


	public void setTotalResults(int i)
	{
		totalResults = i;
	}


	public void setResultsPerPage(int i)
	{
		resultsPerPage = i;
	}


	public int getOffset()
	{
		return offset;
	}


	public int getResultsPerPage()
	{
		return resultsPerPage;
	}


	public int getTotalResults()
	{
		return totalResults;
	}

	private static final String RECORD_STORE_SEARCHMANAGER_STATE = "searchmanager_state";

	/**
	 * Stores the search state in the record store.
	 */
	public void saveState()
	{
		RecordStoreHelper recordStore = new RecordStoreHelper();

		// The old store is deleted first, so the store then holds only this one record.
		if (RecordStoreHelper.storeExists(RECORD_STORE_SEARCHMANAGER_STATE))
		{
			recordStore.deleteStore(RECORD_STORE_SEARCHMANAGER_STATE);
		}

		ByteWriter writer = new ByteWriter();
		DataOutputStream dos = writer.open();
		try
		{
			// The field order here must match loadState exactly. The keyword must be non-null:
			// writeUTF throws on null, the catch logs the exception, and no record is added.
			dos.writeInt(getFirstRank());
			dos.writeInt(getFirstIndex());
			dos.writeInt(getOffset());
			dos.writeBoolean(isForward());
			dos.writeBoolean(isRefreshing());
			dos.writeUTF(getKeyword());
			dos.writeInt(getBeginIndex());
			dos.writeInt(getPageNumber());
			dos.writeInt(getEndIndex());
			dos.writeInt(getSkippedCount());
			dos.writeInt(getFetchedCount());
			dos.writeInt(getResultsPerPage());
			dos.writeInt(getTotalResults());

			recordStore.addRecord(RECORD_STORE_SEARCHMANAGER_STATE, writer.toByteArray(), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			writer.close();
		}
	}

	/**
	 * Restores the search state from the record store and removes the stored copy.
	 */
	public void loadState()
	{
		RecordStoreHelper recordStore = new RecordStoreHelper();
		// Null when nothing was saved, in which case the state stays unchanged.
		Vector elements = recordStore.getAllRecordsByIndex(RECORD_STORE_SEARCHMANAGER_STATE);
		if (elements == null)
		{
			return;
		}

		ByteReader reader = new ByteReader();
		try
		{
			// Only the first record is read.
			DataInputStream dis = reader.open((byte[]) elements.elementAt(0));
			// If reading fails midway, the fields read before the failure keep their new values.
			firstRank = dis.readInt();
			firstIndex = dis.readInt();
			offset = dis.readInt();
			forward = dis.readBoolean();
			refreshing = dis.readBoolean();
			keyword = dis.readUTF();
			beginIndex = dis.readInt();
			pageNumber = dis.readInt();
			endIndex = dis.readInt();
			skippedCount = dis.readInt();
			fetchedCount = dis.readInt();
			resultsPerPage = dis.readInt();
			totalResults = dis.readInt();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			reader.close();
		}

		// Deleted after reading, so a saved state is restored only once.
		if (RecordStoreHelper.storeExists(RECORD_STORE_SEARCHMANAGER_STATE))
		{
			recordStore.deleteStore(RECORD_STORE_SEARCHMANAGER_STATE);
		}
	}


	public SearchSnapshot createSnapshot()
	{
		// Copies every counter and the keyword, but not forward or refreshing.
		SearchSnapshot state = new SearchSnapshot(this);

		state.firstRank = firstRank;
		state.firstIndex = firstIndex;
		state.offset = offset;
		state.keyword = keyword;
		state.beginIndex = beginIndex;
		state.pageNumber = pageNumber;
		state.endIndex = endIndex;
		state.skippedCount = skippedCount;
		state.fetchedCount = fetchedCount;
		state.resultsPerPage = resultsPerPage;
		state.totalResults = totalResults;

		return state;
	}


	public void restoreSnapshot(Object snapshot)
	{
		try
		{
			// A non-SearchSnapshot argument throws on the cast, and a null argument throws on the
			// first field read. Both happen before any field changes, so the empty catch leaves
			// the state as it was.
			SearchSnapshot state = (SearchSnapshot) snapshot;

			firstRank = state.firstRank;
			firstIndex = state.firstIndex;
			offset = state.offset;
			keyword = state.keyword;
			beginIndex = state.beginIndex;
			pageNumber = state.pageNumber;
			endIndex = state.endIndex;
			skippedCount = state.skippedCount;
			fetchedCount = state.fetchedCount;
			resultsPerPage = state.resultsPerPage;
			totalResults = state.totalResults;
		}
		catch (Exception e)
		{
		}
	}


	public static void deleteState()
	{
		//if record store exists - remove it
		if (RecordStoreHelper.storeExists(RECORD_STORE_SEARCHMANAGER_STATE))
		{
			new RecordStoreHelper().deleteStore(RECORD_STORE_SEARCHMANAGER_STATE);
		}
	}


	public boolean isRefreshing()
	{
		return refreshing;
	}

	/**
	 * Package-level accessors that let SearchTask read and write the private fields; each write
	 * returns the value it stored.
	 */
	static boolean readForward(SearchManager manager)
	{
		return manager.forward;
	}

	static int readOffset(SearchManager manager)
	{
		return manager.offset;
	}

	static int readPageNumber(SearchManager manager)
	{
		return manager.pageNumber;
	}

	static String readKeyword(SearchManager manager)
	{
		return manager.keyword;
	}

	static SearchListener readListener(SearchManager manager)
	{
		return manager.listener;
	}

	static SearchExecutor readWorker(SearchManager manager)
	{
		return manager.worker;
	}

	static int writeTotalResults(SearchManager manager, int totalResults)
	{
		manager.totalResults = totalResults;
		return totalResults;
	}

	static int writeResultsPerPage(SearchManager manager, int resultsPerPage)
	{
		manager.resultsPerPage = resultsPerPage;
		return resultsPerPage;
	}

	static int writeOffset(SearchManager manager, int offset)
	{
		manager.offset = offset;
		return offset;
	}

	static int writeSkippedCount(SearchManager manager, int skippedCount)
	{
		manager.skippedCount = skippedCount;
		return skippedCount;
	}

	static int readFetchedCount(SearchManager manager)
	{
		return manager.fetchedCount;
	}

	static int writeFetchedCount(SearchManager manager, int fetchedCount)
	{
		manager.fetchedCount = fetchedCount;
		return fetchedCount;
	}

	static int readResultsPerPage(SearchManager manager)
	{
		return manager.resultsPerPage;
	}

	static int readFirstIndex(SearchManager manager)
	{
		return manager.firstIndex;
	}

	static int readTotalResults(SearchManager manager)
	{
		return manager.totalResults;
	}

	static int writePageNumber(SearchManager manager, int i)
	{
		manager.pageNumber = i;
		return i;
	}

	static SearchExecutor writeWorker(SearchManager manager, SearchExecutor worker)
	{
		manager.worker = worker;
		return worker;
	}
}
