/*
 * Validates webview write payloads and turns them into Health Connect records. build walks the
 * sessions array, then the weights array. Each entry goes through session or weight, which return
 * null on any failed check, and an accepted session may also yield a calories record. Timestamp
 * checks share time, which bounds values between a fixed floor and the request's own now plus a
 * day. Each record gets the payload id, suffixed for calories, as client record id and after as
 * its version. Failing entries are listed by id in skipped instead of aborting the write.
 */
package ch.zalledor.opengym;

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.ExerciseSegment;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.units.Energy;
import androidx.health.connect.client.units.Mass;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The write half: the webview's payloads are validated again on this side of the boundary before
 * they become Health Connect records.
 */
final class HealthWrite {

  /** Length cap for title and notes text. */
  static final int TEXT_MAX = 1000;

  /**
   * This is an exclusive ceiling: weight rejects exactly 1000 kg, unlike MAX_KCAL, which accepts
   * exactly 20000.
   */
  static final double MAX_KG = 1000;

  /**
   * Longest session that gets per-set segments, and longest span for a calories record.
   */
  static final long ENERGY_SPAN_MS = 24 * 60 * 60 * 1000L;

  static final double MAX_KCAL = 20000;

  /** 2001-01-01T00:00Z: the floor below which no timestamp is plausible. */
  static final long EPOCH_MS = 978307200000L;

  static final long DAY_MS = 24 * 60 * 60 * 1000L;

  /** How far past {@code now} a timestamp may lie. */
  static final long FUTURE_SLACK_MS = DAY_MS;

  /** Per-segment rep ceiling. */
  static final int MAX_REPS = 10000;

  /**
   * Sessions longer than a week (604800000 ms) are rejected; those between one day and one week
   * are kept but lose their segments and calories.
   */
  static final long MAX_SESSION_MS = 7 * 24 * 60 * 60 * 1000L;

  private HealthWrite() {}

  /** The staged writes, with the ids that were rejected instead. */
  static final class Batch {
    /**
     * records and owners are parallel lists filled through add, so owners at index i is the
     * payload id of records at i; a session and its calories record share one owner.
     */
    final List<Record> records = new ArrayList<>();
    final List<String> owners = new ArrayList<>();
    final List<String> skipped = new ArrayList<>();

    void add(Record record, String owner) {
      records.add(record);
      owners.add(owner);
    }
  }

  /**
   * The validation seam: finite and inside a plausibility window, or it isn't a timestamp. The
   * ceiling is relative to the request's own clock {@code now} — the floor is absolute.
   */
  static Long time(JSONObject o, String key, long now) {
    // A null object, a missing key or any non-number, such as a numeric string, gives null.
    Object raw = o == null ? null : o.opt(key);
    if (!(raw instanceof Number)) return null;
    double t = ((Number) raw).doubleValue();
    // Example: with now at N, N plus 86400000 passes but N plus 86400001 is rejected, and
    // 978307199999 falls below the floor. The cast truncates accepted values to whole
    // milliseconds.
    return Double.isNaN(t) || Double.isInfinite(t) || t < EPOCH_MS || t > now + FUTURE_SLACK_MS
        ? null
        : (long) t;
  }

  /**
   * Only a non-empty string counts as an id; a null here makes session, calories and weight reject
   * the entry.
   */
  private static String id(JSONObject r) {
    Object raw = r == null ? null : r.opt("id");
    return raw instanceof String && !((String) raw).isEmpty() ? (String) raw : null;
  }

  /** Code-unit truncation stepping back a char if it would split a surrogate pair. */
  private static String text(JSONObject r, String key) {
    String s = r.optString(key, "");
    // Missing or empty text becomes null, so the record gets no title or notes rather than an
    // empty one.
    if (s.length() <= TEXT_MAX) return s.isEmpty() ? null : s;
    // Keeps 999 code units so that, with the ellipsis, the result is TEXT_MAX long; if the last
    // kept unit is a high surrogate, it goes too, giving 998 plus the ellipsis.
    int cut = TEXT_MAX - 1;
    if (Character.isHighSurrogate(s.charAt(cut - 1))) cut--;
    return s.substring(0, cut) + "…";
  }

  static Double kcal(JSONObject r) {
    Object raw = r.opt("kcal");
    if (!(raw instanceof Number)) return null;
    double kcal = ((Number) raw).doubleValue();
    return kcal > 0 && kcal <= MAX_KCAL ? kcal : null;
  }

