/*
 * Converts Health Connect records read by the app into plain values, and answers lookups keyed by
 * metric kind or exercise code. Heart-rate records are flattened into time-ordered [t, bpm] pairs,
 * filtered by time window, rate band and a size cap. Weight records and other body metrics become
 * Weight and Body values that carry the record id, the source package name and the client record
 * id. Exercise type codes map to coarse sport keys through a table filled once in the static
 * initializer.
 */
package ch.zalledor.opengym;

import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The read half of the system boundary: the native record types become plain values. Nothing here
 * interprets what the numbers mean; that belongs to the app.
 */
final class HealthRead {

  /**
   * Heart samples sent per reply. Once the cap is reached, further samples are dropped before the
   * result is sorted.
   */
  static final int MAX_SAMPLES = 50000;

  /**
   * Both rate bounds are inclusive: a sample of exactly 25 or 250 bpm is kept, while 24 or 251 is
   * dropped.
   */
  static final long BPM_MIN = 25;
  static final long BPM_MAX = 250;

  private HealthRead() {}

  /**
   * One weight reading: t is epoch milliseconds, origin is the writing app's package name and
   * clientId is the record's client record id, which may be null.
   */
  static final class Weight {
    final long t;
    final double kg;
    final String id;
    final String origin;
    final String clientId;

    Weight(long t, double kg, String id, String origin, String clientId) {
      this.t = t;
      this.kg = kg;
      this.id = id;
      this.origin = origin;
      this.clientId = clientId;
    }
  }

  /**
   * One body metric under a caller-supplied kind, with the same time and provenance fields as
   * Weight; body checks the time and value before building one.
   */
  static final class Body {
    final String kind;
    final long t;
    final double v;
    final String id;
    final String origin;
    final String clientId;

    Body(String kind, long t, double v, String id, String origin, String clientId) {
      this.kind = kind;
      this.t = t;
      this.v = v;
      this.id = id;
      this.origin = origin;
      this.clientId = clientId;
    }
  }

  /**
   * Every plausible raw sample as {@code [t, bpm]}, oldest first, up to {@link #MAX_SAMPLES}.
   * {@code [t, bpm]} arrays rather than objects keep the result cheap to build.
   */
  static List<long[]> samples(List<HeartRateRecord> records, long after, long now) {
    // Collects accepted samples in record order, stops both loops once MAX_SAMPLES are held, then
    // sorts by time. When the cap is hit, the kept samples are the first ones met in input order,
    // not necessarily the oldest. Example: after 1000, now 5000, samples (500, 60), (2000, 24),
    // (3000, 70), (6000, 80) leave only [3000, 70].
    List<long[]> out = new ArrayList<>();
    outer:
    for (HeartRateRecord record : records) {
      for (HeartRateRecord.Sample s : record.getSamples()) {
        long t = s.getTime().toEpochMilli();
        long bpm = s.getBeatsPerMinute();
        // Bounded both ways: outside the requested range or an implausible rate is dropped.
        if (t < after || t > now || bpm < BPM_MIN || bpm > BPM_MAX) continue;
        out.add(new long[] {t, bpm});
        // The labelled break matters: leaving only the inner loop would move on to the next record
        // and keep adding past the cap.
        if (out.size() >= MAX_SAMPLES) break outer;
      }
    }
    // Samples with equal timestamps keep their relative order, because List.sort is stable.
    out.sort((a, b) -> Long.compare(a[0], b[0]));
    return out;
  }

  /**
   * Keeps each weight with a strictly positive mass, in input order; zero, negative and NaN masses
   * fail kg > 0 and are dropped silently.
   */
  static List<Weight> weights(List<WeightRecord> records) {
    List<Weight> out = new ArrayList<>();
    for (WeightRecord r : records) {
      Metadata metadata = r.getMetadata();
      long t = r.getTime().toEpochMilli();
      double kg = r.getWeight().getKilograms();
      if (kg > 0)
        out.add(
            new Weight(
                t,
                kg,
                metadata.getId(),
                metadata.getDataOrigin().getPackageName(),
                metadata.getClientRecordId()));
    }
    return out;
  }

  /**
   * Yields null instead of a Body when the time is not positive or the value is not positive or is
   * infinite; NaN fails v > 0, so it is rejected too. Example: t 1000 with v 72.5 gives a Body,
   * and t 1000 with v 0 gives null.
   */
  static Body body(String kind, long t, double v, Metadata metadata) {
    return t > 0 && v > 0 && !Double.isInfinite(v)
        ? new Body(
            kind,
            t,
            v,
            metadata.getId(),
            metadata.getDataOrigin().getPackageName(),
            metadata.getClientRecordId())
        : null;
  }

