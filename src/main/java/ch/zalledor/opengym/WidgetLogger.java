/*
 * Turns a widget snapshot and a persisted JSON state into what to display and into the next state
 * after a press, and keeps a bounded queue of the events that presses emit. stateFor binds a
 * stored state to the snapshot through a base key, and currentSet uses that state's position to
 * pick a set. weightIndex, reps and seconds resolve each phase's value, letting a state adjust
 * override the set's default. view and press both read through these helpers; press normalises the
 * state itself, so callers may pass a stale or null state. append and without return new arrays,
 * and their input is never changed.
 */
package ch.zalledor.opengym;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The widget's set logger. Pure static logic, no framework dependency: a
 * snapshot and a state go in, the next state comes out.
 *
 * Every value the user can press on the face comes from the snapshot, so
 * the fixed dispatcher below can only increment/decrement a WHOLE index over
 * a FIXED value table, step reps or seconds by the snapshot's step size, or
 * log the current set ({@code w+}/{@code w-} carry NO payload).
 */
final class WidgetLogger {

    /** Hard cap on the pending events queue. */
    static final int EVENTS_MAX = 200;
    /** Key of the persisted logger state. */
    static final String STATE = "logger_state";
    /** Key of the pending events queue. */
    static final String EVENTS = "widget_events";

    private WidgetLogger() {}

    /**
     * The logger block of a widget snapshot, or null when it has none or
     * the block carries no sets.
     */
    static JSONObject loggerOf(JSONObject widget) {
        if (widget == null) return null;
        JSONObject l = widget.optJSONObject("logger");
        // Yields null both when the logger block is absent and when its sets entry is missing or
        // not an array.
        return (l != null && l.optJSONArray("sets") != null) ? l : null;
    }

    private static JSONArray sets(JSONObject widget) {
        JSONArray a = widget == null ? null : widget.optJSONArray("sets");
        return a == null ? new JSONArray() : a;
    }

    /** The base a stored state belongs to: "<wid>|<first set key>". */
    private static String baseOf(JSONObject widget) {
        JSONArray s = sets(widget);
        JSONObject first = s.length() > 0 ? s.optJSONObject(0) : null;
        // For wid "a" and a first set with key "s1" this gives "a|s1"; with no sets it gives "a|".
        // When either part changes, a stored state no longer matches and is dropped.
        return (widget == null ? "" : widget.optString("wid", ""))
                + "|" + (first != null ? first.optString("k", "") : "");
    }

    /**
     * The state that belongs to this snapshot: a copy of the stored state
     * while its base matches, otherwise a fresh one at position 0. Besides
     * the position it carries the adjusts made by presses
     * ({@code wi}/{@code r}/{@code sec}).
     */
    static JSONObject stateFor(JSONObject widget, JSONObject state) {
        String base = baseOf(widget);
        try {
            // A missing base reads as null, which never equals the computed base, so the result is
            // a fresh state.
            if (state != null && base.equals(state.optString("base", null))) {
                // The copy is rebuilt from its string form so that the puts and removes in press
                // never touch the caller's stored object.
                return new JSONObject(state.toString());
            }
            return new JSONObject().put("base", base).put("pos", 0);
        } catch (Exception e) {
            // Readers treat this empty state as position 0 with no adjusts.
            return new JSONObject();
        }
    }

    /** The set the logger is pointing at, or null when the position is past the sets. */
    static JSONObject currentSet(JSONObject widget, JSONObject state) {
        JSONArray s = sets(widget);
        int pos = state == null ? 0 : state.optInt("pos", 0);
        // Null here means all done to view and means no action to press.
        return (pos < 0 || pos >= s.length()) ? null : s.optJSONObject(pos);
    }

    /** Clamped weight-slider index, or -1 when this set has no weight phase. */
    static int weightIndex(JSONObject widget, JSONObject state) {
        JSONObject w = widget == null ? null : widget.optJSONObject("w");
        if (w == null) return -1;
        JSONArray v = w.optJSONArray("v");
        int n = v == null ? 0 : v.length();
        if (n == 0) return -1;
        // Callers here pass the current set, not the whole snapshot. A stored wi wins over the
        // set's default i, and then it is clamped into the table: with five values, 7 becomes 4
        // and -2 becomes 0.
        int i = state != null && state.has("wi")
                ? state.optInt("wi") : w.optInt("i", 0);
        return Math.max(0, Math.min(n - 1, i));
    }

