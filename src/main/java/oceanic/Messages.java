/*
 * Collects the fixed user-facing texts and small formatting helpers used for the agent's log,
 * warning and exception messages. Constants hold prefixes, connection labels and whole sentences.
 * The methods splice their arguments into sentences by plain string concatenation, reading a
 * mode's label from PortalMode and a property's key from AgentProperty. Nothing is stored between
 * calls, and the private constructor prevents instances.
 */
package oceanic;

import java.io.File;

import oceanic.portal.PortalApi;
import oceanic.portal.PortalMode;
import oceanic.properties.AgentProperty;
import oceanic.properties.PropertyValue;

public final class Messages {

    public static final String ERROR_PREFIX = "Acme Agent error: ";
    public static final String WARNING_PREFIX = "Acme Agent warning: ";
    public static final String DEBUG_PREFIX = "DEBUG exception: ";
    /**
     * Package-private because only Container uses it, both for the failed trampolines path and to
     * reject agentmain.
     */
    static final String UNSUPPORTED_STARTUP_ORDER_EXCEPTION = "Acme Agent must be loaded at JVM startup.";
    public static final String LABEL_CONTROLLER = "Controller";
    public static final String LABEL_PORTAL = "Portal";
    public static final String LABEL_ELASTICSEARCH = "Elasticsearch";
    public static final String LABEL_WEB_PORTAL = "Web Portal";
    public static final String UNKNOWN_ERROR = "Unknown Oceanic Error";
    public static final String API_DISCOVERY_THREAD_NAME = "Acme Agent API Discovery";
    public static final String INSTANCE_PROPERTIES_FILENAME_PREFIX = "instance";
    public static final String JDK_7_MINUS_TLS_V_1_2_ENFORCED =
            "Acme Agent connections to Web Portal will utilize TLSv1.2";
    public static final String TLS_V_1_2_NOT_SUPPORTED = "This JDK does not support TLSv1.2";
    public static final String NEW_INSTANCE_APPLIER_RULES = "Acme Agent info: Security Rules received and applied.";
    public static final String WARN_RELAY_ALREADY_RUNNING = "Relay is already running.";
    public static final String ENCRYPTION_OPERATION_IS_NOT_POSSIBLE =
            "Encryption operation is not possible. (Bad input or parameters)";
    public static final String CUSTOM_TRUST_STORE_NOT_SUPPORTED =
            "Acme Agent custom trust store is not supported for connections to Web Portal.";

    private Messages() {
    }

    /**
     * Delegates to PortalMode.label(), so passing a null mode to any method that uses this helper
     * throws NullPointerException.
     */
    private static String label(PortalMode mode) {
        return mode.label();
    }

    /**
     * The option name is wrapped in double quotes, so an empty name still shows up as a pair of
     * quotes.
     */
    public static String notSpecifiedOption(String option) {
        return "Startup option \"" + option + "\" was not provided. This configuration is most likely invalid.";
    }

    public static String newInstanceMessage(PortalMode controllerConnectionMode) {
        return "Acme Agent info: New Instance detected. Registering with "
                + label(controllerConnectionMode) + " ...";
    }

    public static String newInstanceAwaitingRules(PortalMode controllerConnectionMode) {
        return "Acme Agent info: Instance awaiting configuration update from "
                + label(controllerConnectionMode) + ".";
    }

    public static String controllerUnavailableRetry(PortalMode controllerConnectionMode) {
        return "Acme Agent info: " + label(controllerConnectionMode)
                + " is unavailable at present. Instance will try to reconnect later.";
    }

    /**
     * Quotes property.longName() rather than a key, unlike the AgentProperty-based messages
     * further down.
     */
    public static final String fileLoggerOutputMisconfigured(PropertyValue property) {
        return "There is a problem with the path specified in property \""
                + property.longName() + "\"";
    }

    public static String elasticSearchNotConfigured() {
        return "Elasticsearch is not configured.";
    }

