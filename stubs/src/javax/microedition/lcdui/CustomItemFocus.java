/*
 * Host fix for MicroEmulator 2.0.4, not part of the MIDlet: called by org.microemu.fix.MidpFixAgent from
 * the emulator's Item.setFocus and Form.showNotify, which never tell a CustomItem on a Form that it got
 * or lost the focus (traverse/traverseOut) or that it is shown (showNotify), as MIDP 2.0 does.
 */
package javax.microedition.lcdui;

public class CustomItemFocus {

    public static void focus(Item item, boolean focused) {
        if (!(item instanceof CustomItem) || item.hasFocus() == focused) {
            return;
        }
        CustomItem custom = (CustomItem) item;
        if (focused) {
            custom.traverse(Canvas.DOWN, item.owner == null ? 0 : item.owner.getWidth(),
                    item.owner == null ? 0 : item.owner.getHeight(), new int[4]);
        } else {
            custom.traverseOut();
        }
    }

    public static void shown(Form form) {
        for (int i = 0; i < form.numOfItems; i++) {
            if (form.items[i] instanceof CustomItem) {
                ((CustomItem) form.items[i]).showNotify();
            }
        }
    }
}
