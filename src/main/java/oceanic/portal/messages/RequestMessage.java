/*
 * Base for JSON request bodies: getBytes encodes the subclass's JSON text as UTF-8, and every body
 * is sent as application/json. The static helpers add the optional ARMR model and version lists,
 * either as JSON fields or as text for log output.
 */
package oceanic.portal.messages;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import oceanic.ArmrInfo;
import oceanic.connectivity.MediaType;

/**
 * A JSON request body; subclasses give its text.
 */
public abstract class RequestMessage implements SerializableToByteArray {

   private static final Charset IO_CHARSET = Charset.forName("UTF-8");

   public abstract String toJSONString();

   public byte[] getBytes() {
      return toJSONString().getBytes(IO_CHARSET);
   }

   public MediaType getMediaType() {
      return MediaType.APPLICATION_JSON;
   }

   /**
    * Adds "armrModels" and "armrVersions" ("major.minor" texts) for the parts that are known.
    */
   @SuppressWarnings("unchecked")
   static void writeArmrInfo(JSONObject json, ArmrInfo armrInfo) {
      if (armrInfo == null) {
         return;
      }
      if (armrInfo.getModels() != null) {
         JSONArray models = new JSONArray();
         models.addAll(Arrays.asList(armrInfo.getModels()));
         json.put("armrModels", models);
      }
      if (armrInfo.getVersions() != null) {
         JSONArray versions = new JSONArray();
         for (int[] version : armrInfo.getVersions()) {
            // Each version is an int array whose first two entries are major and minor, so {3, 7}
            // becomes "3.7"; any further entries are ignored.
            versions.add(version[0] + "." + version[1]);
         }
         json.put("armrVersions", versions);
      }
   }

   /**
    * Reuses writeArmrInfo so the text form matches the JSON fields, appending for example ",
    * armrModels:[...]" in JSON array notation, and appending nothing for a part that is unknown.
    */
   static void appendArmrInfo(StringBuilder text, ArmrInfo armrInfo) {
      JSONObject json = new JSONObject();
      writeArmrInfo(json, armrInfo);
      if (json.containsKey("armrModels")) {
         text.append(", armrModels:").append(json.get("armrModels"));
      }
      if (json.containsKey("armrVersions")) {
         text.append(", armrVersions:").append(json.get("armrVersions"));
      }
   }
}
