/*
 * Runs the stub application under the agent with no portal and checks startup through the console
 * output and exit code. The tests cover the core's banner and its capability and property lists,
 * precedence of the properties file over system properties, and a missing properties file. They
 * also cover the discovery log, missing core jars, system compiler access for the core, and
 * refusal to load into a running JVM. Tests that change the jar layout copy the agent jar into the
 * per-test folder, so core.jar and core-t.jar are looked up next to that copy. assertStops checks
 * for exit code 1, the error text, and that the app never ran.
 */
package oceanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.VirtualMachine;

/**
 * The agent's start as premain runs it, without a portal.
 */
class StartupIT {

    /**
     * JUnit creates a fresh folder for each test; it is also the child's working directory.
     */
    @TempDir
    Path dir;

    @Test
    void startsTheCoreAndTheApplicationWithoutController() throws Exception {
        // appSeconds 0 lets the app finish at once, and ControllerPresent=false keeps the agent
        // from contacting a portal; custom.setting is there to show up in the core's printed
        // property list.
        try (JavaProcess app = JavaProcess.agent(dir, 0, "-Doceanic.ControllerPresent=false", "-Doceanic.custom.setting=1")) {
            assertEquals(0, app.exitCode(), app.output());
            String output = app.output();
            assertTrue(output.contains("Starting Acme Agent"), output);
            assertTrue(output.contains("Acme Core (stand-in) version 1.0.0 by Acme"), output);
            assertTrue(output.contains("Core stand-in capabilities: [apip.discovery.callback, apip.discovery.request, "
                    + "armr.supportedArmrVersions, configuration.agentBootTimestamp, configuration.agentIdentity, "
                    + "configuration.ruleFile, console.logging, events.common, privileges.agentPrivilegedContext]"), output);
            assertTrue(output.contains("Core stand-in properties: [oceanic.ControllerPresent, oceanic.custom.setting]"), output);
            // The core must report it started before the app's main prints its last line, so the
            // core starts ahead of the application.
            assertTrue(output.indexOf("Core stand-in started") < output.indexOf("App done"), output);
        }
    }

    @Test
    void takesSettingsFromThePropertiesFileOverSystemProperties() throws Exception {
        Path config = Files.createDirectories(dir.resolve("config"));
        // The file sets the agent name to fromFile while a system property sets fromSystem;
        // expecting "for fromFile" shows the file wins.
        Files.writeString(config.resolve("agent.properties"),
                "oceanic.ControllerPresent=false\noceanic.agent.name=fromFile\noceanic.rules.local=my.rules\n");
        // Two rules around a blank line; expecting "loaded 2 rules" shows blank lines are not
        // counted. The path in the properties file is relative, and the expected message shows it
        // resolved against the config folder.
        Files.writeString(config.resolve("my.rules"), "rule one\n\nrule two\n");
        try (JavaProcess app = JavaProcess.agent(dir, 0, "-Doceanic.OceanicProperties=config/agent.properties",
                "-Doceanic.agent.name=fromSystem")) {
            assertEquals(0, app.exitCode(), app.output());
            assertTrue(app.output().contains("for fromFile"), app.output());
            assertTrue(app.output().contains("loaded 2 rules from " + config.resolve("my.rules")), app.output());
        }
    }

    @Test
    void goesOnWhenThePropertiesFileIsMissing() throws Exception {
        // A missing properties file is reported as an error but is not fatal: exit code 0 and the
        // app still runs.
        try (JavaProcess app = JavaProcess.agent(dir, 0, "-Doceanic.ControllerPresent=false", "-Doceanic.OceanicProperties=none.properties")) {
            assertEquals(0, app.exitCode(), app.output());
            assertTrue(app.output().contains("Acme Agent error: Acme Agent properties file \"none.properties\" defined by property "
                    + "\"OceanicProperties\" does not exist or is inaccessible."), app.output());
            assertTrue(app.output().contains("App done"), app.output());
        }
    }

    @Test
    void debugDiscoveryIsWrittenToTheApipFolder() throws Exception {
        // The app runs 3 seconds so the delayed discovery can finish and write its log into dir
        // before the JVM exits.
        try (JavaProcess app = JavaProcess.agent(dir, 3, "-Doceanic.ControllerPresent=false", "-Doceanic.apip.folder=" + dir,
                "-Doceanic.apip.discovery.delay=1")) {
            assertEquals(0, app.exitCode(), app.output());
            String log = JavaProcess.read(dir.resolve("apip.oceanic.log"));
            assertTrue(log.startsWith("discovery started "), log);
            // One JSON object per line, here the single entry for the App class.
            assertTrue(log.contains("{\"className\":\"App\"}\n"), log);
            assertTrue(log.contains("discovery completed, 1 entries"), log);
        }
    }

