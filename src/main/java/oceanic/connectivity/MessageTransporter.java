/*
 * Controller calls for node registration, the periodic node status and downloading the rules into
 * a file. Each call takes Basic credentials and a portal API version.
 */
package oceanic.connectivity;

import java.io.File;
import java.io.IOException;

import oceanic.portal.PortalApi;
import oceanic.portal.messages.NodeStatusRequestMessage;
import oceanic.portal.messages.NodeStatusResponseMessage;
import oceanic.portal.messages.RegisterNodeResponseMessage;
import oceanic.portal.messages.RequestMessage;

/**
 * Node registration, node status and rules download.
 */
public interface MessageTransporter {
    NodeStatusResponseMessage requestNodeStatus(BasicAuthentication basicAuthorization, PortalApi apiVersion, String nodeId,
            NodeStatusRequestMessage request) throws IOException;

    /**
     * Takes no node id yet; BasicAuthentication.AGENT_NOT_REGISTERED is the credential meant for
     * an agent that is not registered.
     */
    RegisterNodeResponseMessage registerNode(BasicAuthentication basicAuthorization, PortalApi apiVersion, RequestMessage request)
            throws IOException;

    /**
     * Writes the downloaded rules to the target file instead of returning them.
     */
    void fetchRulesToFile(BasicAuthentication basicAuthentication, PortalApi apiVersion, String nodeId, File target) throws IOException;
}
