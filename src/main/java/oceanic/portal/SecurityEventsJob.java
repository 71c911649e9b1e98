package oceanic.portal;

import oceanic.events.EventsDispatcher;
import oceanic.logger.Logger;
import oceanic.portal.messages.EventWriteStatus;
import oceanic.portal.status.AgentStatus;

/**
 * Delivers the raised security events periodically and records how the delivery went.
 */
class SecurityEventsJob extends DaemonJob {

    private final Logger logger;
    private final AgentStatus agentStatus;
    private final EventsDispatcher eventsDispatcher;
    private final PollInterval pollInterval;

    SecurityEventsJob(Logger logger, AgentStatus agentStatus, EventsDispatcher eventsDispatcher, PollInterval pollInterval) {
        super("Acme Agent security events");
        this.logger = logger;
        this.agentStatus = agentStatus;
        this.eventsDispatcher = eventsDispatcher;
        this.pollInterval = pollInterval;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(pollInterval.getMillis());
            } catch (InterruptedException e) {
                return;
            }
            boolean delivered = eventsDispatcher.dispatch();
            agentStatus.setEventWriteStatus(delivered ? EventWriteStatus.SUCCESS : EventWriteStatus.FAILED);
            if (!delivered) {
                logger.debug("Undelivered security events are kept for the next round");
            }
        }
    }
}
