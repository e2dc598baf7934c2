package ch.zalledor.opengym;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Bridges the page to RestAlert.
 *
 * - schedule: keeps the settings (tone, vibrate, speak with lang/voice/rate/pitch, countdown,
 *   labels) and arms the rest; answers the ring time.
 * - cancel: ends the armed rest.
 */
@CapacitorPlugin(name = "RestAlert")
public class RestAlertPlugin extends Plugin {

    @PluginMethod
    public void schedule(PluginCall call) {
        JSONObject data = call.getData();
        // A whole JS number arrives as an Integer or a Long; optLong takes either.
        long restMs = data.optLong("restMs", 0);
        if (restMs <= 0) {
            call.reject("restMs must be positive");
            return;
        }
        long at = data.optLong("at", 0);
        if (at <= 0) at = System.currentTimeMillis() + restMs;
        try {
            JSONObject settings = new JSONObject()
                    .put("tone", call.getString("tone", "none"))
                    .put("vibrate", Boolean.TRUE.equals(call.getBoolean("vibrate", false)))
                    .put("speak", Boolean.TRUE.equals(call.getBoolean("speak", false)))
                    .put("lang", call.getString("lang", ""))
                    .put("voice", call.getString("voice", ""))
                    .put("rate", data.optDouble("rate", 1))
                    .put("pitch", data.optDouble("pitch", 1))
                    .put("countdown", Boolean.TRUE.equals(call.getBoolean("countdown", false)))
                    .put("labels", call.getObject("labels", new JSObject()));
            RestAlert.schedule(getContext(), settings, at, restMs, call.getString("text", ""));
        } catch (Exception e) {
            call.reject("could not arm the rest", e);
            return;
        }
        JSObject res = new JSObject();
        res.put("at", at);
        call.resolve(res);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        RestAlert.cancel(getContext(), RestAlert.CODE);
        call.resolve();
    }
}
