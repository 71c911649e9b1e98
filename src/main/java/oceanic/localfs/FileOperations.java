/*
 * File helpers for the local credential storage. They offer a read and write permission check that
 * fails with IOException, and a UTF-8 append that closes its stream even when the write fails.
 */
package oceanic.localfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class FileOperations {

    private FileOperations() {
    }

    /**
     * The credential file must be readable and writable before it is rewritten.
     */
    static void verifyFilePermissions(File file) throws IOException {
        if (!file.canRead() || !file.canWrite()) {
            throw new IOException("Insufficient permissions to read and write " + file);
        }
    }

    static void append(File file, String text) throws IOException {
        // The true flag appends instead of truncating, and the file is created if it does not
        // exist.
        OutputStream out = new FileOutputStream(file, true);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
