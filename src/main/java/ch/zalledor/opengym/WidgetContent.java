package ch.zalledor.opengym;

import org.json.JSONArray;
import org.json.JSONObject;

// Picks what each widget kind shows from the snapshot the app publishes.
final class WidgetContent {
  static final String[] KINDS = {"streak", "weight", "week", "next", "records", "volume", "challenges"};
  static final String DEFAULT_KIND = "streak";

  enum Icon { FLAME, SCALE, CALENDAR, DUMBBELL, TROPHY, CHART, MEDAL }

  final String kind;
  final Icon icon;
  final String title;
  final String value;
  final String caption;
  // opengym://... deep link.
  final String link;
  // Only the weight kind fills this. NaN entries are missing values.
  final double[] trend;
  // Only the streak kind fills this.
  final int freezes;

  private WidgetContent(String kind, Icon icon, String title, String value, String caption,
                        String link, double[] trend, int freezes) {
    this.kind = kind;
    this.icon = icon;
    this.title = title == null ? "" : title;
    this.value = value == null ? "" : value;
    this.caption = caption == null ? "" : caption;
    this.link = link;
    this.trend = trend == null ? new double[0] : trend;
    this.freezes = freezes;
  }

  /**
   * A null or unknown stored kind falls back to DEFAULT_KIND.
   */
  static String validKind(String stored) {
    if (stored != null) for (String k : KINDS) if (k.equals(stored)) return k;
    return DEFAULT_KIND;
  }

  // A second kind that differs from the given one.
  static String defaultSecond(String first) {
    return "week".equals(first) ? "streak" : "week";
  }

  // Reads a wording from the snapshot's `labels` map, falling back when missing or empty.
  private static String label(JSONObject labels, String key, String fallback) {
    String v = labels == null ? null : labels.optString(key, null);
    return v == null || v.isEmpty() ? fallback : v;
  }

  // A non-empty string value, or null when absent, JSON null or empty.
  private static String str(JSONObject o, String key) {
    if (o == null || o.isNull(key)) return null;
    return o.optString(key, null) == null || o.optString(key, null).isEmpty() ? null :
            o.optString(key, null);
  }

