/*
 * Reads java.specification.version once, when the class is loaded, and caches the version checks.
 * A missing property fails class initialisation, so every later use of the class fails too.
 */
package oceanic.configuration;

/**
 * Class provides centralized JRE configuration.
 */
public final class JreConfiguration {

    // a string presentation of the java version, e.g. "1.7", "1.8" etc
    private static final String JAVA_VERSION;

    private static final boolean IS_JAVA_7;

    private static final boolean IS_JAVA_7_MINUS;

    private static final boolean IS_JAVA_8;

    private static final boolean IS_JAVA_8_MINUS;

    static {
        String version = System.getProperty("java.specification.version");
        if (version == null) {
            throw new ExceptionInInitializerError("Cannot determine java.specification.version");
        }
        JAVA_VERSION = version;

        // Matching is exact on the string. "1.5", "1.6" and "1.7" count as Java 7 or older, and
        // "1.8" is added for Java 8 or older. Any other value, such as "11" or "1.4", leaves every
        // flag false.
        IS_JAVA_7 = "1.7".equals(version);
        IS_JAVA_7_MINUS = "1.5".equals(version) ||
                          "1.6".equals(version) ||
                          IS_JAVA_7;

        IS_JAVA_8 = "1.8".equals(version);
        IS_JAVA_8_MINUS = IS_JAVA_8 || IS_JAVA_7_MINUS;
    }

    public static boolean isJava7Minus() {
        return IS_JAVA_7_MINUS;
    }

    public static boolean isJava8Minus() {
        return IS_JAVA_8_MINUS;
    }

    static String getJavaVersion() {
        return JAVA_VERSION;
    }
}
