package unnamed;

import com.nokia.mid.appl.search.SearchController;

import javax.microedition.lcdui.Alert;

/**
 * Runs the link of a list item (the image download) off the UI thread while
 * the loading alert is shown, then returns to the current view.
 */
final class ListItemSelector extends Thread {
    private final ListItem item;
    private final SearchController controller;
    private final Alert alert;

    ListItemSelector(ListItem item, SearchController controller, Alert alert) {
        this.item = item;
        this.controller = controller;
        this.alert = alert;
    }

    public void run() {
        try {
            controller.showAlert(alert, null, false);
            // The dispatch runs on this thread while the alert is up. If it throws,
            // showCurrentView below is not reached.
            SearchHandler.getInstance().dispatch(item.getAction(), controller);
            controller.showCurrentView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
