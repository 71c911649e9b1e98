/*
 * Connects the agent to its controller, which is either the web portal or a dedicated controller
 * with an Elasticsearch events store, and takes the agent from registration to ongoing reporting.
 * The static entry point builds the agent configuration and status, then constructs an instance.
 * The constructor opens the network services, builds the status synchronizer and resolves the
 * starting credentials; the entry point then calls registerWithController and
 * testEventsConnectivity. registerWithController runs its steps in a fixed order: confirm or
 * register the node, wait for application assignment, fetch rules, start the daemon jobs for node
 * status and security events, and wire API discovery. A ControllerException from these calls
 * triggers the configured unavailable action and, under RETRY, a daemon job holding the same
 * initializer polling every five seconds.
 */
package oceanic.portal;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import oceanic.ArmrInfo;
import oceanic.Messages;
import oceanic.Product;
import oceanic.apip.RemoteDiscoveryListener;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.AgentConfiguration;
import oceanic.configuration.ConnectionConfigurationPortal;
import oceanic.configuration.ConnectionConfigurationPortalDedicated;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.JreConfiguration;
import oceanic.configuration.NetworkConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.configuration.TrustStoreConfiguration;
import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.ElasticsearchTransporter;
import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.MessageTransporter;
import oceanic.connectivity.RelayStarter;
import oceanic.connectivity.RemoteApi;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.connectivity.aws.Tls12Utils;
import oceanic.connectivity.dedicated.PortalDedicatedRemoteApi;
import oceanic.connectivity.event.ElasticsearchEventSender;
import oceanic.connectivity.event.EventSender;
import oceanic.connectivity.event.JsonEventSender;
import oceanic.connectivity.http.ApiConnectionTarget;
import oceanic.connectivity.http.CustomTrustSslSocketFactory;
import oceanic.connectivity.http.HttpApiHandle;
import oceanic.connectivity.http.configuration.HttpEndpointConfiguration;
import oceanic.connectivity.portal.PortalRemoteApi;
import oceanic.events.EventBufferUsage;
import oceanic.events.EventsDispatcher;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.localfs.LocalPropertyFilesEditor;
import oceanic.logger.Logger;
import oceanic.portal.messages.NodeStatusRequestMessageFormat;
import oceanic.portal.messages.RegisterNodeRequestMessage;
import oceanic.portal.messages.RegisterNodeRequestMessageV1;
import oceanic.portal.messages.RegisterNodeResponseMessage;
import oceanic.portal.messages.RequestMessage;
import oceanic.portal.status.AgentStatus;
import oceanic.portal.status.InternalNodeStatus;
import oceanic.portal.status.NodeStatusSynchronizer;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.Encryption;

/**
 * Instantiates classes so that the Agent can communicate with the Web Portal.
 */
public class ControllerInitializer {

    /**
     * Set once in the constructor and shared across the registration, status, policy and events
     * steps; networkServices and nodeStatusSynchronizer are built there, the rest are taken from
     * the caller.
     */
    private final Logger logger;
    private final AgentConfiguration agentConfiguration;
    /**
     * Holds the controller connection target plus the message and events transporters; the SSL
     * fallback loops in register and checkInitialNodeStatus move the target's current destination.
     */
    private final NetworkServices networkServices;
    private final ControllerUnavailableAction controllerUnavailableAction;
    private final RemoteDiscoveryListener remoteApiDiscoveryListener;
    private final AgentStatus agentStatus;
    /**
     * Built with the same agentStatus and message transporter, so status requests made through it
     * and the flags read from agentStatus.getInternalNodeStatus() concern one shared status
     * object.
     */
    private final NodeStatusSynchronizer nodeStatusSynchronizer;

    /**
     * Not final: it starts as the merged start-up and persisted credentials and is replaced by
     * register() on a new registration, so every later step that reads it must run after
     * registerNode.
     */
    private NodeCredentials nodeCredentials;
    private final HostEvents hostEvents;
    private final RuleConfigurationChangeNotifier ruleConfigurationChangeNotifier;
    private final SimplePrivilegedContext privilegedContext;
    private final ControllerConfiguration controllerConfiguration;
    private final Encryption encryption;

