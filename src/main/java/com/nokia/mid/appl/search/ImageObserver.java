package com.nokia.mid.appl.search;

/**
 * Told by the ImageLoader when a loaded image has been set on its item.
 */
public interface ImageObserver {

    public void onRefresh(boolean full);
}
