/*
 * Computes a request signature and writes the date, org id and Authorization headers into the
 * caller's map. sign builds the canonical request, hashes it into the string to sign, and derives
 * the signing key through a chain of HMACs. It then signs the string with that key. The headers it
 * puts must be the ones actually sent, since the signature is checked against them.
 */
package oceanic.connectivity.aws;

import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oceanic.logger.Logger;

/**
 * Signs Web Portal requests with AWS Signature Version 4 (service "execute-api"), covering the
 * host, the date and the org id header.
 */
public class AwsHttpAuthenticator {

    static final String ORG_ID_HEADER = "X-Org-Id";
    private static final String DATE_HEADER = "X-Amz-Date";
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String SERVICE = "execute-api";
    /**
     * Lower-case, sorted and joined by semicolons, in the same order as the header lines of the
     * canonical request.
     */
    private static final String SIGNED_HEADERS = "host;x-amz-date;x-org-id";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final AwsKeys awsKeys;
    private final Logger logger;

    public AwsHttpAuthenticator(AwsKeys awsKeys, Logger logger) {
        this.awsKeys = awsKeys;
        this.logger = logger;
    }

    /**
     * Adds the date, org id and Authorization headers for the request; body is the body as sent.
     */
    void sign(Map<String, String> headers, String method, URL url, String orgId, byte[] body, Date now)
            throws GeneralSecurityException {
        String amzDate = format("yyyyMMdd'T'HHmmss'Z'", now);
        // The first eight characters, the yyyyMMdd part, date the credential scope and the first
        // step of the key derivation.
        String date = amzDate.substring(0, 8);
        String scope = date + "/" + awsKeys.getRegion() + "/" + SERVICE + "/aws4_request";
        // Only the path is signed and the query line is left empty. Each header line ends with a
        // newline, and a blank line precedes the signed header list. The last line is the hex
        // SHA-256 of the body, which for a request without body is the hash of zero bytes.
        String canonicalRequest = method + "\n" + url.getPath() + "\n\n"
                + "host:" + hostHeader(url) + "\n"
                + "x-amz-date:" + amzDate + "\n"
                + "x-org-id:" + orgId + "\n\n"
                + SIGNED_HEADERS + "\n" + hex(sha256(body));
        String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest.getBytes(UTF_8)));
        // The key chain is HMAC keyed by "AWS4" plus the secret over the date, then over region,
        // service and "aws4_request", each result keying the next step.
        byte[] key = hmac(("AWS4" + awsKeys.getSecretKey()).getBytes(UTF_8), date);
        key = hmac(key, awsKeys.getRegion());
        key = hmac(key, SERVICE);
        key = hmac(key, "aws4_request");
        headers.put(DATE_HEADER, amzDate);
        headers.put(ORG_ID_HEADER, orgId);
        headers.put("Authorization", ALGORITHM + " Credential=" + awsKeys.getAccessKey() + "/" + scope
                + ", SignedHeaders=" + SIGNED_HEADERS + ", Signature=" + hex(hmac(key, stringToSign)));
        logger.debug("signed " + method + " " + url + " for " + scope);
    }

    /**
     * The Host header HttpURLConnection sends: the port is left out when it is the scheme's
     * default.
     */
    private static String hostHeader(URL url) {
        int port = url.getPort();
        int defaultPort = "https".equals(url.getProtocol()) ? 443 : 80;
        // The signed host must match the header sent: https on 443 or http on 80 signs the bare
        // host, while port 8443 signs host:8443.
        return port == -1 || port == defaultPort ? url.getHost() : url.getHost() + ":" + port;
    }

    private static String format(String pattern, Date date) {
        // SimpleDateFormat keeps mutable state, so a new one is made per call; UTC makes the time
        // match the Z the pattern writes.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Two lower-case digits per byte; a negative byte such as -1 prints as ff, not with a
            // sign.
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }
}
