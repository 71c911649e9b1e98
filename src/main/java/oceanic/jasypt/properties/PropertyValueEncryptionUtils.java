/*
 * Recognises, unwraps and builds property values in the ENC(...) form. Surrounding whitespace is
 * ignored when checking and unwrapping.
 */
package oceanic.jasypt.properties;

/**
 * The "ENC(...)" form of encrypted property values.
 */
public final class PropertyValueEncryptionUtils {

    private static final String ENCRYPTED_VALUE_PREFIX = "ENC(";
    private static final String ENCRYPTED_VALUE_SUFFIX = ")";

    private PropertyValueEncryptionUtils() {
    }

    public static boolean isEncryptedValue(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        // Both markers must be present after trimming; for example " ENC(x) " matches but "ENC(x"
        // does not.
        return trimmed.startsWith(ENCRYPTED_VALUE_PREFIX) && trimmed.endsWith(ENCRYPTED_VALUE_SUFFIX);
    }

    public static String getInnerEncryptedValue(String value) {
        String trimmed = value.trim();
        // Expects a value for which isEncryptedValue is true, since a shorter string makes
        // substring throw; " ENC(abc) " yields "abc".
        return trimmed.substring(ENCRYPTED_VALUE_PREFIX.length(), trimmed.length() - ENCRYPTED_VALUE_SUFFIX.length());
    }

    public static String wrap(String value) {
        return ENCRYPTED_VALUE_PREFIX + value + ENCRYPTED_VALUE_SUFFIX;
    }
}