  /** Turns a write payload into records, keeping each one's client-record-id owner. */
  static Batch build(JSONArray sessions, JSONArray weights, boolean calories, long after, long now) {
    // Each entry runs in its own try, so a RuntimeException skips only that entry; an entry
    // without an id is reported as an empty string.
    Batch batch = new Batch();
    for (int i = 0; sessions != null && i < sessions.length(); i++) {
      JSONObject r = sessions.optJSONObject(i);
      String idText = id(r);
      try {
        ExerciseSessionRecord s = session(r, after, now);
        if (s == null) batch.skipped.add(idText != null ? idText : "");
        else {
          batch.add(s, idText);
          // Calories are tried only for an accepted session, and a null result leaves the session
          // staged. If calories throws instead, the session stays staged and its id is also added
          // to skipped.
          if (calories) {
            ActiveCaloriesBurnedRecord energy = calories(r, after, now);
            if (energy != null) batch.add(energy, idText);
          }
        }
      } catch (RuntimeException e) {
        batch.skipped.add(idText != null ? idText : "");
      }
    }
    for (int i = 0; weights != null && i < weights.length(); i++) {
      JSONObject r = weights.optJSONObject(i);
      String idText = id(r);
      try {
        WeightRecord w = weight(r, after, now);
        if (w == null) batch.skipped.add(idText != null ? idText : "");
        else batch.add(w, idText);
      } catch (RuntimeException e) {
        batch.skipped.add(idText != null ? idText : "");
      }
    }
    return batch;
  }

  /** The system zone's offset at a given instant. */
  static ZoneOffset offsetAt(Instant at) {
    // Each instant gets the offset in force at that moment, so a session that spans a
    // daylight-saving change gets different start and end offsets.
    return ZoneId.systemDefault().getRules().getOffset(at);
  }

  static ExerciseSessionRecord session(JSONObject r, long after, long now) {
    String idText = id(r);
    Long st = time(r, "start", now);
    Long en = time(r, "end", now);
    // An end equal to the start, or more than a week after it, returns null just like a missing id
    // or time.
    if (idText == null || st == null || en == null || en <= st || en - st > MAX_SESSION_MS) return null;
    Instant start = Instant.ofEpochMilli(st);
    Instant end = Instant.ofEpochMilli(en);
    String title = text(r, "title");
    String notes = text(r, "notes");
    int type = exerciseType(r.optString("type", ""));
    // Segments are read only for sessions of at most one day; longer sessions get an empty list
    // and take the plain constructor below.
    List<ExerciseSegment> segs =
        en - st <= ENERGY_SPAN_MS ? segments(r.optJSONArray("segments"), start, end) : new ArrayList<>();
    if (!segs.isEmpty()) {
      try {
        return new ExerciseSessionRecord(
            start,
            offsetAt(start),
            end,
            offsetAt(end),
            Metadata.manualEntry(idText, after),
            type,
            title,
            notes,
            segs);
      } catch (IllegalArgumentException e) {
        // Segments rejected: fall back to the session without them.
      }
    }
    // Also reached when the segments are empty or were rejected, so a valid session is written
    // even when its segments are not.
    return new ExerciseSessionRecord(
        start,
        offsetAt(start),
        end,
        offsetAt(end),
        Metadata.manualEntry(idText, after),
        type,
        title,
        notes);
  }

  static List<ExerciseSegment> segments(JSONArray raw, Instant start, Instant end) {
    List<ExerciseSegment> out = new ArrayList<>();
    // prevEnd starts at the session start, so no segment can begin before the session or before
    // the previous accepted segment ends.
    Instant prevEnd = start;
    for (int i = 0; raw != null && i < raw.length(); i++) {
      JSONObject s = raw.optJSONObject(i);
      if (s == null) continue;
      // Missing or non-numeric bounds read as NaN and skip the segment; no floor or clock check
      // applies here, only the session window.
      double rawStart = s.optDouble("start", Double.NaN);
      double rawEnd = s.optDouble("end", Double.NaN);
      if (Double.isNaN(rawStart)
          || Double.isNaN(rawEnd)
          || Double.isInfinite(rawStart)
          || Double.isInfinite(rawEnd)) continue;
      Instant st = Instant.ofEpochMilli((long) rawStart);
      Instant en = Instant.ofEpochMilli((long) rawEnd);
      // Segments must be in order, non-overlapping, non-empty and inside the session.
      if (st.isBefore(prevEnd) || !en.isAfter(st) || en.isAfter(end)) continue;
      double r = s.optDouble("reps", 0);
      // Clamps reps to the range 0 to MAX_REPS and truncates fractions: 12.7 gives 12, -3 gives 0,
      // 20000 gives 10000 and NaN gives 0.
      int reps = (int) (Double.isNaN(r) ? 0 : Math.max(0, Math.min(MAX_REPS, r)));
      try {
        out.add(new ExerciseSegment(st, en, segmentType(s.optString("type", "")), reps));
        // prevEnd advances only after a segment is accepted, so a rejected segment does not block
        // later ones.
        prevEnd = en;
      } catch (IllegalArgumentException e) {
        // A rejected segment is dropped.
      }
    }
    return out;
  }

