package unnamed;

import com.nokia.mid.appl.search.ActionRequest;

/**
 * Applies the plugin install, update and remove actions of the update check
 *
 */
public interface ActionRequestHandler {
    /**
     * Applies the given action; returns true if it installed, updated or removed a plugin
     */
    public boolean apply(ActionRequest action);
}
