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

	private int pageSize;

	private int totalResults;

	private int resultOffset;

	private int offset;

	/** search direction */
	private boolean forward;

	/** Whether the search is a refresh of the current results. */
	private boolean refreshing;

	/** Current page number */
	private int pageNumber;


	/** Search worker. */
	private SearchExecutor worker;
	private CancellableTask task;

	/** Current results */
	private int beginIndex;
	private int endIndex;

	/** Request ID */
	private int requestId;

	/** Search keyword */
	private String keyword;

	/** Search engine */
	private final SearchListener engine;

	public SearchManager(SearchListener engine)
	{
		pageNumber = 0;
		pageSize = -1;
		totalResults = -1;
		resultOffset = -1;
		offset = -1;
		forward = true;
		fetchedCount = 0;
		previousKeyword = null;
		worker = null;
		beginIndex = endIndex = 0;
		this.engine = engine;
		requestId = 0;
	}


	public void setRequestId(int u)
	{
		requestId = u;
	}


	public int getRequestId()
	{
		return requestId;
	}


	public void setBeginIndex(int i)
	{
		beginIndex = i + pageSize;
	}


	public void setEndIndex(int i)
	{
		endIndex = i + pageSize;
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

	public void setPageSize(int i)
	{
		pageSize = i;
	}

	/**
	 * Initiate the search.
	 */
	public void startSearch(boolean forward, boolean refresh)
	{
		synchronized (this)
		{
			if (keyword == null)
			{
				throw new IllegalStateException("keyword missing");
			}

			if (worker == null)
			{
				worker = new SearchExecutor(this, engine.getCurrentPlugin());
			}

			this.forward = forward;
			this.refreshing = refresh;

			if (task == null)
			{
				task = new SearchTask(this, forward, refresh);
			}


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


	public int getPageSize()
	{
		return pageSize;
	}


	public boolean isFirstPage()
	{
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
		pageSize = -1;
		beginIndex = endIndex = 0;
		pageNumber = 0;

		forward = true;
		totalResults = 0;
		resultOffset = 0;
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
		if (task != null)
			task.perform();
		task = null;
	}


	public void setTotalResults(int i)
	{
		totalResults = i;
	}


	public void setResultOffset(int i)
	{
		resultOffset = i;
	}


	public int getOffset()
	{
		return offset;
	}


	public int getResultOffset()
	{
		return resultOffset;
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

		if (RecordStoreHelper.storeExists(RECORD_STORE_SEARCHMANAGER_STATE))
		{
			recordStore.deleteStore(RECORD_STORE_SEARCHMANAGER_STATE);
		}

		ByteWriter writer = new ByteWriter();
		DataOutputStream dos = writer.open();
		try
		{
			dos.writeInt(getRequestId());
			dos.writeInt(getPageSize());
			dos.writeInt(getOffset());
			dos.writeBoolean(isForward());
			dos.writeBoolean(isRefreshing());
			dos.writeUTF(getKeyword());
			dos.writeInt(getBeginIndex());
			dos.writeInt(getPageNumber());
			dos.writeInt(getEndIndex());
			dos.writeInt(getSkippedCount());
			dos.writeInt(getFetchedCount());
			dos.writeInt(getResultOffset());
			dos.writeInt(getTotalResults());

			byte[] terminalState = writer.toByteArray();
			recordStore.addRecord(RECORD_STORE_SEARCHMANAGER_STATE, terminalState, true);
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
		Vector elements = recordStore.getAllRecordsByIndex(RECORD_STORE_SEARCHMANAGER_STATE);
		if (elements == null)
		{
			return;
		}

		ByteReader reader = new ByteReader();
		try
		{
			DataInputStream dis = reader.open((byte[]) elements.elementAt(0));
			requestId = dis.readInt();
			pageSize = dis.readInt();
			offset = dis.readInt();
			forward = dis.readBoolean();
			refreshing = dis.readBoolean();
			keyword = dis.readUTF();
			beginIndex = dis.readInt();
			pageNumber = dis.readInt();
			endIndex = dis.readInt();
			skippedCount = dis.readInt();
			fetchedCount = dis.readInt();
			resultOffset = dis.readInt();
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

		if (RecordStoreHelper.storeExists(RECORD_STORE_SEARCHMANAGER_STATE))
		{
			recordStore.deleteStore(RECORD_STORE_SEARCHMANAGER_STATE);
		}
	}


	public SearchSnapshot createSnapshot()
	{
		SearchSnapshot state = new SearchSnapshot(this);

		state.requestId = requestId;
		state.pageSize = pageSize;
		state.offset = offset;
		state.keyword = keyword;
		state.beginIndex = beginIndex;
		state.pageNumber = pageNumber;
		state.endIndex = endIndex;
		state.skippedCount = skippedCount;
		state.fetchedCount = fetchedCount;
		state.resultOffset = resultOffset;
		state.totalResults = totalResults;

		return state;
	}


	public void restoreSnapshot(Object obj)
	{
		try
		{
			SearchSnapshot state = (SearchSnapshot) obj;

			requestId = state.requestId;
			pageSize = state.pageSize;
			offset = state.offset;
			keyword = state.keyword;
			beginIndex = state.beginIndex;
			pageNumber = state.pageNumber;
			endIndex = state.endIndex;
			skippedCount = state.skippedCount;
			fetchedCount = state.fetchedCount;
			resultOffset = state.resultOffset;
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

	static SearchListener readEngine(SearchManager manager)
	{
		return manager.engine;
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

	static int writeResultOffset(SearchManager manager, int resultOffset)
	{
		manager.resultOffset = resultOffset;
		return resultOffset;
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

	static int readResultOffset(SearchManager manager)
	{
		return manager.resultOffset;
	}

	static int readPageSize(SearchManager manager)
	{
		return manager.pageSize;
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