    /**
     * Initializes classes so that the Agent can communicate with the Web Portal.
     * If the initialization fails, then the {@code controllerUnavailableAction} will be applied.
     */
    public static void initializeCommunicationWithController(
            Product product,
            ArmrInfo armrInfo,
            String replicodeVersion,
            String args,
            HostEvents hostEvents,
            SimpleDiscoveryRequestStatus apiDiscoveryStatus,
            RuleConfigurationChangeNotifier ruleChangeNotifier,
            RemoteDiscoveryListener remoteApiDiscoveryListener,
            SimpleAgentIdentity agentIdentity,
            SimplePrivilegedContext privilegedContext,
            ControllerConfiguration controllerConfiguration,
            Logger logger,
            EventsDispatcherConfiguration eventsDispatcherConfiguration,
            Encryption encryption,
            String agentJarFilename
    ) throws ControllerException {
        // The single argument string becomes a one-element array, so the application fingerprint
        // sees the whole string as one entry rather than split arguments.
        initializeCommunicationWithController(
                product,
                armrInfo,
                replicodeVersion,
                new String[]{args},
                hostEvents,
                apiDiscoveryStatus,
                ruleChangeNotifier,
                remoteApiDiscoveryListener,
                agentIdentity,
                privilegedContext,
                controllerConfiguration,
                logger,
                eventsDispatcherConfiguration,
                encryption,
                agentJarFilename
        );
    }

    private static void initializeCommunicationWithController(
            Product product,
            ArmrInfo armrInfo,
            String replicodeVersion,
            String[] args,
            HostEvents hostEvents,
            SimpleDiscoveryRequestStatus apiDiscoveryStatus,
            RuleConfigurationChangeNotifier ruleChangeNotifier,
            RemoteDiscoveryListener remoteApiDiscoveryListener,
            SimpleAgentIdentity agentIdentity,
            SimplePrivilegedContext privilegedContext,
            ControllerConfiguration controllerConfiguration,
            Logger logger,
            EventsDispatcherConfiguration eventsDispatcherConfiguration,
            Encryption encryption,
            String agentJarFilename
    ) throws ControllerException {
        // The usesPortal() flag picks the web portal mode, otherwise the dedicated controller
        // mode; the same flag later selects the TLS check, the network services and the event
        // sender.
        PortalMode portalMode =
                controllerConfiguration.getNetworkConfiguration().usesPortal()
                        ? PortalMode.webPortal(logger)
                        : PortalMode.portalDedicated(logger);

        AgentConfiguration agentConfiguration =
                AgentConfiguration.make(
                        apiDiscoveryStatus,
                        new ApplicationFingerprint(args),
                        product,
                        armrInfo,
                        replicodeVersion,
                        agentIdentity,
                        portalMode,
                        eventsDispatcherConfiguration
                );
        AgentStatus agentStatus =
                AgentStatus.make(logger, remoteApiDiscoveryListener);
        // The TLSv1.2 check only logs, and only for the web portal, so it never stops
        // initialization.
        if (controllerConfiguration.getNetworkConfiguration().usesPortal())
            verifyJdkHasTlsV1_2(logger);
        ControllerUnavailableAction controllerUnavailableAction =
                controllerConfiguration.getControllerUnavailableAction();
        // Constructed outside the try block: a ControllerException from the constructor, for
        // example while building network services or an SSL socket factory, reaches the caller
        // without the unavailable action being applied.
        ControllerInitializer controllerInitializer =
                new ControllerInitializer(
                        logger,
                        product,
                        controllerUnavailableAction,
                        hostEvents,
                        remoteApiDiscoveryListener,
                        ruleChangeNotifier,
                        agentConfiguration,
                        agentStatus,
                        privilegedContext,
                        controllerConfiguration,
                        encryption,
                        agentJarFilename
                );

        // Registration must complete before the events connectivity test; a failure in either
        // skips what follows and falls through to the configured unavailable action.
        try {
            controllerInitializer.registerWithController();
            controllerInitializer.testEventsConnectivity();

        } catch (ControllerException error) {
            controllerUnavailableAction.apply(logger, agentConfiguration.getPortalMode(), error);
            // Only RETRY starts a background job; it receives the same initializer, with the
            // credentials and network services it already holds, and a five-second poll interval.
            if (ControllerUnavailableAction.RETRY.equals(controllerUnavailableAction))
                new ControllerInitializerJob(logger, controllerInitializer, PollInterval.EVERY_FIVE_SECONDS).runAsDaemon();

        }
    }

    private static void verifyJdkHasTlsV1_2(Logger logger) {
        // Logs only on Java 7 or older runtimes, reporting whether TLSv1.2 is available; newer
        // runtimes get no message.
        if (JreConfiguration.isJava7Minus()) {
            if (Tls12Utils.isTls12Supported())
                logger.info("Acme Agent connections to Web Portal will utilize TLSv1.2");
            else
                logger.warning("This JDK does not support TLSv1.2");
        }
    }

