/*
 * Runs the HealthConnect plugin against StandInHealthConnect, whose static GRANTED set and RECORDS
 * list hold the granted permissions and the stored records. setUp empties both and then starts the
 * app, so every test begins with nothing granted and nothing stored. A test grants access by
 * adding names to GRANTED. It then checks what the plugin wrote by reading RECORDS, or adds other
 * apps' records there for the read calls to find.
 */
package ch.zalledor.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.health.connect.client.records.BodyFatRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.units.Percentage;

import ch.zalledor.opengym.host.StandInHealthConnect;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Health Connect through the plugin, on the in-memory stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HealthConnectTest {
    /**
     * These permissions let the writes and reads through. READ_HEALTH_DATA_HISTORY is left out of
     * this list and is added only in the test that checks history.
     */
    private static final String[] ALL = {
        "android.permission.health.WRITE_EXERCISE", "android.permission.health.WRITE_WEIGHT",
        "android.permission.health.WRITE_ACTIVE_CALORIES_BURNED", "android.permission.health.READ_HEART_RATE",
        "android.permission.health.READ_WEIGHT", "android.permission.health.READ_EXERCISE",
        "android.permission.health.READ_BODY_FAT", "android.permission.health.READ_STEPS",
        "android.permission.health.READ_RESTING_HEART_RATE",
    };
    /**
     * One fixed now per test, so that the written times, the read windows and the since values
     * line up.
     */
    private final long now = System.currentTimeMillis();
    private AppHost app;

    @Before
    public void setUp() {
        // Both are static, so they are cleared before the app starts; otherwise grants and records
        // from an earlier test would carry over.
        StandInHealthConnect.GRANTED.clear();
        StandInHealthConnect.RECORDS.clear();
        app = AppHost.start();
    }

    /**
     * One session from an hour ago until ten minutes ago with 250 kcal, and one weight from two
     * hours ago. The ids s1 and w1 are what remove later uses.
     */
    private JSObject write() {
        JSObject session = new JSObject().put("id", "s1").put("start", now - 3_600_000).put("end", now - 600_000)
                .put("type", "strength").put("title", "Push").put("kcal", 250);
        JSObject weight = new JSObject().put("id", "w1").put("time", now - 7_200_000).put("kg", 81.5);
        return new JSObject().put("sessions", new JSArray().put(session)).put("weights", new JSArray().put(weight));
    }

    @Test
    public void statusPermissionsAndSettings() {
        // With nothing granted, the status is available but not granted.
        JSObject before = app.call("HealthConnect", "status", null).getJSObject("data");
        assertEquals("available", before.getString("status"));
        assertEquals(Boolean.FALSE, before.getBool("granted"));
        String asked = app.send("HealthConnect", "requestPermissions", null);
        ShadowActivity activity = shadowOf(app.controller.get());
        // requestPermissions opens Health Connect's screen for a result. The test adds the grants
        // while that screen is open and then returns RESULT_OK to the activity.
        AppHost.await(() -> activity.peekNextStartedActivityForResult() != null);
        Intent screen = activity.getNextStartedActivityForResult().intent;
        // The user allows everything on Health Connect's screen.
        Collections.addAll(StandInHealthConnect.GRANTED, ALL);
        // Also adding history makes status report history true afterwards.
        StandInHealthConnect.GRANTED.add("android.permission.health.READ_HEALTH_DATA_HISTORY");
        activity.receiveResult(screen, Activity.RESULT_OK, new Intent());
        AppHost.await(() -> !app.answers(asked).isEmpty());
        // The answer reports each grant separately; calories comes back true.
        assertEquals(Boolean.TRUE, app.answers(asked).get(0).getJSObject("data").getBool("calories"));
        assertEquals(Boolean.TRUE, app.call("HealthConnect", "status", null).getJSObject("data").getBool("history"));
        assertTrue(app.call("HealthConnect", "openSettings", null).getBool("success"));
    }

    @Test
    public void writeThenRemove() throws Exception {
        Collections.addAll(StandInHealthConnect.GRANTED, ALL);
        // With all of ALL granted, no record is skipped.
        JSObject written = app.call("HealthConnect", "write", write()).getJSObject("data");
        assertEquals(0, written.getJSONArray("skipped").length());
        // The session, its calories and the weight.
        assertEquals(3, StandInHealthConnect.RECORDS.size());
        // remove takes the same client ids, for sessions and for weights, and leaves no record
        // behind, the calories record included.
        assertTrue(app.call("HealthConnect", "remove", new JSObject().put("sessions", new JSArray().put("s1"))
                .put("weights", new JSArray().put("w1"))).getBool("success"));
        assertEquals(0, StandInHealthConnect.RECORDS.size());
    }

    @Test
    public void readsReturnWhatIsStored() throws Exception {
        Collections.addAll(StandInHealthConnect.GRANTED, ALL);
        app.call("HealthConnect", "write", write());
        // Other apps' data, as a watch or a scale would have written it.
        Instant t = Instant.ofEpochMilli(now - 1_800_000);
        // These records are added straight to RECORDS with manual-entry metadata, next to the ones
        // the plugin wrote.
        StandInHealthConnect.RECORDS.add(new HeartRateRecord(t, ZoneOffset.UTC, t.plusSeconds(60), ZoneOffset.UTC,
                Collections.singletonList(new HeartRateRecord.Sample(t, 72)), Metadata.manualEntry()));
        StandInHealthConnect.RECORDS.add(new BodyFatRecord(t, ZoneOffset.UTC, new Percentage(18.5), Metadata.manualEntry()));
        // Steps at nine this morning, local time, so the daily reading for today's date finds
        // them.
        Instant morning = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant();
        StandInHealthConnect.RECORDS.add(new StepsRecord(morning, ZoneOffset.UTC, morning.plusSeconds(600), ZoneOffset.UTC,
                4321, Metadata.manualEntry()));
        long since = now - 86_400_000;

        JSONArray weights = app.call("HealthConnect", "readWeights", new JSObject().put("since", since))
                .getJSObject("data").getJSONArray("records");
        // The weight comes back with its client id w1 and the app's package as its origin.
        assertEquals(81.5, weights.getJSONObject(0).getDouble("kg"), 1e-9);
        assertEquals("w1", weights.getJSONObject(0).getString("clientId"));
        assertEquals("ch.zalledor.opengym", weights.getJSONObject(0).getString("origin"));
        JSONArray workouts = app.call("HealthConnect", "readWorkouts", new JSObject().put("since", since))
                .getJSObject("data").getJSONArray("records");
        assertEquals("Push", workouts.getJSONObject(0).getString("title"));
        // A from time later than the to time is refused with the code failed.
        assertEquals("failed", app.call("HealthConnect", "readHeartRate", new JSObject().put("from", now).put("to", now - 1))
                .getJSObject("error").getString("code"));
        JSONArray samples = app.call("HealthConnect", "readHeartRate", new JSObject().put("from", since).put("to", now))
                .getJSObject("data").getJSONArray("samples");
        // Only the one heart-rate sample half an hour ago falls in the day's window.
        assertEquals(1, samples.length());
        JSONArray body = app.call("HealthConnect", "readBody", new JSObject().put("since", since))
                .getJSObject("data").getJSONArray("records");
        // Body fat is reported with the kind fat.
        assertEquals("fat", body.getJSONObject(0).getString("kind"));
        // readVitals takes a date string rather than epoch milliseconds, and reports the day's
        // step count as n.
        JSONArray steps = app.call("HealthConnect", "readVitals", new JSObject().put("from", LocalDate.now().toString()))
                .getJSObject("data").getJSONArray("steps");
        assertEquals(4321, steps.getJSONObject(0).getLong("n"));
    }
}
