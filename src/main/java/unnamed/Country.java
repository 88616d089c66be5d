package unnamed;

/**
 * A country of the country list: mobile country code, name, ISO code and flag id.
 */
public class Country {
    public final String code;
    public final String name;
    public final String iso;
    public final String flag;

    public Country(String code, String name, String iso, String flag) {
        this.code = code;
        this.name = name;
        this.iso = iso;
        this.flag = flag;
    }
}
