/*
 * Checks the rule helpers under Robolectric, one test per helper group, by feeding literal JSON,
 * arrays and timestamps and asserting each result, including the null answers for rejected input
 * and the clamped values at the edges. The tests share nothing but the fixed clock NOW and the set
 * builder. Each builds its own input, so they can run in any order.
 */
package ch.zalledor.opengym;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.metadata.Metadata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on, each group with its branches and edges (Android's org.json). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A fixed instant in epoch milliseconds, so every time rule is checked against the same clock
     * rather than the wall time.
     */
    private static final long NOW = 1_750_000_000_000L;

    /**
     * Builds one set entry for exercise "bench", entry 0. restAfter is in seconds: 90 becomes
     * restMs 90_000 below.
     */
    private static JSONObject set(int setIdx, int restAfter) throws Exception {
        return new JSONObject().put("exId", "bench").put("entryIdx", 0).put("setIdx", setIdx).put("restAfter", restAfter);
    }

    @Test
    public void workoutCardMoves() throws Exception {
        // A two-set card with nothing done yet. cur is set 0:0 and one set waits ahead.
        JSONObject card = new JSONObject().put("total", 2).put("done", 0).put("cur", set(0, 90))
                .put("ahead", new JSONArray().put(set(1, 90)));
        // The tap key is entry index and set index. "0:1" does not name the current set 0:0, so
        // logSet refuses the stale tap with null.
        assertNull("a tap on a face that moved on", WorkoutCard.logSet(card, "w", "0:1", NOW));
        // Logging the current set starts its 90 s rest. The rest ends at NOW + 90_000, a setDone
        // event is made, and the card counts as resting at NOW.
        WorkoutCard.Move first = WorkoutCard.logSet(card, "w", "0:0", NOW);
        assertEquals(90_000, first.restMs);
        assertEquals(NOW + 90_000, first.state.getLong("restEndsAt"));
        assertEquals("setDone", first.event.getString("type"));
        assertTrue(WorkoutCard.resting(first.state, NOW));
        // The last set leads to the done face without a rest, and done never passes total.
        WorkoutCard.Move last = WorkoutCard.logSet(first.state.put("done", 2), "w", "0:1", NOW);
        assertEquals(0, last.restMs);
        assertFalse(last.state.has("cur"));
        assertEquals(2, last.state.getInt("done"));
        // The untouched card has no rest running, so there is nothing to skip and the answer is
        // null.
        assertNull("no rest to skip", WorkoutCard.skipRest(card, "w", NOW));
        // Skipping moves the rest end to NOW, so the card is no longer resting at NOW.
        assertFalse(WorkoutCard.resting(WorkoutCard.skipRest(first.state, "w", NOW).state, NOW));
        // addRest adds its seconds to the running rest: NOW + 90_000 + 15_000 = NOW + 105_000.
        assertEquals(NOW + 105_000, WorkoutCard.addRest(first.state, "w", 15, NOW).state.getLong("restEndsAt"));
        assertNull(WorkoutCard.queueOnly(card, "w", "jump", NOW));
        // A count above the total is clamped: 30 of 24 shows as 24/24.
        assertEquals("24/24", WorkoutCard.chipText(30, 24));
        // With no label in the given object, the passed default is returned.
        assertEquals("Rest", WorkoutCard.label(new JSONObject(), "rest", "Rest"));
        // A card that parse gave as null shows the finished face.
        assertEquals("All sets done", WorkoutCard.words(new JSONObject(), WorkoutCard.parse("{"), NOW)[0]);
    }

    @Test
    public void watchEventQueue() throws Exception {
        // Each added event text is parsed and kept with the stamp given as the third argument.
        // Text without an id, or text that is not JSON, is refused with null.
        JSONArray q = WatchEventQueue.add(new JSONArray(), "{\"id\":\"a\",\"type\":\"setDone\"}", 2);
        assertNull("no id", WatchEventQueue.add(q, "{\"type\":\"setDone\"}", 3));
        assertNull("not JSON", WatchEventQueue.add(q, "nope", 3));
        // A second event with an already queued id returns the very same array, whatever its type
        // or stamp.
        assertSame("a repeat changes nothing", q, WatchEventQueue.add(q, "{\"id\":\"a\",\"type\":\"x\"}", 9));
        // "b" is added after "a" but with a lower stamp, and events lists it first, so events come
        // out in stamp order, not insertion order.
        q = WatchEventQueue.add(q, "{\"id\":\"b\",\"type\":\"setDone\"}", 1);
        assertEquals("b", WatchEventQueue.events(q).getJSONObject(0).getString("id"));
        // ack removes the listed ids, leaving only "a".
        assertEquals(1, WatchEventQueue.ack(q, Collections.singleton("b")).length());
        // MAX + 1 events with rising stamps are added to a full queue. The length stays at MAX and
        // the oldest, e0, is the one dropped.
        JSONArray full = new JSONArray();
        for (int i = 0; i <= WatchEventQueue.MAX; i++) full = WatchEventQueue.add(full, "{\"id\":\"e" + i + "\",\"type\":\"t\"}", i);
        assertEquals(WatchEventQueue.MAX, full.length());
        assertEquals("e1", WatchEventQueue.events(full).getJSONObject(0).getString("id"));
        // With 1000 and 990 the result is 1001, one past the larger value, so stamps keep rising
        // even when the clock value lags.
        assertEquals(1001, WatchEventQueue.nextStamp(1000, 990));
        // MESSAGE_MAX chars plus the stamp line exceed the limit, so no message is built. Each
        // '\0' char is one UTF-8 byte.
        assertNull(WatchEventQueue.snapshotMessage(1, new String(new char[WatchEventQueue.MESSAGE_MAX])));
        // The message is the stamp, a newline, then the JSON, encoded as UTF-8.
        assertEquals("7\n{}", new String(WatchEventQueue.snapshotMessage(7, "{}"), "UTF-8"));
    }

    @Test
    public void gymReminderRules() {
        // A fixed local noon. Calendar.set leaves seconds and milliseconds from the current time,
        // so the later checks work relative to getTimeInMillis, never to a literal.
        Calendar noon = Calendar.getInstance();
        noon.set(2025, Calendar.MAY, 4, 12, 0);
        String today = GymReminderRules.isoOf(noon);
        assertEquals("2025-05-04", today);
        // The checks run in order and the first that holds names the reason. A count of 0 in the
        // second argument means off, and "fired" wins even though later arguments are unset.
        assertEquals("off", GymReminderRules.skipReason(true, 0, null, null, "", "", 0, "", noon));
        // A reminder already fired today is reported before "trained", even though both dates are
        // today.
        assertEquals("fired", GymReminderRules.skipReason(true, 1, null, null, today, "", 0, today, noon));
        assertEquals("trained", GymReminderRules.skipReason(true, 1, null, null, today, today, 0, "", noon));
        assertEquals("quiet", GymReminderRules.skipReason(true, 1, null, null, "", today, 0, "", noon));
        // Activity 60 s before noon is fresh, so the reminder is held back as "active".
        assertEquals("active", GymReminderRules.skipReason(true, 1, null, null, "", "", noon.getTimeInMillis() - 60_000, "", noon));
        // Activity exactly ACTIVE_FRESH_MS old no longer counts. null means no reason to skip, so
        // the reminder may go.
        assertNull("a stale session", GymReminderRules.skipReason(true, 1, null, null, "", "",
                noon.getTimeInMillis() - GymReminderRules.ACTIVE_FRESH_MS, "", noon));
        // Noon lies outside a 06:00 to 09:00 window.
        assertEquals("window", GymReminderRules.skipReason(true, 1, "06:00", "09:00", "", "", 0, "", noon));
        // A window whose end is before its start wraps past midnight, so 30 (00:30) falls inside
        // 22:00 to 06:00.
        assertTrue("wraps past midnight", GymReminderRules.inWindow("22:00", "06:00", 30));
        // An unparsable bound makes the window cover the whole day.
        assertTrue("malformed is all day", GymReminderRules.inWindow("25:00", "06:00", 720));
        // Both distances lie within their radius of 100, yet index 1 is chosen. In the next line a
        // third value of 250 rules out even 40 within 100, so the third value counts against the
        // fit.
        assertEquals(1, GymReminderRules.insideOf(new double[] { 90, 40 }, new double[] { 100, 100 }, 50));
        assertEquals(-1, GymReminderRules.insideOf(new double[] { 40 }, new double[] { 100 }, 250));
        assertEquals(800, GymReminderRules.approachOf(100), 0);
        assertTrue(GymReminderRules.awayFromAll(new double[] { 1051 }, new double[] { 100 }));
        // Once today's count reaches SCANS_PER_DAY, no more scans are allowed.
        assertFalse(GymReminderRules.mayScan(today, GymReminderRules.SCANS_PER_DAY, today));
        // A count of 9 from an earlier day does not block a scan today, so the count is per day.
        assertTrue(GymReminderRules.mayScan("2025-05-03", 9, today));
        // An end earlier than the start is taken as bad input, and no question is asked on leave.
        assertFalse("left before it began", GymReminderRules.asksOnLeave(true, true, NOW, NOW - 1));
        assertTrue(GymReminderRules.asksOnLeave(true, true, NOW - 1, NOW));
    }

    @Test
    public void restCountdownPlan() {
        // The same times give STALE or FIRE by the last flag alone. When the first and third
        // values are equal, 13_000 gives WAIT and 17_000 gives REBOOK, so the verdict turns on how
        // far they lie past 10_000.
        assertEquals(RestCountdownPlan.STALE, RestCountdownPlan.alarmVerdict(11_000, 10_000, 12_000, false));
        assertEquals(RestCountdownPlan.FIRE, RestCountdownPlan.alarmVerdict(11_000, 10_000, 12_000, true));
        assertEquals(RestCountdownPlan.WAIT, RestCountdownPlan.alarmVerdict(13_000, 10_000, 13_000, false));
        assertEquals(RestCountdownPlan.REBOOK, RestCountdownPlan.alarmVerdict(17_000, 10_000, 17_000, false));
        // The tone counts as having rung only with the flag set and real times. Zero times never
        // count.
        assertTrue(RestCountdownPlan.alreadyRang(10_000, 11_500, true));
        assertFalse(RestCountdownPlan.alreadyRang(10_000, 11_500, false));
        assertFalse(RestCountdownPlan.alreadyRang(0, 0, true));
        // In aligned mode the next tick lands on a whole second: 2300 waits 300, and exactly 2000
        // waits a full 1000. Unaligned mode waits the whole remainder.
        assertEquals(300, RestCountdownPlan.nextTickMs(2300, true));
        assertEquals(1000, RestCountdownPlan.nextTickMs(2000, true));
        assertEquals(2300, RestCountdownPlan.nextTickMs(2300, false));
        // No CPU hold is needed while the first flag is set. Otherwise a remainder that is already
        // negative still gets END_GRACE_MS.
        assertEquals(0, RestCountdownPlan.cpuHoldMs(true, 5000));
        assertEquals(RestCountdownPlan.END_GRACE_MS, RestCountdownPlan.cpuHoldMs(false, -5000));
        // A chronometer based on an end at 3500 shows, at time 1000, the same seconds as a 2500 ms
        // remainder.
        long base = RestCountdownPlan.chronometerBase(1000 + 2500, 0);
        assertEquals(RestCountdownPlan.clockSeconds(2500), RestCountdownPlan.chronometerShows(base, 1000));
        assertEquals(0, RestCountdownPlan.clockSeconds(-5));
        // The clock is minutes and zero-padded seconds, and a negative count shows 0:00.
        assertEquals("1:05", RestAlert.clock(65));
        assertEquals("0:00", RestAlert.clock(-3));
    }

    @Test
    public void cueLines() {
        // start is true only when no line was open. "b" opens while "a" is still open, so it gives
        // false.
        CueLines open = new CueLines();
        assertTrue(open.start("a", "Go", 1f, 0));
        assertFalse(open.start("b", "Go", 1f, 0));
        // finish is true only when the last open line closes.
        assertFalse("b still open", open.finish("a"));
        assertTrue(open.finish("b"));
        open.start("c", "Go", 1f, 0);
        // A line still open is expired once capMs has passed since its start, and not one
        // millisecond before.
        assertFalse(open.expire(CueLines.capMs("Go", 1f) - 1));
        assertTrue(open.expire(CueLines.capMs("Go", 1f)));
        // Empty text with a NaN rate gets the 3000 ms floor. Very long text at a slow rate is
        // capped at 60_000.
        assertEquals(3000, CueLines.capMs("", Float.NaN));
        assertEquals(60_000, CueLines.capMs(new String(new char[5000]), 0.1f));
    }

    @Test
    public void reminderSounds() {
        // The channel id changes with the tone. A picked URI changes it only for the "sys" tone.
        assertNotEquals(ReminderSounds.channelId("gym", "bell", null), ReminderSounds.channelId("gym", "gong", null));
        assertEquals("a picked URI matters only for sys", ReminderSounds.channelId("gym", "bell", "x"),
                ReminderSounds.channelId("gym", "bell", "y"));
        assertNotEquals(ReminderSounds.channelId("gym", "sys", "x"), ReminderSounds.channelId("gym", "sys", "y"));
        // "gymx" must not match kind "gym", so the kind must match whole and not just as a prefix.
        assertFalse(ReminderSounds.ofKind("reminder-gymx-0000", "gym"));
        // A user sound maps to u-<hash>.wav and a built-in tone to tone-<name>.wav. A hash with
        // path characters gets no file name.
        assertEquals("u-00ff.wav", ReminderSounds.fileName("user:00ff"));
        assertEquals("tone-chime.wav", ReminderSounds.fileName("chime"));
        assertNull(ReminderSounds.fileName("user:../x"));
        // Two 16-bit mono samples give the 44-byte header plus 4 bytes, 48 in all. The RIFF size
        // at offset 4 is 48 − 8 = 40, the byte rate at 28 is 22050 × 2 = 44100, and the last
        // sample sits at 46.
        byte[] wav = ReminderSounds.toWav(new short[] { 1, -1 }, 22050);
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(48, wav.length);
        assertEquals(40, b.getInt(4));
        assertEquals(44100, b.getInt(28));
        assertEquals(-1, b.getShort(46));
    }

    @Test
    public void restTone() {
        // Every tone kind is lowercase letters and avoids the reserved "none" and "sys". Its
        // render lasts at most two seconds at RATE, peaks between half and full scale, and is the
        // same on every call.
        for (String kind : RestTone.KINDS) {
            assertTrue(kind.matches("[a-z]+") && !"none".equals(kind) && !"sys".equals(kind));
            short[] pcm = RestTone.render(kind);
            assertTrue(pcm.length > 0 && pcm.length <= 2 * RestTone.RATE);
            int peak = 0;
            for (short s : pcm) peak = Math.max(peak, Math.abs(s));
            assertTrue("loud but not clipped", peak > Short.MAX_VALUE / 2 && peak < Short.MAX_VALUE);
            assertArrayEquals(pcm, RestTone.render(kind));
        }
        // Only the text after "user:" is returned, and only when it has no path characters. A
        // built-in tone name gives null.
        assertEquals("abc123", RestTone.userHash("user:abc123"));
        assertNull(RestTone.userHash("user:../../etc"));
        assertNull(RestTone.userHash("chime"));
    }

    @Test
    public void widgetContentAndLogger() throws Exception {
        // An unknown kind falls back to "streak".
        assertEquals("streak", WidgetContent.validKind("bogus"));
        assertEquals("streak", WidgetContent.defaultSecond("week"));
        // The week counts hold until weekUntil.
        JSONObject snap = new JSONObject().put("week", new JSONObject().put("done", 3).put("planned", 4)).put("weekUntil", "2025-05-05");
        assertEquals("3 / 4", WidgetContent.of("week", snap, "2025-05-04", "").value);
        // On the weekUntil day itself the snapshot is out of date, so done shows 0 while planned
        // stays 4.
        assertEquals("a past week shows nothing done", "0 / 4", WidgetContent.of("week", snap, "2025-05-05", "").value);
        // Without a snapshot, the caption passed in is shown.
        assertEquals("no snapshot yet", "Open the app", WidgetContent.of("week", null, "2025-05-04", "Open the app").caption);

        // One set with weight choices 60 and 65, starting at index 1, and reps starting at 1 with
        // a step of 2.
        JSONObject set = new JSONObject().put("k", "0:0").put("w", new JSONObject().put("v", new JSONArray("[60,65]")).put("i", 1))
                .put("r", new JSONObject().put("v", 1).put("step", 2));
        JSONObject logger = new JSONObject().put("wid", "w1").put("sets", new JSONArray().put(set));
        // A null state starts fresh. w+ at the last weight index stays at 1.
        JSONObject st = WidgetLogger.press(logger, null, "w+", "id", NOW, null);
        assertEquals("clamped to the last weight", 1, st.getInt("wi"));
        // Stepping 1 down by 2 would give −1, so reps clamp at 0.
        st = WidgetLogger.press(logger, st, "r-", "id", NOW, null);
        assertEquals("reps never below 0", 0, st.getInt("r"));
        // out receives the logged set, which is weight choice 1 (65). The position then moves to
        // the next set.
        JSONObject[] out = new JSONObject[1];
        st = WidgetLogger.press(logger, st, "log", "e1", NOW, out);
        assertEquals(65, out[0].getDouble("w"), 0);
        assertEquals(1, st.getInt("pos"));
        assertNull("past the last set", WidgetLogger.currentSet(logger, st));
        // A copy of the logger with another wid resets the kept state to the first set.
        JSONObject otherWorkout = new JSONObject(logger.toString()).put("wid", "w2");
        assertEquals("a new workout starts over", 0, WidgetLogger.stateFor(otherWorkout, st).getInt("pos"));
    }

    @Test
    public void garminMessagesAndUse() throws Exception {
        // Null map values are dropped and null list items removed. A top-level array is not a
        // message, so the answer is null.
        Map<String, Object> m = GarminMessages.toMonkey("{\"a\":null,\"b\":[1,null,2],\"c\":{\"d\":true}}");
        assertFalse(m.containsKey("a"));
        assertEquals(Arrays.asList(1, 2), m.get("b"));
        assertNull(GarminMessages.toMonkey("[1]"));
        Map<String, Object> withId = new HashMap<>();
        withId.put("id", "x");
        withId.put("type", "t");
        List<Object> received = new ArrayList<>();
        // Only the received event that carries an id is kept.
        received.add(Collections.singletonMap("events", Arrays.asList(withId, Collections.singletonMap("type", "t"))));
        assertEquals(1, GarminMessages.events(received).size());
        // stamped puts the new "now" in a copy and leaves the passed map as it was.
        Map<String, Object> payload = new HashMap<>(Collections.singletonMap("now", 1L));
        assertEquals(5L, GarminMessages.stamped(payload, 5).get("now"));
        assertEquals("the kept payload is not changed", 1L, payload.get("now"));
        assertTrue(GarminMessages.isHello("{\"type\":\"hello\"}"));
        // With no sequence field, the fallback 9 is returned.
        assertEquals(9, GarminMessages.seqOf("{\"at\":0}", 9));
        // Using the watch from "off" without the phone app gives "no-gcm". With it, "no-gcm" moves
        // to "starting", and "ready" stays as it is.
        assertEquals("no-gcm", GarminUse.stateOnUse("off", false, false));
        assertEquals("starting", GarminUse.stateOnUse("no-gcm", false, true));
        assertEquals("ready", GarminUse.stateOnUse("ready", false, true));
        assertEquals("error", GarminUse.onStartTimeout(GarminUse.MAX_TRIES));
        assertTrue(GarminUse.restartsOnLookAgain("gcm-upgrade"));
        // An unknown failure is sent again only when the flag allows it. A disconnected device is
        // never retried.
        assertTrue(GarminUse.sendsAgain("FAILURE_UNKNOWN", true));
        assertFalse(GarminUse.sendsAgain("FAILURE_UNKNOWN", false));
        assertFalse(GarminUse.sendsAgain("FAILURE_DEVICE_NOT_CONNECTED", true));
    }

    @Test
    public void watchNodes() throws Exception {
        // The three lists are connected, known, and reachable nodes. A node named in several lists
        // appears once, connected nodes come first, and a non-null name wins over null.
        JSONArray rows = WatchNodes.list(
                Collections.singletonList(new String[] { "b", "Beta" }),
                Arrays.asList(new String[] { "a", "alpha" }, new String[] { "b", null }),
                Collections.singletonList(new String[] { "c", "Gamma" }));
        assertEquals("connected first", "b", rows.getJSONObject(0).getString("id"));
        assertEquals("Beta", rows.getJSONObject(0).getString("name"));
        assertEquals("alpha", rows.getJSONObject(1).getString("name"));
        assertTrue("reachable means installed", rows.getJSONObject(2).getBoolean("installed"));
    }

    @Test
    public void accentAndIcons() {
        // A preset name is matched after trimming, an exact hex to its preset, and any other full
        // hex to the nearest preset. A three-digit hex gives −1.
        assertEquals(1, AccentTheme.presetFor(" Lime "));
        assertEquals(0, AccentTheme.presetFor("#A3E635"));
        assertEquals("nearest preset", 6, AccentTheme.presetFor("#ff4030"));
        assertEquals(-1, AccentTheme.presetFor("#abc"));
        assertEquals("IconNeon", AppIcons.aliasFor("neon"));
        assertNull(AppIcons.aliasFor(null));
        // With no flags, the icon is "default".
        assertEquals("light", AppIcons.current(new boolean[] { false, true, true }));
        assertEquals("default", AppIcons.current(new boolean[0]));
    }

    @Test
    public void updateFile() {
        // The name must follow the update pattern with lowercase text only and no path part.
        assertTrue(UpdateFile.nameOk("opengym-update-beta2.apk"));
        assertFalse(UpdateFile.nameOk("opengym-update-Beta.apk"));
        assertFalse(UpdateFile.nameOk("../opengym-update.apk"));
        // A hash must be exactly 64 hex chars. Uppercase passes, and 63 fails.
        assertTrue(UpdateFile.hashOk(new String(new char[64]).replace('\0', 'A')));
        assertFalse(UpdateFile.hashOk(new String(new char[63]).replace('\0', 'a')));
    }

    @Test
    public void nudgeCheckRules() throws Exception {
        // Three entries, one already past. upcoming drops it and sorts the rest by at, so "a" at
        // NOW + 1 comes before "b".
        JSONObject config = new JSONObject().put("entries", new JSONArray()
                .put(new JSONObject().put("at", NOW + 2).put("date", "b"))
                .put(new JSONObject().put("at", NOW - 1).put("date", "old"))
                .put(new JSONObject().put("at", NOW + 1).put("date", "a")));
        List<JSONObject> ahead = NudgeCheck.upcoming(config, NOW);
        assertEquals(2, ahead.size());
        assertEquals("a", ahead.get(0).getString("date"));
        // done true cancels both the reminder and the nudge ids, skipping the non-number "x".
        // nudge false cancels only the nudges. A string "true" or another date cancels nothing.
        JSONObject entry = new JSONObject().put("date", "d").put("reminder", new JSONArray("[1]")).put("nudge", new JSONArray("[2,\"x\"]"));
        assertEquals(Arrays.asList(1, 2), NudgeCheck.idsToCancel(entry, new JSONObject().put("date", "d").put("done", true)));
        assertEquals(Collections.singletonList(2), NudgeCheck.idsToCancel(entry, new JSONObject().put("date", "d").put("nudge", false)));
        assertTrue("a string is no true", NudgeCheck.idsToCancel(entry, new JSONObject().put("date", "d").put("done", "true")).isEmpty());
        assertTrue("another day", NudgeCheck.idsToCancel(entry, new JSONObject().put("date", "e").put("done", true)).isEmpty());
    }

    @Test
    public void healthWriteAndRead() throws Exception {
        // s2 ends before it starts, s3 lasts over two days, and w1 sits at MAX_KG. All three are
        // skipped, so MAX_KG itself is already out of range.
        JSONArray sessions = new JSONArray()
                .put(new JSONObject().put("id", "s1").put("start", NOW - 3_600_000).put("end", NOW).put("kcal", 200))
                .put(new JSONObject().put("id", "s2").put("start", NOW).put("end", NOW - 1))
                .put(new JSONObject().put("id", "s3").put("start", NOW - 60_000).put("end", NOW + 2 * HealthWrite.DAY_MS));
        JSONArray weights = new JSONArray().put(new JSONObject().put("id", "w1").put("time", NOW).put("kg", HealthWrite.MAX_KG));
        // With calories on, s1 gives two records, the session and its calories, and owners names
        // the source id of each record.
        HealthWrite.Batch calories = HealthWrite.build(sessions, weights, true, NOW, NOW);
        assertEquals(Arrays.asList("s2", "s3", "w1"), calories.skipped);
        assertEquals("the session and its calories", Arrays.asList("s1", "s1"), calories.owners);
        assertEquals(1, HealthWrite.build(sessions, weights, false, NOW, NOW).records.size());
        Instant t = Instant.ofEpochMilli(NOW);
        // The samples are out of time order and one lies above BPM_MAX. samples drops that one and
        // sorts the rest, so 70 comes first.
        HeartRateRecord hr = new HeartRateRecord(t, ZoneOffset.UTC, t.plusSeconds(10), ZoneOffset.UTC, Arrays.asList(
                new HeartRateRecord.Sample(t.plusSeconds(5), 80), new HeartRateRecord.Sample(t, 70),
                new HeartRateRecord.Sample(t.plusSeconds(1), HealthRead.BPM_MAX + 1)), Metadata.manualEntry());
        List<long[]> samples = HealthRead.samples(Collections.singletonList(hr), NOW, NOW + 10_000);
        assertEquals(2, samples.size());
        assertEquals(70, samples.get(0)[1]);
        assertEquals("android.permission.health.READ_STEPS", HealthRead.readPermission("steps"));
        assertNull(HealthRead.readPermission("dreams"));
        // A body value of 0 gives no record.
        assertNull(HealthRead.body("fat", NOW, 0, Metadata.manualEntry()));
    }
}
