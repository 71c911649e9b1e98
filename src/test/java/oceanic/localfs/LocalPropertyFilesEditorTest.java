/*
 * Checks that LocalPropertyFilesEditor writes node credentials into an existing properties file as
 * encrypted values and reads them back. A second save must replace the earlier values rather than
 * add to them. Values written as plain text must also load unchanged.
 */
package oceanic.localfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.logger.AgentLogger;
import oceanic.logger.Logger;
import oceanic.portal.NodeCredentials;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.Encryption;

class LocalPropertyFilesEditorTest {

    private final Logger logger = AgentLogger.createDefault(new AgentPropertiesImpl(), "1");
    private final Encryption encryption = new Encryption(logger);

    /**
     * JUnit supplies a fresh empty folder for each test, so both tests can reuse the same file
     * name.
     */
    @TempDir
    Path dir;

    @Test
    void savedCredentialsReplaceThePreviousOnesAndKeepOtherLines() throws Exception {
        Path file = dir.resolve("instance.agent.properties");
        // The comment line and the unrelated property must still be at the start of the file after
        // both saves.
        Files.writeString(file, "# mine\nother=1\n");
        LocalPropertyFilesEditor.saveNodeCredentials(logger, encryption, file.toFile(), new NodeCredentials("4", "first"));
        // This second save must replace the id and password from the first save instead of adding
        // another pair.
        LocalPropertyFilesEditor.saveNodeCredentials(logger, encryption, file.toFile(), new NodeCredentials("5", "second"));

        String text = Files.readString(file);
        assertTrue(text.startsWith("# mine\nother=1\n"), text);
        // Splitting on the key prefix gives one more piece than the number of matches. A count of
        // 1 means exactly one encrypted id line is left after two saves.
        assertEquals(1, text.split("oceanic.NodeId=ENC\\(").length - 1, text);
        assertEquals(1, text.split("oceanic.NodePassword=ENC\\(").length - 1, text);
        NodeCredentials loaded = LocalPropertyFilesEditor.loadNodeCredentials(logger, encryption, file.toFile());
        assertEquals("5", loaded.getId());
        assertEquals("second", loaded.getPassword());
    }

    @Test
    void plainValuesAreReadAsTheyAre() throws Exception {
        Path file = dir.resolve("instance.agent.properties");
        // The NodeIdentity key shares the NodeId prefix and must not be read as the id. The spaces
        // around "=" in the password line must not end up in the value.
        Files.writeString(file, "oceanic.NodeId=9\noceanic.NodeIdentity=x\noceanic.NodePassword = pw\n");
        NodeCredentials loaded = LocalPropertyFilesEditor.loadNodeCredentials(logger, encryption, file.toFile());
        assertEquals("9", loaded.getId());
        assertEquals("pw", loaded.getPassword());
    }
}
