package oceanic.ai;

import java.util.Collections;
import java.util.Map;

/**
 * Hands the agent's capabilities to the core, which reads them from here.
 */
public final class CapabilityContainer {

    /**
     * Empty until the agent publishes; volatile so the core sees the latest published map from any
     * thread.
     */
    private static volatile Map<String, Object> capabilities = Collections.emptyMap();

    private CapabilityContainer() {
    }

    public static void setCapabilities(Map<String, Object> published) {
        capabilities = Collections.unmodifiableMap(published);
    }

    public static Map<String, Object> getCapabilities() {
        return capabilities;
    }
}
