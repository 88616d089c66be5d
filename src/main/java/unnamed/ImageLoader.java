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

    private static Hashtable imageCache = new Hashtable();
    private static Vector pendingUrls = new Vector();
    private static Vector pendingItems = new Vector();
    private ImageObserver owner;
    private Vector listeners;
    private static boolean isLoading = false;
    private static boolean frontInsert = true;
    private static boolean imageReady = false;
    Object payload = null;
    private static boolean cancelled = false;

    /**
     * Creates an image loader for the given owner.
     */
    public ImageLoader(ImageObserver owner) {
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
        imageCache.clear();
        pendingUrls.removeAllElements();
        pendingItems.removeAllElements();
        System.gc();
    }

    /**
     * Loads the image for the given item right away, or queues it
     * for the background thread.
     */
    public synchronized void loadImage(String url, ListItem item, boolean immediate) {
        if (url == null || url.equals("")) {
            return;
        }

        Image image = null;

        if (!ImageCache.isPersistent()) {
            image = (Image) imageCache.get(url);
        }

        if (immediate && !isLoading) {
            byte[] response = ImageCache.loadFile(url);
            if (response != null) {
                image = Image.createImage(response, 0, response.length);
            }
            if (image == null) {
                try {
                    response = ImageFetcher.fetchBytes(url);
                    ImageCache.saveFile(url, response);
                }
                catch (IOException e) {
                    // ignore, will try fetching as image
                }

                if (response == null) {
                    image = ImageFetcher.fetchImage(url);
                }
                else {
                    image = Image.createImage(response, 0, response.length);
                }
            }

            setImageOnItem(item, image, url);
            return;
        }

        if (pendingItems.contains(item) || item.getIcon() != null) {
            setImageOnItem(item, image, url);
            return;
        }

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

    public void run() {
        String url = "";

        try {
            isLoading = true;
            Object item = null;

            while (!pendingUrls.isEmpty() && !cancelled) {
                if (frontInsert) {
                    url = (String) pendingUrls.firstElement();
                    item = pendingItems.firstElement();
                    pendingUrls.removeElementAt(0);
                    pendingItems.removeElementAt(0);
                }
                else {
                    url = (String) pendingUrls.lastElement();
                    item = pendingItems.lastElement();
                    int last = pendingUrls.size() - 1;
                    pendingUrls.removeElementAt(last);
                    pendingItems.removeElementAt(last);
                }

                byte[] pc = null;
                Image image = null;

                if (imageCache.containsKey(url)) {
                    image = (Image) imageCache.get(url);
                }
                else if (ImageCache.isPersistent()) {
                    pc = ImageCache.loadFile(url);
                }

                if (pc != null) {
                    image = Image.createImage(pc, 0, pc.length);
                }

                if (image == null) {
                    byte[] data = null;
                    try {
                        data = ImageFetcher.fetchBytes(url);
                        image = Image.createImage(data, 0, data.length);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (image != null) {
                        if (!ImageCache.isPersistent()) {
                            imageCache.put(url, image);
                        }
                        else {
                            ImageCache.saveFile(url, data);
                        }
                    }
                }

                if (((ListItem) item).getIcon() == null) {
                    setImageOnItem((ListItem) item, image, url);
                }
                else if (((ListItem) item).getSubtitle() != null
                        && ((ListItem) item).getSubtitle().equals(url)) {
                    setImageOnItem((ListItem) item, image, url);
                }

                owner.onRefresh(true);
                notifyListeners();
                imageReady = true;
                payload = null;

                if (cancelled) {
                    break;
                }
            }

            if (listeners != null) {
                listeners.removeAllElements();
            }
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        finally {
            isLoading = false;
            cancelled = false;
        }
    }

    private void notifyListeners() {
        if (listeners != null) {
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
        cancelAndWait();
        imageCache.clear();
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
        if (item.getIcon() != null && url.equals(item.getSubtitle())) {
            return;
        }

        int dW = item.getWidth();
        int szes[] = DeviceInfo.getScreenSize();

        if (dW == 0) {
            if (SearchMIDlet.getDisplay().getCurrent() instanceof
                    SearchResultView) {
                dW = ((ItemListCanvas) SearchMIDlet.getDisplay().getCurrent())
                        .getContentWidth() - ListItem.DEFAULT_MARGIN;
            }
            else {
                dW = szes[0];
            }
        }

        int dH = item.getHeight();
        if (dH == 0) {
            if (SearchMIDlet.getDisplay().getCurrent() instanceof
                    SearchResultView) {
                dH = szes[1] - ListItem.DEFAULT_MARGIN;
            }
            else {
                dH = szes[1];
            }
        }

        dW = dW * item.getWidthPercent() / 100;
        dH = dH * item.getHeightPercent() / 100;

        if (dW > 0 && dH > 0 && image != null
                && (image.getWidth() > dW || image.getHeight() > dH)) {
            int[] clippedDim = SizeFitter.getInstance().fitSize(image.getWidth(), image.getHeight(), dW, dH);

            String cacheId = clippedDim[0] + "x" + clippedDim[1]
                    + (item.isCropToFill() ? "c" : "") + ":" + url;

            if (imageCache.containsKey(cacheId)) {
                item.setIcon((Image) imageCache.get(cacheId));
                return;
            }

            if (item.isCropToFill()) {
                image = ImageScaler.scale(image, dW, dH, true);
            }
            else {
                image = ImageScaler.scale(image, clippedDim[0], clippedDim[1], false);
            }

            if (item.isExpanded()) {
                imageCache.put(cacheId, image);
            }

            item.setIcon(image);
        }
        else {
            item.setIcon(image);
        }
    }
}