  // `today` is an ISO date, compared as a string against the snapshot's dates.
  static WidgetContent of(String kind, JSONObject snapshot, String today, String goneHint) {
    // The kind is normalized first, so an unknown kind renders as streak.
    kind = validKind(kind);
    // With no snapshot, shows a placeholder with goneHint as the caption.
    if (snapshot == null) {
      return new WidgetContent(kind, Icon.DUMBBELL, "openGym", "", goneHint, "opengym://home",
              null, 0);
    }
    JSONObject l = snapshot.optJSONObject("labels");
    switch (kind) {
      case "weight": {
        JSONObject w = snapshot.optJSONObject("weight");
        String title = label(l, "weightGoal", "Weight goal");
        if (w == null) {
          return new WidgetContent(kind, Icon.SCALE, title, "\u2013",
                  label(l, "noWeighIn", "No weigh-ins yet"), "opengym://weigh-in", null, 0);
        }
        JSONArray t = w.optJSONArray("trend");
        double[] trend = new double[t == null ? 0 : t.length()];
        // Entries that cannot be read as numbers become NaN, that is, missing.
        for (int i = 0; i < trend.length; i++) trend[i] = t.optDouble(i, Double.NaN);
        return new WidgetContent(kind, Icon.SCALE, title, str(w, "currentText"), str(w, "line"),
                "opengym://weigh-in", trend, 0);
      }
      case "week": {
        JSONObject week = snapshot.optJSONObject("week");
        int done = week == null ? 0 : week.optInt("done", 0);
        int planned = week == null ? 0 : week.optInt("planned", 0);
        // Once today reaches `weekUntil`, the exported week is over and shows nothing done.
        String weekUntil = str(snapshot, "weekUntil");
        // A string comparison follows date order only for zero-padded yyyy-MM-dd strings on both
        // sides.
        if (weekUntil != null && today.compareTo(weekUntil) >= 0) done = 0;
        JSONObject streak = snapshot.optJSONObject("streakInfo");
        // "3 / 5" when there is a plan, bare "2" when not.
        String value = planned > 0 ? done + " / " + planned : String.valueOf(done);
        return new WidgetContent(kind, Icon.CALENDAR, label(l, "thisWeek", "This week"), value,
                streak == null ? null : str(streak, "line"), "opengym://home", null, 0);
      }
      case "next": {
        String title = label(l, "nextWorkout", "Next workout");
        JSONObject day = nextDay(snapshot, today);
        if (day == null) {
          return new WidgetContent(kind, Icon.DUMBBELL, title,
                  label(l, "nothingPlanned", "Nothing planned"),
                  label(l, "restDay", null), "opengym://home", null, 0);
        }
        boolean isToday = today.equals(day.optString("iso"));
        String when = isToday ? label(l, "today", "Today") : str(day, "weekday");
        return new WidgetContent(kind, Icon.DUMBBELL, title, str(day, "name"), when,
                startLink(day.optJSONArray("ids")), null, 0);
      }
      case "records": {
        JSONObject r = snapshot.optJSONObject("records");
        // Without a records object, the last PR comes from a top-level lastPR, and the month count
        // shows "0".
        JSONObject last = r == null ? snapshot.optJSONObject("lastPR") : r.optJSONObject("last");
        String line = r == null ? null : str(r, "monthLine");
        if (last != null) {
          String pr = str(last, "name");
          String value = str(last, "value");
          if (pr != null) line = value == null ? pr : pr + " \u00b7 " + value;
        }
        return new WidgetContent(kind, Icon.TROPHY, label(l, "records", "Records"),
                r == null ? "0" : String.valueOf(r.optInt("month", 0)), line,
                "opengym://stats", null, 0);
      }
      case "volume": {
        JSONObject v = snapshot.optJSONObject("volume");
        return new WidgetContent(kind, Icon.CHART, label(l, "volume", "Volume"),
                v == null ? "0" : str(v, "nowText"), v == null ? null : str(v, "line"),
                "opengym://stats", null, 0);
      }
      case "challenges": {
        JSONObject c = snapshot.optJSONObject("challenges");
        String value = c == null ? "\u2013" : c.optInt("done", 0) + " / " + c.optInt("total", 0);
        // The next challenge is preferred over the summary line.
        String line = c == null ? null : (str(c, "next") != null ? str(c, "next") : str(c, "line"));
        return new WidgetContent(kind, Icon.MEDAL, label(l, "challenges", "Challenges"), value,
                line, "opengym://home", null, 0);
      }
      case "streak":
      default: {
        JSONObject s = snapshot.optJSONObject("streakInfo");
        // Without streakInfo, the top-level streak is used, and no freezes or best line are shown.
        int current = s == null ? snapshot.optInt("streak", 0) : s.optInt("current", 0);
        int freezes = s == null ? 0 : s.optInt("freezes", 0);
        String best = s == null ? null : str(s, "bestLine");
        return new WidgetContent("streak", Icon.FLAME, label(l, "weekStreak", "Week streak"),
                String.valueOf(current), best, "opengym://stats", null, freezes);
      }
    }
  }

  // The first named day on or after today, or null when there is none.
  static JSONObject nextDay(JSONObject snapshot, String today) {
    JSONArray days = snapshot.optJSONArray("days");
    if (days == null) return null;
    for (int i = 0; i < days.length(); i++) {
      JSONObject d = days.optJSONObject(i);
      if (d == null || d.isNull("name") || d.optString("name", "").isEmpty()) continue;
      String iso = d.optString("iso", "");
      // A day with no iso reads as "", which sorts before any date and is skipped.
      if (iso.compareTo(today) < 0) continue;
      // Today's day is skipped once it is marked done in a snapshot for today.
      if (iso.equals(today) && today.equals(snapshot.optString("today")) &&
              d.optBoolean("done", false)) continue;
      return d;
    }
    return null;
  }

  // Builds a start link from the first eight ids, keeping only those that match the
  // id pattern; falls back to home when none is kept.
  static String startLink(JSONArray ids) {
    if (ids == null || ids.length() == 0) return "opengym://home";
    StringBuilder out = new StringBuilder("opengym://start?r=");
    for (int i = 0; i < ids.length() && i < 8; i++) {
      String raw = ids.optString(i, "");
      if (!raw.matches("[A-Za-z0-9_.:-]{1,64}")) continue;
      // A comma is added only once an id follows the "=".
      if (out.charAt(out.length() - 1) != '=') out.append(',');
      out.append(raw);
    }
    return out.charAt(out.length() - 1) == '=' ? "opengym://home" : out.toString();
  }
}
