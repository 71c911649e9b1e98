/*
 * Integration tests built on WebPortalSetup's app folder, whose portal port has no listener until
 * a test calls startPortal. They cover the controller-unavailable action in its fail and retry
 * forms, and a failed connectivity check against an events port with no listener. They also cover
 * several JVMs sharing one properties file, each taking its own numbered instance file guarded by
 * a lock file, and falling back to an alternative host name when TLS fails on the configured name.
 */
package oceanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A portal that is down at start, several JVMs sharing one properties file, and alternative portal
 * hosts.
 */
class UnavailableAndSharedIT extends WebPortalSetup {

    @Test
    void failStopsTheStartWhenThePortalIsDown() throws Exception {
        // No portal is started, so registration is refused and the fail action ends startup with
        // exit code 1.
        try (JavaProcess agent = agent(0, "-Doceanic.ControllerUnavailableAction=fail")) {
            assertEquals(1, agent.exitCode(), agent.output());
            assertTrue(agent.output().contains("Acme Agent error: Failure while trying to register an Agent: Connection refused"),
                    agent.output());
        }
    }

    @Test
    void failReportsAFailedEventsConnectivityTest() throws Exception {
        startPortal("--assign-on-register");
        // Replaces the shared properties: the portal is reachable, but the events port is a fresh
        // free port with nothing listening, so the connectivity test is refused.
        Files.writeString(app.resolve("agent.properties"), "oceanic.ControllerHost=127.0.0.1\noceanic.ControllerPort=" + port
                + "\noceanic.ControllerSecure=false\noceanic.ElasticsearchHost=127.0.0.1\noceanic.ElasticsearchSecure=false"
                + "\noceanic.ElasticsearchPort=" + JavaProcess.freePort() + "\noceanic.rules.local=rules.armr\n");
        try (JavaProcess agent = agent(0)) {
            assertEquals(1, agent.exitCode(), agent.output());
            assertTrue(agent.output().contains("Acme Agent error: Connectivity test failed. Connection refused"), agent.output());
        }
    }

    @Test
    void retryLetsTheApplicationStartAndRegistersWhenThePortalAnswers() throws Exception {
        // The app runs 120 seconds so it keeps running while the portal is started late; "RETRY"
        // in upper case next to "fail" above shows the action value is matched regardless of case.
        try (JavaProcess agent = agent(120, "-Doceanic.ControllerUnavailableAction=RETRY")) {
            agent.awaitOutput("App running");
            assertTrue(agent.output().contains(
                    "Acme Agent info: Web Portal is unavailable at present. Instance will try to reconnect later."), agent.output());
            // The portal starts only after the app is running, so registration can only come from
            // a retry.
            startPortal("--assign-on-register");
            agent.awaitOutput("Acme Agent info: Registration successful. Assigned Instance id: 1.");
            // The portal's events.log receiving the second rule shows rules were applied and
            // events sent after the late registration.
            agent.await(() -> JavaProcess.read(data.resolve("events.log")).contains("\"rule\":\"rule two\""), "events after the retry");
        }
    }

    @Test
    void jvmsSharingAPropertiesFileTakeTheirOwnInstanceFiles() throws Exception {
        startPortal("--assign-on-register");
        // Both JVMs start at the same time with SharedProperties, so each must claim a different
        // instance file.
        try (JavaProcess first = agent(15, "-Doceanic.SharedProperties=true");
                JavaProcess second = agent(15, "-Doceanic.SharedProperties=true")) {
            first.awaitOutput("App running");
            second.awaitOutput("App running");
            // Exactly one of the two reports node 1, as checked by comparing the two contains
            // results with !=.
            assertTrue(first.output().contains("(node 1)") != second.output().contains("(node 1)"), first.output() + second.output());
        }
        // The first instance file has no number and the second is numbered 2.
        assertTrue(Files.exists(app.resolve("instance.agent.properties")));
        assertTrue(Files.exists(app.resolve("instance2.agent.properties")));
        // A later start finds an unlocked existing instance file and reuses it, so no new
        // registration: the log keeps two lines.
        try (JavaProcess restarted = agent(0, "-Doceanic.SharedProperties=true")) {
            assertEquals(0, restarted.exitCode(), restarted.output());
            assertFalse(restarted.output().contains("New Instance detected"), restarted.output());
        }
        assertEquals(2, JavaProcess.read(data.resolve("registrations.log")).lines().count());
    }

