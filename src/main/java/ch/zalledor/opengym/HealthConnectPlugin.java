/*
 * Bridges Health Connect to a Capacitor JS layer. Each plugin method first checks the SDK status
 * on the calling thread and validates its arguments. It then hands the provider work to one
 * single-thread worker, which blocks on the client's suspend functions through runBlocking and
 * resolves or rejects the call. Reads page through the helper read and consult the granted set, so
 * that only permitted record types are fetched. Inserts and deletes go in chunks of CHUNK. A
 * permission request leaves as an activity-for-result whose callback recomputes the same grant
 * flags that status reports, and rejections carry the codes unavailable, permission or failed.
 */
package ch.zalledor.opengym;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.HealthConnectFeatures;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod;
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.BasalMetabolicRateRecord;
import androidx.health.connect.client.records.BodyFatRecord;
import androidx.health.connect.client.records.BodyWaterMassRecord;
import androidx.health.connect.client.records.BoneMassRecord;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord;
import androidx.health.connect.client.records.LeanBodyMassRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.RestingHeartRateRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;

import kotlinx.coroutines.BuildersKt;

import org.json.JSONException;

/**
 * Android side of the Health Connect bridge: writes sessions and bodyweight, deletes
 * what was written, and reads heart rate, weight, body measurements, vitals and
 * workouts back.
 *
 * Availability hinges on the provider app (com.google.android.apps.healthdata) — it
 * can be missing even on a supported OS.
 */
@CapacitorPlugin(name = "HealthConnect")
public class HealthConnectPlugin extends Plugin {

    /** Records per insert or delete call. */
    private static final int CHUNK = 500;
    /** Upper bound on pages fetched by one read. */
    private static final int MAX_PAGES = 50;
    /** Records per page. */
    private static final int PAGE = 1000;

    /** The Health Connect provider package, named explicitly for every client call. */
    private static final String PROVIDER = "com.google.android.apps.healthdata";

    /** Write scopes. */
    private static final String WRITE_EXERCISE = "android.permission.health.WRITE_EXERCISE";
    /**
     * Together with WRITE_EXERCISE this makes up the set permissions() returns, which status and
     * permissionsResult require in full before reporting granted as true.
     */
    private static final String WRITE_WEIGHT = "android.permission.health.WRITE_WEIGHT";
    /**
     * Optional rather than required: write asks HealthWrite.build to leave calorie records out
     * when this is missing, remove skips deleting them, and status reports it apart as calories.
     */
    private static final String WRITE_CALORIES =
            "android.permission.health.WRITE_ACTIVE_CALORIES_BURNED";

    /** Read scopes. These values must equal the manifest uses-permission entries. */
    private static final String READ_HEART_RATE =
            "android.permission.health.READ_HEART_RATE";
    /**
     * Reported as weight by readState; readWeights does not consult the granted set before
     * reading, unlike readBody and readVitals.
     */
    private static final String READ_WEIGHT =
            "android.permission.health.READ_WEIGHT";
    /**
     * Requested only where historyAvailable() reports the feature, because requestPermissions
     * strips it otherwise; readState can therefore report history false even when the caller asked
     * for it.
     */
    private static final String READ_HISTORY =
            "android.permission.health.READ_HEALTH_DATA_HISTORY";
    /**
     * Each of the five body scopes gates one record type in readBody, and any one of them alone
     * sets body to true in readState.
     */
    private static final String READ_BMR =
            "android.permission.health.READ_BASAL_METABOLIC_RATE";
    private static final String READ_BODY_FAT =
            "android.permission.health.READ_BODY_FAT";
    private static final String READ_BODY_WATER =
            "android.permission.health.READ_BODY_WATER_MASS";
    private static final String READ_BONE_MASS =
            "android.permission.health.READ_BONE_MASS";
    /**
     * Checked by readWorkouts, which resolves with an empty list rather than rejecting when this
     * grant is missing.
     */
    private static final String READ_EXERCISE =
            "android.permission.health.READ_EXERCISE";
    /**
     * Gates the HeartRateVariabilityRmssdRecord read in readVitals, which is why the response
     * names its HRV kind as rmssd.
     */
    private static final String READ_HRV =
            "android.permission.health.READ_HEART_RATE_VARIABILITY";
    private static final String READ_LEAN_MASS =
            "android.permission.health.READ_LEAN_BODY_MASS";
    private static final String READ_RESTING_HR =
            "android.permission.health.READ_RESTING_HEART_RATE";
    /**
     * The sleep, resting heart rate, HRV and steps scopes each gate one array of readVitals; any
     * one of them sets vitals in readState.
     */
    private static final String READ_SLEEP =
            "android.permission.health.READ_SLEEP";
    private static final String READ_STEPS =
            "android.permission.health.READ_STEPS";

