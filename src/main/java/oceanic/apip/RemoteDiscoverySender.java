/*
 * Runnable that wraps each discovery message with the node id and sends the messages through the
 * transport in batches of at most the configured size. It then tells the listener whether every
 * batch went out.
 */
package oceanic.apip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.simple.JSONObject;

import oceanic.events.EventsDispatcherConfiguration;

/**
 * Delivers one discovery result in batches, each message tagged with the node id, and reports the
 * outcome to the listener.
 */
class RemoteDiscoverySender implements Runnable {

    private final Collection<String> messages;
    private final RemoteDiscoveryListener listener;
    private final ApiDiscoveryTransport transport;
    private final EventsDispatcherConfiguration configuration;

    RemoteDiscoverySender(Collection<String> messages, RemoteDiscoveryListener listener,
            ApiDiscoveryTransport transport, EventsDispatcherConfiguration configuration) {
        this.messages = messages;
        this.listener = listener;
        this.transport = transport;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        List<String> batch = new ArrayList<String>();
        try {
            for (String message : messages) {
                // The message is inserted as raw JSON and only the node id is escaped. The node id
                // is read for each message, so a value set after registration applies.
                batch.add("{\"nodeId\":\"" + JSONObject.escape(configuration.getNodeId()) + "\",\"entry\":" + message + "}");
                // Example: 5 messages with a maximum of 2 go out as 2, then 2, then 1 after the
                // loop.
                if (batch.size() == configuration.getMaxEventsPerRequest()) {
                    transport.sendApiDiscoveryMessage(batch);
                    batch.clear();
                }
            }
            if (!batch.isEmpty()) {
                transport.sendApiDiscoveryMessage(batch);
            }
            listener.setDeliverySuccessfull();
        } catch (IOException e) {
            listener.setDeliveryFailed();
        }
    }
}
