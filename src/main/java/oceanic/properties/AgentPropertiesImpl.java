/*
 * Collects agent settings from a string map, where each name is one of two prefixes plus an
 * AgentProperty key, and keeps them in an enum map of PropertyValue objects that hold the full
 * name used. acceptAgentProperties is the only writer and may be called more than once; a later
 * call replaces entries for the same property. Names with a known prefix but no matching key are
 * kept as pass-through strings, and export merges both kinds back into full-name pairs. The
 * getters all read through get, so an unset property yields null or the boolean default.
 */
package oceanic.properties;

import java.io.File;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import oceanic.utils.FilePathUtils;

/**
 * Needed because the deprecated ELASTICSEARCH_KEY constant is referenced below.
 */
@SuppressWarnings("deprecation")
public class AgentPropertiesImpl implements AgentProperties {

    private static final String WARATEK_PREFIX = "com.waratek.";
    public static final String OCEANIC_PREFIX = "oceanic.";
    private static final String[] PREFIXES = {WARATEK_PREFIX, OCEANIC_PREFIX};

    /**
     * Values of these properties are file paths and are passed to FilePathUtils.makeAbsolute with
     * the base directory before they are stored.
     */
    private static final EnumSet<AgentProperty> PROPERTIES_WITH_PATHS = EnumSet.of(
            AgentProperty.TRUST_STORE,
            AgentProperty.RULES_LOCAL,
            AgentProperty.RULES_DIR,
            AgentProperty.LOG_FILE,
            AgentProperty.DEBUG_LOG,
            AgentProperty.DEBUG_TRANSPORT_FILE
    );

    public static final EnumSet<AgentProperty> NOT_NEEDED_WHEN_CONNECTING_TO_PORTAL = EnumSet.of(
            AgentProperty.ELASTICSEARCH_PRESENT,
            AgentProperty.ELASTICSEARCH_HOST,
            AgentProperty.ELASTICSEARCH_PORT,
            AgentProperty.ELASTICSEARCH_SECURE,
            AgentProperty.ELASTICSEARCH_INDEX,
            AgentProperty.ELASTICSEARCH_KEY,
            AgentProperty.ELASTICSEARCH_USERNAME,
            AgentProperty.ELASTICSEARCH_PASSWORD,
            AgentProperty.CONTROLLER_SSL_VALIDATION,
            AgentProperty.TRUST_STORE,
            AgentProperty.TRUST_STORE_PASSWORD,
            AgentProperty.CONTROLLER_RELAY_JAVA_PATH,
            AgentProperty.CONTROLLER_RELAY_PORT,
            AgentProperty.CONTROLLER_RELAY_DAEMON,
            AgentProperty.ELASTICSEARCH_RELAY_PORT
    );

    private final Map<AgentProperty, PropertyValue> values = new EnumMap<AgentProperty, PropertyValue>(AgentProperty.class);
    private final HashMap<String, String> passThroughValues = new HashMap<String, String>();

    private File propertiesFile;

    public void acceptAgentProperties(Map<String, String> readOnlyCandidates, File baseDir) {
        // Works on a copy so that matched names can be removed without changing the caller's map.
        HashMap<String, String> candidates = new HashMap<String, String>(readOnlyCandidates);

        // Prefixes are scanned in array order, so if a property is supplied under both prefixes,
        // the second prefix's value is put last and wins.
        for (String prefix : PREFIXES) {
            for (AgentProperty agentProperty : AgentProperty.values()) {
                String longName = prefix + agentProperty.key();
                String suppliedValue = candidates.get(longName);
                if (suppliedValue != null) {
                    acceptAgentProperty(baseDir, agentProperty, longName, suppliedValue);
                    // Removing the match keeps it out of the pass-through loop below.
                    candidates.remove(longName);
                }
            }
        }

        // Leftover names with a known prefix are kept verbatim, so an unknown oceanic.Foo=1 is
        // exported as given; names without either prefix are dropped.
        for (Map.Entry<String, String> entry : candidates.entrySet()) {
            String longName = entry.getKey();
            for (String prefix : PREFIXES) {
                if (longName.startsWith(prefix)) {
                    passThroughValues.put(longName, entry.getValue());
                }
            }
        }
    }

    private void acceptAgentProperty(File baseDir, AgentProperty agentProperty, String longName, String suppliedValue) {
        PropertyValue propertyValue = PROPERTIES_WITH_PATHS.contains(agentProperty) ?
                new PropertyValue(longName, FilePathUtils.makeAbsolute(baseDir, suppliedValue)) :
                new PropertyValue(longName, suppliedValue);
        values.put(agentProperty, propertyValue);
    }

    public PropertyValue get(AgentProperty property) {
        return values.get(property);
    }

    public String getValue(AgentProperty property) {
        PropertyValue candidate = get(property);
        if (candidate != null) {
            return candidate.value();
        }
        return null;
    }

    public Map<String, String> export() {
        // Pass-through entries go in first, then known properties are written under the full name
        // they were supplied with, overwriting any clash.
        Map<String, String> result = new HashMap<String, String>(passThroughValues);
        for (Map.Entry<AgentProperty, PropertyValue> value : values.entrySet()) {
            PropertyValue propertyValue = value.getValue();
            result.put(propertyValue.longName(), propertyValue.value());
        }
        return result;
    }

    /**
     * Helper method to detect a boolean property that can only be disabled by specifying
     * it as false, e.g, one that defaults to True. Any non-specifed property or
     * any value other than "false" will return true.
     */
    public boolean getBooleanOrTrue(AgentProperty agentProperty) {
        return !"false".equalsIgnoreCase(getValue(agentProperty));
    }

    /**
     * Helper method to detect a boolean property that can only be enabled by specifying
     * it as true, e.g, one that defaults to False. Any non-specifed property or
     * any value other than "true" (ignoring case) will return false.
     */
    public boolean getBooleanOrFalse(AgentProperty agentProperty) {
        return Boolean.parseBoolean(getValue(agentProperty));
    }

    /**
     * True for any supplied value, including one that reads false.
     */
    public boolean isSpecifiedByUser(AgentProperty agentProperty) {
        return getValue(agentProperty) != null;
    }

    /**
     * Package-private; the loader sets it once a settings file is named, and it stays null
     * otherwise.
     */
    void setPropertiesFile(File propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    public File propertiesFile() {
        return propertiesFile;
    }
}
