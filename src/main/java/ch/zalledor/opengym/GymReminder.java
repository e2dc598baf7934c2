/*
 * Runs a gym-arrival reminder on Android, keeping its config, status, counters and notes in one
 * private SharedPreferences file. register sets two LocationManager proximity alerts per enabled
 * gym: an entry ring and a wider approach ring. Each fired alert goes through onAlert. Entering
 * the approach ring books a foreground scan check through startCheck, entering the entry ring may
 * post a reminder through arrive, and leaving the entry ring may ask through leave whether the
 * workout ended. Before arrive posts, it consults skipNow and an optional server check whose
 * settings are stored sealed by NudgeCheck. The answer to the leave question is stored until
 * takeLeftAnswer consumes it.
 */
package ch.zalledor.opengym;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and has a private constructor, so it is never instantiated.
 */
final class GymReminder {

    static final String TAG = "OpenGymGym";
    static final String PREFS = "opengym_gym_reminder";
    static final String CHANNEL_ID = "gym-reminder";
    /**
     * The reminder and the leave question use different notification ids, so both can be shown at
     * the same time and neither replaces the other.
     */
    static final int NOTIFICATION_ID = 3000;
    static final int LEFT_NOTIFICATION_ID = 3001;
    /**
     * MAX_GYMS must not exceed NEAR_SLOT. Entry alerts take slots 0 to 19 and approach alerts take
     * 20 to 39, so a 21st gym's entry slot would collide with the first gym's approach slot.
     */
    static final int MAX_GYMS = 20;
    private static final int NEAR_SLOT = 20;
    private static final int REQUEST_BASE = 46300;
    /**
     * Used as the connect timeout, the read timeout and the overall deadline of the server check.
     */
    static final long SERVER_CHECK_MS = 3_000L;
    /**
     * Entering alerts that arrive within 90 seconds of register are dropped by onAlert.
     */
    static final long ARM_GRACE_MS = 90_000L;

    /**
     * The actions are prefixed with the package name, so the receiver and MainActivity must
     * compare against these same strings.
     */
    static String actionEnter(Context ctx) { return ctx.getPackageName() + ".GYM_ENTER"; }
    static String actionCheck(Context ctx) { return ctx.getPackageName() + ".GYM_CHECK"; }
    static String actionOpen(Context ctx) { return ctx.getPackageName() + ".GYM_REMINDER_OPEN"; }

    private GymReminder() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --- state ---------------------------------------------------------------

