/*
 * Checks the request signing done by AwsHttpAuthenticator by signing the same PUT under a fixed
 * instant and comparing the resulting Authorization headers. Each case varies one input, so a
 * matching or differing header shows whether that input is covered by the signature.
 */
package oceanic.connectivity.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oceanic.logger.AgentLogger;
import oceanic.properties.AgentPropertiesImpl;

class AwsHttpAuthenticatorTest {

    private final AwsHttpAuthenticator authenticator = new AwsHttpAuthenticator(new AwsKeys("AK1", "s3cret", " "),
            AgentLogger.createDefault(new AgentPropertiesImpl(), "1"));

    /**
     * Uses a fixed Date, so equal inputs must give an identical Authorization value. Each call
     * also checks the two extra headers that the signing adds.
     */
    private String authorization(String url, byte[] body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        authenticator.sign(headers, "PUT", new URL(url), "org1", body, new Date(1700000000000L));
        assertEquals("20231114T221320Z", headers.get("X-Amz-Date"));
        assertEquals("org1", headers.get("X-Org-Id"));
        return headers.get("Authorization");
    }

    @Test
    void signsTheHostAsHttpSendsItAndTheBody() throws Exception {
        String signed = authorization("https://portal.test/api/v2/nodes/1/status", new byte[] {1});
        // Removing everything from "Signature=" onward leaves the part that is predictable: the
        // credential scope and the signed header list.
        assertEquals(signed.replaceAll("Signature=.*", ""), "AWS4-HMAC-SHA256 Credential=AK1/20231114/us-east-1/execute-api/aws4_request, "
                + "SignedHeaders=host;x-amz-date;x-org-id, ");
        // An explicit default port on https gives the same signature, so the host is signed the
        // way HTTP sends it, without ":443".
        assertEquals(signed, authorization("https://portal.test:443/api/v2/nodes/1/status", new byte[] {1}));
        // A non-default port stays in the Host header and therefore changes the signature.
        assertNotEquals(signed, authorization("https://portal.test:8443/api/v2/nodes/1/status", new byte[] {1}));
        // Only the body differs here, so the body hash is part of what gets signed.
        assertNotEquals(signed, authorization("https://portal.test/api/v2/nodes/1/status", new byte[] {2}));
    }
}
