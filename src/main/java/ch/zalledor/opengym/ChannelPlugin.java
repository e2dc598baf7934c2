package ch.zalledor.opengym;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Tells the WebView which distribution build this is, and whether it asks for
 * background location.
 *
 * The values come out of {@code BuildConfig}.
 */
@CapacitorPlugin(name = "Channel")
public class ChannelPlugin extends Plugin {

    /**
     * Both values are compile-time constants, so every call in one build returns the same result.
     */
    @PluginMethod
    public void get(PluginCall call) {
        JSObject result = new JSObject();
        result.put("channel", BuildConfig.CHANNEL);
        result.put("backgroundLocation", BuildConfig.BACKGROUND_LOCATION);
        call.resolve(result);
    }
}