    @Test
    void aJvmFindingEverySharedInstanceFileLockedStops() throws Exception {
        List<RandomAccessFile> files = new ArrayList<>();
        try {
            // Locks all 128 lock files the agent tries, named with no number for the first, then
            // instance2 through instance128, e.g. number 2 gives instance2.agent.properties.lock.
            for (int number = 1; number <= 128; number++) {
                String name = "instance" + (number == 1 ? "" : number) + ".agent.properties.lock";
                RandomAccessFile file = new RandomAccessFile(app.resolve(name).toFile(), "rw");
                files.add(file);
                // lock blocks until granted; the files stay open in the list because closing a
                // channel releases its lock.
                FileLock lock = file.getChannel().lock();
                assertTrue(lock.isValid());
            }
            try (JavaProcess agent = agent(0, "-Doceanic.SharedProperties=true")) {
                assertEquals(1, agent.exitCode(), agent.output());
                // With every slot locked, the agent stops with exit code 1 and the limit message.
                assertTrue(agent.output().contains("Acme Agent error: Number of instances that share properties file exceeds a limit of 128"),
                        agent.output());
            }
        } finally {
            // Closing each file releases its lock, even when an assertion above fails.
            for (RandomAccessFile file : files) {
                file.close();
            }
        }
    }

    @Test
    void anAlternativeHostIsTriedWhenThePrimaryFailsWithAnSslError() throws Exception {
        Path keys = Files.createDirectories(dir.resolve("keys"));
        // The key pair's certificate covers only portal-1.test; it is exported and imported into a
        // trust store the agent is given.
        JavaProcess.keytool(keys, "-genkeypair", "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", "portal.p12", "-storepass", "changeit",
                "-dname", "CN=portal-1.test", "-ext", "SAN=dns:portal-1.test", "-alias", "portal");
        JavaProcess.keytool(keys, "-exportcert", "-rfc", "-keystore", "portal.p12", "-storepass", "changeit", "-alias", "portal", "-file", "p.pem");
        JavaProcess.keytool(keys, "-importcert", "-noprompt", "-file", "p.pem", "-keystore", "trust.p12", "-storepass", "changeit", "-alias", "p");
        // jdk.net.hosts.file makes the child JVM resolve both names to loopback without DNS.
        Files.writeString(dir.resolve("hosts"), "127.0.0.1 portal.test\n127.0.0.1 portal-1.test\n");
        String properties = JavaProcess.read(app.resolve("agent.properties"));
        // Points the agent at portal.test and switches it to TLS, so the configured name does not
        // match the certificate.
        Files.writeString(app.resolve("agent.properties"), properties.replace("127.0.0.1", "portal.test").replace("Secure=false", "Secure=true"));
        startPortal("--assign-on-register", "--keystore", keys.resolve("portal.p12").toString(), "--keystore-password", "changeit");
        String[] options = {"-Djdk.net.hosts.file=" + dir.resolve("hosts"), "-Djavax.net.ssl.trustStore=" + keys.resolve("trust.p12"),
            "-Djavax.net.ssl.trustStorePassword=changeit"};
        // Succeeds only because the agent reaches the portal under another host name, since
        // portal.test fails the certificate check.
        try (JavaProcess agent = agent(0, options)) {
            assertEquals(0, agent.exitCode(), agent.output());
        }
        try (JavaProcess agent = agent(60, options)) {
            // A second run reuses the instance from the first and sends events without any
            // warning.
            agent.await(() -> JavaProcess.read(data.resolve("events.log")).contains("\"rule\":\"rule two\""), "events");
            assertFalse(agent.output().contains("New Instance detected"), agent.output());
            assertFalse(agent.output().contains("Acme Agent warning"), agent.output());
        }
        // With alternatives turned off, the same setup cannot connect to portal.test and ends with
        // exit code 1.
        try (JavaProcess agent = agent(0, options[0], options[1], options[2], "-Doceanic.ControllerHostAlternatives=false")) {
            assertEquals(1, agent.exitCode(), agent.output());
            assertTrue(agent.output().contains("Acme Agent is unable to contact https://portal.test:" + port), agent.output());
        }
    }
}
