/*
 * Media types paired with their full header values.
 */
package oceanic.connectivity;

public enum MediaType {
    /**
     * The value includes the charset, so toString can serve directly as a Content-Type header.
     */
    APPLICATION_JSON("application/json; charset=UTF-8");

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
