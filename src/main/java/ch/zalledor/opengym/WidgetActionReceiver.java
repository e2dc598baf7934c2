/*
 * Handles widget button broadcasts. press runs the op through WidgetLogger against the stored
 * logger state, saves the new state and appends any emitted event to a pending list in
 * SharedPreferences. The app later reads that list and removes acknowledged ids through remove.
 * onReceive then refreshes every widget and pings the bridge when an event was queued.
 */
package ch.zalledor.opengym;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetActionReceiver extends BroadcastReceiver {
  static final String ACTION = "ch.zalledor.opengym.WIDGET_SET";
  static final String EXTRA_OP = "op";
  static final String[] OPS = {"w-", "w+", "r-", "r+", "s-", "s+", "log"};
  /**
   * Serializes press and remove so their read-modify-write of the pending events list never
   * interleaves.
   */
  private static final Object LOCK = new Object();

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !ACTION.equals(intent.getAction())) return;
    boolean logged = press(context, intent.getStringExtra(EXTRA_OP));
    OpenGymWidgetProvider.updateAll(context);
    if (logged) WidgetBridgePlugin.eventQueued();
  }

  static boolean press(Context context, String op) {
    synchronized (LOCK) {
      SharedPreferences sp = OpenGymWidgetProvider.prefs(context);
      JSONObject logger =
          WidgetLogger.loggerOf(OpenGymWidgetProvider.snapshot(context));
      // When the published snapshot has no logger, the press is ignored and nothing is saved.
      if (logger == null) return false;
      JSONObject stored = null;
      try {
        // A missing or unparsable stored state becomes null and is passed on as null.
        String raw = sp.getString(WidgetLogger.STATE, null);
        if (raw != null) stored = new JSONObject(raw);
      } catch (Exception ignored) {
      }
      // One-slot out parameter that WidgetLogger.press fills when the press produces an event.
      JSONObject[] emitted = new JSONObject[1];
      JSONObject next = WidgetLogger.press(logger, stored, op, UUID.randomUUID().toString(),
          System.currentTimeMillis(), emitted);
      SharedPreferences.Editor edit = sp.edit().putString(WidgetLogger.STATE, next.toString());
      // A non-null emitted[0] is appended to the pending events and makes this method return
      // true.
      if (emitted[0] != null) {
        edit.putString(WidgetLogger.EVENTS, WidgetLogger.append(events(sp), emitted[0]).toString());
      }
      edit.apply();
      return emitted[0] != null;
    }
  }

  static JSONArray events(SharedPreferences sp) {
    try {
      String raw = sp.getString(WidgetLogger.EVENTS, null);
      // A missing or malformed pending list reads as empty, so the next append overwrites it.
      return raw == null ? new JSONArray() : new JSONArray(raw);
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  static void remove(Context context, Set<String> ids) {
    synchronized (LOCK) {
      SharedPreferences sp = OpenGymWidgetProvider.prefs(context);
      sp.edit().putString(WidgetLogger.EVENTS,
          WidgetLogger.without(events(sp), ids).toString()).apply();
    }
  }

  static PendingIntent intent(Context context, int widgetId, String op) {
    int slot = 0;
    // Unknown ops fall back to slot 0, the same slot as "w-".
    for (int i = 0; i < OPS.length; i++) if (OPS[i].equals(op)) slot = i;
    // Request codes are unique per widget and op: widget 3 with "log" (slot 6) gives 100000 + 48 +
    // 6 = 100054. Intents that differ only in extras count as equal, so distinct codes stop
    // FLAG_UPDATE_CURRENT from overwriting another button's op.
    return PendingIntent.getBroadcast(
        context,
        100000 + widgetId * 16 + slot,
        new Intent(context, WidgetActionReceiver.class)
            .setAction(ACTION)
            .putExtra(EXTRA_OP, op),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
