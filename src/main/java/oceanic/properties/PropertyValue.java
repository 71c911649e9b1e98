package oceanic.properties;

/**
 * One supplied property: the name it was given under (prefix and key) and its value.
 */
public final class PropertyValue {
    private final String longName;
    /**
     * Not final: the package can replace the value while the long name stays fixed.
     */
    private String value;

    PropertyValue(String longName, String value) {
        this.longName = longName;
        this.value = value;
    }

    public String longName() {
        return longName;
    }

    public String value() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }
}
