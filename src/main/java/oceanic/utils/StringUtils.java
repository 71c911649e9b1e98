/*
 * A null-tolerant blank test and a comma-list splitter built on it.
 */
package oceanic.utils;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Splits on commas and trims each item; empty items are dropped.
     */
    public static List<String> csvToList(String csv) {
        List<String> result = new ArrayList<String>();
        // split drops trailing empty strings and isBlank drops blank ones, so " a, ,b," gives
        // ["a", "b"]; csv must not be null.
        for (String item : csv.split(",")) {
            if (!isBlank(item)) {
                result.add(item.trim());
            }
        }
        return result;
    }
}
