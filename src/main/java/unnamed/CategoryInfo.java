package unnamed;

/**
 * A search category: its name as plugins write it (tag P) and the ids of its
 * localized name and description.
 */
class CategoryInfo {
    /**
     * name is matched as plugins write it. nameId and descriptionId are ids into the localized
     * strings.
     */
    final String name;
    final int nameId;
    final int descriptionId;

    CategoryInfo(String name, int nameId, int descriptionId) {
        this.name = name;
        this.nameId = nameId;
        this.descriptionId = descriptionId;
    }
}
