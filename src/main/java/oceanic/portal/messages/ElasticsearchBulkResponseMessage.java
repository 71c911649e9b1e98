/*
 * Counts the documents Elasticsearch accepted by walking the bulk reply's "items" list. Each item
 * maps an action name to a result whose "status" is an HTTP code. The sender sets the requested
 * count separately, so the two counts can be compared afterwards.
 */
package oceanic.portal.messages;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * An Elasticsearch _bulk reply: how many documents were stored, beside how many were sent.
 */
public class ElasticsearchBulkResponseMessage extends ResponseMessage {
   private int requestedElementCount;
   private int receivedElementCount;

   @Override
   public void set(JSONObject json) {
      // Reset first, so a reused message does not add to an earlier count, and a reply without an
      // "items" list reads as zero received.
      receivedElementCount = 0;
      Object items = json.get("items");
      if (items instanceof List) {
         for (Object item : (List<?>) items) {
            for (Object action : ((Map<?, ?>) item).values()) {
               Object status = ((Map<?, ?>) action).get("status");
               // Integer division keeps only the hundreds digit, so 200 and 201 count (2) while
               // 409 gives 4 and 500 gives 5 and do not count; a missing or non-numeric status is
               // skipped.
               if (status instanceof Number && ((Number) status).intValue() / 100 == 2) {
                  receivedElementCount++;
               }
            }
         }
      }
   }

   public void setRequestedElementCount(int requestedElementCount) {
      this.requestedElementCount = requestedElementCount;
   }

   public int getRequestedElementCount() {
      return requestedElementCount;
   }

   public int getReceivedElementCount() {
      return receivedElementCount;
   }
}
