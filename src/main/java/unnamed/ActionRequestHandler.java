package unnamed;

/**
 * A generic interface for filtering search results
 *
 */
public interface ActionRequestHandler {
    /**
     * Tests if a search result item would be accepted
     */
    public boolean accept(com.nokia.mid.appl.search.ActionRequest item);
}
