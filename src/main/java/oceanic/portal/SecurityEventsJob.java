/*
 * Runs one dispatch of the raised security events on each round, at the poll interval's period,
 * 5000 ms for the only interval defined. It records the outcome in the shared AgentStatus as
 * SUCCESS or FAILED. NodeStatusSynchronizer reads that value into the next node status request, so
 * the portal learns of a failed delivery on the following status round.
 */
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

    SecurityEventsJob(Logger logger, AgentStatus agentStatus, EventsDispatcher eventsDispatcher, PollInterval pollInterval) {
        super("Acme Agent security events", pollInterval.getMillis());
        this.logger = logger;
        this.agentStatus = agentStatus;
        this.eventsDispatcher = eventsDispatcher;
    }

    @Override
    boolean runOnce() {
        boolean delivered = eventsDispatcher.dispatch();
        // The status is overwritten on each round, so one successful dispatch after failures
        // reports SUCCESS again.
        agentStatus.setEventWriteStatus(delivered ? EventWriteStatus.SUCCESS : EventWriteStatus.FAILED);
        if (!delivered) {
            logger.debug("Undelivered security events are kept for the next round");
        }
        return true;
    }
}