    static void saveConfig(Context ctx, JSONObject config) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // config() reads the value back from there.
        prefs(ctx).edit().putString("config", config.toString()).apply();
    }

    /**
     * Returns null when nothing was saved or the stored text is not valid JSON. Callers treat null
     * as the reminder being off.
     */
    static JSONObject config(Context ctx) {
        try {
            String raw = prefs(ctx).getString("config", null);
            return raw == null ? null : new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Status values the reminder decisions read: the trained and quiet days, the active
     * session and the notification texts.
     */
    static void saveStatus(Context ctx, JSONObject status) {
        prefs(ctx).edit().putString("status", status.toString()).apply();
    }

    /**
     * Falls back to an empty object rather than null, so callers can use opt* with defaults
     * without checking for null.
     */
    static JSONObject status(Context ctx) {
        try {
            String raw = prefs(ctx).getString("status", null);
            return raw == null ? new JSONObject() : new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Stores the server settings sealed by NudgeCheck; cleared when no server is set. */
    static void saveServer(Context ctx, JSONObject server) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        // Nothing is sealed when the settings are null or their "server" field is empty. In that
        // case both stored keys are removed.
        String[] sealed = server == null || server.optString("server", "").isEmpty()
                ? null : NudgeCheck.seal(server.toString());
        if (sealed == null) {
            e.remove("authIv").remove("auth");
        } else {
            // Part 0 of the sealed result goes under authIv and part 1 under auth. server() hands
            // them back to NudgeCheck.open in that same order.
            e.putString("authIv", sealed[0]).putString("auth", sealed[1]);
        }
        e.apply();
    }

    static JSONObject server(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Yields null whenever open returns null or the opened text does not parse as JSON.
        String raw = NudgeCheck.open(p.getString("authIv", null), p.getString("auth", null));
        if (raw == null) return null;
        try { return new JSONObject(raw); } catch (Exception e) { return null; }
    }

    /** Logs the line and keeps it as the last note. */
    static void note(Context ctx, String line) {
        Log.i(TAG, line);
        // Only the latest line is kept, because each call overwrites lastNote.
        prefs(ctx).edit().putString("lastNote", line).apply();
    }

    static boolean hasFine(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasBackground(Context ctx) {
        // Android before Q has no separate background-location permission, so fine location counts
        // as enough there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? hasFine(ctx)
                : ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // --- geofences ------------------------------------------------------------

    /** Slots below NEAR_SLOT are entry alerts; slots from NEAR_SLOT on are the wider approach alerts. */
    private static PendingIntent alertIntent(Context ctx, int slot, String id, int flags) {
        // PendingIntent identity ignores extras, so every slot needs its own request code
        // (REQUEST_BASE + slot) to keep the alerts apart.
        Intent intent = new Intent(ctx, GymReminderReceiver.class).setAction(actionEnter(ctx));
        if (id != null) intent.putExtra("gym", id);
        if (slot >= NEAR_SLOT) intent.putExtra("near", true);
        // On Android 12+ the intent must be mutable so LocationManager can add the "entering"
        // extra that onAlert reads.
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getBroadcast(ctx, REQUEST_BASE + slot, intent, flags | mutable);
    }

    static void unregister(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Walks all 40 slots. FLAG_NO_CREATE returns null for slots never created, so only
        // existing alerts are removed and cancelled. A cancelled intent is not found by the next
        // lookup.
        for (int i = 0; i < 2 * NEAR_SLOT; i++) {
            PendingIntent pi = alertIntent(ctx, i, null, PendingIntent.FLAG_NO_CREATE);
            if (pi == null) continue;
            try { if (lm != null) lm.removeProximityAlert(pi); } catch (Exception ignored) {}
            pi.cancel();
        }
        prefs(ctx).edit().putInt("watching", 0).apply();
    }

    static int register(Context ctx) {
        // Always clears first, so gyms that were removed or switched off lose their alerts even
        // when the early return below leaves nothing registered.
        unregister(ctx);
        JSONObject config = config(ctx);
        if (config == null || !config.optBoolean("on", false) || !hasFine(ctx)) return 0;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return 0;
        JSONArray gyms = config.optJSONArray("gyms");
        int watching = 0;
        // The slot is the gym's position in the array, not a running count. Skipped gyms still use
        // up their index, and gyms after the 20th are never watched.
        for (int i = 0; gyms != null && i < gyms.length() && i < MAX_GYMS; i++) {
            JSONObject g = gyms.optJSONObject(i);
            if (g == null || g.optBoolean("off", false)) continue;
            double lat = g.optDouble("lat", Double.NaN);
            double lng = g.optDouble("lng", Double.NaN);
            // Radius is clamped to 50–500 m with a default of 100. For example, 800 becomes 500,
            // 30 becomes 50, and a missing value becomes 100.
            float radius = (float) Math.max(50, Math.min(500, g.optDouble("radius", 100)));
            if (!GymReminderRules.validPlace(lat, lng)) continue;
            try {
                // An expiration of -1 means the alert never expires. The second alert below uses
                // the wider approach radius and carries the near flag.
                lm.addProximityAlert(lat, lng, radius, -1L, alertIntent(ctx, i, g.optString("id", ""), PendingIntent.FLAG_UPDATE_CURRENT));
                lm.addProximityAlert(lat, lng, (float) GymReminderRules.approachOf(radius), -1L,
                        alertIntent(ctx, i + NEAR_SLOT, g.optString("id", ""), PendingIntent.FLAG_UPDATE_CURRENT));
                watching++;
            } catch (SecurityException se) {
                break;
            } catch (IllegalArgumentException ignored) {
            }
        }
        // watching counts gyms, not alerts; each counted gym has two alerts.
        prefs(ctx).edit().putInt("watching", watching)
                // Entering alerts that arrive within ARM_GRACE_MS of this moment are ignored.
                .putLong("armedAt", System.currentTimeMillis()).apply();
        return watching;
    }

    static int watching(Context ctx) {
        return prefs(ctx).getInt("watching", 0);
    }

    /** Decides what a fired proximity alert means, then acts. */
    static void onAlert(Context ctx, Intent intent) {
        // Exits only matter for the entry ring. Leaving the approach ring is ignored.
        if (!intent.getBooleanExtra("entering", false)) {
            if (!intent.getBooleanExtra("near", false)) {
                leave(ctx, intent.getStringExtra("gym"), System.currentTimeMillis());
            }
            return;
        }
        long armedAt = prefs(ctx).getLong("armedAt", 0);
        // Example: if armedAt was 60 s ago, 60 000 < 90 000 and the alert is dropped; at 120 s it
        // is handled. An armedAt of 0, meaning never registered, gives no grace.
        if (System.currentTimeMillis() - armedAt < ARM_GRACE_MS) return;
        if (intent.getBooleanExtra("near", false)) {
            startCheck(ctx, intent.getStringExtra("gym"), Calendar.getInstance());
        } else {
            arrive(ctx, intent.getStringExtra("gym"), Calendar.getInstance());
        }
    }

    // --- left the gym early? --------------------------------------------------

    static String actionLeft(Context ctx) { return ctx.getPackageName() + ".GYM_LEFT"; }

    /** Asks whether the workout ended, when GymReminderRules.asksOnLeave allows it. */
    static void leave(Context ctx, String gymId, long leftAt) {
        JSONObject config = config(ctx);
        JSONObject status = status(ctx);
        boolean asked = GymReminderRules.asksOnLeave(
                config != null && config.optBoolean("on", false),
                status.optBoolean("leaveGym", false),
                status.optLong("activeSince", 0), leftAt);
        if (!asked) {
            note(ctx, "left " + gymId + ": not asked");
            return;
        }
        // The previous answer is cleared so takeLeftAnswer cannot return the answer to an earlier
        // question.
        prefs(ctx).edit().putLong("leftAt", leftAt).remove("leftAnswer").apply();
        note(ctx, "left " + gymId + ": asked");
        // The plugin is told before the notification checks, so it learns of the exit even when
        // notifications are disabled.
        GymReminderPlugin.leftNow(leftAt);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications disabled the question is still recorded in leftAt, just not shown.
        if (nm == null || !nm.areNotificationsEnabled()) return;
        // The channel is created only when missing. An existing channel keeps its old name even if
        // status "channel" has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            String channel = status.optString("channel", "");
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    channel.isEmpty() ? "Gym reminder" : channel, NotificationManager.IMPORTANCE_DEFAULT));
        }
        String title = status.optString("leftTitle", "");
        String body = status.optString("leftBody", "");
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_ID) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_dumbbell)
                .setContentTitle(title.isEmpty() ? "Looks like you left the gym" : title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(leftAt)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(leftIntent(ctx, "", 0));
        String finish = status.optString("leftFinish", "");
        String keep = status.optString("leftKeep", "");
        b.addAction(new Notification.Action.Builder(null, finish.isEmpty() ? "Finish now" : finish,
                leftIntent(ctx, "finish", 1)).build());
        b.addAction(new Notification.Action.Builder(null, keep.isEmpty() ? "Keep going" : keep,
                leftIntent(ctx, "keep", 2)).build());
        try { nm.notify(LEFT_NOTIFICATION_ID, b.build()); } catch (Exception ignored) {}
    }

    private static PendingIntent leftIntent(Context ctx, String answer, int slot) {
        // The flags bring an existing MainActivity to the top instead of stacking a new copy.
        Intent intent = new Intent(ctx, MainActivity.class).setAction(actionLeft(ctx)).putExtra("answer", answer);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, 30010 + slot, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Stores the answer ("finish", "keep" or "") and dismisses the question. */
    static void answerLeft(Context ctx, String answer) {
        // A null answer is stored as "".
        prefs(ctx).edit().putString("leftAnswer", answer == null ? "" : answer).apply();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(LEFT_NOTIFICATION_ID);
    }

    static long leftAt(Context ctx) { return prefs(ctx).getLong("leftAt", 0); }

    /** Consumes the answer: it is read exactly once. */
    static String takeLeftAnswer(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Returns "" when no answer is stored. Because of the removal, a second call also returns
        // "".
        String answer = p.getString("leftAnswer", "");
        p.edit().remove("leftAnswer").apply();
        return answer;
    }

    // --- the decision ---------------------------------------------------------

    static String skipNow(Context ctx, Calendar now) {
        // Returns null when nothing blocks the reminder, otherwise a reason string. A missing
        // config gives "off". The gym count passed on is the full array length, including gyms
        // marked off.
        JSONObject config = config(ctx);
        if (config == null) return "off";
        JSONObject status = status(ctx);
        JSONObject window = config.optJSONObject("window");
        JSONArray gyms = config.optJSONArray("gyms");
        return GymReminderRules.skipReason(
                config.optBoolean("on", false),
                gyms == null ? 0 : gyms.length(),
                window == null ? null : window.optString("from", null),
                window == null ? null : window.optString("to", null),
                status.optString("trainedOn", ""),
                status.optString("quietOn", ""),
                status.optLong("activeSince", 0),
                prefs(ctx).getString("lastFired", ""),
                now);
    }

    /** Books a foreground check near a gym — never a notification by itself. */
    static void startCheck(Context ctx, String gymId, Calendar now) {
        String skip = skipNow(ctx, now);
        if (skip != null) {
            note(ctx, "near " + gymId + ": no check (" + skip + ")");
            return;
        }
        SharedPreferences p = prefs(ctx);
        String day = GymReminderRules.isoOf(now);
        // The counter restarts on a new day. For example, scanDay from yesterday with scans at 2
        // gives 0 today.
        int scans = day.equals(p.getString("scanDay", "")) ? p.getInt("scans", 0) : 0;
        if (!GymReminderRules.mayScan(p.getString("scanDay", ""), scans, day)) {
            note(ctx, "near " + gymId + ": no check (3 today)");
            return;
        }
        String path = launchCheck(ctx);
        if (path == null) {
            note(ctx, "near " + gymId + ": check refused (background start not allowed)");
            return;
        }
        // The count rises only after a launch path succeeded, so refused starts do not use up the
        // day's checks.
        p.edit().putString("scanDay", day).putInt("scans", scans + 1).apply();
        note(ctx, "near " + gymId + ": check started (" + path + ")");
    }

    /** Runs the scan service. Returns which path was taken, or null when Android refused both. */
    static String launchCheck(Context ctx) {
        // The direct start is tried first on every version. Before Android 12 a refusal gives null
        // with no fallback.
        if (startScan(ctx)) return "direct";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        // On Android 12+ a refused direct start falls back to an exact alarm that
        // delivers the check broadcast.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Without exact-alarm permission there is no fallback. A SecurityException from the alarm
        // call below is also turned into null.
        if (am == null || !am.canScheduleExactAlarms()) return null;
        // Request code REQUEST_BASE + 40 lies past the 40 alert slots. Reusing one PendingIntent
        // means a new booking replaces a still-pending one instead of adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQUEST_BASE + 40,
                new Intent(ctx, GymReminderReceiver.class).setAction(actionCheck(ctx)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pi);
            return "alarm";
        } catch (SecurityException se) {
            return null;
        }
    }

    /**
     * Whether an automatic gym check can be started right away: always before Android 12,
     * otherwise when battery optimizations are ignored or exact alarms are allowed.
     */
    static boolean quickCheckAllowed(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) return true;
        // The exact alarm is what launchCheck falls back to.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * Returns true as soon as the start call did not throw. That says nothing about whether the
     * scan itself ran or finished.
     */
    static boolean startScan(Context ctx) {
        try {
            Intent intent = new Intent(ctx, GymScanService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
            return true;
        } catch (Exception e) {
            // Name the exception so a log tells "Android refused the background start"
            // apart from the service failing before the phone could tell.
            Log.i(TAG, "check: start refused (" + e.getClass().getSimpleName() + ")");
            return false;
        }
    }

    /** Posts the gym reminder unless today is skipped or already trained on another device. */
    static synchronized boolean arrive(Context ctx, String gymId, Calendar now) {
        JSONObject config = config(ctx);
        if (config == null) return false;
        JSONObject status = status(ctx);
        JSONArray gyms = config.optJSONArray("gyms");
        SharedPreferences p = prefs(ctx);
        String skip = skipNow(ctx, now);
        if (skip != null) {
            note(ctx, "at " + gymId + ": quiet (" + skip + ")");
            return false;
        }
        String day = GymReminderRules.isoOf(now);
        // Stay quiet when the server already has a workout for today.
        if (trainedElsewhere(ctx, day)) {
            // Records today as trained in a freshly read status, so later skipNow calls skip
            // today. A failed write is ignored.
            try { saveStatus(ctx, status(ctx).put("trainedOn", day)); } catch (Exception ignored) {}
            note(ctx, "at " + gymId + ": quiet (trained on another device)");
            return false;
        }
        JSONObject found = null;
        // The loop does not break, so when ids repeat the last matching gym wins.
        for (int i = 0; gyms != null && i < gyms.length(); i++) {
            JSONObject g = gyms.optJSONObject(i);
            if (g != null && g.optString("id", "").equals(gymId)) found = g;
        }
        // A gym's own text wins over the general body.
        String text = found != null && !found.optString("text", "").trim().isEmpty()
                ? found.optString("text") : status.optString("body", "");
        boolean posted = post(ctx,
                status.optString("title", "").isEmpty() ? "Gym spotted" : status.optString("title", ""),
                text.isEmpty() ? "Ready for your workout? 💪" : text,
                status.optString("channel", ""),
                status.optString("channelId", ""));
        if (posted) {
            // lastFired is stored only after a successful post, so a failed post leaves today open
            // for another try.
            p.edit().putString("lastFired", GymReminderRules.isoOf(now)).apply();
            note(ctx, "at " + gymId + ": posted");
        }
        return posted;
    }

    /**
     * Treats the phone as online only when the active network claims internet capability. Any
     * exception reads as offline.
     */
    private static boolean online(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the server whether `day` is already done, on a detached single thread with a
     * hard deadline. No answer (offline, timeout, error) reads as "not trained elsewhere".
     */
    static boolean trainedElsewhere(Context ctx, String day) {
        JSONObject server = server(ctx);
        // Trailing slashes are stripped so the path is not doubled. A base ending in "//" loses
        // both before "/api/nudge-check" is appended.
        String base = server == null ? "" : server.optString("server", "").replaceAll("/+$", "");
        if (base.isEmpty()) return false;
        if (!online(ctx)) {
            note(ctx, "server check skipped (offline)");
            return false;
        }
        JSONObject headers = server.optJSONObject("headers");
        // A new executor is made per call and shut down in the finally below. Its daemon thread
        // cannot keep the process alive if a request hangs.
        ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "opengym-gym-check");
            t.setDaemon(true);
            return t;
        });
        long started = System.currentTimeMillis();
        Future<Boolean> future = executor.submit(() -> {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(base + "/api/nudge-check?date=" + URLEncoder.encode(day, "UTF-8")).openConnection();
            try {
                connection.setConnectTimeout((int) SERVER_CHECK_MS);
                connection.setReadTimeout((int) SERVER_CHECK_MS);
                // Redirects are not followed, so a 3xx response is not 200 and reads as not
                // trained.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                if (headers != null) {
                    for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                        String name = it.next();
                        connection.setRequestProperty(name, headers.optString(name));
                    }
                }
                if (connection.getResponseCode() != 200) return false;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = in.read(buf)) > 0 && out.size() < 8192) out.write(buf, 0, n);
                }
                JSONObject body = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                // The server must echo the same date and send done as JSON true. A string "true"
                // or the number 1 does not count.
                return day.equals(body.optString("date", null)) && Boolean.TRUE.equals(body.opt("done"));
            } finally {
                connection.disconnect();
            }
        });
        try {
            // Waits at most SERVER_CHECK_MS overall, even though connect and read could each take
            // that long. Timeouts, task failures wrapped in ExecutionException and interrupts all
            // land in the catch below.
            boolean done = future.get(SERVER_CHECK_MS, TimeUnit.MILLISECONDS);
            note(ctx, "server check: " + (done ? "done" : "not done") + " in "
                    + (System.currentTimeMillis() - started) + " ms");
            return done;
        } catch (Exception e) {
            // cancel(true) interrupts the worker thread, and shutdownNow in finally interrupts it
            // again.
            future.cancel(true);
            note(ctx, "server check: no answer (" + e.getClass().getSimpleName() + ") after "
                    + (System.currentTimeMillis() - started) + " ms");
            return false;
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Returns false when notifications are disabled or notify throws. label only names the default
     * channel when that channel is created.
     */
    static boolean post(Context ctx, String title, String body, String label, String channelId) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        // A chosen sound lives in its own channel: use that channel when it exists,
        // otherwise the default one.
        String channel = channelId;
        // The chosen channel is used only on Android O+, only when ReminderSounds.ofKind accepts
        // it as a gym channel, and only when it already exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !ReminderSounds.ofKind(channel, "gym")
                || nm.getNotificationChannel(channel) == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        label.isEmpty() ? "Gym reminder" : label, NotificationManager.IMPORTANCE_DEFAULT));
            }
            channel = CHANNEL_ID;
        }
        Intent intent = new Intent(ctx, MainActivity.class).setAction(actionOpen(ctx));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Uses NOTIFICATION_ID as the request code. FLAG_UPDATE_CURRENT reuses the same tap intent
        // on each post.
        PendingIntent tap = PendingIntent.getActivity(ctx, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channel) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_dumbbell)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(tap);
        try {
            // Reusing NOTIFICATION_ID replaces an earlier reminder that is still shown instead of
            // adding a second one.
            nm.notify(NOTIFICATION_ID, b.build());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
