package ch.zalledor.opengym;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * Bridges the Android workout notification to the webview. {@code drain} hands queued button
 * events to the front, which acknowledges them with {@code ack}.
 */
@CapacitorPlugin(name = "LiveActivity")
public class LiveActivityPlugin extends Plugin {

    private static LiveActivityPlugin instance;

    @Override
    public void load() {
        // Only the most recently loaded plugin is kept, and it is never cleared here, so
        // eventQueued reaches whichever one loaded last.
        instance = this;
        super.load();
    }

    /** A tap was queued: hint an attached front to drain. */
    static void eventQueued() {
        // Read once into a local so that the null check and the call see the same instance.
        LiveActivityPlugin p = instance;
        // The event carries no payload. The front must still call drain to get the queued taps.
        if (p != null) p.notifyListeners("liveActivityEvent", new JSObject());
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("supported", true);
        Context ctx = getContext();
        r.put("allowed", ctx != null && WorkoutNotification.allowed(ctx));
        call.resolve(r);
    }

    /** Shows or updates the ongoing notification from the front's resolved card and state. */
    @PluginMethod
    public void update(PluginCall call) {
        Context ctx = getContext();
        String attrs = call.getString("attributes");
        String state = call.getString("state");
        if (ctx == null || WorkoutCard.parse(attrs) == null || WorkoutCard.parse(state) == null) {
            call.reject("attributes and state are required");
            return;
        }
        JSArray seenJson = call.getArray("seen");
        Set<String> seen = null;
        // A missing "seen" array stays null, which is different from an empty set. Non-string
        // entries become "".
        if (seenJson != null) {
            seen = new HashSet<>();
            for (int i = 0; i < seenJson.length(); i++) seen.add(seenJson.optString(i, ""));
        }
        // Not saved while events the front hasn't seen are waiting; the front is told it is stale.
        if (!WorkoutNotification.saveUnlessUnseen(ctx, attrs, state, seen)) {
            JSObject busy = new JSObject();
            busy.put("shown", WorkoutNotification.allowed(ctx));
            busy.put("stale", true);
            call.resolve(busy);
            return;
        }
        // Reached only after the save succeeded. The stale path above skips the refresh.
        WorkoutNotification.refresh(ctx.getApplicationContext());
        JSObject r = new JSObject();
        r.put("shown", WorkoutNotification.allowed(ctx));
        call.resolve(r);
    }

    @PluginMethod
    public void end(PluginCall call) {
        Context ctx = getContext();
        if (ctx != null) WorkoutNotification.clear(ctx.getApplicationContext());
        call.resolve();
    }

    /** Pending button events; the front acks the ids it persisted. */
    @PluginMethod
    public void drain(PluginCall call) {
        Context ctx = getContext();
        JSObject r = new JSObject();
        r.put("events", ctx == null ? new JSArray() : WorkoutNotification.events(ctx));
        call.resolve(r);
    }

    @PluginMethod
    public void ack(PluginCall call) {
        Context ctx = getContext();
        JSArray ids = call.getArray("ids");
        if (ctx != null && ids != null) {
            Set<String> set = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                // Blank and non-string ids are dropped before acking. The call resolves even
                // without a context or ids, so ack never rejects.
                String id = ids.optString(i, "");
                if (!id.isEmpty()) set.add(id);
            }
            WorkoutNotification.ack(ctx, set);
        }
        call.resolve();
    }
}
