/*
 * Loads images for list items either at once on the calling thread or through a queue drained by a
 * background thread, and sets each result as the item's icon after shrinking it to fit the item.
 * loadImage either reads the file cache and then the network, or adds the url and item to two
 * parallel queues. run takes pairs from the head or the tail depending on frontInsert, loads each
 * one, and then calls the owner and the listeners. Most state is static, so every instance shares
 * the image table, the queues and the loading and cancel flags. clear and startLoading call
 * cancelAndWait first, so a running loop stops before that shared state is reset.
 */
package unnamed;

import com.nokia.mid.appl.search.ImageObserver;
import com.nokia.mid.appl.search.SearchMIDlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Background image loader that fetches images from URLs
 * and applies them to list items.
 */
public class ImageLoader extends Thread {

    /**
     * Maps a url to its decoded image and a size-tagged key such as "80x60c:url" to a scaled copy
     * made in setImageOnItem; run stores full images here only when the file cache is not
     * persistent.
     */
    private static Hashtable loadedImages = new Hashtable();
    /**
     * Parallel to pendingItems: the url at index i belongs to the item at index i, and every
     * insert and removal touches both vectors at the same index.
     */
    private static Vector pendingUrls = new Vector();
    private static Vector pendingItems = new Vector();
    private ImageObserver owner;
    private Vector listeners;
    private static boolean isLoading = false;
    /**
     * When true, immediate requests go to the head and run takes from the head; when false, every
     * request is appended and run takes from the tail, so the newest request loads first.
     */
    private static boolean frontInsert = true;
    private static boolean imageReady = false;
    /**
     * Set by startLoading and reset to null after each image run processes.
     */
    Object payload = null;
    /**
     * Raised by cancelAndWait and read by run's loop; run's finally block and cancelAndWait both
     * clear it again.
     */
    private static boolean cancelled = false;

    /**
     * Creates an image loader for the given owner.
     */
    public ImageLoader(ImageObserver owner) {
        // Because the tables are static, building a new loader stops any running load and empties
        // the image table and queues shared with other instances.
        clear();
        this.owner = owner;
    }

    /**
     * Adds a listener to be notified when images are ready.
     */
    public void addListener(ImageObserver listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        // indexOf compares with equals, so adding the same listener twice keeps a single entry.
        if (listeners.indexOf(listener) < 0) {
            listeners.addElement(listener);
        }
    }

    /**
     * Removes a previously added listener.
     */
    public void removeListener(ImageObserver listener) {
        if (listeners != null) {
            listeners.removeElement(listener);
        }
    }

    /**
     * Cancels and clears all pending and cached state.
     */
    public void clear() {
        cancelAndWait();
        if (listeners != null) {
            listeners.removeAllElements();
        }
        loadedImages.clear();
        pendingUrls.removeAllElements();
        pendingItems.removeAllElements();
        System.gc();
    }

    /**
     * Loads the image for the given item right away, or queues it
     * for the background thread.
     */
    public synchronized void loadImage(String url, ListItem item, boolean immediate) {
        // A null or empty url leaves the item untouched.
        if (url == null || url.equals("")) {
            return;
        }

        Image image = null;

        // In persistent mode the memory table is not consulted here, so image starts as null.
        if (!ImageCache.isPersistent()) {
            image = (Image) loadedImages.get(url);
        }

        // Synchronous path, taken only while no background run is active: file cache first, then
        // network bytes, and fetchImage as a last attempt; the result, even null, is applied and
        // nothing is queued.
        if (immediate && !isLoading) {
            byte[] data = ImageCache.loadFile(url);
            if (data != null) {
                image = Image.createImage(data, 0, data.length);
            }
            if (image == null) {
                try {
                    data = ImageFetcher.fetchBytes(url);
                    // saveFile sits inside the try, so it is skipped when fetchBytes throws.
                    ImageCache.saveFile(url, data);
                }
                catch (IOException e) {
                    // ignore, will try fetching as image
                }

                // data is still null here when the file cache missed and fetchBytes threw or
                // returned nothing.
                if (data == null) {
                    image = ImageFetcher.fetchImage(url);
                }
                else {
                    image = Image.createImage(data, 0, data.length);
                }
            }

            setImageOnItem(item, image, url);
            return;
        }

        // An item that is already queued or already has an icon gets no second queue entry;
        // whatever the memory table held for the url, possibly null, is applied now.
        if (pendingItems.contains(item) || item.getIcon() != null) {
            setImageOnItem(item, image, url);
            return;
        }

        // Only an immediate request with frontInsert set goes to the head; the other two branches
        // both append.
        if (frontInsert && immediate) {
            pendingUrls.insertElementAt(url, 0);
            pendingItems.insertElementAt(item, 0);
        }
        else if (immediate) {
            pendingUrls.addElement(url);
            pendingItems.addElement(item);
        }
        else {
            pendingUrls.addElement(url);
            pendingItems.addElement(item);
        }
    }

