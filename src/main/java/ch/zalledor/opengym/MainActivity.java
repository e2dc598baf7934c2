package ch.zalledor.opengym;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

/**
 * The app's one activity: Capacitor's bridge with every plugin of the app registered.
 * Launch and new intents reach the plugins as BridgeActivity hands them on.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Capacitor loads only the npm plugins by itself; the app's own ones are registered here.
        registerPlugin(AnimationPacksPlugin.class);
        registerPlugin(AppIconPlugin.class);
        registerPlugin(BarIconsPlugin.class);
        registerPlugin(ChannelPlugin.class);
        registerPlugin(DeviceAuthPlugin.class);
        registerPlugin(GymReminderPlugin.class);
        registerPlugin(HealthConnectPlugin.class);
        registerPlugin(LiveActivityPlugin.class);
        registerPlugin(NfcTagsPlugin.class);
        registerPlugin(NudgeCheckPlugin.class);
        registerPlugin(OrientationPlugin.class);
        registerPlugin(PrintPlugin.class);
        registerPlugin(ReminderSoundPlugin.class);
        registerPlugin(RestAlertPlugin.class);
        registerPlugin(SaveImagePlugin.class);
        registerPlugin(SpeechCuePlugin.class);
        registerPlugin(TextScalePlugin.class);
        registerPlugin(WatchBridgePlugin.class);
        registerPlugin(WidgetBridgePlugin.class);
        FlavorPlugins.register(this);
        OrientationPlugin.applySaved(this);
        super.onCreate(savedInstanceState);
    }

    /** BridgeActivity sets AppTheme.NoActionBar in its onCreate, so the accent goes on top of every
     *  theme set, before the first view is inflated. */
    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
        AccentTheme.apply(this);
    }

    /** Registers a plugin that only this flavour ships, like the others. */
    void registerFlavorPlugin(Class<? extends Plugin> plugin) {
        registerPlugin(plugin);
    }
}
