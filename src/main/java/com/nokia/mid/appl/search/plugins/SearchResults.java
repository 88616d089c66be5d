package com.nokia.mid.appl.search.plugins;

import java.util.Vector;

public class SearchResults {
	/**
	 * Item list methods are synchronized; the counters and positions are not.
	 */
	private Vector items; // Vector of SearchResult objects

	/**
	 * -1 means the value was not reported.
	 */
	private int total = -1;
	private int resultsPerPage = -1;
	private int firstResultPosition = -1;
	// Number of results in the list that are left out of the numbering (ads, disabled results)
	private int unrankedCount = 0;
	private int newResults = 0;
	
	// Constructor
	public SearchResults () {
		items = new Vector ();
	}

	// Set the number of results left out of the numbering
	public void setUnrankedCount (int count) {
			this.unrankedCount = count;
	}

	// Get the number of results left out of the numbering
	public int getUnrankedCount () {
		return unrankedCount;
	}
	
	public synchronized int getItemCount () {
		return items.size ();
	}

	public synchronized void insertItem(int index, SearchResult result) {
		// The index must be between 0 and the item count, otherwise Vector throws.
		items.insertElementAt (result, index);
	}
	
	public synchronized void addItem (SearchResult result) {
		items.addElement (result);
	}

	public synchronized SearchResult getItem (int index) {
		return (SearchResult) items.elementAt (index);
	}

	public synchronized int countEnabled () {
		// SearchExecutor uses this count to compute the next page start index.
		int result = 0;

		for (int i = items.size () - 1; i >= 0; --i) {
			SearchResult sr = (SearchResult) items.elementAt (i);
			if (sr.isEnabled ())
				++result;
		}
		return result;
	}

	// Define the number of new results received in the last page
	public void setNewResults (int count) {
		newResults = count;
	}

	public int getFirstResultPosition () {
		return firstResultPosition;
	}

	public void setFirstResultPosition (int val) {
		firstResultPosition = val;
	}
	
	public int getResultsPerPage () {
		return resultsPerPage;
	}
	
	public void setResultsPerPage (int rpp) {
		resultsPerPage = rpp;
	}

	public int getTotal () {
		return total;
	}
	
	public void setTotal (int t) {
		total = t;
	}

	public String toString () {
		return "total: " + total 
			+ ", resultsPerPage: " + resultsPerPage
			+ ", firstResultPosition: " + firstResultPosition;
	}


}
