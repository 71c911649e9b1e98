/*
 * Detects from the os.name property whether the JVM runs on Windows.
 */
package oceanic.configuration;

final class OsConfiguration {

    private OsConfiguration() {
    }

    static boolean isWindows() {
        // A missing property becomes "", which gives false.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
