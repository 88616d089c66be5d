package unnamed;

/**
 * A search category: its name as plugins write it (tag P) and the ids of its
 * localized name and description.
 */
class CategoryInfo {
    final String name;
    final int id;
    final int altId;

    CategoryInfo(String name, int id, int altId) {
        this.name = name;
        this.id = id;
        this.altId = altId;
    }
}
