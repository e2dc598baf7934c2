/*
 * Starts the app through AppHost under Robolectric and checks startup, the manifest's components
 * and several small plugins that act on the running activity. Where startup must apply a saved
 * value, the test writes SharedPreferences before AppHost.start(). Plugin methods are called
 * through app.call, and each test reads the "data" or "error" object of the answer. Checks read
 * back real Android state: the theme's accent attribute, the requested orientation, component
 * enabled states, system bar appearance bits and the WebView's JavaScript interface.
 */
package ch.zalledor.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.WindowInsetsController;

import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** App start and the small plugins that act on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * This is the same application the activity runs in, so preferences and package manager
     * lookups made here see what the app wrote.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * resolveAttribute with resolveRefs true follows references, so v.data holds the final ARGB
     * int, not a resource id.
     */
    private int accent(MainActivity activity) {
        TypedValue v = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, v, true);
        return v.data;
    }

    @Test
    public void startRegistersEveryPluginAndAppliesSavedAccentAndOrientation() {
        // commit() writes synchronously, so both values are on disk before start() and the
        // activity can apply them while it is created.
        ctx.getSharedPreferences(AccentTheme.PREFS, 0).edit().putString(AccentTheme.KEY, "pink").commit();
        ctx.getSharedPreferences(OrientationPlugin.PREFS, 0).edit().putString(OrientationPlugin.KEY, "landscape").commit();
        AppHost app = AppHost.start();
        // The id is passed as the assertion message, so a failure names the plugin that getPlugin
        // could not find.
        for (String id : new String[] { "AnimationPacks", "AppIcon", "BarIcons", "Channel", "DeviceAuth",
                "GymReminder", "HealthConnect", "Install", "LiveActivity", "NfcTags", "NudgeCheck", "Orientation",
                "Print", "ReminderSound", "RestAlert", "SaveImage", "SpeechCue", "TextScale", "WatchBridge",
                "WidgetBridge", "LocalNotifications" }) {
            assertNotNull(id, app.bridge.getPlugin(id));
        }
        MainActivity activity = app.controller.get();
        // BridgeActivity's own theme must not undo the accent.
        assertEquals(0xFFFF375F, accent(activity));
        // The saved "landscape" is applied as the sensor-driven landscape mode, not a fixed one.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void everyComponentResolves() throws Exception {
        // getReceiverInfo and its siblings throw NameNotFoundException for an undeclared
        // component, so a missing entry fails through the declared exception rather than an
        // assertion.
        PackageManager pm = ctx.getPackageManager();
        for (String r : new String[] { "GymReminderReceiver", "RestAlertReceiver", "WorkoutCardReceiver",
                "WidgetActionReceiver", "OpenGymWidgetProvider" }) {
            assertNotNull(r, pm.getReceiverInfo(new ComponentName(ctx, "ch.zalledor.opengym." + r), 0));
        }
        for (String s : new String[] { "GymScanService", "RestTimerService", "NudgeCheckJob", "WatchListenerService" }) {
            assertNotNull(s, pm.getServiceInfo(new ComponentName(ctx, "ch.zalledor.opengym." + s), 0));
        }
        // MATCH_DISABLED_COMPONENTS is needed because an icon alias can be switched off
        // (IconDefault is after the switch in appIconSwitchesWhenTheAppStops), and a plain lookup
        // would not find it.
        for (String a : AppIcons.ALIASES) {
            assertNotNull(a, pm.getActivityInfo(new ComponentName(ctx, "ch.zalledor.opengym." + a),
                    PackageManager.MATCH_DISABLED_COMPONENTS));
        }
        assertNotNull(pm.getActivityInfo(new ComponentName(ctx, OpenGymWidgetConfigure.class), 0));
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("opengym://stats")).setPackage(ctx.getPackageName());
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(link, 0).activityInfo.name);
    }

    @Test
    public void channelAnswersTheBuild() {
        // Passing null means the call carries no options; the payload comes back nested under
        // "data".
        JSObject a = AppHost.start().call("Channel", "get", null);
        assertEquals("sideload", a.getJSObject("data").getString("channel"));
        assertEquals(Boolean.TRUE, a.getJSObject("data").getBool("backgroundLocation"));
    }

    @Test
    public void animationPacksAreNotOffered() {
        AppHost app = AppHost.start();
        assertEquals(Boolean.FALSE, app.call("AnimationPacks", "available", null).getJSObject("data").getBool("available"));
        assertEquals("none", app.call("AnimationPacks", "status", null).getJSObject("data").getString("state"));
        assertEquals("unavailable", app.call("AnimationPacks", "download", null).getJSObject("error").getString("code"));
        // remove resolves with a top-level "success" flag, unlike the other methods, whose answers
        // sit under "data" or "error".
        assertEquals(Boolean.TRUE, app.call("AnimationPacks", "remove", null).getBool("success"));
        assertEquals("unavailable", app.call("AnimationPacks", "localPath", null).getJSObject("error").getString("code"));
    }

    @Test
    public void appIconSwitchesWhenTheAppStops() {
        AppHost app = AppHost.start();
        // An unknown name is rejected with this message and changes nothing, so the later getIcon
        // still reflects only the "neon" request.
        assertEquals("unknown icon", app.call("AppIcon", "setIcon", new JSObject().put("name", "gold"))
                .getJSObject("error").getString("message"));
        // A known name is not applied at once: the answer sets "later", and getIcon reports it as
        // pending until the activity stops.
        JSObject set = app.call("AppIcon", "setIcon", new JSObject().put("name", "neon")).getJSObject("data");
        assertEquals(Boolean.TRUE, set.getBool("later"));
        assertEquals(Boolean.TRUE, app.call("AppIcon", "getIcon", null).getJSObject("data").getBool("pending"));
        // Driving onPause and onStop is what performs the pending swap: IconNeon gets enabled and
        // IconDefault disabled.
        app.controller.pause().stop();
        PackageManager pm = ctx.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(ctx, "ch.zalledor.opengym.IconNeon")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(ctx, "ch.zalledor.opengym.IconDefault")));
        JSObject now = app.call("AppIcon", "getIcon", null).getJSObject("data");
        assertEquals("neon", now.getString("name"));
        assertEquals(Boolean.FALSE, now.getBool("pending"));
    }

    @Test
    public void barIconsFollowTheStyle() {
        AppHost app = AppHost.start();
        WindowInsetsController bars = app.controller.get().getWindow().getInsetsController();
        app.call("BarIcons", "setStyle", new JSObject().put("light", true));
        // Only the light-status-bar bit is checked: light true sets it, and light false clears it
        // without the test relying on other appearance bits.
        assertTrue((bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);
        app.call("BarIcons", "setStyle", new JSObject().put("light", false));
        assertEquals(0, bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Test
    public void barIconsAccentIsSavedAndApplied() {
        AppHost app = AppHost.start();
        // The accent takes effect on the running activity's theme right away, and it is saved
        // under the same key that startup reads in the first test.
        app.call("BarIcons", "setAccent", new JSObject().put("accent", "sky"));
        assertEquals(0xFF0A84FF, accent(app.controller.get()));
        // An unknown accent leaves the saved one.
        app.call("BarIcons", "setAccent", new JSObject().put("accent", "mauve"));
        assertEquals("sky", ctx.getSharedPreferences(AccentTheme.PREFS, 0).getString(AccentTheme.KEY, null));
    }

    @Test
    public void orientationLockIsAppliedAndKept() {
        AppHost app = AppHost.start();
        // The lock is applied to the activity and saved under the key that startup restores, as
        // the first test shows for "landscape".
        app.call("Orientation", "lock", new JSObject().put("mode", "portrait"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, app.controller.get().getRequestedOrientation());
        assertEquals("portrait", ctx.getSharedPreferences(OrientationPlugin.PREFS, 0).getString(OrientationPlugin.KEY, null));
    }

    @Test
    public void textScaleIsReadThroughTheWebView() throws Exception {
        // The font scale is set before start so that the interface object reads 1.3.
        RuntimeEnvironment.setFontScale(1.3f);
        AppHost app = AppHost.start();
        // The object is reached through reflection because its class is not named here; scale()
        // reports the system font scale while text zoom stays at 100, so the scale reaches the
        // page only through this interface.
        Object js = ((ShadowWebView) shadowOf(app.bridge.getWebView())).getJavascriptInterface("OpenGymText");
        assertEquals(1.3f, (float) js.getClass().getMethod("scale").invoke(js), 0.001f);
        assertEquals(100, app.bridge.getWebView().getSettings().getTextZoom());
    }
}
