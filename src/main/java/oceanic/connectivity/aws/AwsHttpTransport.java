/*
 * Performs one HTTP exchange. send encodes the body, merges the headers and adds either Basic or
 * signed authorization. It then opens the connection inside the privileged context, writes the
 * body and returns whatever the response handler makes of the open connection. query is send
 * without a body.
 */
package oceanic.connectivity.aws;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import oceanic.Messages;
import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;
import oceanic.privileges.SimplePrivilegedContext;

/**
 * Sends requests inside the privileged context, with the Basic credentials when it is given them;
 * given none, a request is signed and carries the org id when there is an authenticator (Web Portal).
 */
public class AwsHttpTransport {

    private final AwsHttpAuthenticator authenticator;
    private final String orgId;
    private final Logger logger;
    private final String controllerLabel;
    private final SimplePrivilegedContext privilegedContext;

    /**
     * The proxy choice is made by the URLs of the connection's UrlFactory.
     */
    public AwsHttpTransport(AwsHttpAuthenticator authenticator, String orgId, Logger logger, String controllerLabel,
            SimplePrivilegedContext privilegedContext, boolean useJavaHttpProxy) throws ControllerException {
        this.authenticator = authenticator;
        this.orgId = orgId;
        this.logger = logger;
        this.controllerLabel = controllerLabel;
        this.privilegedContext = privilegedContext;
    }

    public <T> T query(BasicAuthentication basicAuthentication, HttpRequestMethod method, URL url, Map<String, String> headers,
            HttpResponseHandler<T> handler) throws IOException {
        return send(basicAuthentication, method, url, headers, null, ContentEncoder.NO_ENCODING, handler);
    }

    public <T> T send(BasicAuthentication basicAuthentication, HttpRequestMethod method, URL url, Map<String, String> headers,
            byte[] body, ContentEncoder encoder, HttpResponseHandler<T> handler) throws IOException {
        // The signature must cover the bytes as sent, so the hash is taken of the encoded body; a
        // missing body signs as zero bytes.
        byte[] encoded = body == null ? new byte[0] : encoder.encode(body);
        // A copy, so the headers added below leave the caller's map unchanged.
        Map<String, String> allHeaders = new HashMap<String, String>(headers);
        if (encoder.getContentEncoding() != null) {
            allHeaders.put("Content-Encoding", encoder.getContentEncoding());
        }
        // Basic credentials win, and a request carrying them is not signed; with neither
        // credentials nor authenticator, the request goes without Authorization.
        if (basicAuthentication != null) {
            allHeaders.put("Authorization", basicAuthentication.toHeaderValue());
        } else if (authenticator != null) {
            try {
                // A fresh Date gives each attempt its own timestamp.
                authenticator.sign(allHeaders, method.name(), url, orgId, encoded, new Date());
            } catch (GeneralSecurityException e) {
                throw new IOException("Unable to sign the request to " + controllerLabel + ": " + e.getMessage(), e);
            }
        }
        logger.debug(method + " " + url);
        privilegedContext.startPrivilegedContext();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : allHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null body means no output stream at all, whereas an empty array would still send a
            // zero-length body.
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length streaming sends exactly the encoded length as Content-Length,
                // without buffering the body in the connection.
                connection.setFixedLengthStreamingMode(encoded.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(encoded);
                } finally {
                    out.close();
                }
            }
            // The handler reads the reply while the connection is open; disconnect and leaving the
            // privileged context follow only after it returns or throws.
            return handler.handle(connection);
        } catch (SSLHandshakeException e) {
            // The replacement names only the scheme and authority of the URL and keeps the
            // original failure as its cause.
            SSLHandshakeException failure = new SSLHandshakeException(
                    Messages.handshakeExceptionMessage(url.getProtocol() + "://" + url.getAuthority()));
            failure.initCause(e);
            throw failure;
        } finally {
            connection.disconnect();
            privilegedContext.endPrivilegedContext();
        }
    }
}
