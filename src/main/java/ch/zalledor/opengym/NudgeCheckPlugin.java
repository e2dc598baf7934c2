/*
 * Receives a check plan from the web page over the Capacitor bridge, packs the server, headers and
 * entries into one JSON object, and passes it to NudgeCheck to be kept and then scheduled; disarm
 * asks NudgeCheck to clear whatever was kept.
 */
package ch.zalledor.opengym;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Bridges the page to NudgeCheck.
 *
 * - arm: keeps the server address, the headers and the entries, and schedules the check from them.
 * - disarm: clears whatever was kept.
 */
@CapacitorPlugin(name = "NudgeCheck")
public class NudgeCheckPlugin extends Plugin {

    @PluginMethod
    public void arm(PluginCall call) {
        String server = call.getString("server");
        // Headers and entries fall back to empty values, but a plan without a server is refused
        // before anything is kept.
        if (server == null || server.isEmpty()) {
            call.reject("server is required");
            return;
        }
        try {
            JSObject headers = call.getObject("headers", new JSObject());
            JSArray entries = call.getArray("entries", new JSArray());
            JSONObject plan = new JSONObject()
                    .put("server", server)
                    .put("headers", headers)
                    .put("entries", entries);
            // Scheduling only follows a successful save, so a failed save rejects the call without
            // scheduling anything.
            if (!NudgeCheck.save(getContext(), plan)) {
                call.reject("could not keep the check");
                return;
            }
            NudgeCheck.schedule(getContext(), plan);
            call.resolve();
        } catch (Exception e) {
            call.reject("could not keep the check", e);
        }
    }

    @PluginMethod
    public void disarm(PluginCall call) {
        NudgeCheck.clear(getContext());
        call.resolve();
    }
}
