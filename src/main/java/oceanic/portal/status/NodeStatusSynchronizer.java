/*
 * Runs one node status round trip per checkNodeStatus call. It builds the request from the
 * configuration, the last event write status and the md5 of the local rules file, and adds the API
 * discovery progress once discovery has started. It sends the request with basic authentication
 * using the node's id and password. AgentStatus.update then stores the portal's rules md5 and the
 * node's standing, or only marks the node unauthorized when the credentials were refused. A
 * discovery request in the reply is passed to the configured discovery status.
 */
package oceanic.portal.status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oceanic.apip.ApiDiscoveryAndDeliveryStatus;
import oceanic.apip.DiscoveryStatus;
import oceanic.configuration.AgentConfiguration;
import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.MessageTransporter;
import oceanic.events.EventBufferUsage;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;
import oceanic.portal.NodeCredentials;
import oceanic.portal.messages.NodeFingerprint;
import oceanic.portal.messages.NodeStatusRequestMessage;
import oceanic.portal.messages.NodeStatusRequestMessageFormat;
import oceanic.portal.messages.NodeStatusResponseMessage;

/**
 * Sends the node's status, with the md5 of its rules file and the API discovery progress, and
 * takes in the portal's reply: the node's standing, the portal's rules md5 and a discovery request.
 */
public class NodeStatusSynchronizer {

    private final Logger logger;
    private final AgentConfiguration agentConfiguration;
    private final AgentStatus agentStatus;
    private final MessageTransporter messageTransporter;
    private final File rulesFile;
    private final NodeFingerprint nodeFingerprint;

    public NodeStatusSynchronizer(Logger logger, AgentConfiguration agentConfiguration, AgentStatus agentStatus,
            MessageTransporter messageTransporter, File rulesFile, NodeFingerprint nodeFingerprint) throws ControllerException {
        this.logger = logger;
        this.agentConfiguration = agentConfiguration;
        this.agentStatus = agentStatus;
        this.messageTransporter = messageTransporter;
        this.rulesFile = rulesFile;
        this.nodeFingerprint = nodeFingerprint;
    }

    public void checkNodeStatus(NodeCredentials credentials, NodeStatusRequestMessageFormat format, EventBufferUsage eventBufferUsage)
            throws IOException {
        NodeStatusRequestMessage request = NodeStatusRequestMessage.create(agentConfiguration.getPortalApi(), format,
                agentConfiguration.getProduct(), agentConfiguration.getArmrInfo(), agentConfiguration.getReplicodeVersion(),
                agentConfiguration.getApplicationFingerprint(), nodeFingerprint, eventBufferUsage, agentStatus.getEventWriteStatus());
        // The md5 is recomputed from the file on every call, so a replaced rules file is reported
        // on the next round; a missing file sends "".
        request.setJvcRulesMd5(rulesMd5(rulesFile));
        ApiDiscoveryAndDeliveryStatus discovery = agentStatus.getApiDiscoveryStatus();
        // Before discovery starts, neither the timestamp nor the status field is set on the
        // request.
        if (discovery.getDiscoveryStatus() != DiscoveryStatus.NOT_STARTED) {
            request.setApiDiscoveryTimestamp(discovery.getDiscoveryTimestamp());
            request.setApiDiscoveryStatus(discovery.getDiscoveryStatus().name());
        }
        logger.debug("node status = " + request);
        NodeStatusResponseMessage response = messageTransporter.requestNodeStatus(
                new BasicAuthentication(credentials.getId(), credentials.getPassword()),
                agentConfiguration.getPortalApi(), credentials.getId(), request);
        // On an unauthorized reply, update leaves the stored portal md5 as it was and sets only
        // the unauthorized flag. Otherwise registration required is the negation of "registered",
        // so an unregistered node reports true.
        agentStatus.update(response);
        // This is checked even after an unauthorized reply, but such a reply never carries the
        // flag, because only set() assigns it.
        if (response.isApiDiscoveryRequested()) {
            agentConfiguration.getNodeStatusJobConfiguration().getApiDiscoveryStatus().requestDiscovery();
        }
    }

    /**
     * Lowercase hex md5 of the file, or "" when there is no such file.
     */
    public static String rulesMd5(File file) throws IOException {
        if (!file.isFile()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The digest is fed by the stream as it is read, so the loop only has to drain the
            // file, and the buffer contents are discarded.
            InputStream in = new DigestInputStream(new FileInputStream(file), digest);
            try {
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) {
                    continue;
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads and treats each byte as unsigned, so 10 gives "0a" and -1 gives "ff",
                // making a 32-character string.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapping keeps IOException as the only checked exception callers handle.
            throw new IOException(e);
        }
    }
}
