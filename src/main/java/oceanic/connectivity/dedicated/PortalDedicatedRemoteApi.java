/*
 * Builds the RemoteApi for a dedicated deployment from one shared transport: the events
 * transporter gets the Elasticsearch URLs and credentials, and the message transporter gets the
 * controller URLs.
 */
package oceanic.connectivity.dedicated;

import oceanic.connectivity.ElasticsearchCredentials;
import oceanic.connectivity.ElasticsearchTransporter;
import oceanic.connectivity.RemoteApi;
import oceanic.connectivity.aws.AwsHttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.connectivity.portal.PortalMessageTransporter;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;
import oceanic.privileges.SimplePrivilegedContext;

/**
 * Static factory only: node messages go to the dedicated Controller with the node's Basic
 * credentials, events to Elasticsearch with its own; the shared transport signs nothing.
 */
public final class PortalDedicatedRemoteApi {

    private PortalDedicatedRemoteApi() {
        // Throwing here as well keeps reflection from creating an instance.
        throw new UnsupportedOperationException();
    }

    public static RemoteApi makeApi(Logger logger, UrlFactory controllerUrlFactory, UrlFactory elasticsearchUrlFactory,
            ElasticsearchCredentials elasticsearchCredentials, String controllerLabel, SimplePrivilegedContext privilegedContext,
            boolean useJavaHttpProxy) throws ControllerException {
        // With no authenticator and no org id, this transport never signs, so each request carries
        // only the Basic credentials its transporter passes, if any.
        AwsHttpTransport transport = new AwsHttpTransport(null, null, logger, controllerLabel, privilegedContext, useJavaHttpProxy);
        return new RemoteApi(
                new ElasticsearchTransporter(logger, elasticsearchUrlFactory, transport, elasticsearchCredentials.toBasicAuthentication()),
                new PortalMessageTransporter(controllerUrlFactory, transport));
    }
}