  /** The read permission for a metric kind, or null for an unknown kind. */
  static String readPermission(String kind) {
    // Matching is exact and case-sensitive, so heartrate returns null; a null kind throws
    // NullPointerException from the String switch.
    switch (kind) {
      case "hrv":
        return "android.permission.health.READ_HEART_RATE_VARIABILITY";
      case "heartRate":
        return "android.permission.health.READ_HEART_RATE";
      case "restingHeartRate":
        return "android.permission.health.READ_RESTING_HEART_RATE";
      case "sleep":
        return "android.permission.health.READ_SLEEP";
      case "weight":
        return "android.permission.health.READ_WEIGHT";
      case "bodyFat":
        return "android.permission.health.READ_BODY_FAT";
      case "leanMass":
        return "android.permission.health.READ_LEAN_BODY_MASS";
      case "boneMass":
        return "android.permission.health.READ_BONE_MASS";
      case "bodyWater":
        return "android.permission.health.READ_BODY_WATER_MASS";
      case "bmr":
        return "android.permission.health.READ_BASAL_METABOLIC_RATE";
      case "steps":
        return "android.permission.health.READ_STEPS";
      case "exercise":
        return "android.permission.health.READ_EXERCISE";
      case "history":
        return "android.permission.health.READ_HEALTH_DATA_HISTORY";
      default:
        return null;
    }
  }

  /** Exercise type code → sport key. Unmapped codes are "other". */
  private static final Map<Integer, String> SPORT = new HashMap<>();

  /**
   * Registers each given code under one key; a code passed again in a later call would overwrite
   * its earlier key.
   */
  private static void sport(String key, int... codes) {
    for (int c : codes) SPORT.put(c, key);
  }

  static {
    // Runs once at class initialization, before any sportName lookup; several codes share a key,
    // such as both swimming types mapping to swim.
    sport("run", ExerciseSessionRecord.EXERCISE_TYPE_RUNNING);
    sport("ride", ExerciseSessionRecord.EXERCISE_TYPE_BIKING);
    sport("swim", ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER,
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL);
    sport("hike", ExerciseSessionRecord.EXERCISE_TYPE_HIKING,
        ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING);
    sport("row", ExerciseSessionRecord.EXERCISE_TYPE_PADDLING,
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING);
    sport("ski", ExerciseSessionRecord.EXERCISE_TYPE_ICE_SKATING,
        ExerciseSessionRecord.EXERCISE_TYPE_SKATING, ExerciseSessionRecord.EXERCISE_TYPE_SKIING,
        ExerciseSessionRecord.EXERCISE_TYPE_SNOWBOARDING);
    sport("football", ExerciseSessionRecord.EXERCISE_TYPE_SOCCER);
    sport("racket", ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON,
        ExerciseSessionRecord.EXERCISE_TYPE_RACQUETBALL, ExerciseSessionRecord.EXERCISE_TYPE_SQUASH,
        ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS,
        ExerciseSessionRecord.EXERCISE_TYPE_TENNIS);
    sport("ball", ExerciseSessionRecord.EXERCISE_TYPE_BASEBALL,
        ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL, ExerciseSessionRecord.EXERCISE_TYPE_CRICKET,
        ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AMERICAN,
        ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AUSTRALIAN,
        ExerciseSessionRecord.EXERCISE_TYPE_FRISBEE_DISC,
        ExerciseSessionRecord.EXERCISE_TYPE_HANDBALL,
        ExerciseSessionRecord.EXERCISE_TYPE_ICE_HOCKEY,
        ExerciseSessionRecord.EXERCISE_TYPE_ROLLER_HOCKEY,
        ExerciseSessionRecord.EXERCISE_TYPE_RUGBY, ExerciseSessionRecord.EXERCISE_TYPE_SOFTBALL,
        ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL,
        ExerciseSessionRecord.EXERCISE_TYPE_WATER_POLO);
    sport("climb", ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING);
    sport("fight", ExerciseSessionRecord.EXERCISE_TYPE_BOXING,
        ExerciseSessionRecord.EXERCISE_TYPE_FENCING,
        ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS);
    sport("yoga", ExerciseSessionRecord.EXERCISE_TYPE_PILATES,
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA);
    sport("dance", ExerciseSessionRecord.EXERCISE_TYPE_DANCING);
    sport("walk", ExerciseSessionRecord.EXERCISE_TYPE_WALKING,
        ExerciseSessionRecord.EXERCISE_TYPE_WHEELCHAIR);
    sport("strength", ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS,
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING);
    // Machine and indoor variants such as stationary biking, treadmill running and rowing machine
    // go to gym, not to ride, run or row.
    sport("gym", ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY,
        ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP,
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL,
        ExerciseSessionRecord.EXERCISE_TYPE_EXERCISE_CLASS,
        ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING,
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING,
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE,
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL,
        ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING,
        ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE,
        ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING);
  }

  /**
   * Any code not registered above gives other rather than null.
   */
  static String sportName(int code) {
    String key = SPORT.get(code);
    return key == null ? "other" : key;
  }

  /** The write permission for a metric kind, or null for an unknown kind. */
  static String writePermission(String kind) {
    // Only weight, exercise and calories resolve here; other kinds, including most that
    // readPermission knows, return null.
    switch (kind) {
      case "weight":
        return "android.permission.health.WRITE_WEIGHT";
      case "exercise":
        return "android.permission.health.WRITE_EXERCISE";
      case "calories":
        return "android.permission.health.WRITE_ACTIVE_CALORIES_BURNED";
      default:
        return null;
    }
  }
}
