/*
 * Converts org.json values into plain Java string maps and arrays. toFlatMap recurses into nested
 * objects and merges their keys into one flat map. toStringMap keeps nested objects and arrays as
 * their JSON text. toStringArray turns each array element into a string. Any exception, including
 * a checked JSONException, is rethrown unchecked through sneakyThrow, so callers need no throws
 * clause.
 */
package jp.evvetro.android.json;

import java.util.HashMap;
import java.util.Iterator;

import jp.evvetro.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonParser {
    public final static JsonParser instance = new JsonParser();
    public static final JsonParser INSTANCE = instance;
    private JsonParser() {
    }
    public final HashMap<String, String> toFlatMap(JSONObject json) {
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            Iterator<String> its = json.keys();
            while (its.hasNext()) {
                String key = its.next();
                Object value = json.get(key);
                if (value instanceof JSONObject) {
                    // The parent key is dropped and the child keys are merged into the same map.
                    // For example, {"a":{"b":"1"},"c":"2"} becomes {b=1, c=2}. When a nested key
                    // repeats another key, the one put last wins, which depends on the order
                    // keys() returns.
                    map.putAll(instance.toFlatMap((JSONObject) value));
                } else {
                    // getString coerces non-object values such as numbers and booleans to their
                    // text, so arrays are not flattened here.
                    String strValue = json.getString(key);
                    map.put(key, strValue);
                }
            }
            return map;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final HashMap<String, String> toStringMap(JSONObject json) {
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            Iterator<String> its = json.keys();
            while (its.hasNext()) {
                String _key = its.next();
                String strValue;

                Object value = json.get(_key);
                // Only scalar values go through getString; objects and arrays are stored as their
                // serialized JSON instead of being expanded.
                if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                    strValue = json.getString(_key);
                } else {
                    strValue = value.toString();
                }
                map.put(_key, strValue);
            }
            return map;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final String[] toStringArray(JSONArray jsonArray) {
        try {
            Logger.instance.logDebug("[PPJsonParser][chgJSONArrayToStringArray] jsonArray: " + jsonArray);
            int numOfItems = jsonArray.length();
            String[] items = new String[numOfItems];

            // The result keeps the array's order and length, and an empty array gives an empty
            // String[].
            for(int i = 0; i < numOfItems; ++i) {
                items[i] = jsonArray.getString(i);
            }

            return items ;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 検査例外を宣言せずにそのまま再送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so nothing is checked and the original throwable
        // propagates as is. The RuntimeException return type lets callers write throw
        // sneakyThrow(t), so the compiler sees that the method ends there.
        throw (T) thrown;
    }
}
