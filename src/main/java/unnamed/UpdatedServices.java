package unnamed;

/**
 * Singleton holder for comma-separated string values.
 */
public class UpdatedServices {

    static UpdatedServices instance = null;
    String value = null;

    /**
     * Returns the singleton instance,
     * creating it if necessary.
     */
    public static UpdatedServices getInstance() {
        if (instance == null) {
            instance = new UpdatedServices();
        }
        return instance;
    }

    /** Returns the current held value. */
    public String getValue() {
        return value;
    }

    /**
     * Adds or replaces the held value.
     *
     * @param value   the value to add
     * @param replace true to replace, false to append
     */
    public void addValue(String value, boolean replace) {
        // Null is ignored even when replace is true, so this never clears the value; clear does
        // that.
        if (value == null) {
            return;
        }

        if (replace) {
            this.value = value;
        }
        else if (this.value != null) {
            // Appends with a comma: adding "a" and then "b" gives "a,b". Duplicates are kept.
            this.value = this.value + "," + value;
        }
        else {
            this.value = value;
        }
    }

    /** Clears the held value. */
    public void clear() {
        value = null;
    }

    private UpdatedServices() {
        // keep it private
    }
}
