/*
 * Checks the agent against the dedicated Controller and Elasticsearch, both served on one port by
 * a portal process launched per test. Every test gets fresh data and app directories and a
 * rewritten agent.properties. The key and trust stores are made once for the class. Tests cover
 * plain HTTP, HTTPS with a trust store or with validation off, a local relay in normal and daemon
 * mode, and configuration errors that stop the agent.
 */
package oceanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dedicated Controller and Elasticsearch, served by the portal stand-in over HTTP or HTTPS.
 */
class DedicatedIT {

    /**
     * Static, so the keys are generated once and shared by every test, while dir is new for each
     * test.
     */
    @TempDir
    static Path keys;
    @TempDir
    Path dir;
    Path data;
    Path app;
    int port;
    int relayPort;
    int elasticsearchRelayPort;
    JavaProcess portal;

    @BeforeAll
    static void makeKeys() throws Exception {
        JavaProcess.keytool(keys, "-genkeypair", "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", "portal.p12", "-storepass", "changeit",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-alias", "portal");
        JavaProcess.keytool(keys, "-exportcert", "-rfc", "-keystore", "portal.p12", "-storepass", "changeit", "-alias", "portal", "-file", "portal.pem");
        JavaProcess.keytool(keys, "-importcert", "-noprompt", "-file", "portal.pem", "-keystore", "trust.p12", "-storetype", "PKCS12",
                "-storepass", "changeit", "-alias", "portal");
    }

    /**
     * Each test starts with the same two-rule file on the portal side and three newly chosen free
     * ports, for the portal, the Controller relay and the Elasticsearch relay.
     */
    @BeforeEach
    void writeSettings() throws Exception {
        data = Files.createDirectories(dir.resolve("data"));
        app = Files.createDirectories(dir.resolve("app"));
        Files.writeString(data.resolve("rules.armr"), "rule one\nrule two\n");
        port = JavaProcess.freePort();
        relayPort = JavaProcess.freePort();
        elasticsearchRelayPort = JavaProcess.freePort();
        settings("");
    }

    /**
     * Points the Controller and Elasticsearch at the same portal port with credentials matching
     * startPortal. The file is rewritten whole, so extra lines from an earlier call are dropped
     * unless passed again.
     */
    void settings(String more) throws Exception {
        Files.writeString(app.resolve("agent.properties"), "oceanic.ControllerHost=127.0.0.1\noceanic.ControllerPort=" + port
                + "\noceanic.ElasticsearchHost=127.0.0.1\noceanic.ElasticsearchPort=" + port
                + "\noceanic.ElasticsearchUsername=elastic\noceanic.ElasticsearchPassword=espw\noceanic.ElasticsearchIndex=myindex"
                + "\noceanic.rules.local=rules.armr\n" + more);
    }

    void startPortal(boolean https) throws Exception {
        // The Elasticsearch user and password must match those in settings, and nodes are assigned
        // on registration so events flow without a manual step.
        List<String> options = new ArrayList<>(List.of("--es-user", "elastic", "--es-password", "espw", "--assign-on-register"));
        if (https) {
            options.addAll(List.of("--keystore", keys.resolve("portal.p12").toString(), "--keystore-password", "changeit"));
        }
        portal = JavaProcess.portal(data, port, options.toArray(new String[0]));
    }

    @AfterEach
    void stop() throws Exception {
        // A relay started as a daemon outlives the agent JVM, so it is found by its command line
        // and destroyed. Matching this test's relay port leaves relays of other runs untouched.
        ProcessHandle.allProcesses().filter(process -> process.info().commandLine()
                .map(line -> line.contains("oceanic.connectivity.Relay") && line.contains(relayPort + "=")).orElse(false))
                .forEach(ProcessHandle::destroy);
        if (portal != null) {
            portal.close();
        }
    }

    /**
     * The argument is how long the application runs; 0 is used where the agent is expected to
     * finish at once or to stop with an error.
     */
    JavaProcess agent(int appSeconds) throws Exception {
        return JavaProcess.agent(app, appSeconds, "-Doceanic.OceanicProperties=agent.properties");
    }

    /**
     * Runs the application until its events are in Elasticsearch, checking that it registered.
     */
    void assertEventsDelivered() throws Exception {
        try (JavaProcess agent = agent(60)) {
            // The record must carry node id "1", showing that events were tagged with the id
            // issued at registration.
            agent.await(() -> JavaProcess.read(data.resolve("elasticsearch/myindex.log")).contains("{\"nodeId\":\"1\",\"rule\":\"rule two\""),
                    "events in Elasticsearch");
            assertTrue(agent.output().contains("(node 1)"), agent.output());
        }
    }

    /**
     * Exit code 1 with the given message is how a configuration or connection error is expected to
     * end the agent.
     */
    void assertStops(String message) throws Exception {
        try (JavaProcess agent = agent(0)) {
            assertEquals(1, agent.exitCode(), agent.output());
            assertTrue(agent.output().contains(message), agent.output());
        }
    }

    @Test
    void registersWithTheControllerAndSendsEventsToElasticsearch() throws Exception {
        // Without the Secure=false lines the agent uses HTTPS, as the message expected in the next
        // test shows.
        settings("oceanic.ControllerSecure=false\noceanic.ElasticsearchSecure=false\n");
        startPortal(false);
        try (JavaProcess agent = agent(60)) {
            agent.await(() -> JavaProcess.read(data.resolve("elasticsearch/myindex.log")).contains("{\"nodeId\":\"1\",\"rule\":\"rule one\""),
                    "events in Elasticsearch");
            WebPortalIT.assertInOrder(agent.output(), "Acme Agent info: New Instance detected. Registering with Controller ...",
                    "Acme Agent info: Instance awaiting configuration update from Controller.", "Core stand-in loaded 2 rules");
        }
        // After the run, the agent's local rules file holds the portal's two rules unchanged.
        assertEquals("rule one\nrule two\n", JavaProcess.read(app.resolve("rules.armr")));
    }

    @Test
    void httpsEndpointsAreTrustedThroughTheTrustStore() throws Exception {
        startPortal(true);
        // The self-signed certificate is not trusted by default, so the first run must stop;
        // adding trust.p12 then lets the same endpoints work.
        assertStops("Acme Agent is unable to contact https://127.0.0.1:" + port + ".");
        settings("oceanic.trustStore=" + keys.resolve("trust.p12") + "\noceanic.trustStorePassword=changeit\n");
        assertEventsDelivered();
    }

    @Test
    void certificateValidationCanBeTurnedOff() throws Exception {
        startPortal(true);
        // No trust store is configured, so delivery succeeds only because certificate validation
        // is switched off.
        settings("oceanic.ControllerPresent=true\noceanic.ControllerSSLCertificateValidation=false\n");
        assertEventsDelivered();
    }

    @Test
    void relayForwardsToTheEndpointsAndOutlivesTheJvmOnlyAsADaemon() throws Exception {
        startPortal(true);
        String relay = "oceanic.trustStore=" + keys.resolve("trust.p12") + "\noceanic.trustStorePassword=changeit\n"
                + "oceanic.ControllerRelay=true\noceanic.ControllerRelayPort=" + relayPort + "\noceanic.ElasticsearchRelay=true\n"
                + "oceanic.ElasticsearchRelayPort=" + elasticsearchRelayPort + "\n";
        settings(relay);
        // Without the daemon option the agent exits normally and the relay must stop listening
        // with it. With the daemon option the relay port is still served after the run, and a
        // third run finds it running, warns, and still exits 0.
        try (JavaProcess agent = agent(0)) {
            assertEquals(0, agent.exitCode(), agent.output());
        }
        awaitRelay(false);
        settings(relay + "oceanic.ControllerRelayDaemon=true\n");
        assertEventsDelivered();
        awaitRelay(true);
        try (JavaProcess agent = agent(0)) {
            assertEquals(0, agent.exitCode(), agent.output());
            assertTrue(agent.output().contains("Acme Agent warning: Relay is already running."), agent.output());
        }
    }

    private void awaitRelay(boolean served) throws Exception {
        // Polls up to 50 times, 200 ms apart (about 10 s), until a connection attempt matches the
        // expected state; a successful connect counts as listening.
        for (int attempt = 0; attempt < 50; attempt++) {
            boolean listening;
            try (Socket socket = new Socket("127.0.0.1", relayPort)) {
                listening = true;
            } catch (java.io.IOException e) {
                listening = false;
            }
            if (listening == served) {
                return;
            }
            TimeUnit.MILLISECONDS.sleep(200);
        }
        throw new AssertionError("relay port " + relayPort + (served ? " not served" : " still served"));
    }

    @Test
    void mistakesAndDeliveryFailuresAreReported() throws Exception {
        // fail-events makes Elasticsearch reject the bulk request, so the warning reports both
        // rules sent and none received, the two counts of the bulk reply.
        Files.createFile(data.resolve("fail-events"));
        startPortal(false);
        // A trust store given while both endpoints use plain HTTP is expected to produce the
        // "Connection will not be secure" warning for the Controller.
        settings("oceanic.ControllerSecure=false\noceanic.ElasticsearchSecure=false\noceanic.trustStore=trust.p12\n");
        try (JavaProcess agent = agent(60)) {
            agent.awaitOutput("Acme Agent warning: Security event delivery to Elasticsearch failed. Events count=2 Elasticsearch received=0");
            assertTrue(agent.output().contains("\"Controller\" is not configured correctly. Connection will not be secure"), agent.output());
        }
        // An index name containing "/" must stop the agent before anything is sent.
        settings("oceanic.ControllerSecure=false\noceanic.ElasticsearchSecure=false\noceanic.ElasticsearchIndex=My/Index\n");
        assertStops("Configured elasticsearch index name 'My/Index' contains invalid characters");
        // Written directly rather than through settings, so no host line exists and the agent must
        // stop for the missing Controller host.
        Files.writeString(app.resolve("agent.properties"), "oceanic.ControllerPort=" + port + "\n");
        assertStops("Acme Agent error: Controller is not configured correctly. No host is specified.");
        // The appended non-numeric ElasticsearchPort follows the numeric one, and the test expects
        // it to be the value reported as invalid.
        settings("oceanic.ElasticsearchPort=elastic\n");
        assertStops("Acme Agent error: Elasticsearch is not configured correctly. Invalid port is specified.");
    }
}