    /** Adjusted reps, or -1 when there is no reps phase; clamped at 0. */
    static int reps(JSONObject widget, JSONObject state) {
        JSONObject r = widget == null ? null : widget.optJSONObject("r");
        if (r == null) return -1;
        // A stored r wins over the set's v, and a negative result shows as 0.
        int v = state != null && state.has("r") ? state.optInt("r") : r.optInt("v", 0);
        return Math.max(0, v);
    }

    /** Adjusted seconds, or -1 when there is no timed phase; clamped at 0. */
    static int seconds(JSONObject widget, JSONObject state) {
        JSONObject sec = widget == null ? null : widget.optJSONObject("sec");
        if (sec == null) return -1;
        // A stored sec wins over the set's v, and a negative result shows as 0.
        int v = state != null && state.has("sec") ? state.optInt("sec") : sec.optInt("v", 0);
        return Math.max(0, v);
    }

    /** Everything the renderer needs, with all visible strings pre-resolved. */
    static final class View {
        String name = "";
        String line = "";
        boolean allDone;

        boolean weight;
        String wText = "";
        String wLabel = "";

        boolean reps;
        String rText = "";
        String rLabel = "";

        boolean time;
        String secText = "";
        String secLabel = "";

        String logSet = "Log set";
        String allDoneText = "";

        /** Labels of the decrease and increase buttons. */
        String less = "-";
        String more = "+";
    }

    /** Resolves what to display for the given state. */
    static View view(JSONObject widget, JSONObject state) {
        View v = new View();
        JSONObject labels = widget == null ? null : widget.optJSONObject("labels");
        if (labels != null) {
            // Missing label keys keep the built-in defaults.
            v.logSet = labels.optString("logSet", v.logSet);
            v.allDoneText = labels.optString("allDone", "");
            v.less = labels.optString("less", v.less);
            v.more = labels.optString("more", v.more);
        }
        JSONObject cur = currentSet(widget, state);
        if (cur == null) {
            // The view returns early here, so name, line and every phase stay empty and switched
            // off.
            v.allDone = true;
            // When the snapshot flags more to do, show the open-app label instead.
            if (widget != null && widget.optBoolean("more", false) && labels != null) {
                v.allDoneText = labels.optString("openApp", v.allDoneText);
            }
            return v;
        }
        v.name = cur.optString("name", "");
        String line = cur.optString("line", "");
        String info = cur.optString("info", "");
        // With line "3x10" and info "RPE 8" the result is "3x10 · RPE 8"; with only info it is
        // just "RPE 8".
        if (!info.isEmpty()) line = line.isEmpty() ? info : line + " \u00B7 " + info;
        v.line = line;

        int wi = weightIndex(cur, state);
        if (wi >= 0) {
            v.weight = true;
            // A non-negative index proves that w and its v exist, so this lookup cannot fail on a
            // missing w block.
            JSONArray t = cur.optJSONObject("w").optJSONArray("t");
            // When t is shorter than v, or missing, the weight text is blank while the slider
            // still exists.
            v.wText = t != null && wi < t.length() ? t.optString(wi, "") : "";
            v.wLabel = cur.optString("wLabel", "");
        }
        int r = reps(cur, state);
        if (r >= 0) {
            v.reps = true;
            v.rText = Integer.toString(r);
            v.rLabel = cur.optString("rLabel", "");
        }
        int s = seconds(cur, state);
        if (s >= 0) {
            v.time = true;
            // For example, 45 is shown as "45 s".
            v.secText = s + " s";
            v.secLabel = cur.optString("secLabel", "");
        }
        return v;
    }

