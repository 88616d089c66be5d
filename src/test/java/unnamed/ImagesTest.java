package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.appl.search.ImageObserver;

import testsupport.Phone;

public class ImagesTest {

    private static final String IMG = "http://localhost:" + Phone.PORT + "/img/";

    @Before
    public void setUp() throws Exception {
        Phone.startServer();
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** A picture slot as a result template makes one: half of a 100 x 100 row. */
    private static ListItem slot() {
        ListItem item = new ListItem(101);
        item.setSize(100, 100);
        // 50 per cent of 100 × 100 makes a 50 × 50 slot.
        item.setSizePercent(50, 50);
        return item;
    }

    /** Stretched to twice its height, each row of the picture shows twice. */
    @Test
    public void scaledUpRowsRepeatTheRowBelow() {
        // A 2 × 2 picture: red and green on the top row, blue and white below.
        int[] rgb = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
        Image scaled = ImageScaler.scale(Image.createRGBImage(rgb, 2, 2, true), 2, 4, false);
        assertArrayEquals(new int[] {rgb[0], rgb[1], rgb[0], rgb[1], rgb[2], rgb[3], rgb[2], rgb[3]}, pixels(scaled));
    }

    /** Shrunk, an opaque and a clear pixel make one half-transparent pixel. */
    @Test
    public void scaledDownAlphaIsTheAverage() {
        int[] rgb = {0xFF0000FF, 0x000000FF};
        Image scaled = ImageScaler.scale(Image.createRGBImage(rgb, 2, 1, true), 1, 1, false);
        // (0xFF + 0x00) / 2 = 0x7F; the half is rounded down.
        assertEquals(0x7F, pixels(scaled)[0] >>> 24);
    }

    /** Each fetch answers with the picture of the URL asked for, or none when it has none. */
    @Test
    public void fetchImageAnswersForItsUrl() throws Exception {
        // The widths are those of the server's files: 96 px for fetchA.png, 40 px for
        // s/fetchB.png; a .gif answers null.
        assertEquals(96, ImageFetcher.fetchImage(IMG + "fetchA.png").getWidth());
        assertTrue(ImageFetcher.fetchBytes(IMG + "s/fetchB.png").length > 0);
        assertEquals(40, ImageFetcher.fetchImage(IMG + "s/fetchB.png").getWidth());
        assertNull(ImageFetcher.fetchImage(IMG + "fetchC.gif"));
    }

    /** A picture the server does not have leaves the slot empty; the next one still shows. */
    @Test
    public void missingPictureLeavesSlotEmpty() throws Exception {
        ImageLoader loader = new ImageLoader(null);
        ListItem missing = slot();
        // With true the picture loads before the call returns, so the slot can be checked at once.
        loader.loadImage(IMG + "missing.gif", missing, true);
        assertNull(missing.getIcon());
        ListItem found = slot();
        loader.loadImage(IMG + "i/found.png", found, true);
        assertEquals(24, found.getIcon().getWidth());
    }

    /** Loaded in the background, a missing picture does not stop the ones queued after it. */
    @Test
    public void queueGoesOnAfterMissingPicture() throws Exception {
        final int[] refreshed = {0};
        ImageLoader loader = new ImageLoader(new ImageObserver() {
            public void onRefresh(boolean full) {
                refreshed[0]++;
            }
        });
        ListItem missing = slot();
        ListItem found = slot();
        // With false the pictures only queue; startLoading fetches them in the background.
        loader.loadImage(IMG + "queued.gif", missing, false);
        loader.loadImage(IMG + "i/queued.png", found, false);
        loader.startLoading(null);
        // onRefresh comes once per queued picture, the missing one included; waits up to 5 s for
        // both.
        for (int i = 0; i < 100 && refreshed[0] < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, refreshed[0]);
        assertNull(missing.getIcon());
        assertEquals(24, found.getIcon().getWidth());
    }
}
