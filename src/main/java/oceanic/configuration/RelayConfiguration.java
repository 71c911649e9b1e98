/*
 * Holds relay settings read from agent properties: the home directory, an optional explicit Java
 * path, an SSL validation flag that defaults to true, and a daemon flag that defaults to false. It
 * derives a Java executable path from these. It also renders the two flags as
 * "oceanic.<key>=<value>" strings.
 */
package oceanic.configuration;

import static oceanic.properties.AgentProperty.CONTROLLER_RELAY_DAEMON;
import static oceanic.properties.AgentProperty.CONTROLLER_RELAY_JAVA_PATH;
import static oceanic.properties.AgentProperty.CONTROLLER_SSL_VALIDATION;

import java.io.File;

import oceanic.properties.AgentProperties;

public final class RelayConfiguration {

    private final File oceanicHome;
    private final String javaPath;
    private final boolean validateSSLCertificates;
    private final boolean runAsDaemon;

    static RelayConfiguration fromProperties(File oceanicHome, AgentProperties properties) {
        return new RelayConfiguration(
            oceanicHome,
            properties.getValue(CONTROLLER_RELAY_JAVA_PATH),
            properties.getBooleanOrTrue(CONTROLLER_SSL_VALIDATION),
            properties.getBooleanOrFalse(CONTROLLER_RELAY_DAEMON)
        );
    }

    private RelayConfiguration(File oceanicHome, String javaPath, boolean validateSSLCertificates, boolean runAsDaemon) {
        this.oceanicHome = oceanicHome;
        this.javaPath = javaPath;
        this.validateSSLCertificates = validateSSLCertificates;
        this.runAsDaemon = runAsDaemon;
    }

    public File getOceanicHome() {
        return oceanicHome;
    }

    public String getJavaPath() {
        return javaPath;
    }

    /**
     * An explicit path wins whenever it is non-null. Otherwise the path is built from java.home
     * and the OS: for example, java.home /usr/lib/jvm/jre on a non-Windows host gives
     * /usr/lib/jvm/jre/bin/java, and Windows uses java.exe.
     */
    public String getJavaExecutable() {
        String explicitPath = getJavaPath();
        if (explicitPath != null) {
            return explicitPath;
        }

        String executableName = OsConfiguration.isWindows() ? "java.exe" : "java";
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + executableName;
    }

    public boolean runAsDaemon() {
        return runAsDaemon;
    }

    /**
     * Produces "oceanic." plus the property key, followed by "=true" or "=false".
     */
    public String getValidateSSLCertificatesProperty() {
        return "oceanic." + CONTROLLER_SSL_VALIDATION.key() + "=" + validateSSLCertificates;
    }

    public String getRunAsDaemonProperty() {
        return "oceanic." + CONTROLLER_RELAY_DAEMON.key() + "=" + runAsDaemon;
    }
}
