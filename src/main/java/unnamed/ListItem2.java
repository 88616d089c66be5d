package unnamed;

public class ListItem2 extends TextItem {

    public ListItem2() {
        super(103);
    }

    public void copyFrom(ListItem2 other) {
        super.copyFrom(other);
    }
}
