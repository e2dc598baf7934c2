/*
 * Runs one bounded location scan as a foreground location service and ends it once a fix settles
 * the question. onStartCommand promotes the service, then requests updates on a private
 * HandlerThread and arms a SCAN_MAX_MS hard stop on the same handler. onLocationChanged re-checks
 * skipNow, measures each fix against the configured gyms, and either calls arrive, ends the scan
 * or keeps waiting. The running flag is shared by both paths, and finish tears everything down and
 * logs fixes and duration only the first time, so onDestroy can call it again safely.
 */
package ch.zalledor.opengym;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The self-terminating location scan: a *foreground* service, so Android will
 * deliver it location while the app is away.
 *
 * It stops when:
 *
 *  - a fix is inside a gym ({@link GymReminder#arrive} is called),
 *  - a fix is away from every gym,
 *  - the check no longer needs to run ({@link GymReminder#skipNow}), or
 *  - {@link GymReminderRules#SCAN_MAX_MS} have passed.
 */
public class GymScanService extends Service implements LocationListener {

    /**
     * Channel id of the ongoing scan notification; notification() recreates the channel under this
     * id whenever the scan text changes.
     */
    static final String CHANNEL_ID = "gym-reminder-check";
    static final int NOTIFICATION_ID = 3001;

    private LocationManager lm;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Set once a scan is live; a second start command then returns early, and fixes or finish
     * calls after the teardown do nothing.
     */
    private boolean running;
    /**
     * Wall-clock start of the scan, used for the seconds in the "inside after" and "ended" log
     * lines.
     */
    private long startedAt;
    /** Fixes seen this session, reported when the scan ends. */
    private int fixes;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context appContext = getApplicationContext();

        // A started foreground service must promote itself right away.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification(appContext),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification(appContext));
            }
        } catch (Exception e) {
            // Leave a trace when the system refuses the foreground start.
            GymReminder.note(appContext,
                    "check: could not start (" + e.getClass().getSimpleName() + ")");
            stopSelf();
            return START_NOT_STICKY;
        }
        // startForeground runs before this check on every start command, so a repeated start while
        // scanning re-posts the notification and returns without a second thread or request.
        if (running) return START_NOT_STICKY;
        running = true;
        startedAt = System.currentTimeMillis();

        thread = new HandlerThread("opengym-gym-scan");
        thread.start();
        handler = new Handler(thread.getLooper());

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = provider(lm);
        // running is already true here, so finish still quits the new thread and stops the
        // service.
        if (provider == null || !GymReminder.hasFine(appContext)) {
            finish("no location");
            return START_NOT_STICKY;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                LocationRequest request = new LocationRequest.Builder(GymReminderRules.SCAN_INTERVAL_MS)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMinUpdateIntervalMillis(5_000L)
                        .setDurationMillis(GymReminderRules.SCAN_MAX_MS)
                        .build();
                // On S and later the request carries SCAN_MAX_MS as its own duration, and its
                // callbacks are posted to the scan handler, so fixes land on the scan thread just
                // as on the older looper path.
                lm.requestLocationUpdates(provider, request, runnable -> handler.post(runnable), this);
            } else {
                lm.requestLocationUpdates(provider, GymReminderRules.SCAN_INTERVAL_MS, 0, this, thread.getLooper());
            }
        } catch (Exception e) {
            finish("no location (" + e.getClass().getSimpleName() + ")");
            return START_NOT_STICKY;
        }

        // Hard stop: never scan forever.
        handler.postDelayed(() -> finish("time up"), GymReminderRules.SCAN_MAX_MS);

        GymReminder.note(appContext, "check: watching with " + provider);
        return START_NOT_STICKY;
    }

    /**
     * Returns the first enabled provider in the order fused (S and later), GPS, network; a
     * provider that throws is skipped, and null means none is usable.
     */
    private static String provider(LocationManager lm) {
        if (lm == null) return null;
        String fused = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? LocationManager.FUSED_PROVIDER : null;
        for (String p : new String[] { fused, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                if (p != null && lm.getAllProviders().contains(p) && lm.isProviderEnabled(p)) return p;
            } catch (Exception ignore) {}
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location fix) {
        if (!running || fix == null) return;
        fixes++;

        Context appContext = getApplicationContext();
        // Each reading looks at the clock again: the state may have changed
        // since the scan started.
        Calendar now = Calendar.getInstance();
        String settled = GymReminder.skipNow(appContext, now);
        if (settled != null) {
            finish("settled (" + settled + ")");
            return;
        }

        JSONObject config = GymReminder.config(appContext);
        JSONArray gyms = config == null ? null : config.optJSONArray("gyms");
        // With no config or no gyms, n is 0 and the first fix ends the scan as "left the area".
        int n = gyms == null ? 0 : Math.min(gyms.length(), GymReminder.MAX_GYMS);
        double[] dist = new double[n];
        double[] rad = new double[n];
        String[] ids = new String[n];
        float[] out = new float[1];
        for (int i = 0; i < n; i++) {
            JSONObject g = gyms.optJSONObject(i);
            // A gym entry that is not an object gets the largest distance and radius 0, so it is
            // never inside and always counts as away.
            if (g == null) { dist[i] = Double.MAX_VALUE; continue; }
            Location.distanceBetween(
                    fix.getLatitude(), fix.getLongitude(), g.optDouble("lat"), g.optDouble("lng"), out);
            dist[i] = out[0];
            // Radius is clamped to 50..500 m with 100 as default; a radius of 20 becomes 50,
            // giving a waking radius of 800 m and "away" beyond 1050 m.
            rad[i] = Math.max(50, Math.min(500, g.optDouble("radius", 100)));
            ids[i] = g.optString("id", "");
        }

        // A fix without accuracy is taken as 1000 m; for radius 100 the limit is max(100, 200) =
        // 200, so such a fix never counts as inside there.
        double acc = fix.hasAccuracy() ? fix.getAccuracy() : 1000;
        int hit = GymReminderRules.insideOf(dist, rad, acc);
        if (hit >= 0) {
            // arrive runs before finish so the arrival is recorded even though finish then stops
            // the service.
            GymReminder.arrive(appContext, ids[hit], now);
            finish("inside after " + (System.currentTimeMillis() - startedAt) / 1000 + " s");
            return;
        }

        // No gyms, or clearly away from all of them: nothing left to watch.
        if (n == 0 || GymReminderRules.awayFromAll(dist, rad)) {
            finish("left the area");
        }
    }

    /**
     * Synchronized because the time-up stop runs on the scan thread while onDestroy runs on the
     * main thread; the running check makes the second call a no-op.
     */
    private synchronized void finish(String reason) {
        if (!running) return;
        running = false;
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignore) {}
        long seconds = (System.currentTimeMillis() - startedAt) / 1000;
        GymReminder.note(getApplicationContext(),
                "check: ended, " + reason + ", " + fixes + " fixes in " + seconds + " s");
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        finish("stopped");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    private static Notification notification(Context context) {
        // The ongoing notification of the foreground service, titled with the
        // page's "scan" text or a default.
        String text = GymReminder.status(context).optString("scan", "");
        if (text.isEmpty()) text = "Checking if you made it to the gym";
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is named after the text; recreate it when the text changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
            // The channel's name is what the system shows in settings, so a changed scan text
            // replaces it under the same id; IMPORTANCE_MIN keeps the ongoing notice quiet.
            if (existing == null || !text.contentEquals(existing.getName())) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, text, NotificationManager.IMPORTANCE_MIN);
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
        }

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder
                .setSmallIcon(R.drawable.ic_stat_dumbbell)
                .setContentTitle(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE);
        // Before O there are no channels, so the minimum priority is set on the notification
        // itself to match the channel's importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setPriority(Notification.PRIORITY_MIN);
        return builder.build();
    }
}
