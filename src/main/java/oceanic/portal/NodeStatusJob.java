/*
 * Runs on a daemon thread and, each period, sends the node's status, including the event buffer's
 * size and last flush time, through the status synchronizer. It then compares the portal's rules
 * checksum with the local rules file and downloads new rules when they differ. A failure in a
 * round is logged as a warning and the job carries on. runOnce always returns true, so the job
 * stops only when its thread is interrupted during the sleep.
 */
package oceanic.portal;

import java.io.IOException;

import oceanic.Messages;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.NodeStatusJobConfiguration;
import oceanic.events.HostEvents;
import oceanic.logger.Logger;
import oceanic.portal.messages.NodeStatusRequestMessageFormat;
import oceanic.portal.status.NodeStatusSynchronizer;

/**
 * Sends the node's status periodically and applies new rules when the portal has them.
 */
class NodeStatusJob extends DaemonJob {

    private final Logger logger;
    private final NodeStatusSynchronizer nodeStatusSynchronizer;
    private final HostEvents hostEvents;
    private final NodeCredentials nodeCredentials;
    private final PolicyController policyController;
    /**
     * Held so that a shared instance file stays locked while the job runs.
     */
    @SuppressWarnings("unused")
    private final ControllerConfiguration.InstanceIdentityConfiguration instanceIdentityConfiguration;

    NodeStatusJob(Logger logger, NodeStatusSynchronizer nodeStatusSynchronizer, HostEvents hostEvents, NodeCredentials nodeCredentials,
            PolicyController policyController, NodeStatusJobConfiguration configuration,
            ControllerConfiguration.InstanceIdentityConfiguration instanceIdentityConfiguration) {
        super("Acme Agent node status", configuration.getPeriodMillis());
        this.logger = logger;
        this.nodeStatusSynchronizer = nodeStatusSynchronizer;
        this.hostEvents = hostEvents;
        this.nodeCredentials = nodeCredentials;
        this.policyController = policyController;
        this.instanceIdentityConfiguration = instanceIdentityConfiguration;
    }

    @Override
    boolean runOnce() {
        try {
            // Status is sent before the rules check, so an IOException here skips the rules check
            // for this round.
            nodeStatusSynchronizer.checkNodeStatus(nodeCredentials, NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT,
                    hostEvents.getUsage());
            if (policyController.isPolicyRefreshRequired()) {
                policyController.refreshPolicyFile();
                // Announced only after refreshPolicyFile returns; a failed download throws
                // ControllerException before this prompt is reached.
                logger.prompt(Messages.NEW_INSTANCE_APPLIER_RULES);
            }
        } catch (IOException e) {
            logger.warning("Failure while sending Instance status: " + e.getMessage());
        } catch (ControllerException e) {
            logger.warning(e.getMessage());
        }
        // Returning true keeps the job scheduled whatever happened in this round.
        return true;
    }
}
