package unnamed;

import javax.microedition.lcdui.ChoiceGroup;

public class ChoiceItem extends UiComponent {

    private String text3, label3;

    private int index2;

    private int defaultIndex;

    private ChoiceGroup choiceGroup;

    private boolean changed = false;

    public ChoiceItem() {
        super(106);
    }

    public boolean getChanged() {
        return this.changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public void setChoiceGroup(ChoiceGroup choiceGroup) {
        this.choiceGroup = choiceGroup;
    }

    public String getText3() {
        if (getTooltip() != null) {
            text3 = LocalizedStrings.getInstance().getStringByKey(getTooltip(),
                    (String[]) null);
        }
        return text3;
    }

    public int getIndex() {
        return index2;
    }

    public void propagateFlags(int index) {
        this.index2 = index;
    }

    public void setDefaultIndex(int d) {
        defaultIndex = d;
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public String getLabel3() {
        return label3;
    }

    public boolean[] getSelectedFlags() {
        boolean[] flags = new boolean[choiceGroup.size()];
        choiceGroup.getSelectedFlags(flags);
        return flags;
    }

    public void setLabel3(String label3) {
        this.label3 = label3;
    }

    public String getItemText(int selected) {
        LabeledItem li = (LabeledItem) getChild(selected);
        return li.getPrimaryText();
    }

    /**
     * Gets the text of the selected item
     */
    public String getSelectedItemText() {
        int selected = getDefaultIndex();
        if (choiceGroup != null) {
            selected = choiceGroup.getSelectedIndex();
        }
        LabeledItem li = (LabeledItem) getChild(selected);
        return li.getPrimaryText();
    }
}
