/*
 * Works out what a watch-style workout screen shows, and what it becomes after a tap, from a JSON
 * card. The card holds the current set "cur", upcoming entries "ahead", "unitStarts", rest and
 * hold timers, tile values "tv" and a glance "g". The reducers copy the card through its JSON
 * text, edit the copy and pair it with a new event in a Move, so the caller's card is left
 * unchanged. phase() picks done, hold, rest, between or work from the same fields, and buttons()
 * and words() branch on it. Reducers that take a key give null unless it still matches key(cur),
 * so a tap on a set that has already moved on is dropped.
 */
package ch.zalledor.opengym;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure-JSON math and formatting for the workout screen. No Android types.
 */
final class WorkoutCard {

    /** Button order: primary action first. */
    private static final String[] PRIORITY = {
        "log", "wDown", "wUp", "rDown", "rUp", "effort",
        "restAdd", "restSkip", "next", "pause", "warm", "addSet", "finish"
    };

    private WorkoutCard() {}

    // ---- parsing ----

    static JSONObject parse(String json) {
        // Null text, empty text and malformed JSON all give null, so callers need only one null
        // check.
        if (json == null || json.isEmpty()) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject cur(JSONObject card) {
        return card == null ? null : card.optJSONObject("cur");
    }

    static boolean resting(JSONObject card, long now) {
        if (card == null) return false;
        // A non-null restLeft means resting whatever the clock says; otherwise resting lasts while
        // restEndsAt is later than now, and a missing restEndsAt reads 0, so it is false.
        if (card.has("restLeft") && !card.isNull("restLeft")) return true;
        return card.optLong("restEndsAt", 0L) > now;
    }

    private static int unitKey(JSONObject item) {
        // Two items belong to the same exercise unit when these keys match. An item lacking both
        // "unit" and "entryIdx" reads 0 and so matches any other such item.
        if (item.has("unit") && !item.isNull("unit")) return item.optInt("unit");
        return item.optInt("entryIdx");
    }

    /** First entry of another exercise in the upcoming plan, or null. */
    static JSONObject nextUnitStart(JSONObject card) {
        // Gives null when the card, cur or unitStarts is missing; otherwise the first object in
        // unitStarts whose unit key differs from cur's, skipping entries that are not objects.
        JSONObject cur = cur(card);
        JSONArray starts = card == null ? null : card.optJSONArray("unitStarts");
        if (cur == null || starts == null) return null;
        for (int i = 0; i < starts.length(); i++) {
            JSONObject candidate = starts.optJSONObject(i);
            if (candidate != null && unitKey(candidate) != unitKey(cur)) return candidate;
        }
        return null;
    }

    /** Unit starts after the one given (identity by unit, else by entry). */
    private static JSONArray startsAfter(JSONArray starts, JSONObject first) {
        // Example: starts with unit keys [3, 5, 7] and first of unit 5 gives [7]; when first's
        // unit is absent, the same starts instance is returned untrimmed.
        if (starts == null) return new JSONArray();
        if (first == null) return new JSONArray();
        int idx = -1;
        for (int i = 0; i < starts.length(); i++) {
            JSONObject s = starts.optJSONObject(i);
            if (s != null && unitKey(s) == unitKey(first)) {
                idx = i;
                break;
            }
        }
        if (idx < 0) return starts;
        JSONArray out = new JSONArray();
        for (int i = idx + 1; i < starts.length(); i++) out.put(starts.opt(i));
        return out;
    }

    private static JSONArray drop(JSONArray arr, int n) {
        // Builds a new array of the elements from index n on, e.g. n = 1 on [a, b, c] gives [b,
        // c]; an n past the end gives an empty array.
        JSONArray out = new JSONArray();
        if (arr == null) return out;
        for (int i = n; i < arr.length(); i++) out.put(arr.opt(i));
        return out;
    }

    private static JSONObject copy(JSONObject card) throws JSONException {
        // Re-parsing the serialized card yields an independent deep copy, so reducers can edit
        // nested objects without touching the caller's card.
        return new JSONObject(card.toString());
    }

    /** Whether any event for this workout id has an id not yet seen. */
    static boolean hasUnseen(JSONArray events, String wid, Collection<String> seenIds) {
        // Any null argument means nothing unseen. An event without "id" reads as "", so it counts
        // as unseen unless seenIds contains "".
        if (events == null || wid == null || seenIds == null) return false;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e != null && wid.equals(e.optString("wid")) && !seenIds.contains(e.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject event(String type, String wid, long at) throws JSONException {
        JSONObject e = new JSONObject();
        // A random UUID gives every event its own id, which hasUnseen compares against the ids
        // already seen.
        e.put("id", UUID.randomUUID().toString());
        e.put("type", type);
        e.put("wid", wid == null ? "" : wid);
        e.put("at", at);
        return e;
    }

    private static void clearRest(JSONObject card) {
        // All three rest fields go together, so resting() and phase() stop seeing a rest.
        card.remove("restEndsAt");
        card.remove("restLeft");
        card.remove("restTotal");
    }

    private static void clearHold(JSONObject card) {
        // Removing holdEndsAt and holdLeft is what takes phase() out of "hold".
        card.remove("holdEndsAt");
        card.remove("holdLeft");
        card.remove("holdTotal");
        card.remove("holdKind");
    }

    // ---- optimistic reducers ----

    /** Optimistically complete the current set. Numeric results/ratings are never guessed. */
    static Move logSet(JSONObject card, String wid, String key, long now) {
        JSONObject cur = cur(card);
        // Only the set the screen is showing may be logged: a stale key yields no move.
        if (cur == null || !key(cur).equals(key)) return null;
        try {
            JSONObject ev = event("setDone", wid, now);
            ev.put("exId", cur.optString("exId"));
            ev.put("entryIdx", cur.optInt("entryIdx"));
            ev.put("setIdx", cur.optInt("setIdx"));
            JSONObject n = copy(card);
            JSONArray ahead = card.optJSONArray("ahead");
            // The first upcoming entry becomes cur. With none left, cur is removed and phase()
            // turns to "done".
            JSONObject first = ahead != null && ahead.length() > 0 ? ahead.optJSONObject(0) : null;
            if (first != null) n.put("cur", first); else n.remove("cur");
            n.put("ahead", drop(ahead, 1));
            // unitStarts is trimmed to the units after the new cur's unit, which keeps
            // nextUnitStart looking only forward.
            n.put("unitStarts", startsAfter(card.optJSONArray("unitStarts"), first));
            // done rises by one but is capped at total, e.g. done 12 of 24 becomes 13 while 24 of
            // 24 stays 24; a missing total reads 0, so done becomes 0.
            n.put("done", Math.min(card.optInt("total", 0), card.optInt("done", 0) + 1));
            // Old rest and hold timers are cleared first, so only the rest started below remains.
            clearRest(n);
            clearHold(n);
            // restAfter is in seconds and applies only when another entry follows. Negatives clamp
            // to 0, and e.g. 90 gives restMs 90000, restEndsAt now + 90000 and restTotal 90.
            long restMs = first != null ? Math.max(0L, cur.optLong("restAfter", 0L)) * 1000L : 0L;
            if (restMs > 0L) {
                n.put("restEndsAt", now + restMs);
                n.put("restTotal", restMs / 1000L);
            }
            return new Move(n, ev, restMs);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Optimistically move to the next exercise. */
    static Move nextExercise(JSONObject card, String wid, String key, long now) {
        JSONObject cur = cur(card);
        // The target unit is found before the key check, and no later unit means no move.
        JSONObject next = nextUnitStart(card);
        if (cur == null || next == null || !key(cur).equals(key)) return null;
        try {
            JSONObject ev = event("next", wid, now);
            ev.put("fromEntryIdx", cur.optInt("entryIdx"));
            JSONObject n = copy(card);
            JSONArray ahead = card.optJSONArray("ahead");
            // Looks for the first queued entry of the target unit so the sets ahead of it can be
            // skipped over.
            int idx = -1;
            if (ahead != null) {
                for (int i = 0; i < ahead.length(); i++) {
                    JSONObject a = ahead.optJSONObject(i);
                    if (a != null && unitKey(a) == unitKey(next)) {
                        idx = i;
                        break;
                    }
                }
            }
            // Example: ahead [a(u1), b(u2), c(u2)] with next unit u2 gives cur b and ahead [c].
            if (idx >= 0) {
                n.put("cur", ahead.optJSONObject(idx));
                n.put("ahead", drop(ahead, idx + 1));
            } else {
                // With the unit not queued in ahead, its start entry from unitStarts becomes cur
                // and nothing is left ahead.
                n.put("cur", next);
                n.put("ahead", new JSONArray());
            }
            n.put("unitStarts", startsAfter(card.optJSONArray("unitStarts"), n.optJSONObject("cur")));
            return new Move(n, ev, 0L);
        } catch (JSONException e) {
            return null;
        }
    }

    static Move skipRest(JSONObject card, String wid, long now) {
        // Skipping is refused unless a rest is running; restMs 0 signals that no timer is needed.
        if (!resting(card, now)) return null;
        try {
            JSONObject n = copy(card);
            clearRest(n);
            return new Move(n, event("restSkip", wid, now), 0L);
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- glance (host-authored display) ----

    static JSONObject glance(JSONObject card) {
        return card == null ? null : card.optJSONObject("g");
    }

    private static String tv(JSONObject card, String id) {
        // Also called with cur, so it serves both card-level and entry-level tile maps; a missing
        // map or id gives "".
        JSONObject tv = card == null ? null : card.optJSONObject("tv");
        return tv == null ? "" : tv.optString(id, "");
    }

    /** Large display text: weight × reps, else the host's big text, else the target. */
    static String big(JSONObject card) {
        if (card == null) return "";
        String weight = tv(card, "weight");
        String reps = tv(card, "reps");
        // "weight × reps" is used only when both tiles are non-empty and neither "kd" nor "bg" is
        // present. has() checks presence alone, so an empty bg still falls through to target.
        if (!card.has("kd") && !card.has("bg") && !weight.isEmpty() && !reps.isEmpty()) {
            return weight + " × " + reps;
        }
        String bg = card.optString("bg", "");
        return bg.isEmpty() ? card.optString("target", "") : bg;
    }

    /** Compact fallback for the always-on face. */
    static String shortText(JSONObject card) {
        if (card == null) return "";
        String weight = tv(card, "weight");
        String reps = tv(card, "reps");
        if (!card.has("kd") && !card.has("sh") && !weight.isEmpty() && !reps.isEmpty()) {
            // Keeps the text before the first space, so weight "80 kg" with reps "5" gives "80×5";
            // a leading space (index 0) keeps the whole weight.
            int space = weight.indexOf(' ');
            return (space > 0 ? weight.substring(0, space) : weight) + "×" + reps;
        }
        return card.optString("sh", "");
    }

    /**
     * Which face this card is in: work/rest/between/hold/done. A hold is recognized by its
     * fields.
     */
    static String phase(JSONObject card, long now) {
        JSONObject cur = cur(card);
        // Checks run in order of precedence: no cur is done, then hold, then rest, else work; "fr"
        // on cur makes a rest show as between.
        if (cur == null) return "done";
        if ((card.has("holdLeft") && !card.isNull("holdLeft"))
                || card.optLong("holdEndsAt", 0L) > now) return "hold";
        if (resting(card, now)) return cur.optBoolean("fr", false) ? "between" : "rest";
        return "work";
    }

    /**
     * Compact chips: the current entry's checked tiles (when withChecks) followed by the
     * glance's extra tiles, capped by the glance look.
     */
    static List<String> chips(JSONObject card, boolean withChecks) {
        List<String> out = new ArrayList<>();
        JSONObject g = glance(card);
        if (g == null) return out;
        // The "clean" look allows 2 chips, any other look 4.
        int max = "clean".equals(g.optString("lk")) ? 2 : 4;
        JSONObject cur = cur(card);
        JSONArray ck = withChecks && cur != null ? cur.optJSONArray("ck") : null;
        // Checked tile ids are read from cur's own tiles, extra ids from the card-level tiles, and
        // empty values are skipped.
        for (int i = 0; ck != null && i < ck.length(); i++) {
            String value = tv(cur, ck.optString(i, ""));
            if (!value.isEmpty()) out.add(value);
        }
        JSONArray sx = g.optJSONArray("sx");
        JSONObject tiles = card.optJSONObject("tv");
        for (int i = 0; sx != null && tiles != null && i < sx.length(); i++) {
            String value = tiles.optString(sx.optString(i, ""), "");
            if (!value.isEmpty()) out.add(value);
        }
        // Example: three checked tiles plus two extras under "clean" keep only the first two
        // checked tiles, copied so the result does not view the longer list.
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    private static int rank(String action) {
        for (int i = 0; i < PRIORITY.length; i++) {
            if (PRIORITY[i].equals(action)) return i;
        }
        // Actions not in PRIORITY rank after all known ones, and the stable sort keeps their given
        // order.
        return PRIORITY.length;
    }

    /** Action ids for the current face, ordered by PRIORITY and capped at max (at least one). */
    static List<String> buttons(JSONObject card, long now, int max) {
        List<String> out = new ArrayList<>();
        JSONObject g = glance(card);
        JSONObject cur = cur(card);
        String phase = phase(card, now);
        JSONArray source;
        try {
            // In work phase cur is non-null, because a null cur always yields "done".
            if ("done".equals(phase)) {
                source = new JSONArray("[\"finish\"]");
            } else if ("hold".equals(phase)) {
                source = new JSONArray("[\"log\"]");
            } else if ("rest".equals(phase) || "between".equals(phase)) {
                source = g != null && g.optJSONArray("rb") != null
                    ? g.optJSONArray("rb") : new JSONArray("[\"log\",\"restSkip\"]");
            } else {
                source = cur.optJSONArray("b") != null ? cur.optJSONArray("b")
                    : new JSONArray("[\"log\"]");
            }
        } catch (JSONException e) {
            // Only the literal arrays above could throw here, so in practice the source is always
            // set.
            return out;
        }
        JSONObject adj = cur == null ? null : cur.optJSONObject("adj");
        boolean resting = resting(card, now);
        for (int i = 0; i < source.length(); i++) {
            String action = source.optString(i, "");
            // Empty and repeated ids are dropped; each filter below removes actions that cannot
            // work on this card.
            if (action.isEmpty() || out.contains(action)) continue;
            if ("next".equals(action) && nextUnitStart(card) == null) continue;
            if (("restAdd".equals(action) || "restSkip".equals(action)) && !resting) continue;
            String adjKey = null;
            if ("wDown".equals(action) || "wUp".equals(action)) adjKey = "w";
            else if ("rDown".equals(action) || "rUp".equals(action)) adjKey = "r";
            else if ("effort".equals(action)) adjKey = "e";
            // Weight, reps and effort buttons need their adjust tile under cur.adj.w, r or e, as
            // adjust() reads them.
            if (adjKey != null && (adj == null || adj.optJSONObject(adjKey) == null)) continue;
            out.add(action);
        }
        Collections.sort(out, (a, b) -> Integer.compare(rank(a), rank(b)));
        // Example: rest with no "rb" gives log then restSkip, ranked 0 and 7. A max of 0 or less
        // still keeps one button when there are any.
        return out.size() > max ? new ArrayList<>(out.subList(0, Math.max(1, max))) : out;
    }

    /** [title, body] for the current face. */
    static String[] words(JSONObject root, JSONObject card, long now) {
        JSONObject cur = cur(card);
        JSONObject g = glance(card);
        String phase = phase(card, now);
        String sess = card == null ? "" : card.optString("name", "");
        if ("done".equals(phase)) {
            // Fewer sets done than total marks an interrupted workout, so the title sends the user
            // to the app instead of reporting completion.
            boolean interrupted = card != null && card.optInt("done", 0) < card.optInt("total", 0);
            return new String[] {
                label(root, interrupted ? "openApp" : "allDone",
                    interrupted ? "Open openGym for the next set" : "All sets done"),
                sess
            };
        }
        List<String> parts = new ArrayList<>();
        if ("rest".equals(phase) || "between".equals(phase)) {
            String title = label(root, "rest", "Rest");
            // A glance with nx set to false hides the up-next line, leaving only the rest title
            // and session name.
            if (g != null && !g.optBoolean("nx", true)) return new String[] { title, sess };
            // Between exercises the host's "nextEx" caption wins, and the translated label is only
            // a fallback.
            String next = "between".equals(phase) ? tileLabel(card, "nextEx") : "";
            if (next.isEmpty()) {
                next = label(root, "between".equals(phase) ? "nextExercise" : "next",
                    "between".equals(phase) ? "Next exercise" : "Up next");
            }
            parts.add(cur.optString("setLine", ""));
            // big(cur) reads the tiles and texts of the entry, not the card.
            parts.add(big(cur));
            return new String[] { title + " · " + cur.optString("exName", ""),
                next + ": " + join(parts) };
        }
        if ("hold".equals(phase)) {
            // holdKind "countin" shows the get-ready title, any other kind shows hold.
            String kind = "countin".equals(card.optString("holdKind"))
                ? label(root, "getReady", "Get ready") : label(root, "hold", "Hold");
            parts.add(cur.optString("setLine", ""));
            parts.add(big(cur));
            return new String[] { kind + " · " + cur.optString("exName", ""), join(parts) };
        }
        parts.add(cur.optString("setLine", ""));
        parts.add(big(cur));
        parts.addAll(chips(card, true));
        // The exercise name titles the work face, falling back to the session name.
        return new String[] { cur.optString("exName", sess), join(parts) };
    }

    /** The note shown under the text of a glance that is not detailed. */
    static String note(JSONObject card) {
        JSONObject g = glance(card);
        // A missing glance gives "", and so does the "detailed" look; otherwise the "pr" tile of
        // the current entry.
        return g != null && !"detailed".equals(g.optString("lk"))
            ? tv(cur(card), "pr") : "";
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Skipping null and empty parts prevents doubled separators, e.g. ["3 of 5", "", "80
            // kg × 5"] gives "3 of 5 · 80 kg × 5".
            if (part == null || part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(part);
        }
        return sb.toString();
    }

    /** Screen strings for the Workout screen, host-translated with an English fallback. */
    static String label(JSONObject root, String key, String fallback) {
        JSONObject labels = root == null ? null : root.optJSONObject("labels");
        String value = labels == null ? "" : labels.optString(key, "");
        // An empty translation is treated like a missing one and falls back to the English text.
        return value.isEmpty() ? fallback : value;
    }

    /** One glance-tile value from the current entry's host view model ("" when absent). */
    static String text(JSONObject card, String id) {
        JSONObject cur = cur(card);
        if (cur != null) {
            // Reducer-owned tiles embedded on the entry.
            switch (id) {
                // These three ids are read straight from cur fields instead of the tile maps.
                case "target":
                    return cur.optString("target", "");
                case "setOf":
                    return cur.optString("setLine", "");
                case "ex":
                    return cur.optString("exName", "");
                default:
                    break;
            }
            JSONObject tv = cur.optJSONObject("tv");
            String value = tv == null ? "" : tv.optString(id, "");
            // An empty value on the entry falls through to the card-level tile of the same id.
            if (!value.isEmpty()) return value;
        }
        JSONObject tv = card == null ? null : card.optJSONObject("tv");
        return tv == null ? "" : tv.optString(id, "");
    }

    /** Translated rest-tile caption ("up next" and the like). */
    static String tileLabel(JSONObject card, String id) {
        JSONObject tl = card == null ? null : card.optJSONObject("tl");
        // Returns "" when the card has no "tl" map or no caption for the id.
        return tl == null ? "" : tl.optString(id, "");
    }

    /**
     * The host-chosen exercise still as a relative image path, or null when the card carries
     * none or the path is absolute, climbs upward, has a scheme, or is not an image.
     */
    static String stillPath(JSONObject card) {
        String path = cur(card) == null ? "" : cur(card).optString("img", "");
        // Paths over 120 characters, starting with "/", containing ".." or containing ":" are
        // refused.
        if (path.isEmpty() || path.length() > 120 || path.startsWith("/")
            || path.contains("..") || path.contains(":")) return null;
        // Locale.ROOT keeps the extension check independent of the device language, so
        // "ex/squat.PNG" is accepted.
        String lower = path.toLowerCase(Locale.ROOT);
        if (!(lower.endsWith(".webp") || lower.endsWith(".png")
            || lower.endsWith(".jpg") || lower.endsWith(".jpeg"))) return null;
        return path;
    }

    /** Tile id for an adjust field. */
    static String tileKey(String field) {
        // Any field other than "w" or "r" maps to the effort tile.
        if ("w".equals(field)) return "weight";
        if ("r".equals(field)) return "reps";
        return "effort";
    }

    /** A locally resolved action: the optimistic state to draw plus the exact event to send. */
    static final class Move {
        /**
         * The card copy to draw at once, before the event is sent.
         */
        final JSONObject state;
        final JSONObject event;
        /**
         * Milliseconds of rest to time after this move, 0 when none.
         */
        final long restMs;

        Move(JSONObject state, JSONObject event, long restMs) {
            this.state = state;
            this.event = event;
            this.restMs = restMs;
        }
    }

    /**
     * Step a numeric-tile adjust locally from the host-built tile. Rating wraps; weight/reps
     * stop at their ends.
     */
    static Move adjust(JSONObject card, String wid, String key, String field, int dir, long now) {
        JSONObject cur = cur(card);
        // As with logSet, a stale set key rejects the adjustment.
        if (cur == null || !key(cur).equals(key)) return null;
        JSONObject tile = cur.optJSONObject("adj");
        tile = tile == null ? null : tile.optJSONObject(field);
        JSONArray values = tile == null ? null : tile.optJSONArray("v");
        JSONArray texts = tile == null ? null : tile.optJSONArray("t");
        // v holds the step values and t their display texts, so they must be parallel and
        // non-empty.
        if (values == null || texts == null || values.length() == 0
            || values.length() != texts.length()) return null;
        int count = values.length();
        // The stored index is clamped into range, e.g. i 9 with 5 values becomes 4.
        int current = Math.max(0, Math.min(count - 1, tile.optInt("i", 0)));
        int next;
        if ("e".equals(field)) {
            // Effort wraps: with 5 values, 4 up gives 0 and 0 down gives 4; adding count - 1
            // avoids a negative remainder. A dir of 0 counts as down.
            next = (current + (dir > 0 ? 1 : count - 1)) % count;
        } else {
            next = current + (dir > 0 ? 1 : -1);
            // Weight and reps stepped past either end yield no move rather than wrapping.
            if (next < 0 || next >= count) return null;
        }
        double value = values.optDouble(next, Double.NaN);
        // JSON cannot carry NaN or infinite numbers, so such a value is rejected before any event
        // is built.
        if (Double.isNaN(value) || Double.isInfinite(value)) return null;
        try {
            JSONObject ev = event("adjust", wid, now);
            ev.put("exId", cur.optString("exId"));
            ev.put("entryIdx", cur.optInt("entryIdx"));
            ev.put("setIdx", cur.optInt("setIdx"));
            ev.put("field", field);
            ev.put("value", value);
            JSONObject n = copy(card);
            // The copy has the same shape as the card, whose adj tile was already checked above,
            // so these lookups find their objects.
            JSONObject ncur = n.getJSONObject("cur");
            ncur.getJSONObject("adj").getJSONObject(field).put("i", next);
            JSONObject tv = ncur.optJSONObject("tv");
            if (tv == null) { tv = new JSONObject(); ncur.put("tv", tv); }
            // The text is mirrored into cur.tv under weight, reps or effort so big() and the chips
            // show the new step at once.
            tv.put(tileKey(field), texts.optString(next, ""));
            return new Move(n, ev, 0L);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Optimistically extend the running rest timer by sec seconds. */
    static Move addRest(JSONObject card, String wid, int sec, long now) {
        // Extending is refused unless a rest is running.
        if (!resting(card, now)) return null;
        try {
            JSONObject ev = event("restAdd", wid, now);
            ev.put("sec", sec);
            JSONObject n = copy(card);
            // Multiplying by a long literal avoids int overflow for large sec.
            long ms = sec * 1000L;
            if (card.has("restLeft") && !card.isNull("restLeft")) {
                // A rest kept as a remaining amount simply grows by sec and needs no timer, so
                // restMs is 0.
                n.put("restLeft", card.optDouble("restLeft", 0) + sec);
                return new Move(n, ev, 0L);
            }
            // Example: restEndsAt now + 20000 plus 30 seconds gives now + 50000 and restMs 50000,
            // while restTotal grows by 30.
            long endsAt = card.optLong("restEndsAt", 0L) + ms;
            n.put("restEndsAt", endsAt);
            n.put("restTotal", card.optDouble("restTotal", 0) + sec);
            return new Move(n, ev, Math.max(0L, endsAt - now));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Secondary actions that only edit the plan: the event goes out, the face does not need to
     * move. pause is optimistic (paused flips at once); warm/addSet/prev are queue edits.
     */
    static Move queueOnly(JSONObject card, String wid, String action, long now) {
        // Only prev, warm, addSet and pause are handled, and any other action gives null.
        if (!"prev".equals(action) && !"warm".equals(action)
            && !"addSet".equals(action) && !"pause".equals(action)) return null;
        JSONObject cur = cur(card);
        // Pause works even on a done card; the others need a current entry for their event fields.
        if (cur == null && !"pause".equals(action)) return null;
        try {
            JSONObject ev = event(action, wid, now);
            JSONObject n = copy(card);
            switch (action) {
                case "warm":
                case "addSet":
                    ev.put("exId", cur.optString("exId"));
                    ev.put("entryIdx", cur.optInt("entryIdx"));
                    // warm also names the set, while addSet names only the entry.
                    if ("warm".equals(action)) ev.put("setIdx", cur.optInt("setIdx"));
                    break;
                case "prev":
                    ev.put("fromEntryIdx", cur.optInt("entryIdx"));
                    break;
                case "pause": {
                    // The pause flag flips from the card's value (false when absent) and goes into
                    // both state and event.
                    boolean on = !card.optBoolean("paused", false);
                    ev.put("on", on);
                    n.put("paused", on);
                    break;
                }
                default:
                    break;
            }
            return new Move(n, ev, 0L);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stable id for a current set row: "entryIdx:setIdx". */
    static String key(JSONObject cur) {
        if (cur == null) return "";
        // Missing indices read -1, so an entry without them keys as "-1:-1", while a null cur
        // gives "".
        return cur.optInt("entryIdx", -1) + ":" + cur.optInt("setIdx", -1);
    }

    /** Session progress chip: "12/24". */
    static String chipText(int done, int total) {
        // A zero or negative total gives no chip; done is clamped into 0 to total, e.g. (30, 24)
        // gives "24/24".
        if (total <= 0) return "";
        return Math.max(0, Math.min(done, total)) + "/" + total;
    }

    /** Set line and target joined with a middle dot. */
    static String setText(JSONObject cur) {
        if (cur == null) return "";
        String setOf = cur.optString("setLine", "");
        String target = cur.optString("target", "");
        // Either part alone is returned without a separator.
        if (setOf.isEmpty()) return target;
        if (target.isEmpty()) return setOf;
        return setOf + " · " + target;
    }
}
