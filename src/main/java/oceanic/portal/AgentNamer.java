/*
 * Chooses the agent's display name from configuration and falls back to the JVM runtime name.
 */
package oceanic.portal;

import java.lang.management.ManagementFactory;

import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.utils.StringUtils;

public final class AgentNamer {

    private AgentNamer() {
    }

    /**
     * The agent.name setting, or else the JVM's "pid@host" name.
     */
    public static String makeAgentName(AgentProperties properties) {
        String name = properties.getValue(AgentProperty.AGENT_NAME);
        // A blank setting counts as unset, while a set name is returned as written, without
        // trimming.
        return StringUtils.isBlank(name) ? ManagementFactory.getRuntimeMXBean().getName() : name;
    }
}
