package ch.zalledor.opengym;

import android.app.Activity;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Flips the system bar icons to match a theme switch, and applies the native accent
 * theme chosen in the web layer.
 */
@CapacitorPlugin(name = "BarIcons")
public class BarIconsPlugin extends Plugin {

    /**
     * Sets light or dark bar icons on Android 15 (API 35) and up; elsewhere it only
     * resolves. Styling has to run on the UI thread, and plugin calls arrive elsewhere.
     */
    @PluginMethod
    public void setStyle(PluginCall call) {
        // getBoolean can yield null. Boolean.TRUE.equals treats that as false, so the value cannot
        // throw on unboxing.
        boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        Activity activity = getActivity();
        // Below API 35, or with no activity, nothing changes and the call still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && activity != null) {
            activity.runOnUiThread(() -> {
                Window window = activity.getWindow();
                WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
                controller.setAppearanceLightStatusBars(light);
                controller.setAppearanceLightNavigationBars(light);
                // Resolved only after the controller has been updated on the UI thread, so the
                // caller's promise settles after the change.
                call.resolve();
            });
            return;
        }
        call.resolve();
    }

    /**
     * Saves a known accent and applies its theme to the running activity. Unknown values
     * are ignored, but the call still resolves.
     */
    @PluginMethod
    public void setAccent(PluginCall call) {
        String accent = call.getString("accent", null);
        Activity activity = getActivity();
        // An unknown or null accent is neither saved nor applied, so the last valid choice stays
        // in preferences.
        if (accent != null && AccentTheme.presetFor(accent) >= 0 && activity != null) {
            AccentTheme.save(activity, accent);
            activity.runOnUiThread(() -> {
                // applyStyle touches the activity's theme, so it runs on the UI thread. The call
                // resolves only after that.
                AccentTheme.apply(activity);
                call.resolve();
            });
            return;
        }
        call.resolve();
    }
}
