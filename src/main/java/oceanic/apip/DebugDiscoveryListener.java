/*
 * Records discovery progress in a file for debugging and delivers nothing. A start, each completed
 * entry followed by a count, and each failure become appended UTF-8 text lines.
 */
package oceanic.apip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;

/**
 * Debug discovery callback: writes each discovery and its result to a file instead of delivering
 * them.
 */
public class DebugDiscoveryListener {

    private final File file;

    public DebugDiscoveryListener(File file) {
        this.file = file;
    }

    public void discoveryStarted(long absoluteTimestamp) {
        append("discovery started " + absoluteTimestamp + "\n");
    }

    public void discoveryCompleted(Collection<String> events) {
        StringBuilder text = new StringBuilder();
        for (String event : events) {
            text.append(event).append('\n');
        }
        // For events a and b the file gets "a", "b", then "discovery completed, 2 entries".
        append(text.append("discovery completed, " + events.size() + " entries\n").toString());
    }

    public void discoveryFailed(Throwable t) {
        append("discovery failed " + t + "\n");
    }

    /**
     * The file is opened in append mode, written and closed on each call, so earlier text is kept.
     * Synchronized, so calls on one instance do not interleave. Write errors go to System.err and
     * are not thrown.
     */
    private synchronized void append(String text) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            System.err.println("Unable to write " + file + ": " + e.getMessage());
        }
    }
}
