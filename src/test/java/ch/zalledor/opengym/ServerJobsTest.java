/*
 * Runs the two server-backed jobs end to end against a LocalServer on a free port. The nudge-check
 * job reads the day's state from the server and cancels stored notifications. The install call
 * checks name and digest, downloads, and opens the installer. Each test starts the app host,
 * drives plugins through app.call, and checks stored notifications, the recorded requests, and
 * started intents.
 */
package ch.zalledor.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.Settings;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that ask a server: the nudge check and the sideload update. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    /**
     * Formats a time as UTC ISO-8601 with milliseconds, the form used for the notification
     * schedule's at.
     */
    private static String iso(long at) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(at));
    }

    @Test
    public void nudgeCheckAsksTheServerAndCancelsTheDaysNotifications() throws Exception {
        AppHost app = AppHost.start();
        // An hour ahead, so the scheduled notifications are still stored when the job runs.
        long at = System.currentTimeMillis() + 3_600_000;
        JSArray notes = new JSArray();
        for (int id : new int[] { 101, 102, 103 }) {
            notes.put(new JSObject().put("id", id).put("title", "Gym?").put("body", "Train today")
                    .put("schedule", new JSObject().put("at", iso(at))));
        }
        assertTrue(app.call("LocalNotifications", "schedule", new JSObject().put("notifications", notes)).getBool("success"));
        // Arming without a server URL is refused.
        assertEquals("server is required", app.call("NudgeCheck", "arm", null).getJSObject("error").getString("message"));
        // The server answers every request with done true for the day and records the
        // Authorization header.
        try (LocalServer server = new LocalServer("Authorization",
                q -> "{\"date\":\"2026-05-04\",\"done\":true}".getBytes(StandardCharsets.UTF_8))) {
            // 101 is the entry's reminder and 102 its nudge. 103 belongs to no entry, so it must
            // survive.
            JSObject entry = new JSObject().put("at", at).put("date", "2026-05-04")
                    .put("reminder", new JSArray().put(101)).put("nudge", new JSArray().put(102));
            assertTrue(app.call("NudgeCheck", "arm", new JSObject().put("server", server.url())
                    .put("headers", new JSObject().put("Authorization", "Bearer t"))
                    .put("entries", new JSArray().put(entry))).getBool("success"));
            // Arming schedules a job under JOB_ID.
            assertNotNull(ctx.getSystemService(JobScheduler.class).getPendingJob(NudgeCheck.JOB_ID));
            // JobScheduler starts the job.
            NudgeCheckJob job = Robolectric.buildService(NudgeCheckJob.class).create().get();
            job.onStartJob(null);
            NotificationStorage stored = new NotificationStorage(ctx);
            // The job works in the background, so the test waits until 102 is gone.
            AppHost.await(() -> !stored.getSavedNotificationIds().contains("102"));
            assertFalse(stored.getSavedNotificationIds().contains("101"));
            assertTrue(stored.getSavedNotificationIds().contains("103"));
            // The job asks the nudge-check path with the entry's date and forwards the armed
            // headers.
            assertEquals("/api/nudge-check?date=2026-05-04", server.requests.get(0)[0]);
            assertEquals("Bearer t", server.requests.get(0)[1]);
        }
    }

    @Test
    public void installChecksNameAndDigestThenStartsTheInstaller() throws Exception {
        byte[] apk = "not really an apk".getBytes(StandardCharsets.UTF_8);
        StringBuilder digest = new StringBuilder();
        // Uppercase hex, which hashOk accepts.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) digest.append(String.format("%02X", b));
        String hex = digest.toString();
        AppHost app = AppHost.start();
        // Only paths ending in .apk get a body; any other path gets a 404.
        try (LocalServer server = new LocalServer("Accept", q -> q.endsWith(".apk") ? apk : null)) {
            JSObject ok = new JSObject().put("url", server.url() + "/u.apk").put("name", "opengym-update-beta2.apk").put("sha256", hex);
            // Name and hash are checked before any download, so these two calls need no URL.
            assertEquals("bad-name", app.call("Install", "install", new JSObject().put("name", "../x.apk").put("sha256", hex))
                    .getJSObject("error").getString("code"));
            assertEquals("bad-hash", app.call("Install", "install", new JSObject().put("name", "opengym-update.apk")
                    .put("sha256", "abc")).getJSObject("error").getString("code"));
            // A 404 fails as "download".
            assertEquals("download", app.call("Install", "install", new JSObject().put("url", server.url() + "/gone")
                    .put("name", "opengym-update.apk").put("sha256", hex)).getJSObject("error").getString("code"));
            // Replacing every occurrence of the first hex char changes the expected digest, so the
            // download succeeds but the check fails as "mismatch".
            JSObject bad = new JSObject().put("url", server.url() + "/u.apk").put("name", "opengym-update.apk")
                    .put("sha256", hex.replace(hex.charAt(0), hex.charAt(0) == 'A' ? 'B' : 'A'));
            assertEquals("mismatch", app.call("Install", "install", bad).getJSObject("error").getString("code"));

            // Without permission to install packages, the call fails and opens the settings screen
            // for unknown sources.
            assertEquals("not-allowed", app.call("Install", "install", ok).getJSObject("error").getString("code"));
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx).getNextStartedActivity().getAction());

            // Once permission is granted, the file is handed to the installer through a
            // FileProvider URI under updates/, with a read grant.
            shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
            assertEquals(Boolean.TRUE, app.call("Install", "install", ok).getJSObject("data").getBool("started"));
            Intent installer = shadowOf(ctx).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("content://ch.zalledor.opengym.fileprovider/updates/opengym-update-beta2.apk", installer.getDataString());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }
}
