/*
 * Merges three lists of [id, name] node arrays (connected, installed, reachable) into one row per
 * id with boolean flags. It returns them as a Capacitor JSArray, connected nodes first, then
 * sorted by name ignoring case.
 */
package ch.zalledor.opengym;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WatchNodes {
  private WatchNodes() {}

  public static JSArray list(
      List<String[]> connected, List<String[]> installed, List<String[]> reachable) {
    Map<String, JSObject> rows = new LinkedHashMap<>();
    for (String[] n : connected) row(rows, n).put("connected", true);
    for (String[] n : installed) row(rows, n).put("installed", true);
    for (String[] n : reachable) {
      JSObject r = row(rows, n);
      // A reachable node is also marked installed, even when it is absent from the installed list.
      r.put("installed", true);
      r.put("reachable", true);
    }
    List<JSObject> out = new ArrayList<>(rows.values());
    out.sort(
        (a, b) -> {
          // Compares b to a so connected rows sort first; rows with equal names keep first-seen
          // order because List.sort is stable.
          int byPresence = Boolean.compare(b.optBoolean("connected"), a.optBoolean("connected"));
          if (byPresence != 0) return byPresence;
          return a.optString("name").compareToIgnoreCase(b.optString("name"));
        });
    JSArray arr = new JSArray();
    for (JSObject r : out) arr.put(r);
    return arr;
  }

  private static JSObject row(Map<String, JSObject> rows, String[] node) {
    // A null or empty array, or a null id, maps to id "", so all such nodes share one row.
    String id = node != null && node.length > 0 && node[0] != null ? node[0] : "";
    JSObject r = rows.get(id);
    if (r == null) {
      r = new JSObject();
      r.put("id", id);
      r.put("name", node != null && node.length > 1 && node[1] != null ? node[1] : "");
      r.put("connected", false);
      r.put("installed", false);
      r.put("reachable", false);
      rows.put(id, r);
    } else if (r.optString("name").isEmpty() && node != null && node.length > 1 && node[1] != null) {
      r.put("name", node[1]);
    }
    return r;
  }
}
