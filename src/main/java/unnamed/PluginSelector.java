/*
 * Runs on its own thread: shows the alert through the screen's controller, waits for it to appear
 * and then to be dismissed, and only then loads the plugin at the stored index.
 */
package unnamed;

import com.nokia.mid.appl.search.plugins.SearchPlugin;

import javax.microedition.lcdui.Alert;

/**
   Shows an alert and selects the plugin once the alert is dismissed
 */

final class PluginSelector extends Thread
{
    private final ServiceSelectionScreen host;
    private final Alert alert;
    private final int index;

    PluginSelector(final ServiceSelectionScreen host,
                           final Alert alert,
                           final int   index)
    {
        this.host = host;
        this.alert = alert;
        this.index = index;
    }

    public void run()
    {
        try
        {
            // Polling for isShown to become true comes first; checking only for dismissal could
            // see false before the alert appears.
            ServiceSelectionScreen.getController(host).showAlert (alert,
                                                                null,
                                                                false);

            // Wait until pop-up alert is displayed
            while (!alert.isShown())
            {
                sleep (100);
            }

            // Wait until alert is dismissed.
            while (alert.isShown())
            {
                sleep (100);
            }

            // An index outside the plugin vector throws, and the catch only prints it.
            ServiceSelectionScreen.getController(host).loadPlugin ((SearchPlugin)ServiceSelectionScreen.getPlugins(host).elementAt (index));
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
