/*
 * Wires the portal client together: one AwsHttpAuthenticator built from the AWS keys feeds a
 * single AwsHttpTransport, which the message and events transporters then share along with the
 * same UrlFactory. The class cannot be instantiated, so makeApi is its only entry point, and it
 * returns both transporters paired in a RemoteApi.
 */
package oceanic.connectivity.portal;

import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.MessageTransporter;
import oceanic.connectivity.RemoteApi;
import oceanic.connectivity.aws.AwsHttpAuthenticator;
import oceanic.connectivity.aws.AwsHttpTransport;
import oceanic.connectivity.aws.AwsKeys;
import oceanic.connectivity.http.UrlFactory;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;
import oceanic.privileges.SimplePrivilegedContext;

public class PortalRemoteApi {
    /**
     * Throws even when reached by reflection, so the class is used only through its static
     * factory.
     */
    private PortalRemoteApi() {
        throw new UnsupportedOperationException();
    }

    public static RemoteApi makeApi(
            final Logger logger,
            final UrlFactory urlFactory,
            final String orgId,
            final String controllerLabel,
            final AwsKeys awsKeys,
            final SimplePrivilegedContext privilegedContext,
            final boolean useJavaHttpProxy
        ) throws ControllerException 
    {

        final AwsHttpAuthenticator awsAuthenticator = new AwsHttpAuthenticator(awsKeys, logger);
        // Built once and shared, so the org id, controller label, privileged context and proxy
        // choice apply to every request from both transporters.
        final AwsHttpTransport awsHttpTransport = new AwsHttpTransport(
                awsAuthenticator, 
                orgId, 
                logger, 
                controllerLabel,
                privilegedContext,
                useJavaHttpProxy
        );

        final MessageTransporter messageTransporter = new PortalMessageTransporter(
            urlFactory, 
            awsHttpTransport
        );
        final EventsTransporter eventTransporter = new PortalEventsTransporter(
            logger, 
            urlFactory, 
            awsHttpTransport
        );

        return new RemoteApi(eventTransporter, messageTransporter);
    }
}
