/*
 * Runs the application with the agent against a portal that assigns nodes on registration, then
 * checks the portal's log files in the data directory. Each test steers the portal by creating or
 * deleting marker files there (fail-events, fail-discovery, discover-1, delete-1), and the
 * assertions show what each marker is expected to cause. Rules are changed on the portal side by
 * replacing data/rules.armr.
 */
package oceanic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Node status and rules refresh, security events and API discovery while the application runs.
 */
class BackgroundJobsIT extends WebPortalSetup {

    private JavaProcess runningAgent() throws Exception {
        // The agent process gets 120 s of application time, enough for several five-second job
        // rounds in each test.
        startPortal("--assign-on-register");
        JavaProcess agent = agent(120);
        agent.awaitOutput("App running");
        return agent;
    }

    private void awaitRecord(JavaProcess agent, String file, String text) {
        // Polls until the portal's log file contains the text; the second argument describes the
        // condition for the failure message.
        agent.await(() -> JavaProcess.read(data.resolve(file)).contains(text), file + " to contain " + text);
    }

    private void replaceRules(String rules) throws Exception {
        // The new rules are written to a side file and moved over rules.armr, so the rules are
        // swapped in one step rather than rewritten in place.
        Path next = Files.writeString(data.resolve("rules.next"), rules);
        Files.move(next, data.resolve("rules.armr"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    void rulesReplacedOnThePortalReachTheFileAndTheCore() throws Exception {
        try (JavaProcess agent = runningAgent()) {
            replaceRules("rule three\nrule four\nrule five\n");
            // Three lines means three rules. After the agent loads them, its local copy in app
            // must equal the portal's text exactly.
            agent.awaitOutput("Core stand-in loaded 3 rules");
            assertTrue(JavaProcess.read(app.resolve("rules.armr")).equals("rule three\nrule four\nrule five\n"));
            assertTrue(agent.output().contains("Acme Agent info: Security Rules received and applied."), agent.output());
        }
    }

    @Test
    void eventsRaisedByTheCoreArriveAtThePortal() throws Exception {
        try (JavaProcess agent = runningAgent()) {
            awaitRecord(agent, "events.log", "1 {\"rule\":\"rule one\"");
            awaitRecord(agent, "events.log", "1 {\"rule\":\"rule two\"");
            awaitRecord(agent, "status.log", "\"eventWriteStatus\":\"SUCCESS\"");
        }
    }

    @Test
    void requestedDiscoveryArrivesAndSucceeds() throws Exception {
        try (JavaProcess agent = runningAgent()) {
            Files.createFile(data.resolve("discover-1"));
            awaitRecord(agent, "api_discovery.log", "{\"nodeId\":\"1\",\"entry\":{\"className\":\"App\"}}");
            awaitRecord(agent, "status.log", "\"apiDiscoveryStatus\":\"SUCCESS\"");
        }
    }

    @Test
    void failedDeliveriesAreReportedAndEventsKeptForTheNextRound() throws Exception {
        // Both markers exist before the agent starts, so the very first event and discovery
        // deliveries already fail.
        Files.createFile(data.resolve("fail-events"));
        Files.createFile(data.resolve("fail-discovery"));
        try (JavaProcess agent = runningAgent()) {
            agent.awaitOutput("Acme Agent warning: Security event delivery to Web Portal failed.");
            awaitRecord(agent, "status.log", "\"eventWriteStatus\":\"FAILED\"");
            Files.createFile(data.resolve("discover-1"));
            awaitRecord(agent, "status.log", "\"apiDiscoveryStatus\":\"DELIVERY_FAILED\"");
            // No events reach the log while delivery fails. Once the marker is removed, the events
            // kept across the failed rounds must still arrive.
            assertFalse(JavaProcess.read(data.resolve("events.log")).contains("rule one"));
            Files.delete(data.resolve("fail-events"));
            awaitRecord(agent, "events.log", "\"rule\":\"rule one\"");
        }
    }

    @Test
    void eventsOfADeletedNodeAreDroppedUntilItIsBack() throws Exception {
        try (JavaProcess agent = runningAgent()) {
            awaitRecord(agent, "events.log", "\"rule\":\"rule two\"");
            Files.createFile(data.resolve("delete-1"));
            replaceRules("while deleted\n");
            agent.awaitOutput("Core stand-in loaded 1 rules");
            // Counts the status reports so far, then waits for at least two more, giving the agent
            // time to see the deleted state and to try delivering events raised under the new
            // rules.
            int statusLines = JavaProcess.read(data.resolve("status.log")).split("\n").length;
            agent.await(() -> JavaProcess.read(data.resolve("status.log")).split("\n").length > statusLines + 1, "two more statuses");
            // Nothing raised while the node is deleted may be delivered. After the marker is gone,
            // rules replaced again must produce events once more.
            assertFalse(JavaProcess.read(data.resolve("events.log")).contains("while deleted"));
            Files.delete(data.resolve("delete-1"));
            replaceRules("back again\n");
            awaitRecord(agent, "events.log", "\"rule\":\"back again\"");
        }
    }
}