    /**
     * Gives two sentences: the first names baseUrl and ends with a period, and the second suggests
     * an outdated Java runtime as the cause.
     */
    public static final String handshakeExceptionMessage(String baseUrl) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Acme Agent is unable to contact ").append(baseUrl).append(".");
        sb.append(" This might be caused by an old Java version lacking required encryption algorithm.");
        return sb.toString();
    }

    /**
     * These two constants are computed when the class is initialised, from AgentProperty keys, so
     * loading Messages also initialises AgentProperty.
     */
    public static final String AWS_ACCESS_KEY_IS_MANDATORY =
            "When using Web Portal flag " + AgentProperty.AWS_ACCESS_KEY.key() + " is mandatory.";
    public static final String AWS_SECRET_KEY_IS_MANDATORY =
            "When using Web Portal flag " + AgentProperty.AWS_SECRET_KEY.key() + " is mandatory.";
    public static final String UNABLE_TO_SET_CONFIG_FILES_EXCEPTION_MESSAGE =
            "Acme Agent was unable to correctly set the configuration files.";
    public static final String UNABLE_TO_READ_ARMR_VERSION_INFO =
            "Unable to provide ARMR version information";
    public static final String EVENTS_DELIVERY_TO_PORTAL_FAILED = "Security event delivery to Web Portal failed.";
    public static final String FAILED_GET_JVM_ARGUMENTS = "Failed to get JVM arguments";

    public static String startingProduct() {
        return "Starting Acme Agent";
    }

    public static String jsonDecodingFailed(String details) {
        return "JSON decoding failed. " + details;
    }

    /**
     * The count overload reports the sent and received totals. For example, eventsCount 10 and
     * eventsReceived 7 give text ending "Events count=10 " + LABEL_ELASTICSEARCH + " received=7".
     */
    public static String eventsDeliveryFailed(int eventsCount, int eventsReceived) {
        return "Security event delivery to Elasticsearch failed. Events count=" + eventsCount + " "
                + LABEL_ELASTICSEARCH + " received=" + eventsReceived;
    }

    /**
     * The String overload quotes the whole event JSON and the HTTP code, so the message grows with
     * the size of the payload.
     */
    public static String eventsDeliveryFailed(String eventsJSON, String httpCode) {
        return "Security event delivery to Elasticsearch failed. Event: \"" + eventsJSON + "\""
                + " " + LABEL_ELASTICSEARCH + " failed with error: \"" + httpCode + "\"";
    }

    public static final String errorPreparingSslSocketFactory(String reason) {
        return "Error while preparing SSLSocketFactory. " + reason;
    }

    public static final String encryptionOperationFailed(String errorMessage) {
        return "Encryption operation failed. " + errorMessage;
    }

    public static String connectionNotConfiguredCorrectly(final String connection) {
        return "\"" + connection + "\" is not configured correctly."
                + " Connection will not be secure despite having custom trust store defined.";
    }

    /**
     * Concatenating e uses its toString(), so both the exception class and its message appear.
     */
    public static String warnConsoleLogInitialization(Exception e) {
        return "Console log file initialization failed: " + e;
    }

    public static String newInstanceId(String id) {
        return "Acme Agent info: Registration successful. Assigned Instance id: " + id + ".";
    }

    /**
     * When isDemo is true, the text points to the web portal and url is ignored. When it is false,
     * url "h" gives text ending "Visit Portal at h ...".
     */
    public static String instanceNeedAcknowledge(boolean isDemo, String url) {
        return "Acme Agent info: Instance awaiting authorization. Visit "
                + (isDemo ? "Web Portal." : "Portal at " + url + " ...");
    }

    /**
     * e.getMessage() can be null, and it then appears as the word null after newPid.
     */
    public static String warnFailedToGetPid(Throwable e, String newPid) {
        return "Failed to get PID for log file(s), setting it to " + newPid + " " + e.getMessage();
    }

    public static String transportDebugSessionStarted(String newPid) {
        return "New transport debug session started for PID: " + newPid;
    }

    public static String eventsConnectivityTestFailed(final String details) {
        return "Connectivity test failed. " + details;
    }

    public static String invalidCharacterInIndexName(String index) {
        return "Configured elasticsearch index name '" + index + "' contains invalid characters";
    }

    /**
     * For example, label "X" and an api whose getLabel() is "Y" give "Configured X in Y".
     */
    public static String selectedControllerApi(String label, PortalApi api) {
        return "Configured " + label + " in " + api.getLabel();
    }

    public static String unusedProperty(AgentProperty property) {
        return "Acme Agent property '" + property.key()
                + "' is specified, but not required in this configuration.";
    }

    /**
     * This method and the two below use mode.portalLabel(), not the label() helper used by the
     * instance-status messages.
     */
    public static String registrationWasNotCompletedExceptionMessage(final PortalMode mode) {
        return "Acme Agent registration was not completed on the " + mode.portalLabel();
    }

    public static String invalidCredentialsExceptionMessage(final PortalMode mode) {
        return "Invalid credentials. " + mode.portalLabel() + " was unable to authorize this Instance";
    }

    public static String controllerUnreachableExceptionMessage(final PortalMode mode, final String url) {
        return mode.portalLabel() + " unreachable at " + url;
    }

    public static String failedToGetVMArguments(Exception e) {
        return "Failed to get JVM arguments: " + e.getMessage();
    }

    /**
     * Names both the file path that failed and the key of the property that supplied it.
     */
    public static String invalidAgentPropertiesFile(String agentPropertiesFilePath, AgentProperty property) {
        return "Acme Agent properties file \"" + agentPropertiesFilePath
                + "\" defined by property \"" + property.key() + "\" does not exist or is inaccessible.";
    }

    /**
     * Package-private for Container; t is appended through its toString(), so the exception class
     * is included.
     */
    static String failedToLoadTrampolines(File trampolinesFile, Throwable t) {
        return "Failed to load trampolines from " + trampolinesFile + ": " + t;
    }

    /**
     * For example, limit 5 gives text ending "exceeds a limit of 5".
     */
    public static String sharedPropertiesLimit(final int limit) {
        return "Number of instances that share properties file exceeds a limit of " + limit;
    }
}
