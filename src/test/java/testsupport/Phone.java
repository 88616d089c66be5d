/*
 * Sets up the one emulated device all tests share and the local HTTP server the program talks to.
 * boot() builds the MicroEmulator device once (reading the JAD into appProperties, registering the
 * emulator with MIDletBridge, making a temp data folder) and on every call installs an empty
 * in-memory record store and clears the recorded platform requests. startServer() calls boot()
 * first, so data exists, then launches the server as a separate java process unless something on
 * PORT already answers. platformRequests and exitFirst are static state that tests read and set
 * between calls.
 */
package testsupport;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone the tests run the program's code on: MicroEmulator's device without a window, record
 * stores in memory, the app properties of src/main/jad/NokiaSearch.jad, and the stand-in server of
 * stubs/server on the port that the bundled descriptors and the JAD name.
 */
public final class Phone {

    public static final int PORT = 8090;
    /**
     * Every URL the program passed to platformRequest, in order; each boot() clears it, and tests
     * read its last entry.
     */
    public static final List<String> platformRequests = new ArrayList<String>();
    /** What the phone answers to a platform request: whether the MIDlet must exit first. */
    public static boolean exitFirst;
    /**
     * Filled once by the first boot(); getAppProperty answers only from it, so a key absent from
     * the JAD gives null.
     */
    public static final Map<String, String> appProperties = new HashMap<String, String>();
    /**
     * Temp folder made by the first boot(); it serves as pim.dir, messaging.dir and the server's
     * data folder, and holds server.out.
     */
    public static File data;

    /**
     * Set only by the first boot(); being non-null is what makes every later boot() skip the
     * setup.
     */
    private static Common emulator;
    private static Process server;

    private Phone() {
    }

    /** Starts the device once; every call empties the record stores and the platform requests. */
    public static synchronized void boot() throws Exception {
        if (emulator == null) {
            // Each line is split at its first colon, so a value may hold colons ("a: b:c" gives
            // key "a", value "b:c"); every line needs one. The version placeholder becomes the
            // project.version property, or 1.0.0 when that is unset.
            for (String line : Files.readAllLines(new File("src/main/jad/NokiaSearch.jad").toPath())) {
                int colon = line.indexOf(':');
                appProperties.put(line.substring(0, colon).trim(),
                        line.substring(colon + 1).trim().replace("${project.version}", System.getProperty("project.version", "1.0.0")));
            }
            // The J2SE display, input and fonts are paired with a NoUiDisplayComponent, so no
            // window opens; resources load from the test class path.
            EmulatorContext context = new EmulatorContext() {
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return new NoUiDisplayComponent();
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                // The context and the Common subclass both record the URL and answer exitFirst, so
                // the request is logged whichever of the two the emulator asks.
                public boolean platformRequest(String url) {
                    platformRequests.add(url);
                    return exitFirst;
                }
            };
            emulator = new Common(context) {
                public String getAppProperty(String key) {
                    return appProperties.get(key);
                }

                public boolean platformRequest(String url) {
                    platformRequests.add(url);
                    return exitFirst;
                }
            };
            // "--rms memory" keeps record stores in memory; no MIDlet class is named, so nothing
            // starts here.
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // Midlet.start() gets this instance back through MIDletBridge.getMicroEmulator and
            // casts it to Common.
            MIDletBridge.setMicroEmulator(emulator);
            data = Files.createTempDirectory("phone").toFile();
            System.setProperty("pim.dir", data.getPath());
            System.setProperty("messaging.dir", data.getPath());
        }
        // A new manager per call drops every record of the previous test; it is initialised with
        // the emulator before it is installed.
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        stores.init(emulator);
        emulator.setRecordStoreManager(stores);
        platformRequests.clear();
    }

    /** Starts the stand-in server unless one already answers on PORT; returns its data folder. */
    public static synchronized File startServer() throws Exception {
        boot();
        // A server already answering (say, from another JVM) is reused; server then stays null and
        // no shutdown hook is added.
        if (server == null && !answers()) {
            // Runs the single-file source with the java launcher, passing the port and the data
            // folder; output and errors go to server.out.
            server = new ProcessBuilder("java", "stubs/server/StandInServer.java", "" + PORT, data.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(data, "server.out")).start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    server.destroy();
                }
            });
            // Waits at most 100 × 200 ms = 20 s for an answer, and returns data even if none
            // comes.
            for (int i = 0; i < 100 && !answers(); i++) {
                Thread.sleep(200);
            }
        }
        return data;
    }

    private static boolean answers() {
        try {
            // The server counts as up only when a GET of /img/x.png returns 200; a refused
            // connection or any other status gives false.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/img/x.png").openConnection();
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
