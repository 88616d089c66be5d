package unnamed;

import com.nokia.mid.appl.search.SearchController;

import javax.microedition.lcdui.Command;

/**
 * A command that carries a query to dispatch when it is selected, plus a fallback for when no
 * query is set.
 */
public class SearchCommand extends Command {

    /** Query to be run when this command is triggered. */
    String query = null;
    /**
     * May be null, in which case only the query can be dispatched.
     */
    String fallbackQuery = null;
    
    /**
     * Creates a command with a query and a fallback query.
     *
     * @param label         Label text for the command
     * @param commandType   Type of the command got from Command class.
     * @param priority      Priority of the Command
     * @param query         The query to be performed, initially
     * @param fallbackQuery The query used when no query is set
     */
    public SearchCommand(String label, int commandType, int priority, String query, String fallbackQuery) {
        super(label, commandType, priority);
        this.setQuery(query);
        setFallbackQuery(fallbackQuery);
    }

    /**
     * Get the query to be performed when this command is triggered.
     *
     * @return query string
     */
    public String getQuery() {
        return query;
    }
    
    /**
     * Set the query to be performed when this command is triggered.
     * 
     * @param query 
     */
    public void setQuery(String query) {
        this.query = query;
    }
    
    
    /**
     * Dispatch the query of this command, or the fallback query if there
     * is no query.
     *
     * @param controller The target the query is dispatched to
     *
     * @return true if the command was dispatched, otherwise
     *              false if no match were found.
     */
    public boolean dispatch(SearchController controller) {
        // A set query always wins, even an empty one. The fallback is used only when the query is
        // null.
        if (getQuery() != null) {
            return SearchHandler.getInstance().dispatch(getQuery(), controller);
        }
        
        else if (getFallbackQuery() != null) {
            return SearchHandler.getInstance().dispatch(getFallbackQuery(), controller);
        }

        // With neither query set, nothing is dispatched.
        return false;
    }

    /**
     * @return the fallbackQuery
     */
    public String getFallbackQuery() {
        return fallbackQuery;
    }

    /**
     * @param fallbackQuery the fallbackQuery to set
     */
    public void setFallbackQuery(String fallbackQuery) {
        this.fallbackQuery = fallbackQuery;
    }
}
