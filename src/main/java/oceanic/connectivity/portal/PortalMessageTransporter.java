/*
 * Sends node-level requests to the portal (status update, registration and rule download) through
 * an AwsHttpTransport, authenticating each with the BasicAuthentication the caller supplies. The
 * caller's PortalApi version produces each route, which the UrlFactory turns into a full URL.
 * Status and registration send the request message's own bytes uncompressed, with headers built
 * from its media type, and a fixed response handler parses the reply. The rule download is a GET
 * whose response goes to a FileDownloadHandler bound to the target file.
 */
package oceanic.connectivity.portal;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.CommonHttpHeaders;
import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.MessageTransporter;
import oceanic.connectivity.api.FileDownloadHandler;
import oceanic.connectivity.api.NodeStatusResponseHandlers;
import oceanic.connectivity.api.RegisterNodeResponseHandlers;
import oceanic.connectivity.aws.AwsHttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.portal.ControllerException;
import oceanic.portal.PortalApi;
import oceanic.portal.messages.NodeStatusRequestMessage;
import oceanic.portal.messages.NodeStatusResponseMessage;
import oceanic.portal.messages.RegisterNodeResponseMessage;
import oceanic.portal.messages.RequestMessage;

public class PortalMessageTransporter implements MessageTransporter {
    private final AwsHttpTransport httpTransport;
    private final UrlFactory urlFactory;

    /**
     * Keeps only collaborators; makeApi passes the same transport instance it gives
     * PortalEventsTransporter.
     */
    public PortalMessageTransporter(
            final UrlFactory urlFactory,
            final AwsHttpTransport httpTransport
        ) throws ControllerException 
    {
        this.urlFactory = urlFactory;
        this.httpTransport = httpTransport;
    }
    
    @Override
    public NodeStatusResponseMessage requestNodeStatus(
            final BasicAuthentication basicAuthorization, 
            final PortalApi apiVersion, 
            final String nodeId, 
            final NodeStatusRequestMessage request
        ) throws IOException 
    {
        // The PortalApi version builds the route from nodeId, so the caller's choice of apiVersion
        // decides the path.
        final URL endpointUrl = this.urlFactory.getUrl(apiVersion.putNodeStatusRoute(nodeId));
        // Content-Type comes from the message's own media type, not the fixed JSON headers the
        // event posts use.
        final Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
        // The caller's credentials are passed here, where the event calls pass null.
        return this.httpTransport.send(
            basicAuthorization, 
            HttpRequestMethod.PUT, 
            endpointUrl, 
            headers, 
            request.getBytes(), 
            ContentEncoder.NO_ENCODING,
            NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER
        );
    }

    @Override
    public RegisterNodeResponseMessage registerNode(
            final BasicAuthentication basicAuthorization, 
            final PortalApi apiVersion, 
            final RequestMessage request
        ) throws IOException 
    {
        // The registration route takes no node id, unlike the status and rules routes.
        final URL endpointUrl = this.urlFactory.getUrl(apiVersion.postRegisterNodeRoute());
        final Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
        return this.httpTransport.send(
            basicAuthorization, 
            HttpRequestMethod.POST, 
            endpointUrl, 
            headers, 
            request.getBytes(), 
            ContentEncoder.NO_ENCODING,
            RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER
        );
    }

    @Override
    public void fetchRulesToFile(
            final BasicAuthentication basicAuthentication, 
            final PortalApi apiVersion, 
            final String nodeId, 
            final File target
        ) throws IOException 
    {
        final URL endpointUrl = this.urlFactory.getUrl(apiVersion.getRulesRoute(nodeId));

        // Only an Accept header asking for raw bytes is sent; a GET has no body, so no
        // Content-Type is set.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/octet-stream");

        // query is used instead of send because there is no request body; the handler receives the
        // response and writes it to target.
        this.httpTransport.query(
            basicAuthentication, 
            HttpRequestMethod.GET, 
            endpointUrl, 
            headers, 
            new FileDownloadHandler(target)
        );
    }
}
