package ch.zalledor.opengym;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between JSON and the plain maps and lists the Connect IQ SDK
 * sends and receives.
 */
public final class GarminMessages {
    private GarminMessages() {}

    /** Turns a JSON object into a map the SDK can send. Null values are
     *  left out; invalid JSON gives null. */
    public static Map<String, Object> toMonkey(String json) {
        if (json == null) return null;
        try {
            // Only a top-level object is accepted. A JSON array or other text throws and gives
            // null.
            return mapOf(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Map<String, Object> mapOf(JSONObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = valueOf(object.opt(key));
            // Null members are dropped, not sent as a null.
            if (value != null) map.put(key, value);
        }
        return map;
    }

    private static Object valueOf(Object value) {
        // JSONObject.NULL is the JSON null and is dropped like a missing value.
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) return mapOf((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object item = valueOf(array.opt(i));
                // Nulls inside an array are skipped, so later items move down.
                if (item != null) list.add(item);
            }
            return list;
        }
        if (value instanceof Number) {
            double n = ((Number) value).doubleValue();
            // NaN and infinity are dropped like nulls.
            if (Double.isNaN(n) || Double.isInfinite(n)) return null;
            // Whole numbers go out as int, or as long when too large for
            // an int; the rest stay double.
            boolean whole = n == Math.rint(n);
            // For example, 4.0 goes out as int 4, 3000000000 as long and 2.5 as double.
            if (whole && n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) return (int) n;
            // 9e18 stays below Long.MAX_VALUE (about 9.22e18). The long is read from the original
            // value to keep its exact digits.
            if (whole && Math.abs(n) < 9e18) return ((Number) value).longValue();
            return n;
        }
        if (value instanceof Boolean || value instanceof String) return value;
        // Anything else goes out as its string form.
        return String.valueOf(value);
    }

    /** The events in the received messages, each as JSON text. Only
     *  events with an id are kept. */
    public static List<String> events(List<Object> received) {
        if (received == null) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (Object message : received) {
            if (!(message instanceof Map)) continue;
            Object events = ((Map<?, ?>) message).get("events");
            if (!(events instanceof List)) continue;
            for (Object event : (List<?>) events) {
                if (!(event instanceof Map)) continue;
                Object asJson = toJson(event);
                // An event needs a non-empty "id". Others are dropped.
                if (asJson instanceof JSONObject && ((JSONObject) asJson).optString("id", "").length() > 0) {
                    out.add(asJson.toString());
                }
            }
        }
        return out;
    }

    /** Turns what the SDK delivers back into JSON values. Float is widened
     *  to double, unknown types become strings. */
    static Object toJson(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getKey() == null) continue;
                // org.json refuses NaN and infinite doubles, so such a member is left out.
                try { object.put(String.valueOf(entry.getKey()), toJson(entry.getValue())); }
                catch (JSONException ignored) {}
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) array.put(toJson(item));
            return array;
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Number || value instanceof Boolean || value instanceof String) return value;
        return String.valueOf(value);
    }

    /** A copy of the payload with "now" set to the given time, if the
     *  payload has a "now" at all. */
    public static Map<String, Object> stamped(Map<String, Object> payload, long nowMs) {
        // Without "now" the same map comes back. Otherwise a copy is made, so the stored payload
        // is not changed.
        if (payload == null || !payload.containsKey("now")) return payload;
        Map<String, Object> out = new LinkedHashMap<>(payload);
        out.put("now", nowMs);
        return out;
    }

    /** Whether the event is the watch's hello. */
    public static boolean isHello(String event) {
        try {
            return "hello".equals(new JSONObject(event).optString("type"));
        } catch (JSONException | NullPointerException ignored) {
            return false;
        }
    }

    /** The event's own "at" time if it has a positive one, else the
     *  fallback. */
    public static long seqOf(String event, long fallback) {
        try {
            // A missing, zero or negative "at" uses the fallback.
            long at = new JSONObject(event).optLong("at", 0);
            if (at > 0) return at;
        } catch (JSONException | NullPointerException ignored) {}
        return fallback;
    }
}