    private ControllerInitializer(
            Logger logger,
            Product product,
            ControllerUnavailableAction controllerUnavailableAction,
            HostEvents hostEvents,
            RemoteDiscoveryListener remoteApiDiscoveryListener,
            RuleConfigurationChangeNotifier ruleChangeNotifier,
            AgentConfiguration agentConfiguration,
            AgentStatus agentStatus,
            SimplePrivilegedContext privilegedContext,
            ControllerConfiguration controllerConfiguration,
            Encryption encryption,
            String agentJarFilename
    ) throws ControllerException {
        this.logger = logger;
        this.agentConfiguration = agentConfiguration;
        this.agentStatus = agentStatus;
        this.controllerUnavailableAction = controllerUnavailableAction;
        this.remoteApiDiscoveryListener = remoteApiDiscoveryListener;
        this.hostEvents = hostEvents;
        this.ruleConfigurationChangeNotifier = ruleChangeNotifier;
        this.privilegedContext = privilegedContext;
        this.controllerConfiguration = controllerConfiguration;
        this.encryption = encryption;

        // Network services come first because the status synchronizer below needs their message
        // transporter; for a dedicated controller this call also starts the relay.
        this.networkServices = createNetworkServices(
                logger,
                controllerConfiguration.getNetworkConfiguration(),
                privilegedContext,
                agentJarFilename
        );
        MessageTransporter messageTransporter =
                this.networkServices.getMessageTransporter();

        // Registers a listener so host events are suspended while the node status reports deletion
        // and resumed on any other change.
        linkEventStatusToNodeStatus(
                hostEvents, agentStatus.getInternalNodeStatus());

        NodeStatusSynchronizer nodeStatusSynchronizer =
                new NodeStatusSynchronizer(
                        logger,
                        agentConfiguration,
                        agentStatus,
                        messageTransporter,
                        controllerConfiguration.getRulesFile(),
                        controllerConfiguration.getNodeFingerprint()
                );
        this.nodeStatusSynchronizer = nodeStatusSynchronizer;
        // Merges start-up and persisted credentials; the resulting id goes into the agent identity
        // at once, so the identity carries it before any registration step runs.
        NodeCredentials initialCredentials =
                getInitialCredentials(
                        logger,
                        controllerConfiguration.getStartUpCredentials(),
                        controllerConfiguration.getInstanceIdentityFile(),
                        encryption
                );
        this.nodeCredentials = initialCredentials;
        agentConfiguration.getIdentity().setId(initialCredentials.getId());
    }

    /**
     * Registration is needed whenever the node id is invalid, without contacting the controller.
     * With a valid id the minimal status check runs first and can throw for an unauthorized or
     * deleted node; the answer then comes from the registration flag in the shared internal node
     * status.
     */
    private boolean isRegistrationRequired() throws ControllerException {
        if (nodeCredentials.isNodeIdValid()) {
            checkInitialNodeStatus();
            return agentStatus.getInternalNodeStatus().isRegistrationRequired();
        } else {
            return true;
        }
    }

    /**
     * Sends a registration request with the not-registered authentication, falling back across
     * known destinations on an SSL failure, then stores the returned id and password as the new
     * credentials and marks the internal status as registered.
     */
    private NodeCredentials register() throws ControllerException {
        try {
            // No container home is sent; both request formats receive null here.
            String containerHome = null;
            String controllerKey = controllerConfiguration.getControllerKey();
            RequestMessage requestMessage;
            // API V2 gets the V1 request message and every other API value gets the unversioned
            // message, with identical arguments.
            if (PortalApi.V2.equals(agentConfiguration.getPortalApi())
            )
                requestMessage = new RegisterNodeRequestMessageV1(
                        agentConfiguration.getProduct(),
                        agentConfiguration.getArmrInfo(),
                        agentConfiguration.getReplicodeVersion(),
                        agentConfiguration.getApplicationFingerprint(),
                        controllerConfiguration.getNodeFingerprint(),
                        containerHome,
                        controllerKey,
                        agentConfiguration.getIdentity().getName()
                );
            else requestMessage = new RegisterNodeRequestMessage(
                    agentConfiguration.getProduct(),
                    agentConfiguration.getArmrInfo(),
                    agentConfiguration.getReplicodeVersion(),
                    agentConfiguration.getApplicationFingerprint(),
                    controllerConfiguration.getNodeFingerprint(),
                    containerHome,
                    controllerKey,
                    agentConfiguration.getIdentity().getName()
            );

            logger.debug("register() = " + requestMessage);

            // Starts null so the checks after the fallback loop can tell that no destination
            // answered.
            RegisterNodeResponseMessage registrationResponse = null;
            try {
                registrationResponse =
                        networkServices.getMessageTransporter()
                                .registerNode(
                                        BasicAuthentication.AGENT_NOT_REGISTERED,
                                        agentConfiguration.getPortalApi(),
                                        requestMessage
                                );
            } catch (SSLException sslException) {
                // Still don't know which destination, and there are possibly two or more.  Try them all.
                ApiConnectionTarget controllerApiTarget = networkServices.getControllerTarget();
                // With one destination there is nothing to fall back to; SSLException is an
                // IOException, so the rethrown error lands in the outer catch and becomes a
                // ControllerException carrying its message.
                int totalDestinations = controllerApiTarget.getDestinationCount();
                if (totalDestinations <= 1)
                    throw sslException;

                // Tries destinations from index 0 upward, including the one that just failed, and
                // stops at the first non-null response. With three destinations where only index 2
                // answers, indexes 0 and 1 throw and are skipped, and 2 breaks the loop and stays
                // current for later calls.
                for (int destination = 0; destination < totalDestinations; destination++) {
                    controllerApiTarget.setCurrentDestination(destination);
                    try {
                        registrationResponse =
                                networkServices.getMessageTransporter()
                                        .registerNode(
                                                BasicAuthentication.AGENT_NOT_REGISTERED,
                                                agentConfiguration.getPortalApi(),
                                                requestMessage
                                        );
                        if (registrationResponse != null)
                            break;
                    } catch (SSLException ignore) {
                        // Try the next
                    } catch (IOException ignore) {
                        // Try the next
                    }
                }
                // Every destination either threw or returned null.
                if (registrationResponse == null)
                    throw new ControllerException("Failure while trying to register an Agent with " + agentConfiguration.getPortalLabel() + '.');
            }

            // No response, or one without a node id, counts as the controller being unreachable. The
            // message names the destination that was current at that point.
            if (registrationResponse == null || !registrationResponse.isNodeIdSet())
                throw new ControllerException(
                        Messages.controllerUnreachableExceptionMessage(
                                agentConfiguration.getPortalMode(),
                                networkServices.getControllerTarget().getCurrentDestination()
                        )
                );

            // Replaces the field so later steps in registerWithController use the new credentials;
            // registerNode then saves them to the identity file.
            nodeCredentials =
                    new NodeCredentials(
                            registrationResponse.getNodeIdString(),
                            registrationResponse.getPassword()
                    );

            agentStatus.getInternalNodeStatus()
                    .onSuccessfulRegistration();
        } catch (IOException ioe) {
            // Covers non-SSL I/O failures of the first attempt and the rethrown single-destination
            // SSL failure.
            throw new ControllerException("Failure while trying to register an Agent: " + ioe.getMessage(), ioe);
        }

        return nodeCredentials;
    }

