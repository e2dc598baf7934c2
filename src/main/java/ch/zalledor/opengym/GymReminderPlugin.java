package ch.zalledor.opengym;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Gym reminder — native bridge, Android side.
 *
 * The web layer owns the UI. This plugin owns the work: runtime permissions,
 * arming the fence, and handing the page a position on demand.
 *
 * Contents:
 *  - load()/handleOnNewIntent() → react to the "open" and "left" notification intents
 *  - left()                     → hand the pending exit answer to the page
 *  - configure()                → save config, register all gym fences
 *  - status()                   → store the page's current state and texts
 *  - server()                   → store the server address and headers
 *  - get()                      → return saved config + permission state
 *  - permission()               → return permission state
 *  - requestForeground()        → prompt for fine/coarse location
 *  - requestBackground()        → prompt for "Allow all the time"
 *  - openSettings()             → deep-link to this app's settings screen
 *  - currentPosition()          → one fix while the page is open
 */
@CapacitorPlugin(
    name = "GymReminder",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        ),
        @Permission(
            alias = "background",
            strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }
        )
    }
)
public class GymReminderPlugin extends Plugin {

    // The plugin instance currently alive (per process).
    private static WeakReference<GymReminderPlugin> running = new WeakReference<>(null);

    @Override
    public void load() {
        // Static so that leftNow, which has no instance, can reach the plugin. Weak so that this
        // reference alone does not keep an old plugin alive.
        running = new WeakReference<>(this);
        Intent intent = getActivity() == null ? null : getActivity().getIntent();
        if (intent == null) return;
        String action = intent.getAction();
        // The intent's action may be null, so it is only ever the argument of equals.
        if (GymReminder.actionOpen(getContext()).equals(action)) {
            // Keep the deep link from firing again on every resume.
            intent.setAction(Intent.ACTION_MAIN);
            // Retained, so a listener added after load still receives it.
            notifyListeners("open", new JSObject(), true);
        }
        // An answer tapped on the exit notice while the app was not running.
        if (GymReminder.actionLeft(getContext()).equals(intent.getAction())) {
            // Only stored here, not pushed. The page collects it through left().
            GymReminder.answerLeft(getContext(), intent.getStringExtra("answer"));
            // Reset like open above, so the answer is not stored again on the next load.
            intent.setAction(Intent.ACTION_MAIN);
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (intent == null) return;
        if (GymReminder.actionOpen(getContext()).equals(intent.getAction())) {
            notifyListeners("open", new JSObject(), true);
        }
        if (GymReminder.actionLeft(getContext()).equals(intent.getAction())) {
            GymReminder.answerLeft(getContext(), intent.getStringExtra("answer"));
            // A running plugin pushes the answer at once, unlike the cold start in load().
            tellLeft();
        }
    }

    // Tell the live plugin, if one is alive, about the exit. Without one, the
    // answer waits in the store for the next open.
    static void leftNow(long now) {
        GymReminderPlugin plugin = running.get();
        if (plugin != null) plugin.tellLeft();
    }

    private void tellLeft() {
        JSObject out = new JSObject();
        out.put("at", GymReminder.leftAt(getContext()));
        out.put("answer", GymReminder.takeLeftAnswer(getContext()));
        // retained: a page that registers its listener later still gets the answer
        notifyListeners("left", out, true);
    }


    /** The web layer asks for the pending exit answer. */
    @PluginMethod
    public void left(PluginCall call) {
        JSObject out = new JSObject();
        out.put("at", GymReminder.leftAt(getContext()));
        out.put("answer", GymReminder.takeLeftAnswer(getContext()));
        call.resolve(out);
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private JSObject permissions() {
        Context ctx = getContext();
        boolean fine = GymReminder.hasFine(ctx);
        JSObject out = new JSObject();

        // Location is "prompt" until it has been denied, so a fresh install
        // shows a Grant button rather than a denial.
        PermissionState location = getPermissionState("location");
        // Granted is judged by hasFine alone, so coarse-only access reports "prompt" or "denied".
        out.put("location", fine
                ? "granted"
                : (location == PermissionState.DENIED ? "denied" : "prompt"));

        if (GymReminder.hasBackground(ctx)) {
            out.put("background", "granted");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && getPermissionState("background") == PermissionState.DENIED && fine) {
            // Background only counts as denied once foreground is in hand.
            out.put("background", "denied");
        } else {
            out.put("background", "prompt");
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notifications = nm != null && nm.areNotificationsEnabled();
        // A missing NotificationManager reports "denied".
        out.put("notifications", notifications ? "granted" : "denied");
        // The quick check is reported alongside the permissions.
        out.put("quick", GymReminder.quickCheckAllowed(ctx) ? "granted" : "off");
        return out;
    }

    // ── config + registration ───────────────────────────────────────────────

    @PluginMethod
    public void configure(PluginCall call) {
        JSObject cfg = call.getObject("config");
        if (cfg == null) {
            call.reject("config is required");
            return;
        }
        GymReminder.saveConfig(getContext(), cfg);
        int placed = GymReminder.register(getContext());
        JSObject out = new JSObject();
        out.put("watching", placed);
        out.put("permission", permissions());
        call.resolve(out);
    }

    /**
     * Store the page's current state and the texts the native side shows
     * when the app is not in front.
     */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject s = new JSObject();
        // An omitted field is stored as "", 0 or false rather than left out.
        s.put("trainedOn", call.getString("trainedOn", ""));
        s.put("quietOn", call.getString("quietOn", ""));
        // A whole JS number arrives as a Long (getDouble would miss it); optLong takes any number
        // and drops a fraction. 0 stands for no active session, because the rules only count
        // activeSince > 0.
        s.put("activeSince", call.getData().optLong("activeSince", 0));
        s.put("title", call.getString("title", ""));
        s.put("body", call.getString("body", ""));
        s.put("channel", call.getString("channel", ""));
        s.put("channelId", call.getString("channelId", ""));
        s.put("scan", call.getString("scan", ""));
        // the exit prompt rides the same cache
        s.put("leaveGym", Boolean.TRUE.equals(call.getBoolean("leaveGym", false)));
        s.put("leftTitle", call.getString("leftTitle", ""));
        s.put("leftBody", call.getString("leftBody", ""));
        s.put("leftFinish", call.getString("leftFinish", ""));
        s.put("leftKeep", call.getString("leftKeep", ""));
        GymReminder.saveStatus(getContext(), s);
        call.resolve();
    }

    /**
     * Where to fetch from, with the headers to send. An empty server clears
     * the stored one.
     */
    @PluginMethod
    public void server(PluginCall call) {
        String url = call.getString("server", "");
        JSONObject o = null;
        if (url != null && !url.isEmpty()) {
            o = new JSONObject();
            try {
                o.put("server", url);
                JSObject headers = call.getObject("headers");
                o.put("headers", headers != null ? headers : new JSONObject());
            } catch (Exception e) {
                o = null;
            }
        }
        GymReminder.saveServer(getContext(), o);
        call.resolve();
    }

    @PluginMethod
    public void get(PluginCall call) {
        Context ctx = getContext();
        // Re-register a lost registration the next time the page looks.
        JSONObject cfg = GymReminder.config(ctx);
        // Re-registers only when the config is on, nothing is watched and fine location is held.
        if (cfg != null && cfg.optBoolean("on", false)
                && GymReminder.watching(ctx) == 0 && GymReminder.hasFine(ctx)) {
            GymReminder.register(ctx);
        }
        JSObject out = new JSObject();
        if (cfg != null) {
            // A config that fails to convert is simply left out of the result.
            try { out.put("config", JSObject.fromJSONObject(cfg)); } catch (Exception ignore) {}
        }
        out.put("permission", permissions());
        // Read after the possible register above, so the count reflects it.
        out.put("watching", GymReminder.watching(ctx));
        call.resolve(out);
    }

    @PluginMethod
    public void permission(PluginCall call) {
        call.resolve(permissions());
    }

    // ── runtime permission prompts ──────────────────────────────────────────

    @PluginMethod
    public void requestForeground(PluginCall call) {
        if (GymReminder.hasFine(getContext())) {
            call.resolve(permissions());
            return;
        }
        requestPermissionForAlias("location", call, "afterPermission");
    }

    @PluginMethod
    public void requestBackground(PluginCall call) {
        // Background location can only be asked for once foreground is
        // granted, so foreground is asked first when missing.
        Context ctx = getContext();
        // Below API 29, foreground location already covers background use, so there is nothing to
        // ask.
        if (GymReminder.hasBackground(ctx) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.resolve(permissions());
            return;
        }
        if (!GymReminder.hasFine(ctx)) {
            requestPermissionForAlias("location", call, "afterForegroundForBackground");
            return;
        }
        requestPermissionForAlias("background", call, "afterPermission");
    }

    // Foreground has just been answered — if granted, ask for background too.
    @PermissionCallback
    private void afterForegroundForBackground(PluginCall call) {
        Context ctx = getContext();
        if (!GymReminder.hasFine(ctx)) {
            // Still denied: nothing to chain into.
            call.resolve(permissions());
            return;
        }
        requestPermissionForAlias("background", call, "afterPermission");
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // A newly granted location permission is what lets the fence arm.
        GymReminder.register(getContext());
        call.resolve(permissions());
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null)
        );
        // Needed because the plugin context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    /**
     * One fix for the page. Falls back to a last known location younger than
     * ten minutes when no fresh fix arrives within 25 s.
     */
    @PluginMethod
    public void currentPosition(PluginCall call) {
        Context ctx = getContext();
        if (!GymReminder.hasFine(ctx)) {
            call.reject("location not allowed");
            return;
        }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            call.reject("no location service");
            return;
        }
        // First enabled provider, fused first.
        String provider = null;
        // FUSED_PROVIDER exists only from API 31; a null entry is skipped.
        for (String p : new String[] {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? LocationManager.FUSED_PROVIDER : null,
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
        }) {
            if (p != null && lm.getAllProviders().contains(p) && lm.isProviderEnabled(p)) {
                provider = p;
                break;
            }
        }
        if (provider == null) {
            call.reject("location is switched off");
            return;
        }
        // Whichever of fix and timeout comes first answers the call.
        final AtomicBoolean done = new AtomicBoolean(false);
        Handler timeout = new Handler(Looper.getMainLooper());
        Runnable stop = () -> {
            if (done.getAndSet(true)) return;
            Location last = lastKnown(lm);
            // 600_000 ms is ten minutes.
            if (last != null && System.currentTimeMillis() - last.getTime() < 600_000L) {
                answer(call, last);
            } else {
                call.reject("no fix");
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                CancellationSignal cancel = new CancellationSignal();
                lm.getCurrentLocation(provider, cancel, ctx.getMainExecutor(), loc -> {
                    // A null result falls back at once instead of waiting out the 25 s. When the
                    // timer fires later, it finds done already set and returns.
                    if (loc == null) { stop.run(); return; }
                    if (done.getAndSet(true)) return;
                    answer(call, loc);
                });
                // Cancelling drops the pending request before falling back.
                timeout.postDelayed(() -> { cancel.cancel(); stop.run(); }, 25_000L);
            } else {
                LocationListener listener = new LocationListener() {
                    @Override public void onLocationChanged(Location loc) {
                        if (done.getAndSet(true)) return;
                        answer(call, loc);
                    }
                    @Override public void onStatusChanged(String p, int s, Bundle e) {}
                    @Override public void onProviderEnabled(String p) {}
                    @Override public void onProviderDisabled(String p) {}
                };
                lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                // Removing the listener drops the pending request before falling back.
                timeout.postDelayed(() -> { lm.removeUpdates(listener); stop.run(); }, 25_000L);
            }
        } catch (SecurityException e) {
            // Thrown when permission is lost between the check and the request. No timeout has
            // been posted yet, so the call is answered only here.
            call.reject("location not allowed");
        }
    }

    // Newest fix by time over the enabled providers. A SecurityException keeps whatever was found
    // so far, or null.
    private static Location lastKnown(LocationManager lm) {
        Location best = null;
        try {
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException ignored) {}
        return best;
    }

    private static void answer(PluginCall call, Location loc) {
        JSObject out = new JSObject();
        out.put("lat", loc.getLatitude());
        out.put("lng", loc.getLongitude());
        // null, never 0: a caller must be able to tell unknown apart from perfect
        out.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : null);
        call.resolve(out);
    }
}
