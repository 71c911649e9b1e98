package oceanic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * An application folder whose properties file points the agent at a Web Portal stand-in, and that
 * stand-in's data folder with two rules; each test starts the stand-in as it needs it.
 */
abstract class WebPortalSetup {

    @TempDir
    Path dir;
    Path data;
    Path app;
    int port;
    JavaProcess portal;

    @BeforeEach
    void writeSettings() throws Exception {
        data = Files.createDirectories(dir.resolve("data"));
        app = Files.createDirectories(dir.resolve("app"));
        Files.writeString(data.resolve("rules.armr"), "rule one\nrule two\n");
        // Chosen before any portal runs; until startPortal is called nothing listens there, which
        // the unavailable-portal tests rely on.
        port = JavaProcess.freePort();
        Files.writeString(app.resolve("agent.properties"), "oceanic.OrgId=org1\noceanic.ControllerHost=127.0.0.1\n"
                + "oceanic.ControllerPort=" + port + "\noceanic.ControllerSecure=false\noceanic.accessKey=AK1\n"
                + "oceanic.secretKey=s3cret\noceanic.rules.local=rules.armr\n");
    }

    /**
     * portal is null when a test never started one; agents are closed by the tests themselves.
     */
    @AfterEach
    void stopPortal() throws Exception {
        if (portal != null) {
            portal.close();
        }
    }

    JavaProcess agent(int appSeconds, String... options) throws Exception {
        // A relative path, resolved against the app folder that agents run in; test options come
        // after it.
        List<String> all = new ArrayList<>(List.of("-Doceanic.OceanicProperties=agent.properties"));
        all.addAll(List.of(options));
        return JavaProcess.agent(app, appSeconds, all.toArray(new String[0]));
    }

    JavaProcess startPortal(String... options) throws Exception {
        // The org id and secret key match those in agent.properties, so the portal accepts the
        // agent.
        List<String> all = new ArrayList<>(List.of("--org-id", "org1", "--secret-key", "s3cret"));
        all.addAll(List.of(options));
        // The portal is kept in the field so stopPortal can close it.
        portal = JavaProcess.portal(data, port, all.toArray(new String[0]));
        return portal;
    }
}
