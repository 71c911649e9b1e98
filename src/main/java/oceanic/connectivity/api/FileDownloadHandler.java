/*
 * Checks the status before any file is created, so an error reply leaves the directory untouched.
 */
package oceanic.connectivity.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import oceanic.connectivity.http.HttpResponseHandler;

/**
 * Streams a successful reply's body into the target file, through a temporary file beside it so
 * the target is replaced only by a complete download.
 */
public class FileDownloadHandler implements HttpResponseHandler<File> {

    private final File target;

    public FileDownloadHandler(File target) {
        this.target = target;
    }

    @Override
    public File handle(HttpURLConnection connection) throws IOException {
        JsonResponseHandler.checkSuccess(connection);
        // The absolute form gives a parent directory even for a bare relative name, so the
        // temporary file lands beside the target and the rename stays in one directory;
        // createTempFile needs a name of at least three characters.
        File temporary = File.createTempFile(target.getName(), ".download", target.getAbsoluteFile().getParentFile());
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(temporary);
            try {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // A rename can fail while the target exists, so the target is deleted and the rename
        // retried; if that also fails, the temporary file is removed and the call throws.
        if (!temporary.renameTo(target) && !(target.delete() && temporary.renameTo(target))) {
            temporary.delete();
            throw new IOException("Unable to replace " + target);
        }
        return target;
    }
}
