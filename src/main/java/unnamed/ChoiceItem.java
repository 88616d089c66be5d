/*
 * Represents a choice list as a UiComponent whose children are LabeledItem entries, optionally
 * paired with an lcdui ChoiceGroup that holds the live selection. The title comes from
 * LocalizedStrings when a text key is set, otherwise from setTitle. Selection lookups use the
 * ChoiceGroup when one is attached and the default index when not.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;

public class ChoiceItem extends UiComponent {

    private String title, keyword;

    private int choiceType;

    private int defaultIndex;

    private ChoiceGroup choiceGroup;

    private boolean textWrap = false;

    public ChoiceItem() {
        super(106);
    }

    public boolean isTextWrap() {
        return this.textWrap;
    }

    public void setTextWrap(boolean textWrap) {
        this.textWrap = textWrap;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChoiceGroup(ChoiceGroup choiceGroup) {
        this.choiceGroup = choiceGroup;
    }

    public String getTitle() {
        // When a text key is set, it overrides setTitle: the localized string is fetched and
        // stored into title on every call.
        if (getTextKey() != null) {
            title = LocalizedStrings.getInstance().getStringByKey(getTextKey(),
                    null);
        }
        return title;
    }

    public int getChoiceType() {
        return choiceType;
    }

    public void setChoiceType(int choiceType) {
        this.choiceType = choiceType;
    }

    public void setDefaultIndex(int index) {
        defaultIndex = index;
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public String getKeyword() {
        return keyword;
    }

    public boolean[] getSelectedFlags() {
        // One flag per group element; choiceGroup must already be set.
        boolean[] flags = new boolean[choiceGroup.size()];
        choiceGroup.getSelectedFlags(flags);
        return flags;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getItemText(int index) {
        // Children must be LabeledItem, and index is the child position.
        LabeledItem li = (LabeledItem) getChild(index);
        return li.getPrimaryText();
    }

    /**
     * Gets the text of the selected item
     */
    public String getSelectedItemText() {
        // Without a ChoiceGroup the default index picks the child; otherwise the group's selected
        // index does, so group order must match child order.
        int selected = getDefaultIndex();
        if (choiceGroup != null) {
            selected = choiceGroup.getSelectedIndex();
        }
        LabeledItem li = (LabeledItem) getChild(selected);
        return li.getPrimaryText();
    }
}