    /** Heart-rate samples between two times, plus the apps they came from. */
    @PluginMethod
    public void readHeartRate(PluginCall call) {
        // Checked on the calling thread before anything is queued, so an unavailable provider is
        // rejected at once without occupying the worker.
        if (!"available".equals(sdkStatus())) {
            call.reject("Health Connect is not available", "unavailable");
            return;
        }
        // Both bounds must arrive as JSON numbers; a string or a missing key makes millis return
        // null, and the call is rejected just below.
        Long fromMs = millis(call, "from");
        Long toMs = millis(call, "to");
        // An empty or reversed window, for example from 1000 with to 1000, is rejected rather than
        // sent to the provider.
        if (fromMs == null || toMs == null || toMs <= fromMs) {
            call.reject("from and to are needed", "failed");
            return;
        }

        // Everything inside blocks on runBlocking, so it runs on the single worker thread behind
        // any earlier queued call, never on the plugin's calling thread.
        worker.execute(() -> {
            try {
                TimeRangeFilter window = TimeRangeFilter.between(
                        Instant.ofEpochMilli(fromMs), Instant.ofEpochMilli(toMs));
                // Whole records come back here. HealthRead.samples receives the same fromMs and
                // toMs bounds alongside them.
                List<HeartRateRecord> records = read(HeartRateRecord.class, window);

                JSArray samples = new JSArray();
                // Each element is a two-long array and is sent to JS as a two-item array in the
                // order HealthRead.samples returns them.
                for (long[] s : HealthRead.samples(records, fromMs, toMs)) {
                    samples.put(new JSArray().put(s[0]).put(s[1]));
                }
                // A set, so each source package appears once however many records it contributed;
                // its order is the HashSet's, not time order.
                Set<String> origins = new HashSet<>();
                for (HeartRateRecord r : records) {
                    origins.add(r.getMetadata().getDataOrigin().getPackageName());
                }

                JSObject ret = new JSObject();
                ret.put("samples", samples);
                ret.put("origins", new JSArray(origins));
                call.resolve(ret);
            } catch (SecurityException denied) {
                // A SecurityException, which the client raises when a read grant is missing, maps
                // to the permission code rather than failed, so JS can tell a denial from an
                // error.
                call.reject(denied.getMessage(), "permission");
            } catch (Throwable e) {
                // String.valueOf turns a null message into the text null instead of handing null
                // to reject; catching Throwable means Errors also end in a rejection.
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    /** Weight records since a time. */
    @PluginMethod
    public void readWeights(PluginCall call) {
        if (!"available".equals(sdkStatus())) {
            call.reject("Health Connect is not available", "unavailable");
            return;
        }
        // Same number-only rule as in readHeartRate: a missing or non-numeric since is rejected
        // before any work is queued.
        Long sinceMs = millis(call, "since");
        if (sinceMs == null) {
            call.reject("since is needed", "failed");
            return;
        }
        worker.execute(() -> {
            try {
                // TimeRangeFilter.after leaves the end open, so everything from since onward is
                // read, up to read's cap of MAX_PAGES pages.
                List<WeightRecord> records = read(WeightRecord.class,
                        TimeRangeFilter.after(Instant.ofEpochMilli(sinceMs)));
                JSArray out = new JSArray();
                // Each mapped weight becomes one JS object. The keys t, kg, id, origin and
                // clientId are the shape the response carries.
                for (HealthRead.Weight w : HealthRead.weights(records)) {
                    JSObject o = new JSObject();
                    o.put("t", w.t);
                    o.put("kg", w.kg);
                    o.put("id", w.id);
                    o.put("origin", w.origin);
                    o.put("clientId", w.clientId);
                    out.put(o);
                }
                JSObject ret = new JSObject();
                ret.put("records", out);
                call.resolve(ret);
            } catch (SecurityException denied) {
                call.reject(denied.getMessage(), "permission");
            } catch (Throwable e) {
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    /** Body measurements since a time: body fat, lean mass, bone mass, body water and
     *  basal metabolic rate. Each is its own permission and only the granted ones are
     *  read. */
    @PluginMethod
    public void readBody(PluginCall call) {
        if (!"available".equals(sdkStatus())) {
            call.reject("Health Connect is not available", "unavailable");
            return;
        }
        Long sinceMs = millis(call, "since");
        if (sinceMs == null) {
            call.reject("since is needed", "failed");
            return;
        }
        worker.execute(() -> {
            try {
                // Queried once per call and then checked per kind, so a denied kind is simply
                // absent from the result rather than failing the whole call with a permission
                // rejection.
                Set<String> granted = granted();
                TimeRangeFilter range = TimeRangeFilter.after(Instant.ofEpochMilli(sinceMs));
                // Kinds are appended in the fixed order fat, lean, bone, water, bmr and are not
                // merged by time. Within each kind the records keep read's ascending time order.
                List<HealthRead.Body> out = new ArrayList<>();

                if (granted.contains(READ_BODY_FAT)) {
                    for (BodyFatRecord r : read(BodyFatRecord.class, range)) {
                        // Body fat passes a percentage, the three mass kinds pass kilograms and
                        // bmr passes kilocalories per day, so the unit of v depends on kind.
                        out.add(HealthRead.body("fat", r.getTime().toEpochMilli(),
                            r.getPercentage().getValue(), r.getMetadata()));
                    }
                }
                if (granted.contains(READ_LEAN_MASS)) {
                    for (LeanBodyMassRecord r : read(LeanBodyMassRecord.class, range)) {
                        out.add(HealthRead.body("lean", r.getTime().toEpochMilli(),
                            r.getMass().getKilograms(), r.getMetadata()));
                    }
                }
                if (granted.contains(READ_BONE_MASS)) {
                    for (BoneMassRecord r : read(BoneMassRecord.class, range)) {
                        out.add(HealthRead.body("bone", r.getTime().toEpochMilli(),
                            r.getMass().getKilograms(), r.getMetadata()));
                    }
                }
                if (granted.contains(READ_BODY_WATER)) {
                    for (BodyWaterMassRecord r : read(BodyWaterMassRecord.class, range)) {
                        out.add(HealthRead.body("water", r.getTime().toEpochMilli(),
                            r.getMass().getKilograms(), r.getMetadata()));
                    }
                }
                if (granted.contains(READ_BMR)) {
                    for (BasalMetabolicRateRecord r : read(BasalMetabolicRateRecord.class, range)) {
                        out.add(HealthRead.body("bmr", r.getTime().toEpochMilli(),
                            r.getBasalMetabolicRate().getKilocaloriesPerDay(), r.getMetadata()));
                    }
                }

                JSArray records = new JSArray();
                for (HealthRead.Body b : out) {
                    // Entries for which HealthRead.body returned null are left out, so the records
                    // array can be shorter than the number of records read.
                    if (b == null) continue;
                    JSObject o = new JSObject();
                    o.put("kind", b.kind);
                    o.put("t", b.t);
                    o.put("v", b.v);
                    o.put("id", b.id);
                    o.put("origin", b.origin);
                    o.put("clientId", b.clientId);
                    records.put(o);
                }
                JSObject ret = new JSObject();
                ret.put("records", records);
                call.resolve(ret);
            } catch (SecurityException denied) {
                call.reject(denied.getMessage(), "permission");
            } catch (Throwable e) {
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    /** Sleep, resting heart rate, HRV (RMSSD) and daily steps from a local date on.
     *  Only the granted scopes are read. */
    @PluginMethod
    public void readVitals(PluginCall call) {
        if (!"available".equals(sdkStatus())) {
            call.reject("Health Connect is not available", "unavailable");
            return;
        }
        // The value must be an ISO local date. A missing key defaults to the empty string, which
        // fails to parse just like a malformed value, and both are rejected with the same message.
        final LocalDate fromDate;
        try {
            fromDate = LocalDate.parse(call.getString("from", ""));
        } catch (Exception e) {
            call.reject("from is needed", "failed");
            return;
        }

        worker.execute(() -> {
            try {
                Set<String> granted = granted();
                // Midnight at the start of that date in the device's default zone. It bounds the
                // resting heart rate and HRV reads directly, and the sleep read with a lead.
                Instant from = fromDate.atStartOfDay(ZoneId.systemDefault()).toInstant();
                TimeRangeFilter since = TimeRangeFilter.after(from);

                // Each session as its own span, plus one span per awake stage.
                JSArray sleep = new JSArray();
                if (granted.contains(READ_SLEEP)) {
                    // The sleep window opens 12 hours before that midnight, so a session begun the
                    // previous evening is still returned; midnight minus 12 hours is noon of the
                    // day before.
                    for (SleepSessionRecord s : read(SleepSessionRecord.class,
                            TimeRangeFilter.after(from.minus(Duration.ofHours(12))))) {
                        // A flag of 0 marks the whole session span. Awake stages added below carry
                        // 1 and lie inside that span, so the two kinds overlap.
                        sleep.put(span(s.getStartTime(), s.getEndTime(), 0));
                        for (SleepSessionRecord.Stage st : s.getStages()) {
                            int type = st.getStage();
                            // Exactly three stage types count as awake. Every other stage produces
                            // no span of its own and is covered only by its session span.
                            if (type == SleepSessionRecord.STAGE_TYPE_AWAKE
                                    || type == SleepSessionRecord.STAGE_TYPE_OUT_OF_BED
                                    || type == SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED) {
                                sleep.put(span(st.getStartTime(), st.getEndTime(), 1));
                            }
                        }
                    }
                }

                JSArray rhr = new JSArray();
                if (granted.contains(READ_RESTING_HR)) {
                    for (RestingHeartRateRecord r : read(RestingHeartRateRecord.class, since)) {
                        // Beats per minute are read as a whole number and widened to double by
                        // point.
                        rhr.put(point(r.getTime(), r.getBeatsPerMinute()));
                    }
                }

                // Reported as RMSSD, named in "hrvKind" below.
                JSArray hrv = new JSArray();
                if (granted.contains(READ_HRV)) {
                    for (HeartRateVariabilityRmssdRecord r
                            : read(HeartRateVariabilityRmssdRecord.class, since)) {
                        // The RMSSD value is in milliseconds, as the getter name states.
                        hrv.put(point(r.getTime(), r.getHeartRateVariabilityMillis()));
                    }
                }

                // Summed per local day by the provider.
                JSArray steps = new JSArray();
                if (granted.contains(READ_STEPS)) {
                    // The range is a local date-time without a zone, matching the Period-based
                    // grouping, so each one-day bucket runs from one local midnight to the next.
                    // The empty set means no origin filter.
                    AggregateGroupByPeriodRequest req = new AggregateGroupByPeriodRequest(
                            Collections.singleton(StepsRecord.COUNT_TOTAL),
                            TimeRangeFilter.after(fromDate.atStartOfDay()),
                            Period.ofDays(1),
                            Collections.emptySet()
                    );
                    // Bridges the suspend aggregate call to the worker thread the same way read
                    // does, blocking until the grouped result arrives.
                    List<AggregationResultGroupedByPeriod> days = BuildersKt.runBlocking(
                            EmptyCoroutineContext.INSTANCE,
                            (scope, cont) -> client().aggregateGroupByPeriod(req, cont)
                    );
                    for (AggregationResultGroupedByPeriod day : days) {
                        Long n = day.getResult().get(StepsRecord.COUNT_TOTAL);
                        // Days with no total or a total of zero are dropped, so the array can have
                        // gaps and need not hold one entry per day.
                        if (n == null || n <= 0L) continue;
                        JSObject o = new JSObject();
                        // d is the bucket's local start date as an ISO string and n its summed
                        // step count.
                        o.put("d", day.getStartTime().toLocalDate().toString());
                        o.put("n", n);
                        steps.put(o);
                    }
                }

                JSObject ret = new JSObject();
                ret.put("sleep", sleep);
                ret.put("rhr", rhr);
                ret.put("hrv", hrv);
                ret.put("steps", steps);
                // A fixed tag that names the HRV kind of the hrv array for the JS side.
                ret.put("hrvKind", "rmssd");
                call.resolve(ret);
            } catch (SecurityException denied) {
                call.reject(denied.getMessage(), "permission");
            } catch (Throwable e) {
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    /** Exercise sessions since a time, at session level, with origin and clientId. */
    @PluginMethod
    public void readWorkouts(PluginCall call) {
        if (!"available".equals(sdkStatus())) {
            call.reject("Health Connect is not available", "unavailable");
            return;
        }
        Long sinceMs = millis(call, "since");
        if (sinceMs == null) {
            call.reject("since is needed", "failed");
            return;
        }
        worker.execute(() -> {
            try {
                JSArray out = new JSArray();
                // Without the exercise read grant the call resolves with an empty records array
                // instead of rejecting.
                if (granted().contains(READ_EXERCISE)) {
                    List<ExerciseSessionRecord> records = read(ExerciseSessionRecord.class,
                            TimeRangeFilter.after(Instant.ofEpochMilli(sinceMs)));
                    for (ExerciseSessionRecord s : records) {
                        Metadata meta = s.getMetadata();
                        JSObject o = new JSObject();
                        o.put("id", meta.getId());
                        // The numeric exercise type goes through HealthRead.sportName; the result
                        // is sent as sport.
                        o.put("sport", HealthRead.sportName(s.getExerciseType()));
                        o.put("start", s.getStartTime().toEpochMilli());
                        o.put("end", s.getEndTime().toEpochMilli());
                        // title and clientId are set only when present, so JS finds those keys
                        // absent rather than null.
                        if (s.getTitle() != null) o.put("title", s.getTitle());
                        o.put("origin", meta.getDataOrigin().getPackageName());
                        if (meta.getClientRecordId() != null) {
                            o.put("clientId", meta.getClientRecordId());
                        }
                        out.put(o);
                    }
                }
                JSObject ret = new JSObject();
                ret.put("records", out);
                call.resolve(ret);
            } catch (SecurityException denied) {
                call.reject(denied.getMessage(), "permission");
            } catch (Throwable e) {
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    /**
     * Encodes a span as s and e in epoch millis plus a flag a; readVitals passes 0 for a sleep
     * session and 1 for an awake stage.
     */
    private static JSObject span(Instant start, Instant end, int awake) {
        JSObject o = new JSObject();
        o.put("s", start.toEpochMilli());
        o.put("e", end.toEpochMilli());
        o.put("a", awake);
        return o;
    }

    /**
     * Encodes one reading as t in epoch millis and v as a double, so integer readings such as
     * beats per minute arrive as doubles.
     */
    private static JSObject point(Instant time, double v) {
        JSObject o = new JSObject();
        o.put("t", time.toEpochMilli());
        o.put("v", v);
        return o;
    }

    /** A generic typed read: page through one record class over a time window, at most
     *  MAX_PAGES pages of PAGE records. */
    private <T extends Record> List<T> read(Class<T> type, TimeRangeFilter window)
            throws InterruptedException {
        List<T> out = new ArrayList<>();
        String pageToken = null;
        // At most MAX_PAGES requests of PAGE records, so one call returns at most 50 000 records,
        // and anything beyond that is not returned.
        for (int page = 0; page < MAX_PAGES; page++) {
            // The empty set means no data-origin filter, true asks for ascending time order, and
            // pageToken is null on the first request, then the provider's token for the next page.
            ReadRecordsRequest<T> request = new ReadRecordsRequest<>(
                    JvmClassMappingKt.getKotlinClass(type),
                    window,
                    Collections.emptySet(),
                    true,
                    PAGE,
                    pageToken
            );
            // runBlocking bridges the client's suspend function to this thread and blocks until
            // the page arrives; every caller of read runs inside a worker task.
            ReadRecordsResponse<T> resp = BuildersKt.runBlocking(
                    EmptyCoroutineContext.INSTANCE,
                    (scope, cont) -> client().readRecords(request, cont)
            );
            out.addAll(resp.getRecords());
            pageToken = resp.getPageToken();
            // A null or empty token means the last page has been read.
            if (pageToken == null || pageToken.isEmpty()) break;
        }
        return out;
    }

    /** The permissions currently granted to this app, queried from the provider. */
    private Set<String> granted() throws InterruptedException {
        // Blocks like read does. permissionsResult copies the result into a new HashSet before
        // adding to it, while status only queries it.
        PermissionController permissions = client().getPermissionController();
        return BuildersKt.runBlocking(
                EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> permissions.getGrantedPermissions(cont)
        );
    }

    /** Everything goes through one thread so calls run in order and two reads can't
     *  interleave. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Health Connect is only supported from API 28 on. */
    private static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** "available", "update", "missing" or "unsupported". */
    private String sdkStatus() {
        if (!supported()) {
            return "unsupported";
        }
        // Status is asked for the named provider package, so a missing or outdated provider is
        // reported here even on a supported OS.
        int status = HealthConnectClient.Companion.getSdkStatus(getContext(), PROVIDER);
        if (status == HealthConnectClient.SDK_AVAILABLE) {
            return "available";
        }
        if (status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
            return "update";
        }
        // From API 34 on Health Connect is part of the OS, so there is nothing to install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and above, any status other than available or update is reported as
            // unsupported, so openSettings rejects instead of opening a store page.
            return "unsupported";
        }
        // Below API 34 the remaining statuses are reported as missing, and openSettings then opens
        // the provider's store page.
        return "missing";
    }

    private HealthConnectClient client() {
        // Obtained afresh for each call instead of being stored in a field; every client call here
        // goes through it with the same provider package.
        return HealthConnectClient.Companion.getOrCreate(getContext(), PROVIDER);
    }

    /** Whether the provider offers reading history. Any failure counts as not available. */
    private boolean historyAvailable() {
        try {
            // Any exception from the feature query makes this false. It is called from status on
            // the worker and from requestPermissions on the calling thread.
            return client().getFeatures().getFeatureStatus(
                    HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY)
                    == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE;
        } catch (Exception e) {
            return false;
        }
    }

    /** The write scopes a connection needs. */
    private static Set<String> permissions() {
        // Builds a fresh mutable set on each call, so asked can add WRITE_CALORIES to its copy
        // without changing what status and permissionsResult compare against.
        Set<String> all = new HashSet<>();
        all.add(WRITE_EXERCISE);
        all.add(WRITE_WEIGHT);
        return all;
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Computed before queueing and captured by the lambda, so the resolved status is the one
        // checked here.
        String status = sdkStatus();
        if (!"available".equals(status)) {
            // A status other than available resolves rather than rejects, with granted false; the
            // calories, read and history flags are left out.
            JSObject ret = new JSObject();
            ret.put("status", status);
            ret.put("granted", false);
            call.resolve(ret);
            return;
        }
        worker.execute(() -> {
            try {
                JSObject ret = new JSObject();
                ret.put("status", status);
                Set<String> granted = granted();
                // True only when every base write scope is held. Calories and the read groups are
                // reported separately and do not affect it.
                ret.put("granted", granted.containsAll(permissions()));
                ret.put("calories", granted.contains(WRITE_CALORIES));
                ret.put("read", readState(granted));
                // history here is whether the provider offers the feature, while read.history is
                // whether this app holds that grant.
                ret.put("history", historyAvailable());
                call.resolve(ret);
            } catch (Throwable e) {
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    /**
     * Overrides the Capacitor Plugin method of the same name: it sends the asked set to the Health
     * Connect permission screen and answers in permissionsResult.
     */
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (!"available".equals(sdkStatus())) {
            call.reject("Health Connect is not available", "unavailable");
            return;
        }
        Set<String> perms;
        try {
            // asked throws JSONException when an element of read or write cannot be read as a
            // string; that is rejected as failed.
            perms = asked(call);
        } catch (JSONException e) {
            call.reject(e.getMessage(), "failed");
            return;
        }
        // History is only asked for where the provider offers it.
        if (!historyAvailable()) perms.remove(READ_HISTORY);

        // The contract turns the permission set into the provider's request intent; a contract for
        // the same provider parses the reply in permissionsResult.
        Intent intent = PermissionController.createRequestPermissionResultContract(PROVIDER)
                .createIntent(getContext(), perms);
        // The name must match the @ActivityCallback method below, which receives this call once
        // the screen closes.
        startActivityForResult(call, intent, "permissionsResult");
    }

    @ActivityCallback
    private void permissionsResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve, so the result is dropped.
        if (call == null) return;
        // parseResult yields the permissions the screen reports as granted, or null.
        Set<String> reported = PermissionController.createRequestPermissionResultContract(PROVIDER)
                .parseResult(result.getResultCode(), result.getData());
        // The verdict comes off getGrantedPermissions(), with the reported set added to it.
        worker.execute(() -> {
            try {
                // The provider's current grants are merged with what the screen reported, so a
                // grant that the screen reports counts even if the query does not include it.
                Set<String> granted = new HashSet<>(granted());
                if (reported != null) granted.addAll(reported);
                JSObject ret = new JSObject();
                // The same rule as in status: every base write scope must be held for granted to
                // be true.
                ret.put("granted", granted.containsAll(
                    permissions()));
                ret.put("calories", granted.contains(WRITE_CALORIES));
                ret.put("read", readState(granted));
                call.resolve(ret);
            } catch (Throwable e) {
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    @PluginMethod
    public void write(PluginCall call) {
        if (!"available".equals(sdkStatus())) {
            call.reject("Health Connect is not available", "unavailable");
            return;
        }
        // Missing arrays default to empty, so a call with neither one writes nothing and resolves
        // with empty skipped and failed arrays.
        JSArray sessions = call.getArray("sessions", new JSArray());
        JSArray weights = call.getArray("weights", new JSArray());

        worker.execute(() -> {
            try {
                long now = System.currentTimeMillis();
                // Calories are only written when that scope is granted.
                boolean allowed = granted().contains(WRITE_CALORIES);
                // build returns records, an owners list indexed alongside them, and skipped. Index
                // j in records and in owners must refer to the same item for the failed report to
                // be right.
                HealthWrite.Batch batch = HealthWrite.build(sessions, weights, allowed, now, now);

                // Insert in chunks; a chunk that fails is retried one record at a time.
                Set<String> failed = new HashSet<>();
                // Each pass takes up to CHUNK records: 1200 records go in three inserts of 500,
                // 500 and 200.
                for (int i = 0; i < batch.records.size(); i += CHUNK) {
                    List<Record> chunk =
                        batch.records.subList(i, Math.min(batch.records.size(), i + CHUNK));
                    try {
                        insert(chunk);
                    } catch (SecurityException denied) {
                        // A missing grant is reported as such, not retried.
                        throw denied;
                    } catch (Exception whole) {
                        // One bad record must not take the rest of the chunk down with it.
                        for (int j = i; j < Math.min(batch.records.size(), i + CHUNK); j++) {
                            try {
                                // On success continue skips the failed.add below, so only a record
                                // whose own insert throws a non-security exception lands in
                                // failed.
                                insert(Collections.singletonList(batch.records.get(j)));
                                continue;
                            } catch (SecurityException denied) {
                                // A SecurityException aborts the whole write and rejects with
                                // permission. Records inserted by earlier chunks stay in the
                                // provider.
                                throw denied;
                            } catch (Exception skip) {
                            }
                            // Owners go into a set, so several refused records of one owner are
                            // reported once.
                            failed.add(batch.owners.get(j));
                        }
                    }
                }
                // Logged only when build left records out or the provider refused any; a clean
                // write logs nothing.
                if (!batch.skipped.isEmpty() || !failed.isEmpty()) {
                    Log.w("openGym", "Health Connect: " + batch.skipped.size()
                        + " left out, " + failed.size() + " refused");
                }

                JSObject ret = new JSObject();
                ret.put("skipped", new JSArray(batch.skipped));
                // Owners of records the provider refused.
                ret.put("failed", new JSArray(failed));
                call.resolve(ret);
            } catch (SecurityException denied) {
                call.reject(denied.getMessage(), "permission");
            } catch (Throwable e) {
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    /**
     * Inserts one list in a single blocking call. Any provider exception, SecurityException
     * included, propagates to write's handlers.
     */
    private void insert(List<Record> records)
            throws InterruptedException {
        BuildersKt.runBlocking(
                EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> client().insertRecords(records, cont)
        );
    }

    /** Delete what this app wrote, by client record id: exercise sessions, their
     *  calorie records (when that scope is granted) and weights. */
    @PluginMethod
    public void remove(PluginCall call) {
        if (!"available".equals(sdkStatus())) {
            call.reject("Health Connect is not available", "unavailable");
            return;
        }
        JSArray sessions = call.getArray("sessions", new JSArray());
        JSArray weights = call.getArray("weights", new JSArray());
        worker.execute(() -> {
            try {
                // Sessions, then calories, then weights are deleted in that order. A failure
                // partway leaves the earlier deletes done and rejects the call.
                delete(ExerciseSessionRecord.class, ids(sessions));
                // Calorie records are deleted only while the calorie write grant is held; without
                // it they are left in place.
                if (granted().contains(WRITE_CALORIES)) {
                    delete(ActiveCaloriesBurnedRecord.class, kcalIds(sessions));
                }
                delete(WeightRecord.class, ids(weights));
                call.resolve();
            } catch (SecurityException denied) {
                call.reject(denied.getMessage(), "permission");
            } catch (Throwable e) {
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    /**
     * Deletes by client record id in chunks of CHUNK. The empty list stands for provider record
     * ids, so only client ids are matched, and an empty ids list makes no call at all.
     */
    private void delete(Class<? extends Record> type, List<String> ids)
            throws InterruptedException {
        for (int i = 0; i < ids.size(); i += CHUNK) {
            List<String> chunk = ids.subList(i, Math.min(ids.size(), i + CHUNK));
            BuildersKt.runBlocking(
                EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> client().deleteRecords(
                    JvmClassMappingKt.getKotlinClass(type), Collections.emptyList(), chunk, cont
                )
            );
        }
    }

    /** The non-empty strings of the array. */
    private static List<String> ids(JSArray array) throws JSONException {
        // Non-string entries and empty strings are skipped, so ["a", "", 5] yields just ["a"] and
        // the result can be shorter than the array.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object v = array.opt(i);
            if (v instanceof String) {
                String id = (String) v;
                if (!id.isEmpty()) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** The calorie record ids belonging to the given sessions. */
    private static List<String> kcalIds(JSArray array) throws JSONException {
        // Each session id gets the suffix -kcal, so s1 becomes s1-kcal; only calorie records whose
        // client id has this form are deleted.
        List<String> out = new ArrayList<>();
        for (String id : ids(array)) {
            out.add(id + "-kcal");
        }
        return out;
    }

    /** Which read groups are granted. */
    private static JSObject readState(Set<String> granted) {
        // Each key is one JS-facing group. body and vitals are true when any single scope of
        // theirs is granted, so a true flag does not mean every kind in that group will be read.
        JSObject o = new JSObject();
        o.put("heartRate", granted.contains(READ_HEART_RATE));
        o.put("weight", granted.contains(READ_WEIGHT));
        // The history grant, as opposed to the history feature flag that status reports at top
        // level.
        o.put("history", granted.contains(READ_HISTORY));
        o.put("body",
            granted.contains(READ_BODY_FAT)
                || granted.contains(READ_LEAN_MASS)
                || granted.contains(READ_BONE_MASS)
                || granted.contains(READ_BMR)
                || granted.contains(READ_BODY_WATER));
        o.put("vitals", granted.contains(READ_SLEEP)
            || granted.contains(READ_RESTING_HR)
            || granted.contains(READ_HRV)
            || granted.contains(READ_STEPS));
        o.put("exercise", granted.contains(READ_EXERCISE));
        return o;
    }

    /** Maps the caller's "read" and "write" names to permissions; unknown names are
     *  dropped. Without either, the write scopes plus calories are asked for. */
    private static Set<String> asked(PluginCall call) throws JSONException {
        // Passing null as the default makes an absent key come back as null, which separates an
        // omitted list from an empty one.
        JSArray read = call.getArray("read", null);
        JSArray write = call.getArray("write", null);
        // The default applies only when both lists are absent. An empty read array with no write
        // gives an empty set, without the base write scopes.
        if (read == null && write == null) {
            Set<String> set = permissions();
            set.add(WRITE_CALORIES);
            return set;
        }
        Set<String> set = new HashSet<>();
        if (read != null) for (int i = 0; i < read.length(); i++) {
            // Names that HealthRead.readPermission does not know map to null and are dropped
            // rather than rejected.
            String s = HealthRead.readPermission(read.getString(i));
            if (s != null) set.add(s);
        }
        if (write != null) for (int i = 0; i < write.length(); i++) {
            String s = HealthRead.writePermission(write.getString(i));
            if (s != null) set.add(s);
        }
        return set;
    }

    /** Millis crossed as a number because that is what JS holds; read as a Long so a
     *  plain int still comes through. */
    private static Long millis(PluginCall call, String key) {
        // A string such as "1000" is not a Number and yields null. A double such as 1500.9 is
        // truncated by longValue to 1500.
        Object v = call.getData().opt(key);
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    /** Open Health Connect's manage-data page when it is available, otherwise its
     *  store page. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        // Unlike the other methods this rejects only for unsupported; update and missing both fall
        // through to the store page.
        String status = sdkStatus();
        if ("unsupported".equals(status)) {
            call.reject("Health Connect is not available", "unavailable");
            return;
        }
        try {
            Intent intent;
            if ("available".equals(status)) {
                // The manage-data screen of the provider, opened only when the SDK reports
                // available.
                intent = HealthConnectClient.Companion.getHealthConnectManageDataIntent(getContext(),
                        PROVIDER);
            } else {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws ActivityNotFoundException when nothing handles the intent, and
            // the catch below turns that into a failed rejection.
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), "failed");
        }
    }
}
