package oceanic.portal.messages;

import oceanic.connectivity.MediaType;

/**
 * A message body and its media type.
 */
interface SerializableToByteArray {
   /**
    * The body as sent; its encoding must match getMediaType.
    */
   byte[] getBytes();

   MediaType getMediaType();
}
