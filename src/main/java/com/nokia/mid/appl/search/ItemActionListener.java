package com.nokia.mid.appl.search;

import javax.microedition.lcdui.Item;

/**
 * The screen that holds the widgets: told when a widget gains or loses focus
 * and when the user moves out of a widget sideways (action 2 = left, 5 = right).
 */
public interface ItemActionListener {

    public void onRefresh(boolean focused);

    public void onItemAction(int action, Item item);
}
