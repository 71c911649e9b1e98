/*
 * Request body encodings, each pairing an encode step with the Content-Encoding header value it
 * requires.
 */
package oceanic.connectivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * How a request body is encoded on the wire.
 */
public enum ContentEncoder {
    NO_ENCODING(null) {
        @Override
        public byte[] encode(byte[] body) {
            // Returns the same array, unchanged.
            return body;
        }
    },
    GZIP("gzip") {
        @Override
        public byte[] encode(byte[] body) throws IOException {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(encoded);
            gzip.write(body);
            // Closing writes the gzip trailer; calling toByteArray before close would give a
            // truncated stream.
            gzip.close();
            return encoded.toByteArray();
        }
    };

    private final String contentEncoding;

    ContentEncoder(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public abstract byte[] encode(byte[] body) throws IOException;

    /**
     * The Content-Encoding header value, or null when none is sent.
     */
    public String getContentEncoding() {
        // NO_ENCODING gives null and GZIP gives "gzip".
        return contentEncoding;
    }
}
