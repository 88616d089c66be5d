package testsupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.Vector;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.SearchPlugin;

import unnamed.MainScreen;

/**
 * Starts SearchMIDlet on the Phone as MicroEmulator starts a MIDlet: Common.initParams names the
 * class (loaded by the tests' own class loader, so a test sees the same classes), Common.initMIDlet
 * makes a new instance and calls startApp(). The one started before is first ended with
 * destroyApp(true), as the emulator does when it starts the next one; the record stores are kept
 * (Phone.boot() empties them). The static fields that the start path reads are set back to what a
 * new VM has, so each start is a start of the program, not of a copy that ran before.
 */
public final class Midlet {

    /** Longest wait for a screen, in ms. */
    public static final long WAIT = 20000;

    /**
     * The MIDlet that start() started; close() ends only this one.
     */
    private static SearchMIDlet running;

    private Midlet() {
    }

    /**
     * Starts a new SearchMIDlet on the Phone (call Phone.boot() or Phone.startServer() first): startApp
     * runs, its StartupTask goes on in the background; wait for its screens with await(). One that
     * start() started before is closed first (close()). End each test with close(), before the next
     * Phone.boot().
     */
    public static SearchMIDlet start() throws Exception {
        Common common = (Common) MIDletBridge.getMicroEmulator();
        // The previous MIDlet is ended, and idle() waits for its threads, before fresh() resets
        // the statics, so nothing of it runs against the new start's state.
        close();
        MIDletBridge.setCurrentMIDlet(null); // nothing else for the emulator to end (a test may have made one with new)
        fresh();
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", SearchMIDlet.class.getName())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Makes the instance and calls its startApp().
        common.initMIDlet(true);
        running = (SearchMIDlet) MIDletBridge.getCurrentMIDlet();
        return running;
    }

    /**
     * Starts the server and the MIDlet on a Finnish network (24405): the main screen shows without the
     * country list; returns once it is shown and the start's background work is done.
     */
    public static SearchMIDlet startInFinland() throws Exception {
        Phone.startServer();
        System.setProperty("com.nokia.mid.networkID", "24405");
        SearchMIDlet midlet = start();
        await(MainScreen.class);
        idle();
        return midlet;
    }

    /** The ids of plugins (SearchPlugin.uid), comma-separated. */
    public static String ids(Vector plugins) {
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < plugins.size(); i++) {
            // Every element must be a SearchPlugin. An empty vector gives "".
            ids.append(i == 0 ? "" : ",").append(((SearchPlugin) plugins.elementAt(i)).uid);
        }
        return ids.toString();
    }

    /** The screen shown now; for an Alert, the alert itself. */
    public static Displayable current() {
        return SearchMIDlet.getDisplay().getCurrent();
    }

    /** Waits until the shown screen is a type (polls every 50 ms, at most WAIT), and returns it. */
    public static <T> T await(Class<T> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Displayable d = current();
            // Returns on the first poll that finds the type. After WAIT it fails with what is
            // shown instead.
            if (type.isInstance(d)) {
                return type.cast(d);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown; shown: " + describe(current()));
    }

    /** Class name, and for an Alert its text. */
    public static String describe(Displayable d) {
        if (d instanceof Alert) {
            return "Alert \"" + ((Alert) d).getString() + "\"";
        }
        return d == null ? "nothing" : d.getClass().getName();
    }

    /** Presses the command of the shown screen that has this label, as the soft key does. */
    public static void press(String label) throws Exception {
        Displayable d = current();
        // getCommands is not public in Displayable, so it is reached by reflection. The first
        // command whose label matches exactly wins.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(running).getDisplayAccess().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    /** Presses and releases the key of a game action (Canvas.DOWN, ...) on the shown screen; returns once handled. */
    public static void key(int gameAction) throws InterruptedException {
        // A throwaway Canvas only maps the game action to the key code of the emulated device.
        int code = new Canvas() {
            protected void paint(javax.microedition.lcdui.Graphics g) {
            }
        }.getKeyCode(gameAction);
        MIDletBridge.getMIDletAccess(running).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(running).getDisplayAccess().keyReleased(code);
        // the key events wait in the display's event queue: so does this, behind them
        final CountDownLatch handled = new CountDownLatch(1);
        SearchMIDlet.getDisplay().callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        assertTrue("key not handled", handled.await(WAIT, TimeUnit.MILLISECONDS));
    }

    /**
     * Ends the MIDlet that start() started, as the phone does when the user closes it: destroyApp(true);
     * then waits until its threads are done (idle()). End each test with it; without one, nothing.
     */
    public static void close() throws Exception {
        SearchMIDlet midlet = running;
        running = null; // also when its destroyApp fails: the next start does not end it again
        if (midlet != null) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } finally {
                // In finally, so the threads are waited for even when destroyApp throws.
                idle();
            }
        }
    }

    /**
     * Waits (at most WAIT) until the program's background work is done: no other thread runs its
     * code, or all that do have waited at the same place for a second (for an answer of the user).
     */
    public static void idle() throws InterruptedException {
        String last = null;
        long since = 0;
        // Ends after WAIT without failing, even if work still runs.
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(50)) {
            String threads = programThreads();
            if (threads.length() == 0) {
                return;
            }
            // Any change of a thread's state or stack restarts the one-second count.
            if (!threads.equals(last)) {
                last = threads;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since >= 1000) {
                return;
            }
        }
    }

    /** The threads that run the program's code, with their stacks; a running one makes it unique. */
    private static String programThreads() {
        StringBuilder threads = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // The test's own thread is left out, or it would always count.
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement e : t.getValue()) {
                // Only threads with a frame of the program's packages count; the first such frame
                // is enough.
                if (e.getClassName().startsWith("unnamed.") || e.getClassName().startsWith("com.nokia.")) {
                    Thread.State state = t.getKey().getState();
                    threads.append(t.getKey().getId()).append(state).append(Arrays.toString(t.getValue()));
                    if (state == Thread.State.RUNNABLE) {
                        // A running thread adds the time, so two polls never match and no second
                        // of stillness is seen while it runs.
                        threads.append(System.nanoTime());
                    }
                    break;
                }
            }
        }
        return threads.toString();
    }

    private static void fresh() throws Exception {
        // the emulator answers these to a MIDlet that it loads itself; here the MIDlet reads the JVM's
        for (String key : new String[] {"microedition.locale", "microedition.platform", "microedition.encoding"}) {
            // Set only when absent, so a value a test set itself is kept.
            if (System.getProperty(key) == null) {
                System.setProperty(key, MIDletSystemProperties.getProperty(key));
            }
        }
        set(SearchMIDlet.class, "started", Boolean.FALSE);
        set(SearchMIDlet.class, "mainScreen", null);
        SearchMIDlet.hasSavedState = false;
        SearchMIDlet.updating = false;
        unnamed.CountryForm.waitStopped = false;
        set(unnamed.AppSettings.class, "location", null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
