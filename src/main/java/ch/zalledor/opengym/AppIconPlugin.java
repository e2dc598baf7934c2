package ch.zalledor.opengym;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Swaps the home-screen launcher icon.
 *
 * Each alternate icon is an activity-alias, exactly one of which is enabled. A change is
 * parked in preferences and applied when the app next leaves the foreground.
 */
@CapacitorPlugin(name = "AppIcon")
public class AppIconPlugin extends Plugin {
    private static final String TAG = "AppIconPlugin";
    private static final String PREFS = "opengym_app_icon";
    private static final String PENDING = "pending";

    @PluginMethod
    public void getIcon(PluginCall call) {
        // Report a change that was chosen but has not been applied yet, so the picker does
        // not snap back before the switch happens.
        String pending = prefs().getString(PENDING, null);

        JSObject result = new JSObject();
        result.put("supported", true);
        // "supported" is always true here.
        result.put("name", pending != null ? pending : current());
        result.put("pending", pending != null);
        call.resolve(result);
    }

    @PluginMethod
    public void setIcon(PluginCall call) {
        // A missing name comes back null, and aliasFor(null) returns null, so the call is
        // rejected. This keeps name.equals below from seeing null.
        String name = call.getString("name");
        if (AppIcons.aliasFor(name) == null) {
            call.reject("unknown icon");
            return;
        }

        // Picking the one already on screen has nothing to wait for.
        boolean later = !name.equals(current());
        if (later) {
            prefs().edit().putString(PENDING, name).apply();
        } else {
            // Choosing the icon already shown drops any earlier pending pick, so the next stop
            // does not switch away from it.
            prefs().edit().remove(PENDING).apply();
        }

        JSObject result = new JSObject();
        result.put("name", name);
        result.put("later", later);
        call.resolve(result);
    }

    /**
     * Applies a pending change once the app leaves the foreground.
     */
    @Override
    protected void handleOnStop() {
        super.handleOnStop();

        String pending = prefs().getString(PENDING, null);
        if (pending == null) return;

        // Consumed first, so a failed switch is not retried on every stop.
        prefs().edit().remove(PENDING).apply();
        apply(pending);
    }

    /**
     * An id that is no longer known is dropped without a switch.
     */
    private void apply(String name) {
        String target = AppIcons.aliasFor(name);
        if (target == null) return;

        PackageManager pm = getContext().getPackageManager();
        try {
            // The target is enabled before the others are disabled, so at no point are all aliases
            // off and the app left with no launcher entry.
            pm.setComponentEnabledSetting(component(target),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            // If a call throws partway, more than one alias can stay enabled. current() then
            // reports the first enabled one in ALIASES order.
            for (String alias : AppIcons.ALIASES) {
                if (alias.equals(target)) continue;
                pm.setComponentEnabledSetting(component(alias),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } catch (RuntimeException e) {
            // No icon switch is worth crashing the app over; the change is lost instead.
            Log.w(TAG, "could not switch the launcher icon", e);
        }
    }

    private String current() {
        PackageManager pm = getContext().getPackageManager();
        boolean[] enabled = new boolean[AppIcons.ALIASES.length];
        for (int i = 0; i < enabled.length; i++) {
            // An alias left at its manifest default reads as DEFAULT, not ENABLED, so it counts as
            // off. With none explicitly enabled, the result is "default".
            int state = pm.getComponentEnabledSetting(component(AppIcons.ALIASES[i]));
            enabled[i] = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        return AppIcons.current(enabled);
    }

    private ComponentName component(String alias) {
        // Aliases are resolved in MainActivity's package, which the ALIASES names must live in.
        return new ComponentName(getContext(), MainActivity.class.getPackage().getName() + "." + alias);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
