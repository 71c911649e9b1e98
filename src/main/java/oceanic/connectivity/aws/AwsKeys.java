/*
 * Holds the credentials used for signing; unlike the keys, the region is normalised at
 * construction.
 */
package oceanic.connectivity.aws;

import oceanic.utils.StringUtils;

/**
 * Web Portal access key, secret key and region.
 */
public final class AwsKeys {

    private static final String DEFAULT_REGION = "us-east-1";

    private final String accessKey;
    private final String secretKey;
    private final String region;

    public AwsKeys(String accessKey, String secretKey, String region) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        // A blank region falls back to us-east-1; otherwise surrounding spaces are trimmed, so "
        // eu-west-1 " becomes "eu-west-1".
        this.region = StringUtils.isBlank(region) ? DEFAULT_REGION : region.trim();
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getRegion() {
        return region;
    }
}