    /**
     * Drains the queue until it is empty or cancelled, resolving each url from the memory table,
     * then the file cache when persistent, then the network, and caching what it downloads.
     */
    public void run() {
        String url = "";

        try {
            isLoading = true;
            ListItem item = null;

            // cancelled is checked here and again after each image, so a cancel takes effect only
            // once the current image is finished.
            while (!pendingUrls.isEmpty() && !cancelled) {
                if (frontInsert) {
                    url = (String) pendingUrls.firstElement();
                    item = (ListItem) pendingItems.firstElement();
                    pendingUrls.removeElementAt(0);
                    pendingItems.removeElementAt(0);
                }
                else {
                    url = (String) pendingUrls.lastElement();
                    item = (ListItem) pendingItems.lastElement();
                    int last = pendingUrls.size() - 1;
                    pendingUrls.removeElementAt(last);
                    pendingItems.removeElementAt(last);
                }

                byte[] fileData = null;
                Image image = null;

                if (loadedImages.containsKey(url)) {
                    image = (Image) loadedImages.get(url);
                }
                else if (ImageCache.isPersistent()) {
                    fileData = ImageCache.loadFile(url);
                }

                if (fileData != null) {
                    image = Image.createImage(fileData, 0, fileData.length);
                }

                if (image == null) {
                    byte[] data = null;
                    try {
                        data = ImageFetcher.fetchBytes(url);
                        // If fetchBytes throws or Image.createImage rejects the bytes, the trace
                        // is printed, image stays null and nothing is cached.
                        image = Image.createImage(data, 0, data.length);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (image != null) {
                        if (!ImageCache.isPersistent()) {
                            loadedImages.put(url, image);
                        }
                        else {
                            ImageCache.saveFile(url, data);
                        }
                    }
                }

                if (item.getIcon() == null) {
                    setImageOnItem(item, image, url);
                }
                else if (item.getSubtitle() != null
                        && item.getSubtitle().equals(url)) {
                    setImageOnItem(item, image, url);
                }

                // The owner is told true and the listeners false after every image, not once at
                // the end.
                owner.onRefresh(true);
                notifyListeners();
                imageReady = true;
                payload = null;

                if (cancelled) {
                    break;
                }
            }

            // Listeners are dropped once the queue is drained, so they must be added again for the
            // next run.
            if (listeners != null) {
                listeners.removeAllElements();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Reset even after an exception, which is what ends cancelAndWait's polling loop.
            isLoading = false;
            cancelled = false;
        }
    }

    private void notifyListeners() {
        if (listeners != null) {
            // Iterating from last to first means a listener that removes itself during onRefresh
            // does not shift the ones still waiting to be called.
            for (int i = listeners.size() - 1; i >= 0; --i) {
                ((ImageObserver) listeners.elementAt(i))
                        .onRefresh(false);
            }
        }
    }

    public boolean isLoadingNow() {
        return isLoading;
    }

    public void setFrontInsert(boolean b) {
        frontInsert = b;
    }

    /**
     * Restarts the loader with the given payload object.
     */
    public void startLoading(Object object) {
        // Clears the memory table but keeps the queue, then runs this object's run on a fresh
        // Thread rather than starting this Thread itself.
        cancelAndWait();
        loadedImages.clear();
        payload = object;
        imageReady = false;
        new Thread(this).start();
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * Signals cancellation and waits for current load to finish.
     */
    public void cancelAndWait() {
        // Returns at once when nothing is loading; otherwise it polls every 100 ms until run's
        // finally block clears isLoading.
        if (isLoading) {
            cancelled = true;
            while (isLoading) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception e) {
                    // ignore
                }
            }
            cancelled = false;
        }
    }

    /**
     * Scales the image and applies it as icon to the given item.
     */
    public void setImageOnItem(ListItem item, Image image, String url) {
        // Nothing is done when the item already shows an icon and its subtitle equals this url.
        if (item.getIcon() != null && url.equals(item.getSubtitle())) {
            return;
        }

        // A width or height of 0 falls back to the screen, or for a SearchResultView to its
        // content width or the screen height minus DEFAULT_MARGIN.
        int maxWidth = item.getWidth();
        int[] screenSize = DeviceInfo.getScreenSize();

        if (maxWidth == 0) {
            if (SearchMIDlet.getDisplay().getCurrent() instanceof
                    SearchResultView) {
                maxWidth = ((ItemListCanvas) SearchMIDlet.getDisplay().getCurrent())
                        .getContentWidth() - ListItem.DEFAULT_MARGIN;
            }
            else {
                maxWidth = screenSize[0];
            }
        }

        int maxHeight = item.getHeight();
        if (maxHeight == 0) {
            if (SearchMIDlet.getDisplay().getCurrent() instanceof
                    SearchResultView) {
                maxHeight = screenSize[1] - ListItem.DEFAULT_MARGIN;
            }
            else {
                maxHeight = screenSize[1];
            }
        }

        // Percentages shrink the box; for example, a width of 200 at 50 percent gives 100.
        maxWidth = maxWidth * item.getWidthPercent() / 100;
        maxHeight = maxHeight * item.getHeightPercent() / 100;

        // Scaling happens only when both bounds are positive and the image exceeds one of them;
        // smaller images are used as they are and never enlarged.
        if (maxWidth > 0 && maxHeight > 0 && image != null
                && (image.getWidth() > maxWidth || image.getHeight() > maxHeight)) {
            int[] clippedDim = SizeFitter.getInstance().fitSize(image.getWidth(), image.getHeight(), maxWidth, maxHeight);

            // For example, a fit of 80x60 with cropping for url u gives the key "80x60c:u".
            String cacheId = clippedDim[0] + "x" + clippedDim[1]
                    + (item.isCropToFill() ? "c" : "") + ":" + url;

            if (loadedImages.containsKey(cacheId)) {
                item.setIcon((Image) loadedImages.get(cacheId));
                return;
            }

            // Cropping scales to the whole box, while the other case scales to the fitted size;
            // the cache key uses the fitted size in both cases.
            if (item.isCropToFill()) {
                image = ImageScaler.scale(image, maxWidth, maxHeight, true);
            }
            else {
                image = ImageScaler.scale(image, clippedDim[0], clippedDim[1], false);
            }

            // Only scaled copies for expanded items are kept in the table.
            if (item.isExpanded()) {
                loadedImages.put(cacheId, image);
            }

            item.setIcon(image);
        }
        else {
            item.setIcon(image);
        }
    }
}