    /**
     * Makes a minimal status request with the current credentials and no event buffer usage, then
     * rejects unauthorized or deleted nodes; on an SSL failure it walks the destinations the same
     * way register() does.
     */
    private void checkInitialNodeStatus() throws ControllerException {
        try {
            nodeStatusSynchronizer.checkNodeStatus(
                    nodeCredentials,
                    NodeStatusRequestMessageFormat.MINIMAL,
                    EventBufferUsage.none()
            );
            verifyNodeAuthorized();
        } catch (SSLException sslException) {
            // Still don't know which destination, and there are possibly two or more.  Try them all.
            ApiConnectionTarget controllerApiTarget = networkServices.getControllerTarget();
            int totalDestinations = controllerApiTarget.getDestinationCount();
            // A single destination has no alternative, so the SSL error is wrapped directly with
            // its message.
            if (totalDestinations <= 1)
                throw new ControllerException(
                        "Failure while retrieving Instance status from " + agentConfiguration.getPortalLabel() + ": " + sslException.getMessage(),
                        sslException
                );

            // Returns at the first destination whose status request succeeds, leaving that
            // destination current; SSL and other I/O errors move on to the next index.
            for (int destination = 0; destination < totalDestinations; destination++) {
                controllerApiTarget.setCurrentDestination(destination);
                try {
                    nodeStatusSynchronizer.checkNodeStatus(
                            nodeCredentials,
                            NodeStatusRequestMessageFormat.MINIMAL,
                            EventBufferUsage.none()
                    );
                    return;
                } catch (SSLException ignore) {
                    // Try the next
                } catch (IOException ignore) {
                    // Try the next
                }
            }
            // Reached only when every destination failed.
            throw new ControllerException("Failure while retrieving Instance status from " + agentConfiguration.getPortalLabel() + '.');
        } catch (IOException ioe) {
            throw new ControllerException("Failure while retrieving Instance status from " + agentConfiguration.getPortalLabel() + ": " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Uses the start-up credentials unchanged when fully valid; otherwise it loads the persisted
     * file and takes the id and the password separately, each from whichever source holds a valid
     * value.
     */
    private static NodeCredentials getInitialCredentials(
            Logger logger,
            NodeCredentials baseCredentials,
            File credentialFile,
            Encryption encryption
    ) {
        if (baseCredentials.areValid())
            return baseCredentials;

        // The file is read only when at least one start-up part is invalid.
        NodeCredentials persistedCredentials =
                LocalPropertyFilesEditor.loadNodeCredentials(
                        logger,
                        encryption,
                        credentialFile
                );
        // take nodeId from the start-up credentials if valid, otherwise take nodeId from
        // persisted properties file
        String nodeId =
                baseCredentials.isNodeIdValid()
                        ? baseCredentials.getId()
                        : persistedCredentials.getId();
        // take password from the start-up credentials if valid, otherwise take password from
        // persisted properties file
        String password =
                baseCredentials.isPasswordValid()
                        ? baseCredentials.getPassword()
                        : persistedCredentials.getPassword();

        // For example, a valid start-up id with an invalid start-up password yields that id with
        // the persisted password; when the id is valid in neither source, isRegistrationRequired
        // later returns true.
        return new NodeCredentials(nodeId, password);
    }

    public AgentConfiguration getAgentConfiguration() {
        return agentConfiguration;
    }

    /**
     * Runs only under the FAIL action; a failed connectivity test is not thrown here but passed to
     * the configured action with a message built from the I/O error.
     */
    void testEventsConnectivity() throws ControllerException {
        if (ControllerUnavailableAction.FAIL.equals(controllerUnavailableAction)) {
            try {
                networkServices.getEventsTransporter().testConnectivity();

            } catch (IOException exception) {
                ControllerException problem =
                        new ControllerException(
                                Messages.eventsConnectivityTestFailed(
                                        exception.getMessage()));
                controllerUnavailableAction.apply(logger, agentConfiguration.getPortalMode(), problem);
            }
        }
    }

    /**
     * Order matters: registerNode may replace nodeCredentials, and the policy controller, status
     * job, events dispatcher and discovery setup all read that field afterwards; rules are
     * requested only once the node is assigned to an application.
     */
    void registerWithController() throws ControllerException {
        logger.debug("Portal configured.");
        registerNode();
        waitUntilAssignedToApp();
        PolicyController policyController = new PolicyController(
                logger,
                agentConfiguration,
                agentStatus,
                nodeCredentials,
                networkServices.getMessageTransporter(),
                ruleConfigurationChangeNotifier,
                privilegedContext,
                controllerConfiguration.getRulesFile()
        );
        // Rules are refreshed, when required, before any daemon job starts.
        refreshPolicyIfNeeded(policyController);
        startSendingNodeStatus(policyController);
        startSendingSecurityEvents();
        configureApiDiscoveryTransportAndParameters();
    }

    private void configureApiDiscoveryTransportAndParameters() {
        // Skipped when no discovery listener was supplied; otherwise discovery data goes over the
        // events transporter and the node id is recorded in the agent configuration.
        if (remoteApiDiscoveryListener == null)
            return;

        ApiDiscoveryController controller =
                new ApiDiscoveryController(networkServices.getEventsTransporter());

        remoteApiDiscoveryListener.setEventTransport(controller);
        AgentConfiguration.updateNodeId(agentConfiguration, nodeCredentials.getId());
    }

    private void startSendingNodeStatus(PolicyController policyController) {
        // Starts a daemon job combining the status synchronizer, host events, registered
        // credentials and policy controller with the job and instance identity settings from
        // configuration.
        new NodeStatusJob(
                logger,
                nodeStatusSynchronizer,
                hostEvents,
                nodeCredentials,
                policyController,
                agentConfiguration.getNodeStatusJobConfiguration(),
                controllerConfiguration.getInstanceIdentityConfiguration()
        ).runAsDaemon();
    }

    /**
     * Builds the event sender for the configured controller type and a dispatcher keyed by the
     * node id, then hands the dispatcher to a daemon job polling every five seconds.
     */
    private void startSendingSecurityEvents() throws ControllerException {
        EventSender eventSender =
                createEventSender(controllerConfiguration.getNetworkConfiguration());
        EventsDispatcher eventsDispatcher =
                new EventsDispatcher(
                        eventSender,
                        hostEvents,
                        agentConfiguration.getEventDispatcherConfiguration(),
                        nodeCredentials.getId()
                );
        new SecurityEventsJob(
                logger,
                agentStatus,
                eventsDispatcher,
                PollInterval.EVERY_FIVE_SECONDS
        ).runAsDaemon();
    }

    /**
     * The web portal uses the JSON sender; a dedicated controller sends to Elasticsearch with the
     * index name returned by getValidIndexName.
     */
    private EventSender createEventSender(NetworkConfiguration networkConfiguration) throws ControllerException {
        EventsTransporter eventsTransporter =
                networkServices.getEventsTransporter();
        if (networkConfiguration.usesPortal())
            return new JsonEventSender(eventsTransporter, logger);
        else {
            String indexName =
                    ElasticsearchTransporter.getValidIndexName(
                            networkConfiguration
                                    .getPortalDedicatedConfiguration()
                                    .getIndexName()
                    );

            // Only the legacy unversioned API uses the legacy event format; any other API value
            // gets V1.
            SecurityEventFormats.EventFormat eventsFormat =
                    PortalApi.LEGACY_UNVERSIONED.equals(agentConfiguration.getPortalApi())
                            ? SecurityEventFormats.LEGACY_FORMAT
                            : SecurityEventFormats.V1;

            return new ElasticsearchEventSender(
                    eventsTransporter,
                    logger,
                    indexName,
                    eventsFormat
            );
        }
    }

    /**
     * Prompts before and after the refresh; if refreshPolicyFile throws, the completion message is
     * not logged and the exception leaves registerWithController.
     */
    private void refreshPolicyIfNeeded(
            PolicyController policyController
    ) throws ControllerException {
        if (policyController.isPolicyRefreshRequired()) {
            logger.prompt(Messages.newInstanceAwaitingRules(agentConfiguration.getPortalMode()));
            policyController.refreshPolicyFile();
            logger.prompt("Acme Agent info: Security Rules received and applied.");
        }
    }

    /**
     * Blocks the calling thread until the node is assigned to an application or reported deleted,
     * prompting once for acknowledgement first. Each check is a full status request, so the first
     * pass makes two requests before any sleep, and any check can end the wait with a
     * ControllerException.
     */
    private void waitUntilAssignedToApp() throws ControllerException {
        if (!isNodeAssignedToApplication()
                && !agentStatus.getInternalNodeStatus().isNodeDeleted())
            logger.prompt(
                    Messages.instanceNeedAcknowledge(
                            controllerConfiguration.getNetworkConfiguration().usesPortal(),
                            networkServices.getControllerTarget().getCurrentDestination()
                    )
            );

        while (!isNodeAssignedToApplication()
                && !agentStatus.getInternalNodeStatus().isNodeDeleted()) {
            // Waits ten seconds between status requests.
            sleep();
        }
    }

    private void sleep() {
        try {
            // Pauses for 10000 ms, ten seconds; an interrupt only ends the pause early and the
            // waiting loop carries on.
            Thread.sleep(10000);
        } catch (InterruptedException ignored) {
        }
    }

    private void registerNode() throws ControllerException {
        // Only when registration is required: registers, saves the new credentials before putting
        // the id into the agent identity, and prompts with the new id. A failed save throws before
        // the identity is updated, though nodeCredentials already holds the new values.
        if (isRegistrationRequired()) {
            logger.prompt(Messages.newInstanceMessage(agentConfiguration.getPortalMode()));
            NodeCredentials credentialsAfterRegistration = register();
            saveCredentials(credentialsAfterRegistration);
            agentConfiguration.getIdentity().setId(credentialsAfterRegistration.getId());
            logger.prompt(Messages.newInstanceId(credentialsAfterRegistration.getId()));
        }
    }

    private void saveCredentials(NodeCredentials nodeCredentials) throws ControllerException {
        File instanceOceanicPropertiesFile =
                controllerConfiguration.getInstanceIdentityFile();
        // The privileged context opened here is closed in the finally block, also when the write
        // fails.
        privilegedContext.startPrivilegedContext();
        try {
            LocalPropertyFilesEditor.saveNodeCredentials(
                    logger,
                    encryption,
                    instanceOceanicPropertiesFile,
                    nodeCredentials
            );
        } catch (IOException ioe) {
            throw new ControllerException(
                    "Failure while saving configuration in "
                            + instanceOceanicPropertiesFile
                            + ": " + ioe.getMessage(),
                    ioe
            );
        } finally {
            privilegedContext.endPrivilegedContext();
        }
    }

    /**
     * Runs a status request that includes the node fingerprint, then requires an authorized,
     * undeleted and fully registered node before reading the assignment flag; a failed check
     * throws instead of returning false.
     */
    private boolean isNodeAssignedToApplication() throws ControllerException {
        try {
            nodeStatusSynchronizer.checkNodeStatus(
                    nodeCredentials,
                    NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT,
                    EventBufferUsage.none()
            );
        } catch (IOException ioe) {
            throw new ControllerException("Failure while retrieving Instance status: " + ioe.getMessage(), ioe);
        }
        verifyNodeAuthorized();
        verifyRegistrationCompleted();
        return agentStatus.getInternalNodeStatus().isNodeAssignedToApplication();
    }

    private void verifyNodeAuthorized() throws ControllerException {
        // A deleted node is reported the same way as one with invalid credentials.
        if (agentStatus.getInternalNodeStatus().isUnAuthorized()
                || agentStatus.getInternalNodeStatus().isNodeDeleted())
            throw new ControllerException(
                    Messages.invalidCredentialsExceptionMessage(
                            agentConfiguration.getPortalMode()
                    )
            );
    }

    private void verifyRegistrationCompleted() throws ControllerException {
        // Thrown when the controller still reports that registration is required, which ends the
        // waiting loop instead of letting it keep polling.
        if (agentStatus.getInternalNodeStatus().isRegistrationRequired())
            throw new ControllerException(
                    Messages.registrationWasNotCompletedExceptionMessage(
                            agentConfiguration.getPortalMode()
                    )
            );
    }

    private NetworkServices createNetworkServices(
            Logger logger,
            NetworkConfiguration networkConfiguration,
            SimplePrivilegedContext privilegedContext,
            String agentJarFilename
    ) throws ControllerException {
        // Chooses the services by controller type; only the dedicated path needs the agent jar
        // name, which it passes to the relay.
        return networkConfiguration.usesPortal()
                ? createPortalServices(
                logger, networkConfiguration.getPortalConfiguration(), privilegedContext
        )
                : createPortalDedicatedServices(
                logger, networkConfiguration.getPortalDedicatedConfiguration(),
                privilegedContext,
                agentJarFilename
        );
    }

    /**
     * The web portal gets one handle, whose target holds the primary URL and any generated
     * alternatives, and one remote API supplying both transporters.
     */
    private static NetworkServices createPortalServices(
            Logger logger,
            ConnectionConfigurationPortal portalConfiguration,
            SimplePrivilegedContext privilegedContext
    ) throws ControllerException {
        HttpApiHandle apiHandle =
                createConnectionToPortal(portalConfiguration);
        RemoteApi remoteApi =
                PortalRemoteApi.makeApi(
                        logger,
                        apiHandle.getUrlFactory(),
                        portalConfiguration.getOrgId(),
                        "Web Portal",
                        portalConfiguration.getAwsKeys(),
                        privilegedContext,
                        portalConfiguration.useJavaHttpProxy()
                );
        return new NetworkServices(
                apiHandle.getConnectionTarget(),
                remoteApi.messageTransporter,
                remoteApi.eventTransporter
        );
    }

    /**
     * Opens separate handles for the controller and the events endpoint with the same trust store
     * and HTTP settings, builds the remote API over both, and starts the relay before returning.
     * Only the controller handle's target is kept; each handle has one URL, so the SSL fallback
     * loops rethrow at once for a dedicated controller.
     */
    private NetworkServices createPortalDedicatedServices(
            Logger logger,
            ConnectionConfigurationPortalDedicated portalDedicated,
            SimplePrivilegedContext privilegedContext,
            String agentJarFilename
    ) throws ControllerException {
        HttpApiHandle controllerHandle =
                createConnectionTo(
                        logger,
                        portalDedicated.getControllerConnection().getAgentTargetEndpoint(),
                        portalDedicated.getTrustStoreConfiguration(),
                        portalDedicated.useJavaHttpProxy(),
                        portalDedicated.useSunNetHttp()
                );
        HttpApiHandle elasticsearchHandle =
                createConnectionTo(
                        logger,
                        portalDedicated.getEventsConnection().getAgentTargetEndpoint(),
                        portalDedicated.getTrustStoreConfiguration(),
                        portalDedicated.useJavaHttpProxy(),
                        portalDedicated.useSunNetHttp()
                );
        RemoteApi remoteApi =
                PortalDedicatedRemoteApi.makeApi(
                        logger,
                        controllerHandle.getUrlFactory(),
                        elasticsearchHandle.getUrlFactory(),
                        portalDedicated.getElasticsearchCredentials(),
                        "Controller",
                        privilegedContext,
                        portalDedicated.useJavaHttpProxy()
                );
        // The relay starts while the initializer is still being constructed, before any
        // registration attempt.
        RelayStarter.startRelay(
                logger,
                portalDedicated.getTrustStoreConfiguration(),
                portalDedicated.getRelayProperties(),
                portalDedicated.getControllerConnection(),
                portalDedicated.getEventsConnection(),
                agentJarFilename
        );
        return new NetworkServices(
                controllerHandle.getConnectionTarget(),
                remoteApi.messageTransporter,
                remoteApi.eventTransporter
        );
    }

    private static HttpApiHandle createConnectionToPortal(
            ConnectionConfigurationPortal portalConfiguration
    ) throws ControllerException {
        // No custom SSL socket factory here; the handle is created from the endpoint's secure flag
        // alone.
        HttpEndpointConfiguration portalEndpoint =
                portalConfiguration.getPortalEndpoint();
        List<String> portalHosts =
                createPortalControllerHosts(portalEndpoint, portalConfiguration.shouldGenerateAlternativeHostnames());
        ApiConnectionTarget apiTarget =
                new ApiConnectionTarget("Web Portal", portalHosts);
        return
                HttpApiHandle.create(
                        portalEndpoint.isSecure(),
                        apiTarget,
                        portalConfiguration.useJavaHttpProxy(),
                        portalConfiguration.useSunNetHttp()
                );
    }

    private HttpApiHandle createConnectionTo(
            Logger logger,
            HttpEndpointConfiguration targetEndpoint,
            TrustStoreConfiguration trustStoreConfig,
            boolean useJavaHttpProxy,
            boolean useSunNetHttp
    ) throws ControllerException {
        boolean isSecure = targetEndpoint.isSecure();
        String protocol = isSecure ? "https://" : "http://";
        String urlBase =
                protocol + targetEndpoint.getHost() + ':' + targetEndpoint.getPort();
        ApiConnectionTarget apiTargets =
                new ApiConnectionTarget(
                        targetEndpoint.getLabel(), Collections.singletonList(urlBase)
                );
        SSLSocketFactory
                sslSocketFactory =
                createSslSocketFactoryFor(
                        logger, targetEndpoint, trustStoreConfig
                );
        // A null factory leaves TLS handling to the secure flag; otherwise the custom trust
        // factory is used.
        return
                sslSocketFactory == null
                        ? HttpApiHandle.create(
                        isSecure, apiTargets, useJavaHttpProxy, useSunNetHttp
                )
                        : HttpApiHandle.create(
                        apiTargets, sslSocketFactory, useJavaHttpProxy, useSunNetHttp
                );
    }

    private SSLSocketFactory createSslSocketFactoryFor(
            Logger logger,
            HttpEndpointConfiguration targetEndpoint,
            TrustStoreConfiguration trustStoreConfig
    ) throws ControllerException {
        SSLSocketFactory sslSocketFactory;
        // Three cases: a secure endpoint with a trust store gets a custom trust factory; an
        // insecure endpoint with a trust store only logs that the connection is not configured
        // correctly; with no trust store the result is null.
        if (
                targetEndpoint.isSecure()
                        && trustStoreConfig.getTrustStore() != null) {
            try {
                sslSocketFactory =
                        CustomTrustSslSocketFactory.create(
                                logger,
                                trustStoreConfig.getTrustStore(),
                                trustStoreConfig.getTrustStorePassword()
                        );
            } catch (KeyManagementException e) {
                // Each key-store and key-management error is wrapped with its own message, so
                // callers deal with one exception type.
                throw new ControllerException(e.getMessage(), e);
            } catch (KeyStoreException e) {
                throw new ControllerException(e.getMessage(), e);
            } catch (NoSuchAlgorithmException e) {
                throw new ControllerException(e.getMessage(), e);
            }
        } else {
            if (
                    !targetEndpoint.isSecure()
                            && trustStoreConfig.getTrustStore() != null)
                logger.info(Messages.connectionNotConfiguredCorrectly(targetEndpoint.getLabel()));
            sslSocketFactory = null;
        }
        return sslSocketFactory;
    }

    /**
     * Builds the URL of the primary portal endpoint and, if requested, alternative URLs
     * generated from it. The primary endpoint is always first in the returned {@link List}.
     */
    static List<String> createPortalControllerHosts(
            HttpEndpointConfiguration primaryPortalEndpoint,
            boolean shouldGenerateAlternativeHostnames
    ) {
        String portalProtocol =
                primaryPortalEndpoint.isSecure() ? "https" : "http";
        String portalUrl =
                portalProtocol
                        + "://"
                        + primaryPortalEndpoint.getHost()
                        + ':'
                        + primaryPortalEndpoint.getPort();
        // Up to nine alternatives are added, so the list holds at most ten URLs.
        int MAX_HOST = 9;
        int alternativeHostCount =
                shouldGenerateAlternativeHostnames ? MAX_HOST : 0;
        List<String> result = new ArrayList<String>(1 + alternativeHostCount);
        result.add(portalUrl);
        if (alternativeHostCount > 0) {
            // Alternatives insert a dash and an index before the first dot of the full URL; the
            // scheme and its separator contain no dot, so the split falls inside the host. Without
            // any dot only the primary URL is returned.
            int firstDotIndex = portalUrl.indexOf('.');
            if (firstDotIndex < 0)
                return result;

            String prefix = portalUrl.substring(0, firstDotIndex);
            String suffix = portalUrl.substring(firstDotIndex);
            // For a URL whose text before the first dot is P and whose rest, dot included, is S,
            // this appends P-1S through P-9S in order after the primary at index 0.
            for (
                    int altHostIndex = 1;
                    altHostIndex <= alternativeHostCount;
                    altHostIndex++
            )
                result.add(
                        prefix + '-' + altHostIndex + suffix
                );
        }
        return result;
    }

    private static void linkEventStatusToNodeStatus(
            final HostEvents hostEvents,
            final InternalNodeStatus internalNodeStatus
    ) {
        // The listener reads the captured status object on every change: deletion suspends host
        // events and any other change resumes them, so resumeEvents can be called repeatedly.
        internalNodeStatus.addChangeListener(
                new InternalNodeStatus.ChangeListener() {
                    @Override
                    public void onStatusChanged(InternalNodeStatus status) {
                        if (internalNodeStatus.isNodeDeleted())
                            hostEvents.suspendEvents();
                        else
                            hostEvents.resumeEvents();
                    }

                });
    }

}