  /** Set kind → Health Connect segment type; unmapped is weightlifting. */
  static int segmentType(String kind) {
    // An unknown kind, or the empty default used when type is absent, becomes weightlifting.
    switch (kind) {
      case "arm_curl":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_ARM_CURL;
      case "back_extension":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_BACK_EXTENSION;
      case "barbell_shoulder_press":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_BARBELL_SHOULDER_PRESS;
      case "bench_press":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_BENCH_PRESS;
      case "bench_sit_up":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_BENCH_SIT_UP;
      case "burpee":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_BURPEE;
      case "crunch":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_CRUNCH;
      case "deadlift":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_DEADLIFT;
      case "double_arm_triceps_extension":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_DOUBLE_ARM_TRICEPS_EXTENSION;
      case "dumbbell_front_raise":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_DUMBBELL_FRONT_RAISE;
      case "dumbbell_lateral_raise":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_DUMBBELL_LATERAL_RAISE;
      case "dumbbell_row":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_DUMBBELL_ROW;
      case "dumbbell_triceps_extension_two_arm":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_DUMBBELL_TRICEPS_EXTENSION_TWO_ARM;
      case "front_raise":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_FRONT_RAISE;
      case "hip_thrust":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_HIP_THRUST;
      case "jumping_jack":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_JUMPING_JACK;
      case "kettlebell_swing":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_KETTLEBELL_SWING;
      case "lateral_raise":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_LATERAL_RAISE;
      case "lat_pull_down":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_LAT_PULL_DOWN;
      case "leg_curl":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_LEG_CURL;
      case "leg_extension":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_LEG_EXTENSION;
      case "leg_press":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_LEG_PRESS;
      case "leg_raise":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_LEG_RAISE;
      case "lunge":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_LUNGE;
      case "mountain_climber":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_MOUNTAIN_CLIMBER;
      case "plank":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_PLANK;
      case "pull_up":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_PULL_UP;
      case "shoulder_press":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_SHOULDER_PRESS;
      case "sit_up":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_SIT_UP;
      case "squat":
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_SQUAT;
      default:
        return ExerciseSegment.EXERCISE_SEGMENT_TYPE_WEIGHTLIFTING;
    }
  }

  /** Workout category → Health Connect exercise type; unmapped is other workout. */
  static int exerciseType(String cat) {
    // An unknown category, or the empty default used when type is missing, maps to other workout.
    switch (cat) {
      case "running":
        return ExerciseSessionRecord.EXERCISE_TYPE_RUNNING;
      case "strength_training":
        return ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING;
      case "flexibility":
        return ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING;
      case "hiit":
        return ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING;
      case "rowing":
        return ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE;
      case "biking":
        return ExerciseSessionRecord.EXERCISE_TYPE_BIKING;
      case "walking":
        return ExerciseSessionRecord.EXERCISE_TYPE_WALKING;
      case "elliptical":
        return ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL;
      case "stair_climbing_machine":
        return ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE;
      case "yoga":
        return ExerciseSessionRecord.EXERCISE_TYPE_YOGA;
      case "biking_stationary":
        return ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY;
      default:
        return ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT;
    }
  }

  /** The session's energy as its own Health Connect record, aligned to the session window. */
  static ActiveCaloriesBurnedRecord calories(JSONObject r, long after, long now) {
    String idText = id(r);
    Long st = time(r, "start", now);
    Long en = time(r, "end", now);
    Double kcal = kcal(r);
    // Uses the same id and time checks as session plus a valid kcal, but caps the span at one day,
    // so a two-day session is written without calories.
    if (idText == null
        || st == null
        || en == null
        || kcal == null
        || en <= st
        || en - st > ENERGY_SPAN_MS) return null;
    Instant start = Instant.ofEpochMilli(st);
    Instant end = Instant.ofEpochMilli(en);
    // The -kcal suffix keeps this client record id distinct from the session's.
    return new ActiveCaloriesBurnedRecord(
        start,
        offsetAt(start),
        end,
        offsetAt(end),
        Energy.kilocalories(kcal),
        Metadata.manualEntry(idText + "-kcal", after));
  }

  static WeightRecord weight(JSONObject r, long after, long now) {
    String idText = id(r);
    Long t = time(r, "time", now);
    // A missing or non-numeric kg reads as NaN, as does a null object; NaN then fails the kg > 0
    // check below.
    double kg = r == null ? Double.NaN : r.optDouble("kg", Double.NaN);
    // Accepts masses strictly between 0 and MAX_KG: 999.9 passes, while 1000 and NaN do not.
    if (idText == null || t == null || !(kg > 0) || kg >= MAX_KG) return null;
    Instant at = Instant.ofEpochMilli(t);
    return new WeightRecord(at, offsetAt(at), Mass.kilograms(kg), Metadata.manualEntry(idText, after));
  }
}
