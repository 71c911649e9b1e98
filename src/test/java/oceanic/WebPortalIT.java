/*
 * Integration tests of registration with the stub portal and of how the node's credentials are
 * kept. A first start registers, then waits until the test creates an assign file in the portal's
 * data folder; the rules then arrive and are written to the app folder. Restarts reuse the stored
 * encrypted credentials, credentials given at startup are used once the instance file is gone, and
 * a wrong password is refused. Configuration mistakes in the properties file end startup with exit
 * code 1, and assertInOrder checks that messages appear in sequence.
 */
package oceanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Registration with the Web Portal stand-in and the node's credentials.
 */
class WebPortalIT extends WebPortalSetup {

    @Test
    void firstStartRegistersWaitsForAssignmentAndAppliesTheRules() throws Exception {
        // Without --assign-on-register the portal leaves the node unassigned until an assign file
        // appears.
        startPortal();
        try (JavaProcess agent = agent(0)) {
            agent.awaitOutput("Acme Agent info: Instance awaiting authorization. Visit Web Portal.");
            // Created only after the waiting message shows, so the unassigned state is seen first;
            // the file's number matches the assigned instance id 1.
            Files.createFile(data.resolve("assign-1"));
            assertEquals(0, agent.exitCode(), agent.output());
            assertInOrder(agent.output(), "Acme Agent info: New Instance detected. Registering with Web Portal ...",
                    "Acme Agent info: Registration successful. Assigned Instance id: 1.",
                    "Acme Agent info: Instance awaiting authorization. Visit Web Portal.",
                    "Acme Agent info: Instance awaiting configuration update from Web Portal.",
                    "Acme Agent info: Security Rules received and applied.",
                    "Core stand-in loaded 2 rules", "App done");
        }
        // The rules written to the app folder must equal the portal's rules file.
        assertEquals("rule one\nrule two\n", JavaProcess.read(app.resolve("rules.armr")));
        String instance = JavaProcess.read(app.resolve("instance.agent.properties"));
        // NodeId and NodePassword must both be stored wrapped in ENC(...), with the password on a
        // line after the id.
        assertTrue(instance.matches("(?s).*\noceanic\\.NodeId=ENC\\([^)]+\\)\\R+oceanic\\.NodePassword=ENC\\([^)]+\\)\\R.*"), instance);
        // Dropping the first two characters of the portal's trimmed nodes file leaves the value
        // the restart test passes as NodePassword; it must not appear in plain text in the
        // instance file.
        assertFalse(instance.contains(JavaProcess.read(data.resolve("nodes.properties")).trim().substring(2)), instance);
    }

    @Test
    void restartKeepsTheNodeAndStartUpCredentialsWin() throws Exception {
        startPortal("--assign-on-register");
        try (JavaProcess agent = agent(0)) {
            assertEquals(0, agent.exitCode(), agent.output());
        }
        try (JavaProcess agent = agent(0)) {
            assertEquals(0, agent.exitCode(), agent.output());
            // The second start reads the instance file, so it does not register again and still
            // runs as node 1.
            assertFalse(agent.output().contains("New Instance detected"), agent.output());
            assertTrue(agent.output().contains("(node 1)"), agent.output());
        }
        String password = JavaProcess.read(data.resolve("nodes.properties")).trim().substring(2);
        // With the instance file gone, the node's credentials come only from the system properties
        // below.
        Files.delete(app.resolve("instance.agent.properties"));
        try (JavaProcess agent = agent(0, "-Doceanic.NodeId=1", "-Doceanic.NodePassword=" + password)) {
            assertEquals(0, agent.exitCode(), agent.output());
            assertTrue(agent.output().contains("(node 1)"), agent.output());
        }
        // Three starts but one registration.
        assertEquals(1, JavaProcess.read(data.resolve("registrations.log")).lines().count());
        // A wrong password is rejected by the portal and the start ends with exit code 1.
        try (JavaProcess agent = agent(0, "-Doceanic.NodeId=1", "-Doceanic.NodePassword=not" + password)) {
            assertEquals(1, agent.exitCode(), agent.output());
            assertTrue(agent.output().contains("Acme Agent error: Invalid credentials. Web Portal was unable to authorize this Instance"),
                    agent.output());
        }
    }

    @Test
    void configurationMistakesStopTheStart() throws Exception {
        String properties = JavaProcess.read(app.resolve("agent.properties"));
        // Each case edits the original text, since assertStops overwrites the file each time and
        // the cases must not build on one another.
        assertStops(properties.replace("oceanic.accessKey=AK1\n", ""), "When using Web Portal flag accessKey is mandatory.");
        assertStops(properties.replace("oceanic.secretKey=s3cret\n", ""), "When using Web Portal flag secretKey is mandatory.");
        assertStops(properties.replace("ControllerPort=" + port, "ControllerPort=web"),
                "Web Portal is not configured correctly. Invalid port is specified.");
        // An added custom trust store is refused for portal connections.
        assertStops(properties + "oceanic.trustStore=trust.p12\n",
                "Acme Agent custom trust store is not supported for connections to Web Portal.");
    }

    private void assertStops(String properties, String message) throws Exception {
        Files.writeString(app.resolve("agent.properties"), properties);
        try (JavaProcess agent = agent(0)) {
            assertEquals(1, agent.exitCode(), agent.output());
            assertTrue(agent.output().contains("Acme Agent error: " + message), agent.output());
        }
    }

    /**
     * Each text is searched from just past the end of the previous match, so a repeated text must
     * occur twice; e.g. output "ab" with texts "a" and "b" finds "a" at 0, moves to 1, then finds
     * "b" at 1.
     */
    static void assertInOrder(String output, String... texts) {
        int from = 0;
        for (String text : texts) {
            int at = output.indexOf(text, from);
            assertTrue(at >= 0, "\"" + text + "\" after position " + from + " in:\n" + output);
            from = at + text.length();
        }
    }
}
