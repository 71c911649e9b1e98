/*
 * Lists each setting the agent recognises together with its short key. The full setting name is a
 * prefix from AgentPropertiesImpl followed by this key, so CONTROLLER_HOST is read from
 * oceanic.ControllerHost. Lookups compare names exactly, so a key's case must match what users
 * supply.
 */
package oceanic.properties;

public enum AgentProperty {
    /**
     * These two name the settings file; the loader uses the first when it is supplied and
     * otherwise falls back to the second.
     */
    OCEANIC_PROPERTIES("OceanicProperties"),
    WARATEK_PROPERTIES("WaratekProperties"),
    SHARED_PROPERTIES("SharedProperties"),
    DEBUG_MC("debug.mc"),
    SHOW_START("ShowStart"),
    HIDE_START("HideStart"),
    DEBUG_TRANSPORT_FILE("debug.transport.file"),

    /**
     * Of these, the trust store, rules and log keys hold paths that are made absolute when they
     * are loaded.
     */
    TRUST_STORE("trustStore"),
    TRUST_STORE_PASSWORD("trustStorePassword"),
    RULES_LOCAL("rules.local"),
    RULES_DIR("rules.dir"),
    LOG_FILE("log.file"),
    DEBUG_LOG("debug.log"),
    CONSOLE_LOG("ConsoleLog"),
    PROBE_JAVA_VM("ProbeJavaVM"),
    AGENT_NAME("agent.name"),

    APIP_FOLDER("apip.folder"),
    APIP_DISCOVERY_DELAY("apip.discovery.delay"),

    CONTROLLER_PRESENT("ControllerPresent"),
    CONTROLLER_SECURE("ControllerSecure"),
    CONTROLLER_HOST("ControllerHost"),
    CONTROLLER_HOST_ALTERNATIVES("ControllerHostAlternatives"),
    CONTROLLER_PORT("ControllerPort"),
    CONTROLLER_RELAY("ControllerRelay"),
    CONTROLLER_RELAY_PORT("ControllerRelayPort"),
    CONTROLLER_RELAY_JAVA_PATH("ControllerRelayJavaPath"),
    CONTROLLER_SSL_VALIDATION("ControllerSSLCertificateValidation"),
    CONTROLLER_KEY("ControllerKey"),
    AWS_ACCESS_KEY("accessKey"),
    AWS_SECRET_KEY("secretKey"),
    AWS_REGION("region"),

    ELASTICSEARCH_PRESENT("ElasticsearchPresent"),
    ELASTICSEARCH_SECURE("ElasticsearchSecure"),
    ELASTICSEARCH_HOST("ElasticsearchHost"),
    ELASTICSEARCH_PORT("ElasticsearchPort"),
    ELASTICSEARCH_INDEX("ElasticsearchIndex"),
    ELASTICSEARCH_RELAY("ElasticsearchRelay"),
    ELASTICSEARCH_RELAY_PORT("ElasticsearchRelayPort"),
    /**
     * Still matched, stored and exported like any other property despite the deprecation.
     */
    @Deprecated ELASTICSEARCH_KEY("ElasticsearchKey"),
    ELASTICSEARCH_USERNAME("ElasticsearchUsername"),
    ELASTICSEARCH_PASSWORD("ElasticsearchPassword"),

    NODE_ID("NodeId"),
    NODE_PASSWORD("NodePassword"),
    ORG_ID("OrgId"),

    CONTROLLER_UNAVAILABLE_ACTION("ControllerUnavailableAction"),
    CONTROLLER_RELAY_DAEMON("ControllerRelayDaemon"),

    USE_SYSTEM_COMPILER("UseSystemCompiler"),
    USE_JAVA_HTTP_PROXY("UseJavaHttpProxy"),
    USE_SUN_NET_HTTP("UseSunNetHttp");

    public static final String APIP_FILENAME = "apip.oceanic.log";

    public static final String INSTANCE_PROPERTIES_PREFIX = "instance";
    /**
     * Short name without a prefix, returned by key().
     */
    private final String key;

    AgentProperty(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

}
