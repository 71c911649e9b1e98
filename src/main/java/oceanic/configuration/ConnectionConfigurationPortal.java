/*
 * Immutable Web Portal connection settings: the HTTP endpoint, AWS keys, orgId and three boolean
 * switches. The constructor is package-private, so only the configuration package builds it.
 */
package oceanic.configuration;

import oceanic.connectivity.aws.AwsKeys;
import oceanic.connectivity.http.configuration.HttpEndpointConfiguration;

/**
 * Web Portal connection settings.
 */
public final class ConnectionConfigurationPortal {

    private final HttpEndpointConfiguration portalEndpoint;
    private final AwsKeys awsKeys;
    private final String orgId;
    private final boolean generateAlternativeHostnames;
    private final boolean useJavaHttpProxy;
    private final boolean useSunNetHttp;

    ConnectionConfigurationPortal(HttpEndpointConfiguration portalEndpoint, AwsKeys awsKeys, String orgId,
            boolean generateAlternativeHostnames, boolean useJavaHttpProxy, boolean useSunNetHttp) {
        this.portalEndpoint = portalEndpoint;
        this.awsKeys = awsKeys;
        this.orgId = orgId;
        this.generateAlternativeHostnames = generateAlternativeHostnames;
        this.useJavaHttpProxy = useJavaHttpProxy;
        this.useSunNetHttp = useSunNetHttp;
    }

    public HttpEndpointConfiguration getPortalEndpoint() {
        return portalEndpoint;
    }

    public AwsKeys getAwsKeys() {
        return awsKeys;
    }

    public String getOrgId() {
        return orgId;
    }

    /**
     * The three flags are fixed at construction; each getter returns its stored value unchanged.
     */
    public boolean shouldGenerateAlternativeHostnames() {
        return generateAlternativeHostnames;
    }

    public boolean useJavaHttpProxy() {
        return useJavaHttpProxy;
    }

    public boolean useSunNetHttp() {
        return useSunNetHttp;
    }
}
