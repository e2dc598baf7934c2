/*
 * Runs the gym reminder end to end through the GymReminder plugin. configure stores the gyms and
 * registers their proximity alerts; status and server store what the page sends, and the tests
 * read these back through GymReminder's static getters. The tests then fire the registered alerts
 * by hand, as LocationManager would, and judge the receiver's effect by posted notifications, the
 * stored status, requests reaching a LocalServer, or a started GymScanService. configure must run
 * before alert can find a registered alert, and pastGrace must move the armed time back before an
 * entry counts.
 */
package ch.zalledor.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.location.LocationManager;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The gym reminder: set-up, permissions, position, arrival and leaving. */
@RunWith(RobolectricTestRunner.class)
public class GymReminderTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private AppHost app;

    @Before
    public void setUp() {
        // Every test gets a freshly started app, and AppHost clears process-wide state before each
        // start.
        app = AppHost.start();
    }

    private JSObject configure() {
        // Fine, coarse and background location are all granted before configure, which answers
        // with the number of gyms it watches.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        JSObject gym = new JSObject().put("id", "g1").put("lat", 47.37).put("lng", 8.54).put("radius", 100).put("text", "Leg day?");
        JSObject cfg = new JSObject().put("on", true).put("gyms", new JSArray().put(gym));
        return app.call("GymReminder", "configure", new JSObject().put("config", cfg)).getJSObject("data");
    }

    /** Android's proximity alert for the gym, sent as LocationManager sends it. */
    private void alert(boolean near, boolean entering) throws Exception {
        // This rebuilds the intent the app registered, with the same receiver and action, so that
        // PendingIntent lookup can match it.
        Intent match = new Intent(ctx, GymReminderReceiver.class).setAction(GymReminder.actionEnter(ctx));
        // near selects the request code 20 above the base one. FLAG_NO_CREATE returns null rather
        // than making a new PendingIntent, so the assertion below proves the app registered this
        // alert.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 46300 + (near ? 20 : 0), match,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("alert registered", pi);
        // The fill-in intent carries KEY_PROXIMITY_ENTERING as LocationManager adds it; true means
        // entering and false means leaving.
        pi.send(ctx, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
        AppHost.idle();
    }

    /** The alerts were armed long enough ago for an entry to count (the app reads the wall clock). */
    private void pastGrace() {
        // For example, with ARM_GRACE_MS at its value, armedAt lands one second further back than
        // the grace window, so an entry right now counts.
        ctx.getSharedPreferences(GymReminder.PREFS, 0).edit()
                .putLong("armedAt", System.currentTimeMillis() - GymReminder.ARM_GRACE_MS - 1000).commit();
    }

    private Notification awaitNotification(int id) {
        // The notification may appear only after the receiver's work has run, so it is polled for.
        AppHost.await(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void configureGetStatusServerKeepWhatThePageSent() throws Exception {
        // configure without a config fails with this message.
        assertEquals("config is required", app.call("GymReminder", "configure", null).getJSObject("error").getString("message"));
        JSObject placed = configure();
        assertEquals(1, (int) placed.getInteger("watching"));
        JSObject got = app.call("GymReminder", "get", null).getJSObject("data");
        // get returns the config as the page sent it, plus a location permission that reads
        // granted because of configure's grants.
        assertEquals("g1", got.getJSObject("config").getJSONArray("gyms").optJSONObject(0).optString("id"));
        assertEquals("granted", got.getJSObject("permission").getString("location"));
        // The values sent by status and server are read back through GymReminder's static getters
        // on the context, without going through the page.
        app.call("GymReminder", "status", new JSObject().put("quietOn", "2024-05-01").put("title", "Gym!"));
        assertEquals("Gym!", GymReminder.status(ctx).optString("title"));
        app.call("GymReminder", "server", new JSObject().put("server", "http://127.0.0.1:1").put("headers", new JSObject().put("X-Key", "k")));
        assertEquals("k", GymReminder.server(ctx).optJSONObject("headers").optString("X-Key"));
    }

    @Test
    public void permissionsAreAskedAndSettingsOpened() {
        assertEquals("prompt", app.call("GymReminder", "permission", null).getJSObject("data").getString("location"));
        String asked = app.send("GymReminder", "requestForeground", null);
        ShadowActivity activity = shadowOf(app.controller.get());
        AppHost.await(() -> activity.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        shadowOf(ctx).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        app.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        AppHost.await(() -> !app.answers(asked).isEmpty());
        assertEquals("granted", app.answers(asked).get(0).getJSObject("data").getString("location"));
        app.call("GymReminder", "openSettings", null);
        Intent settings = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + ctx.getPackageName(), settings.getDataString());
    }

    @Test
    public void currentPositionAnswersTheNextFix() throws Exception {
        assertEquals("location not allowed", app.call("GymReminder", "currentPosition", null).getJSObject("error").getString("message"));
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        String id = app.send("GymReminder", "currentPosition", null);
        app.sync();
        Location fix = new Location(LocationManager.FUSED_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.7);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        AppHost.await(() -> !app.answers(id).isEmpty());
        assertEquals(47.5, app.answers(id).get(0).getJSObject("data").getDouble("lat"), 1e-9);
    }

    @Test
    public void arrivalPostsTheReminderUnlessActiveThenOnTheChosenChannel() throws Exception {
        configure();
        // A channel for the gym kind is created first. Its id is then passed to status so that an
        // arrival posts on that channel.
        String channel = app.call("ReminderSound", "channel", new JSObject().put("kind", "gym").put("tone", "sys"))
                .getJSObject("data").getString("channelId");
        // activeSince a minute ago marks a workout in progress, so the first arrival must stay
        // silent.
        app.call("GymReminder", "status", new JSObject().put("activeSince", System.currentTimeMillis() - 60_000).put("channelId", channel));
        pastGrace();
        alert(false, true);
        // Status is already set, so this wait ends at once. The short sleep gives the receiver
        // time to act before the test checks that no notification appeared.
        AppHost.await(() -> GymReminder.status(ctx) != null);
        Thread.sleep(300);
        assertNull("quiet during a workout", shadowOf(nm).getNotification(GymReminder.NOTIFICATION_ID));

        // This status carries no activeSince, so the repeated entry is no longer treated as
        // happening during a workout.
        app.call("GymReminder", "status", new JSObject().put("channelId", channel));
        alert(false, true);
        Notification n = awaitNotification(GymReminder.NOTIFICATION_ID);
        assertEquals(channel, n.getChannelId());
        // The notification text is the gym's text as sent to configure.
        assertEquals("Leg day?", n.extras.getString(Notification.EXTRA_TEXT));
        // A tap opens the app, which tells the page.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap's saved intent is delivered to the activity as a new intent. The listener added
        // afterwards then receives one open event.
        app.controller.newIntent(tap);
        String open = app.listen("GymReminder", "open");
        assertEquals(1, app.answers(open).size());
    }

    @Test
    public void serverCheckKeepsTheReminderQuietAndNearStartsTheScan() throws Exception {
        configure();
        // This is today's date in GymReminderRules' format; the server answers only queries that
        // contain it.
        String day = GymReminderRules.isoOf(java.util.Calendar.getInstance());
        // The LocalServer replies done true for today and nothing otherwise. Each request it
        // records holds the path and the X-Key header value.
        try (LocalServer server = new LocalServer("X-Key", q -> q.contains(day)
                ? ("{\"date\":\"" + day + "\",\"done\":true}").getBytes(StandardCharsets.UTF_8) : null)) {
            app.call("GymReminder", "server", new JSObject().put("server", server.url() + "/").put("headers", new JSObject().put("X-Key", "k")));
            pastGrace();
            // The phone is online.
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            alert(false, true);
            // The receiver asks the server and stores today as trainedOn when the server reports
            // done.
            AppHost.await(() -> day.equals(GymReminder.status(ctx).optString("trainedOn")));
            // The first request carried the header value k and went to the nudge-check path with a
            // date.
            assertEquals("k", server.requests.get(0)[1]);
            assertTrue(server.requests.get(0)[0].startsWith("/api/nudge-check?date="));
        }
        // No reminder was posted, because today already counts as trained.
        assertNull(shadowOf(nm).getNotification(GymReminder.NOTIFICATION_ID));
        // The wider circle starts a scan; it is quiet today already, so the scan is the only effect.
        app.call("GymReminder", "status", new JSObject());
        // near true fires the alert for the wider circle.
        alert(true, true);
        AppHost.await(() -> {
            // peekNextStartedService leaves the intent queued. The wait ends only when the started
            // service is GymScanService.
            Intent started = shadowOf(ctx).peekNextStartedService();
            return started != null && GymScanService.class.getName().equals(started.getComponent().getClassName());
        });
    }

    @Test
    public void leavingAsksAndTheAnswerReachesThePage() throws Exception {
        configure();
        // The listener is added before the alert so that the left events are caught as they
        // happen.
        String left = app.listen("GymReminder", "left");
        // leaveGym together with an active workout makes leaving ask a question; leftFinish is the
        // title of its first action.
        app.call("GymReminder", "status", new JSObject().put("leaveGym", true)
                .put("activeSince", System.currentTimeMillis() - 60_000).put("leftFinish", "Finish"));
        alert(false, false);
        Notification n = awaitNotification(GymReminder.LEFT_NOTIFICATION_ID);
        // The page gets a first left event when the question is posted, before any answer.
        AppHost.await(() -> !app.answers(left).isEmpty());
        assertEquals("Finish", n.actions[0].title.toString());
        // Tapping the first action delivers its saved intent to the activity. The page then gets a
        // second left event whose answer is finish.
        app.controller.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        AppHost.await(() -> app.answers(left).size() > 1);
        assertEquals("finish", app.answers(left).get(1).getJSObject("data").getString("answer"));
    }
}
