package com.nokia.mid.appl.search.plugins;

/**
 * The paging state of a SearchManager at the time a result page was parsed.
 * Kept in ImageCache with the page, so that going back to a cached page
 * restores the state (SearchManager.createSnapshot / restoreSnapshot).
 */
class SearchSnapshot
{
	/**
	 * The fields are package-private so SearchManager can fill them and read them back directly.
	 */
	int firstRank;
	int firstIndex;
	int offset;
	String keyword;
	int beginIndex;
	int pageNumber;
	int endIndex;
	int skippedCount;
	int fetchedCount;
	int resultsPerPage;
	int totalResults;

	SearchSnapshot(SearchManager manager)
	{
	}
}
