package oceanic.configuration;

/**
 * The agent's name and its node id, which registration may replace.
 */
public class SimpleAgentIdentity {

    private final String name;
    /**
     * Null until set; volatile so that readers on other threads see a registration.
     */
    private volatile String id;

    public SimpleAgentIdentity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
