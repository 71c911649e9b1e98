/*
 * Builds the agent's settings in two passes: system properties first, resolved against the working
 * directory, then an optional properties file named by either settings-file property. The file is
 * read with java.util.Properties, its values are trimmed, and they go through the same
 * acceptAgentProperties call. As a result, file entries replace system-property entries for the
 * same property.
 */
package oceanic.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import oceanic.Messages;
import oceanic.utils.FilePathUtils;

public final class PropertiesLoader {
    private static final File USER_DIR = FilePathUtils.normalizedFile(System.getProperty("user.dir"));

    private PropertiesLoader() {
        throw new UnsupportedOperationException();
    }

    public static AgentPropertiesImpl load() {
        AgentPropertiesImpl agentProperties = new AgentPropertiesImpl();
        // Cast through the raw Map type, since Properties is declared as a map of objects.
        agentProperties.acceptAgentProperties((Map) System.getProperties(), USER_DIR);

        AgentProperty actuallySpecifiedProperty = agentProperties.isSpecifiedByUser(AgentProperty.OCEANIC_PROPERTIES) ?
                AgentProperty.OCEANIC_PROPERTIES : AgentProperty.WARATEK_PROPERTIES;

        PropertyValue eitherProperties = agentProperties.get(actuallySpecifiedProperty);

        // properties file named by the specified property
        File oceanicPropertiesFile;
        Map<String, String> propertiesFromFile;

        if (eitherProperties == null) {
            oceanicPropertiesFile = null;
            propertiesFromFile = null;
        } else {
            String oceanicPropertiesFileName = FilePathUtils.normalize(eitherProperties.value());
            oceanicPropertiesFile = FilePathUtils.makeAbsoluteFile(USER_DIR, oceanicPropertiesFileName);
            // The file is recorded even if reading it fails below.
            agentProperties.setPropertiesFile(oceanicPropertiesFile);
            propertiesFromFile = loadProperties(actuallySpecifiedProperty, oceanicPropertiesFileName, oceanicPropertiesFile);
            if (propertiesFromFile != null) {
                // Properties.load already drops leading blanks from a value; this step also
                // removes trailing ones.
                trimPropertyValues(propertiesFromFile);
            }
        }

        if (propertiesFromFile != null) {
            // Relative paths inside the file resolve against the file's own directory, not the
            // working directory.
            agentProperties.acceptAgentProperties(propertiesFromFile, oceanicPropertiesFile.getParentFile());
            // replace the property value with the absolute path of the properties file
            eitherProperties.setValue(oceanicPropertiesFile.getAbsolutePath());
        }

        return agentProperties;
    }

    private static void trimPropertyValues(Map<String, String> propertiesFromFile) {
        for (Map.Entry<String, String> entry : propertiesFromFile.entrySet()) {
            entry.setValue(entry.getValue().trim());
        }
    }

    /**
     * Any read failure, such as a missing file, prints an error naming the file and property to
     * standard error and returns null, so loading carries on with system properties alone.
     */
    private static Map<String, String> loadProperties(AgentProperty property, String fileName, File from) {
        try {
            final FileInputStream fis = new FileInputStream(from);
            try {
                final Properties props = new Properties();
                props.load(fis);
                return (Map) props;
            } finally {
                fis.close();
            }
        } catch (IOException ignored) {
            System.err.println(Messages.ERROR_PREFIX + Messages.invalidAgentPropertiesFile(fileName, property));
            return null;
        }
    }
}
