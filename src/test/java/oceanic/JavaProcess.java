/*
 * Starts child JVMs for the integration tests and lets tests watch them. A child is either the
 * stub application launched under the agent jar or the stub portal. A daemon reader thread copies
 * each child's merged stdout and stderr into a shared buffer. Tests poll that buffer through await
 * and awaitOutput, which give up after a minute in 200 ms steps, and they wait for the child to
 * end through exitCode, which allows two minutes. The portal factory returns only after the child
 * prints "listening on", so callers can connect at once. close asks the child to stop.
 */
package oceanic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A child JVM of a test: the stand-in application under the agent, or the portal stand-in. Its
 * output (stdout and stderr together) is collected; close() stops it.
 */
public final class JavaProcess implements AutoCloseable {

    /**
     * Resolved against the test JVM's working directory, so the tests expect to run from the
     * project root; core.jar and core-t.jar are looked up as its siblings.
     */
    public static final Path AGENT_JAR = Paths.get("target/acme-agent.jar").toAbsolutePath();
    /**
     * The java launcher of the JVM running the tests, so each child uses the same runtime.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    private final Process process;
    /**
     * A StringBuffer because the reader thread appends while test threads call indexOf and
     * toString; its methods are synchronized.
     */
    private final StringBuffer output = new StringBuffer();

    private JavaProcess(Path dir, List<String> command) throws IOException {
        // Merging stderr into stdout leaves one pipe and one reader, so no second unread pipe can
        // fill up and block the child.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The loop ends when read returns -1, which happens once the child has exited and
                // closed its end of the pipe.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    output.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader still blocked on a child's output cannot keep the test JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The stand-in application, run in dir for appSeconds under the given agent jar, with settings
     * given as "-D..." options.
     */
    public static JavaProcess agent(Path dir, Path agentJar, int appSeconds, String... options) throws IOException {
        // Order matters: the JVM options and -javaagent must come before the source file, because
        // java passes everything after a single-file source program to it as program arguments,
        // and appSeconds becomes the app's first argument.
        List<String> command = new ArrayList<>(List.of(JAVA));
        command.addAll(Arrays.asList(options));
        command.add("-javaagent:" + agentJar);
        // Resolved here rather than against dir, because the child runs in dir and a relative path
        // would not find the stubs folder.
        command.add(Paths.get("stubs/app/App.java").toAbsolutePath().toString());
        command.add(String.valueOf(appSeconds));
        return new JavaProcess(dir, command);
    }

    /**
     * Uses the agent jar from the build output.
     */
    public static JavaProcess agent(Path dir, int appSeconds, String... options) throws IOException {
        return agent(dir, AGENT_JAR, appSeconds, options);
    }

    /**
     * The portal stand-in on the given port with its data in dir, started and listening.
     */
    public static JavaProcess portal(Path dir, int port, String... options) throws IOException {
        // The portal is launched as a single-file source program with its port and data folder;
        // any extra options follow these.
        List<String> command = new ArrayList<>(List.of(JAVA, Paths.get("stubs/portal/Portal.java").toAbsolutePath().toString(),
                "--port", String.valueOf(port), "--data", dir.toString()));
        command.addAll(Arrays.asList(options));
        // The portal's working directory is the parent of its data folder, not the data folder
        // itself.
        JavaProcess portal = new JavaProcess(dir.getParent(), command);
        // Blocks until the portal reports it is listening, or fails the test after a minute.
        portal.awaitOutput("listening on");
        return portal;
    }

    /**
     * Runs the JDK's keytool in dir.
     */
    public static void keytool(Path dir, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(Arrays.asList(arguments));
        // inheritIO sends keytool's output to the test console instead of capturing it, and any
        // nonzero exit fails the test.
        assertTrue(new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor() == 0, "keytool");
    }

    public static int freePort() throws IOException {
        // Port 0 makes the OS pick an unused port; the socket is closed on return, so the port is
        // free for a child to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public String output() {
        return output.toString();
    }

    public void awaitOutput(String text) {
        // The lambda rereads the buffer on every poll, so it sees text the reader thread appended
        // since the last check.
        await(() -> output.indexOf(text) >= 0, "output to show \"" + text + "\"");
    }

    public int exitCode() throws InterruptedException {
        // Fails with the output so far if the child is still running after 120 seconds; only then
        // is exitValue called, which would throw on a live process.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "process ended:\n" + output);
        return process.exitValue();
    }

    /**
     * Waits up to a minute for the condition.
     */
    public void await(BooleanSupplier condition, String what) {
        // The condition is checked before the deadline, so one that already holds returns at once;
        // otherwise it is retried about every 200 ms, roughly 300 times within the minute.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what + ", output:\n" + output);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt is turned into an AssertionError so the test fails and callers need
                // not declare InterruptedException.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The file's text, or "" while it does not exist.
     */
    public static String read(Path file) {
        try {
            // Returning "" for a missing file lets callers poll with contains or startsWith before
            // the file appears; read errors fail the test instead.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        // destroy asks the child to end normally; the wait result is ignored, so close returns
        // after at most 10 seconds whether or not the child has gone.
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
