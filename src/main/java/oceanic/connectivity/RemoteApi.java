package oceanic.connectivity;

/**
 * The pair of transporters that talk to one portal.
 */
public class RemoteApi {
    public final EventsTransporter eventTransporter;
    public final MessageTransporter messageTransporter;

    /**
     * Both transporters are fixed at construction, and the fields are public and final.
     */
    public RemoteApi(EventsTransporter eventTransporter, MessageTransporter messageTransporter) {
        this.eventTransporter = eventTransporter;
        this.messageTransporter = messageTransporter;
    }
}
