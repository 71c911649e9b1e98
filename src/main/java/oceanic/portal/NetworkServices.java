/*
 * Groups the controller's connection target with the message and events transporters built for it,
 * so code that talks to the controller can take them as one value. The constructor sets the fields
 * once and the getters return those same instances. A change to the target's current destination
 * is therefore seen by every holder.
 */
package oceanic.portal;

import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.MessageTransporter;
import oceanic.connectivity.http.ApiConnectionTarget;

/**
 * The controller's connection target and the transporters that talk to it.
 */
class NetworkServices {

    private final ApiConnectionTarget controllerTarget;
    private final MessageTransporter messageTransporter;
    private final EventsTransporter eventsTransporter;

    NetworkServices(ApiConnectionTarget controllerTarget, MessageTransporter messageTransporter, EventsTransporter eventsTransporter) {
        this.controllerTarget = controllerTarget;
        this.messageTransporter = messageTransporter;
        this.eventsTransporter = eventsTransporter;
    }

    ApiConnectionTarget getControllerTarget() {
        return controllerTarget;
    }

    MessageTransporter getMessageTransporter() {
        return messageTransporter;
    }

    EventsTransporter getEventsTransporter() {
        return eventsTransporter;
    }
}
