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
 * Static factory only: node messages go to the dedicated Controller with Basic credentials,
 * events to Elasticsearch.
 */
public final class PortalDedicatedRemoteApi {

    private PortalDedicatedRemoteApi() {
        throw new UnsupportedOperationException();
    }

    public static RemoteApi makeApi(Logger logger, UrlFactory controllerUrlFactory, UrlFactory elasticsearchUrlFactory,
            ElasticsearchCredentials elasticsearchCredentials, String controllerLabel, SimplePrivilegedContext privilegedContext,
            boolean useJavaHttpProxy) throws ControllerException {
        AwsHttpTransport controllerTransport = new AwsHttpTransport(null, null, logger, controllerLabel, privilegedContext, useJavaHttpProxy);
        AwsHttpTransport elasticsearchTransport = new AwsHttpTransport(null, null, logger, "Elasticsearch", privilegedContext, useJavaHttpProxy);
        return new RemoteApi(
                new ElasticsearchTransporter(logger, elasticsearchUrlFactory, elasticsearchTransport,
                        elasticsearchCredentials.toBasicAuthentication()),
                new PortalMessageTransporter(controllerUrlFactory, controllerTransport));
    }
}