    /**
     * The one allowlisted dispatcher. Returns the NEXT state; a "log" fills
     * out[0] with the setDone event it emits. Unknown actions and malformed
     * input leave the state unchanged.
     * {@code id} + {@code now} come from the caller so the pure core stays
     * deterministic and testable.
     */
    static JSONObject press(JSONObject widget, JSONObject state, String action,
                            String id, long now, JSONObject[] out) {
        // Normalising first means that a press on a state from an older snapshot starts from
        // position 0.
        JSONObject st = stateFor(widget, state);
        JSONObject cur = currentSet(widget, st);
        // Past the last set, or with a null action, the normalised state comes back unchanged.
        if (cur == null || action == null) return st;
        try {
            switch (action) {
                case "w+":
                case "w-":
                case "r+":
                case "r-": {
                    JSONObject block = action.startsWith("w")
                            ? cur.optJSONObject("w") : cur.optJSONObject("r");
                    if (block == null) return st;
                    int base = action.startsWith("w")
                            ? weightIndex(cur, st) : reps(cur, st);
                    // -1 means this set has no such phase.
                    if (base < 0) return st;
                    if (action.startsWith("w")) {
                        // NO payload: whole index over the fixed table only.
                        int n = block.optJSONArray("v").length();
                        int next = base + ("w+".equals(action) ? 1 : -1);
                        // With four values at index 3, w+ gives 4, which is clamped back to 3; at
                        // index 0, w- stays at 0.
                        st.put("wi", Math.max(0, Math.min(n - 1, next)));
                    } else {
                        // Steps by the set's step size, clamped at 0.
                        int step = Math.max(1, block.optInt("step", 1));
                        st.put("r", Math.max(0,
                                base + ("r+".equals(action) ? step : -step)));
                    }
                    return st;
                }
                case "s+":
                case "s-": {
                    JSONObject block = cur.optJSONObject("sec");
                    int base = seconds(cur, st);
                    if (block == null || base < 0) return st;
                    // The default step is 5. The lower bound here is the step, not 0: with step 5
                    // and 5 seconds, s- gives 0, which is stored as 5.
                    int step = Math.max(1, block.optInt("step", 5));
                    st.put("sec", Math.max(step,
                            base + ("s+".equals(action) ? step : -step)));
                    return st;
                }
                case "log": {
                    JSONObject ev = new JSONObject();
                    ev.put("id", id);
                    ev.put("type", "setDone");
                    ev.put("src", "widget");
                    // A non-null current set implies a non-null widget, because a null widget has
                    // no sets.
                    ev.put("wid", widget.optString("wid", ""));
                    ev.put("exId", cur.optString("exId", ""));
                    ev.put("entryIdx", cur.optInt("entryIdx"));
                    ev.put("setIdx", cur.optInt("setIdx"));
                    // The adjusted values are logged as the set's actuals.
                    int wi = weightIndex(cur, st);
                    if (wi >= 0) {
                        // The event carries the numeric value at the index, not the display text
                        // from t.
                        ev.put("w", cur.optJSONObject("w").optJSONArray("v").optDouble(wi));
                    }
                    int r = reps(cur, st);
                    if (r >= 0) ev.put("r", r);
                    int s = seconds(cur, st);
                    if (s >= 0) ev.put("sec", s);
                    ev.put("at", now);
                    // Without a usable out array the event is dropped, but the state still
                    // advances.
                    if (out != null && out.length > 0) out[0] = ev;
                    // Position and all three adjusts reset for the next set.
                    st.put("pos", st.optInt("pos", 0) + 1);
                    st.remove("wi");
                    st.remove("r");
                    st.remove("sec");
                    return st;
                }
                default:
                    return st;
            }
        } catch (Exception ignored) {
            return st;
        }
    }

    /** Bounded copy with {@code event} appended (drops the oldest overflow). */
    static JSONArray append(JSONArray events, JSONObject event) {
        JSONArray out = new JSONArray();
        // Only the newest EVENTS_MAX - 1 entries are kept, so the result never exceeds EVENTS_MAX
        // once the new event is added. With 250 queued, start is 51, 199 entries are copied, and
        // the new event makes 200.
        int start = events == null ? 0 : Math.max(0, events.length() - (EVENTS_MAX - 1));
        // A null queue gives an array holding only the new event.
        for (int i = start; events != null && i < events.length(); i++) out.put(events.opt(i));
        out.put(event);
        return out;
    }

    /** Copy without the given processed ids — non-matching entries survive. */
    static JSONArray without(JSONArray events, Set<String> ids) {
        JSONArray out = new JSONArray();
        if (events == null) return out;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            // Entries that are not objects are dropped. An entry without an id is checked as "",
            // so it survives unless ids contains the empty string.
            if (e != null && !ids.contains(e.optString("id", ""))) out.put(e);
        }
        return out;
    }
}
