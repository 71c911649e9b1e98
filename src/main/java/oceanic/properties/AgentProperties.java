/*
 * Read-only view of agent settings: values per property, boolean readings with defaults, a
 * supplied-or-not check, an export map and the settings file.
 */
package oceanic.properties;

import java.io.File;
import java.util.Map;

public interface AgentProperties {
    String getValue(AgentProperty property);

    PropertyValue get(AgentProperty property);

    boolean getBooleanOrTrue(AgentProperty property);

    boolean getBooleanOrFalse(AgentProperty property);

    boolean isSpecifiedByUser(AgentProperty property);

    Map<String, String> export();

    File propertiesFile();
}
