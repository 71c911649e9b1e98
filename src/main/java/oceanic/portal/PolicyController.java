/*
 * Decides whether the local rules file is stale and replaces it. The staleness check compares the
 * portal's rules md5, held in the agent status, with the md5 computed from the file. The refresh
 * downloads the rules into that file using the node's basic-auth credentials and then notifies the
 * rule change listener. Both steps turn I/O failures into ControllerException, naming the file or
 * the portal label in the message.
 */
package oceanic.portal;

import java.io.File;
import java.io.IOException;

import oceanic.configuration.AgentConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.MessageTransporter;
import oceanic.logger.Logger;
import oceanic.portal.status.AgentStatus;
import oceanic.portal.status.NodeStatusSynchronizer;
import oceanic.privileges.SimplePrivilegedContext;

/**
 * Keeps the rules file equal to the portal's rules: when their md5 differ the rules are downloaded
 * into the file and the core is told.
 */
class PolicyController {

    private final Logger logger;
    private final AgentConfiguration agentConfiguration;
    private final AgentStatus agentStatus;
    private final NodeCredentials nodeCredentials;
    private final MessageTransporter messageTransporter;
    private final RuleConfigurationChangeNotifier ruleChangeNotifier;
    private final SimplePrivilegedContext privilegedContext;
    private final File rulesFile;

    PolicyController(Logger logger, AgentConfiguration agentConfiguration, AgentStatus agentStatus, NodeCredentials nodeCredentials,
            MessageTransporter messageTransporter, RuleConfigurationChangeNotifier ruleChangeNotifier,
            SimplePrivilegedContext privilegedContext, File rulesFile) throws ControllerException {
        this.logger = logger;
        this.agentConfiguration = agentConfiguration;
        this.agentStatus = agentStatus;
        this.nodeCredentials = nodeCredentials;
        this.messageTransporter = messageTransporter;
        this.ruleChangeNotifier = ruleChangeNotifier;
        this.privilegedContext = privilegedContext;
        this.rulesFile = rulesFile;
    }

    boolean isPolicyRefreshRequired() throws ControllerException {
        String portalRulesMd5 = agentStatus.getPortalRulesMd5();
        try {
            // A null portal md5 returns false at once, without reading the file. Otherwise any
            // mismatch with the file's md5 calls for a refresh.
            return portalRulesMd5 != null && !portalRulesMd5.equals(NodeStatusSynchronizer.rulesMd5(rulesFile));
        } catch (IOException e) {
            throw new ControllerException("Failure while reading " + rulesFile + ": " + e.getMessage(), e);
        }
    }

    void refreshPolicyFile() throws ControllerException {
        // The download runs inside the privileged context, and the finally block ends that context
        // on success and failure alike.
        privilegedContext.startPrivilegedContext();
        try {
            // The node id serves both as the basic-auth user and as the node whose rules are
            // fetched.
            messageTransporter.fetchRulesToFile(new BasicAuthentication(nodeCredentials.getId(), nodeCredentials.getPassword()),
                    agentConfiguration.getPortalApi(), nodeCredentials.getId(), rulesFile);
        } catch (IOException e) {
            throw new ControllerException("Failure while retrieving Security Rules from " + agentConfiguration.getPortalLabel() + ": "
                    + e.getMessage(), e);
        } finally {
            privilegedContext.endPrivilegedContext();
        }
        logger.debug("Security Rules written to " + rulesFile);
        // The notifier is called only after the file has been written without error.
        ruleChangeNotifier.rulesChanged();
    }
}
