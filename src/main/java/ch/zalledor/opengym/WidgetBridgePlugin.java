/*
 * Exposes widget data to the web app as the Capacitor plugin WidgetBridge. write stores the
 * snapshot and redraws the widgets, drain returns pending widget events without removing them, and
 * ack deletes the given ids, so events stay queued until the app confirms them.
 */
package ch.zalledor.opengym;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {
  /**
   * Set by load and read by eventQueued from the receiver; while it is null, notifications are
   * skipped.
   */
  private static volatile WidgetBridgePlugin live;

  @Override
  public void load() {
    live = this;
  }

  static void eventQueued() {
    WidgetBridgePlugin p = live;
    if (p != null) {
      try {
        // The payload is empty; the events themselves are fetched through drain.
        p.notifyListeners("widgetEvent", new JSObject());
      } catch (Exception ignored) {
      }
    }
  }

  @PluginMethod
  public void write(PluginCall call) {
    String json = call.getString("json");
    if (json == null) {
      call.reject("json is required");
      return;
    }
    try {
      // Stored before updateAll so the redraw reads the new snapshot.
      OpenGymWidgetProvider.prefs(getContext()).edit().putString(OpenGymWidgetProvider.SNAPSHOT, json).apply();
      OpenGymWidgetProvider.updateAll(getContext());
      call.resolve();
    } catch (Exception e) {
      call.reject("could not write the widget data");
    }
  }

  @PluginMethod
  public void drain(PluginCall call) {
    try {
      JSONArray pending =
          WidgetActionReceiver.events(OpenGymWidgetProvider.prefs(getContext()));
      JSObject ret = new JSObject();
      ret.put("events", new JSArray(pending.toString()));
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("could not read the widget's sets");
    }
  }

  @PluginMethod
  public void ack(PluginCall call) {
    try {
      // Missing ids default to an empty array, which removes nothing.
      JSArray ids = call.getArray("ids", new JSArray());
      Set<String> taken = new HashSet<>();
      for (int i = 0; i < ids.length(); i++) taken.add(ids.getString(i));
      WidgetActionReceiver.remove(getContext(), taken);
      call.resolve();
    } catch (Exception e) {
      call.reject("could not acknowledge the widget's sets");
    }
  }
}
