/*
 * Static boot-time facts shared across the agent: a time stamp and the System.err stream, both
 * fixed when the class loads, the process id stored by init, the agent jar's location taken from a
 * class's code source, and the main attributes of a jar manifest. logBootInfo needs init to run
 * first if it is to print the pid. The map returned by getReplicodeJarManifestValues is what
 * logAgentTitleVersionVendor reads.
 */
package oceanic.configuration;

import java.io.File;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;
import oceanic.properties.Encryption;

/**
 * Global boot configuration: where the agent jar is, the core.jar manifest, the boot time stamp and
 * the System.err the JVM started with.
 */
public final class Configuration {

    /**
     * Taken when this class is first initialized, not when the JVM started.
     */
    public static final long AGENT_BOOT_TIME_STAMP = System.currentTimeMillis();

    /**
     * Captured when the class loads, so getSystemErr keeps returning that stream after a later
     * System.setErr call.
     */
    private static final PrintStream SYSTEM_ERR = System.err;
    private static String pid;

    private Configuration() {
    }

    /**
     * Stores the process id that logBootInfo prints; until init runs, the pid prints as null.
     */
    public static void init(Logger logger, AgentProperties properties, String processId) {
        pid = processId;
    }

    public static File getAgentJarLocation(Class<?> agentClass) {
        try {
            // toURI decodes escapes such as %20 in the location. On a URISyntaxException the raw
            // URL path is used, escapes included.
            return new File(agentClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            return new File(agentClass.getProtectionDomain().getCodeSource().getLocation().getPath());
        }
    }

    /**
     * Logs the JVM and the given properties at debug level; encrypted values are masked.
     */
    public static void logBootInfo(Logger logger, AgentProperties properties) {
        logger.debug("Java " + JreConfiguration.getJavaVersion() + ", pid " + pid);
        for (Map.Entry<String, String> property : properties.export().entrySet()) {
            logger.debug(property.getKey() + "=" + Encryption.maskEncryptedText(property.getValue()));
        }
    }

    /**
     * The main attributes of the jar's manifest; empty when the jar cannot be read.
     */
    public static Map<String, String> getReplicodeJarManifestValues(File jar, Logger logger) {
        Map<String, String> values = new HashMap<String, String>();
        try {
            JarFile jarFile = new JarFile(jar);
            try {
                Manifest manifest = jarFile.getManifest();
                if (manifest != null) {
                    for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
                        values.put(entry.getKey().toString(), (String) entry.getValue());
                    }
                }
            } finally {
                jarFile.close();
            }
        } catch (Exception e) {
            // Any exception, a missing or unreadable file included, is logged as severe, and the
            // entries collected so far are returned.
            logger.severe("Unable to read the manifest of " + jar + ": " + e.getMessage());
        }
        return values;
    }

    public static void logAgentTitleVersionVendor(Logger logger, Map<String, String> manifest) {
        // A missing attribute prints as "null", e.g. "T version null by V".
        logger.config(manifest.get(Attributes.Name.IMPLEMENTATION_TITLE.toString())
                + " version " + manifest.get(Attributes.Name.IMPLEMENTATION_VERSION.toString())
                + " by " + manifest.get(Attributes.Name.IMPLEMENTATION_VENDOR.toString()));
    }

    public static PrintStream getSystemErr() {
        return SYSTEM_ERR;
    }
}
