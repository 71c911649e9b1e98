/*
 * Parses a 2xx reply body as UTF-8 JSON and copies the top-level object into a freshly created
 * message through its set method. checkSuccess is shared with the other handlers of this package
 * that only need the status test.
 */
package oceanic.connectivity.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import oceanic.Messages;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.portal.messages.ResponseMessage;

/**
 * Decodes a successful reply's JSON object into a new message of the given class; any other
 * status is an IOException.
 */
class JsonResponseHandler<T extends ResponseMessage> implements HttpResponseHandler<T> {

    private final Class<T> messageClass;

    JsonResponseHandler(Class<T> messageClass) {
        this.messageClass = messageClass;
    }

    @Override
    public T handle(HttpURLConnection connection) throws IOException {
        checkSuccess(connection);
        T message;
        try {
            // Each call creates its own message through the no-argument constructor, so one
            // handler instance can serve many calls; a class without an accessible one fails here
            // as an IOException.
            message = messageClass.newInstance();
        } catch (Exception e) {
            throw new IOException(e);
        }
        InputStream body = connection.getInputStream();
        try {
            Object json = new JSONParser().parse(new InputStreamReader(body, "UTF-8"));
            // An array or scalar at the top level parses without error but is rejected, with the
            // URL named in the message.
            if (!(json instanceof JSONObject)) {
                throw new IOException(Messages.jsonDecodingFailed("Expected a JSON object from " + connection.getURL()));
            }
            message.set((JSONObject) json);
        } catch (ParseException e) {
            throw new IOException(Messages.jsonDecodingFailed(e.toString()), e);
        } finally {
            body.close();
        }
        return message;
    }

    static void checkSuccess(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Integer division groups the status: 200 and 204 give 2 and pass, while 302, 404 or -1
        // for an unreadable reply give 3, 4 or 0 and throw.
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + connection.getURL());
        }
    }
}
