/*
 * Wraps a ready-made message string as a JSON-typed payload and encodes it to bytes as UTF-8 only
 * when getBytes is called.
 */
package oceanic.portal.messages;

import java.nio.charset.Charset;

import oceanic.connectivity.MediaType;

class ApiDiscoveryRequestMessage implements SerializableToByteArray {
   private static final Charset IO_CHARSET = Charset.forName("UTF-8");
   private final String message;

   public ApiDiscoveryRequestMessage(String message) {
      this.message = message;
   }

   public byte[] getBytes() {
      // The string is encoded again on every call, and a null message fails here rather than in
      // the constructor.
      return  message.getBytes(IO_CHARSET);
   }

   public MediaType getMediaType() {
      return MediaType.APPLICATION_JSON;
   }
}
