/*
 * Holds the seventeen services and values that agent startup builds once, so later startup steps
 * read them from one object instead of passing each separately.
 * StartupSteps.initializeStartUpServices creates the instance after logging, configuration, the
 * core.jar manifest and the controller settings are loaded. StartupSteps.startCoreMain then reads
 * every getter to start controller communication and boot the core. Each field is final and set
 * only by the constructor, so the holder never changes, though the objects it points to are shared
 * rather than copied.
 */
package oceanic.startup;

import java.lang.instrument.Instrumentation;
import java.util.Map;

import oceanic.ArmrInfo;
import oceanic.Product;
import oceanic.apip.RemoteDiscoveryListener;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;
import oceanic.properties.Encryption;

/**
 * The common services initialized and used during the startup of Oceanic.
 */
public final class StartupServices {

    private final Logger logger;
    private final AgentProperties properties;
    private final Product product;
    private final SimpleDiscoveryRequestStatus apiDiscoveryStatus;
    /**
     * The same HostEvents instance is published as the "events.common" capability and also passed
     * to controller initialization, so both use one shared object.
     */
    private final HostEvents hostEvents;
    private final RuleConfigurationChangeNotifier ruleChangeNotifier;
    /**
     * Published as the "apip.discovery.callback" capability only when no APIP folder property is
     * set; otherwise a debug listener takes that slot, but controller initialization still
     * receives this listener.
     */
    private final RemoteDiscoveryListener remoteApiDiscoveryListener;
    private final SimpleAgentIdentity agentIdentity;
    private final SimplePrivilegedContext privilegedContext;
    /**
     * Null when the controller-present property is false, and startCoreMain then skips controller
     * communication entirely.
     */
    private final ControllerConfiguration controllerConfiguration;
    /**
     * The JVM instrumentation handle, which startCoreMain passes on to the core's startAgent
     * method.
     */
    private final Instrumentation instrumentation;
    private final EventsDispatcherConfiguration eventsDispatcherConfiguration;
    /**
     * Startup logs a severe message, but does not halt, when this object's versions or models are
     * null, so later readers may see nulls inside it.
     */
    private final ArmrInfo armrInfo;
    /**
     * Taken from the manifest's Implementation-Version entry by a plain map lookup, so it is null
     * when that entry is absent.
     */
    private final String replicodeVersion;
    /**
     * Stored by reference, so any change made through getManifest is seen by every other holder of
     * the same map.
     */
    private final Map<String, String> manifest;
    private final Encryption encryption;
    /**
     * Only the last path segment that File.getName yields, for example "agent.jar" for
     * "/opt/agent/agent.jar".
     */
    private final String agentJarFilename;

    
    /**
     * Package-private, so only code in oceanic.startup can create an instance. The parameter order
     * differs from the field order, with instrumentation second and replicodeVersion fifth, so
     * callers must match arguments by position. No argument is checked for null here.
     */
    StartupServices(
            Logger logger,
            Instrumentation instrumentation,
            AgentProperties agentProperties,
            Product product,
            String replicodeVersion,
            SimpleDiscoveryRequestStatus apiDiscoveryStatus,
            HostEvents hostEvents, RuleConfigurationChangeNotifier ruleChangeNotifier,
            RemoteDiscoveryListener remoteApiDiscoveryListener,
            SimpleAgentIdentity agentIdentity,
            SimplePrivilegedContext privilegedContext,
            ControllerConfiguration controllerConfiguration,
            EventsDispatcherConfiguration eventsDispatcherConfiguration,
            ArmrInfo armrInfo, Map<String, String> manifest, Encryption encryption, String agentJarFilename) {
        
        this.logger = logger;
        this.instrumentation = instrumentation;
        this.properties = agentProperties;
        this.product = product;
        this.replicodeVersion = replicodeVersion;
        this.apiDiscoveryStatus = apiDiscoveryStatus;
        this.hostEvents = hostEvents;
        this.ruleChangeNotifier = ruleChangeNotifier;
        this.remoteApiDiscoveryListener = remoteApiDiscoveryListener;
        this.agentIdentity = agentIdentity;
        this.privilegedContext = privilegedContext;
        this.controllerConfiguration = controllerConfiguration;
        this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
        this.armrInfo = armrInfo;
        this.manifest = manifest;
        this.encryption = encryption;
        this.agentJarFilename = agentJarFilename;
    }

    /**
     * The Logger used during startup.
     */
    public Logger getLogger() {
        return logger;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }
    
    /**
     * The agent properties.
     */
    public AgentProperties getProperties() {
        return properties;
    }

    /**
     * The Product being used by this Agent.
     */
    public Product getProduct() {
        return product;
    }

    /**
     * The status controlling APIP discovery requests.
     */
    public SimpleDiscoveryRequestStatus getApiDiscoveryStatus() {
        return apiDiscoveryStatus;
    }

    /**
     * The shared host events.
     */
    public HostEvents getHostEvents() {
        return hostEvents;
    }

    /**
     * The notifier for rule configuration changes.
     */
    public RuleConfigurationChangeNotifier getRuleChangeNotifier() {
        return ruleChangeNotifier;
    }

    /**
     * The listener to register to receive APIP discovery request.
     */
    public RemoteDiscoveryListener getRemoteApiDiscoveryListener() {
        return remoteApiDiscoveryListener;
    }

    /**
     * The current Agent identity.
     */
    public SimpleAgentIdentity getAgentIdentity() {
        return agentIdentity;
    }

    /**
     * The current privileged context.
     */
    public SimplePrivilegedContext getPrivilegedContext() {
        return privilegedContext;
    }

    /**
     * The configuration of communication with a Controller server.
     * May be null if no Controller was configured.
     */
    public ControllerConfiguration getControllerConfiguration() {
        return controllerConfiguration;
    }

    /**
     * The shared events dispatcher configuration.
     */
    public EventsDispatcherConfiguration getEventsDispatcherConfiguration() {
        return eventsDispatcherConfiguration;
    }

    /**
     * The ARMR models and versions supported by this agent.
     */
    public ArmrInfo getArmrInfo() {
        return armrInfo;
    }

    /**
     * The Replicode version in use.
     */
    public String getReplicodeVersion() {
        return replicodeVersion;
    }

    /**
     * The manifest being used.
     */
    public Map<String, String> getManifest() {
        // Returns the stored map itself, not a copy.
        return manifest;
    }

    /**
     * The Encryption tool being used.
     */
    public Encryption getEncryption() {
        return encryption;
    }

    public String getAgentJarFilename() {
        return agentJarFilename;
    }

    

}
