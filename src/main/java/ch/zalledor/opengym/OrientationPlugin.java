package ch.zalledor.opengym;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Locks the screen to portrait or landscape, or leaves it unspecified ("auto").
 * The chosen mode is stored so it can be reapplied later.
 */
@CapacitorPlugin(name = "Orientation")
public class OrientationPlugin extends Plugin {

    static final String PREFS = "opengym_orientation";
    static final String KEY = "mode";

    /** The one place the mode becomes the platform's number. */
    static int requested(String mode) {
        // The sensor variants still allow the upside-down turn of the chosen orientation.
        if ("portrait".equals(mode)) return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        if ("landscape".equals(mode)) return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        // "auto", null and any unknown text all mean unspecified.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /** Reapplies the saved mode to the activity. */
    static void applySaved(Activity activity) {
        if (activity == null) return;
        SharedPreferences memory = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Nothing saved counts as "auto".
        activity.setRequestedOrientation(requested(memory.getString(KEY, "auto")));
    }

    @PluginMethod
    public void lock(PluginCall call) {
        String mode = call.getString("mode", "auto");
        Activity activity = getActivity();
        // Without an activity nothing is saved or applied, but the call still resolves.
        if (activity == null) {
            call.resolve();
            return;
        }
        // The raw mode is saved, so applySaved maps it through requested() the same way.
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putString(KEY, mode).apply();
        // The orientation is set on the UI thread.
        activity.runOnUiThread(() -> {
            activity.setRequestedOrientation(requested(mode));
            // The call resolves only after the orientation has been requested.
            call.resolve();
        });
    }
}