    @Test
    void stopsWhenCoreJarIsMissing() throws Exception {
        // A copy of the agent jar alone in dir has no core.jar beside it, so the error names dir.
        Path agentJar = Files.copy(JavaProcess.AGENT_JAR, dir.resolve("acme-agent.jar"));
        assertStops(agentJar, "Acme Agent error: Could not find core.jar in " + dir, "-Doceanic.ControllerPresent=false");
    }

    @Test
    void stopsWhenTrampolinesAreMissing() throws Exception {
        Path agentJar = Files.copy(JavaProcess.AGENT_JAR, dir.resolve("acme-agent.jar"));
        // core.jar is present but core-t.jar is not, so startup gets past the core lookup and
        // stops at loading trampolines.
        Files.copy(JavaProcess.AGENT_JAR.resolveSibling("core.jar"), dir.resolve("core.jar"), StandardCopyOption.REPLACE_EXISTING);
        assertStops(agentJar, "Acme Agent error: Failed to load trampolines from " + dir.resolve("core-t.jar"),
                "-Doceanic.ControllerPresent=false");
    }

    @Test
    void givesTheCoreTheSystemCompilerWhenAskedAndCoreJarLacksIt() throws Exception {
        Path source = Files.createDirectories(dir.resolve("src")).resolve("Main.java");
        // A replacement core Main whose startAgent prints what its own class loader returns for
        // ToolProvider; initialize false only resolves the class, so the printed class shows the
        // loader can reach javax.tools.
        Files.writeString(source, "package replicode.core; public final class Main { static void startAgent("
                + "java.lang.instrument.Instrumentation i, String home, java.util.Map<String, String> p) throws Exception {"
                + " System.out.println(\"Core uses \" + Class.forName(\"javax.tools.ToolProvider\", false, Main.class.getClassLoader())); } }");
        // Compiles with the system compiler into dir/classes; a return of 0 means success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("classes").toString(), source.toString()));
        // The new core.jar reuses the real core.jar's manifest but contains only the replacement
        // Main class.
        try (JarFile standIn = new JarFile(JavaProcess.AGENT_JAR.resolveSibling("core.jar").toFile());
             JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("core.jar")), standIn.getManifest())) {
            jar.putNextEntry(new JarEntry("replicode/core/Main.class"));
            jar.write(Files.readAllBytes(dir.resolve("classes/replicode/core/Main.class")));
        }
        Path agentJar = Files.copy(JavaProcess.AGENT_JAR, dir.resolve("acme-agent.jar"));
        // core-t.jar is copied too, so trampoline loading succeeds and startup reaches the core.
        Files.copy(JavaProcess.AGENT_JAR.resolveSibling("core-t.jar"), dir.resolve("core-t.jar"));
        try (JavaProcess app = JavaProcess.agent(dir, agentJar, 0, "-Doceanic.ControllerPresent=false", "-Doceanic.UseSystemCompiler=true")) {
            assertEquals(0, app.exitCode(), app.output());
            assertTrue(app.output().contains("Core uses class javax.tools.ToolProvider"), app.output());
        }
    }

    @Test
    void stopsWhenElasticsearchIsTurnedOffWhileAControllerIsExpected() throws Exception {
        // A controller stays expected because ControllerPresent is not turned off, and with
        // ElasticsearchPresent=false startup ends with exit code 1.
        assertStops(JavaProcess.AGENT_JAR, "Acme Agent error: Elasticsearch is not configured.", "-Doceanic.ElasticsearchPresent=false");
    }

    @Test
    void refusesToBeLoadedIntoARunningJvm() throws Exception {
        // The app runs 30 seconds, leaving time to attach to it.
        try (JavaProcess app = JavaProcess.agent(dir, 30, "-Doceanic.ControllerPresent=false")) {
            app.awaitOutput("App running");
            // Takes the pid from the agent's startup line "started in ... for <pid>@..."; (?s)
            // lets .* cross lines, and without a match the whole output is returned and attach
            // fails.
            String pid = app.output().replaceAll("(?s).*started in .* for (\\d+)@.*", "$1");
            VirtualMachine vm = VirtualMachine.attach(pid);
            try {
                // loadAgent runs the agent's late-load entry in the target, which refuses, so the
                // call throws AgentInitializationException; detach in finally releases the
                // connection even if the assertion fails.
                assertThrows(AgentInitializationException.class, () -> vm.loadAgent(JavaProcess.AGENT_JAR.toString()));
            } finally {
                vm.detach();
            }
            // The refusal message is printed by the target process itself.
            app.awaitOutput("Acme Agent must be loaded at JVM startup.");
        }
    }

    /**
     * Expects exit code 1 and the message, with "App running" never printed, so the application's
     * main did not start.
     */
    private void assertStops(Path agentJar, String message, String... options) throws Exception {
        try (JavaProcess app = JavaProcess.agent(dir, agentJar, 0, options)) {
            assertEquals(1, app.exitCode(), app.output());
            assertTrue(app.output().contains(message), app.output());
            assertTrue(!app.output().contains("App running"), app.output());
        }
    }
}
