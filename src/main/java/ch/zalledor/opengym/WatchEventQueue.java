/*
 * Keeps a bounded queue of watch events as a JSON array of {seq, event} rows, ordered by seq. The
 * static helpers hold no state: each takes an array and returns a new one. add parses an event and
 * appends it unless its id is already queued, events lists the queued event objects, and ack drops
 * rows whose event id was acknowledged. snapshotMessage and nextStamp shape outgoing payloads and
 * stamps, and LatestOnly runs only the newest submitted job on an executor.
 */
package ch.zalledor.opengym;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WatchEventQueue {
  /**
   * Queue cap: add keeps only the MAX rows with the highest seq.
   */
  public static final int MAX = 500;
  public static final int MESSAGE_MAX = 90 * 1024;

  private WatchEventQueue() {}

  public static JSONArray parse(String raw) {
    // Null, empty or malformed input all yield an empty queue rather than an error.
    if (raw == null || raw.isEmpty()) return new JSONArray();
    try {
      return new JSONArray(raw);
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  public static JSONArray add(JSONArray entries, String eventJson, long seq) {
    JSONObject event;
    try {
      event = new JSONObject(eventJson);
    } catch (JSONException | NullPointerException e) {
      // Null means the event was rejected because it was unparsable or had no id or type, unlike
      // the duplicate case, which returns the input unchanged.
      return null;
    }
    String id = event.optString("id", "");
    if (id.isEmpty() || !event.has("type")) return null;
    List<JSONObject> rows = rows(entries);
    for (JSONObject e : rows) {
      JSONObject ev = e.optJSONObject("event");
      // Already queued: the original array is returned as is, so delivering the same id again
      // changes nothing.
      if (ev != null && id.equals(ev.optString("id"))) return entries;
    }
    JSONObject row = new JSONObject();
    try {
      row.put("seq", seq);
      row.put("event", event);
    } catch (JSONException e) {
      return null;
    }
    rows.add(row);
    // Sorting by seq places an out-of-order event correctly; rows also drops any non-object
    // entries from the result.
    Collections.sort(rows, (a, b) -> Long.compare(a.optLong("seq"), b.optLong("seq")));
    // With 501 rows, cut is 1 and the row with the lowest seq is dropped.
    int cut = Math.max(0, rows.size() - MAX);
    return new JSONArray(rows.subList(cut, rows.size()));
  }

  public static JSONArray events(JSONArray entries) {
    JSONArray out = new JSONArray();
    for (JSONObject row : rows(entries)) {
      JSONObject ev = row.optJSONObject("event");
      if (ev != null) out.put(ev);
    }
    return out;
  }

  public static JSONArray ack(JSONArray entries, Collection<String> ids) {
    JSONArray out = new JSONArray();
    for (JSONObject row : rows(entries)) {
      JSONObject ev = row.optJSONObject("event");
      if (ev != null && !ids.contains(ev.optString("id"))) out.put(row);
    }
    return out;
  }

  private static List<JSONObject> rows(JSONArray entries) {
    List<JSONObject> out = new ArrayList<>();
    if (entries == null) return out;
    for (int i = 0; i < entries.length(); i++) {
      JSONObject row = entries.optJSONObject(i);
      if (row != null) out.add(row);
    }
    return out;
  }

  public static byte[] snapshotMessage(long seq, String json) {
    if (json == null) return null;
    // The payload is the seq, a newline, then the JSON, encoded as UTF-8; anything over
    // MESSAGE_MAX (92160 bytes) yields null.
    byte[] out = (seq + "\n" + json).getBytes(StandardCharsets.UTF_8);
    return out.length <= MESSAGE_MAX ? out : null;
  }

  public static long nextStamp(long current, long now) {
    // Stamps strictly increase: with current 1000, now 999 gives 1001 and now 1005 gives 1005.
    return now > current ? now : current + 1;
  }

  /**
   * Coalesces jobs: a submit overwrites any job that has not started, so only the latest runs, and
   * at most one drain is scheduled at a time.
   */
  public static final class LatestOnly {
    private final Executor exec;
    private final AtomicReference<Runnable> next = new AtomicReference<>();
    private final AtomicBoolean scheduled = new AtomicBoolean(false);

    public LatestOnly(Executor exec) {
      this.exec = exec;
    }

    public void submit(Runnable job) {
      next.set(job);
      if (scheduled.compareAndSet(false, true)) exec.execute(this::drain);
    }

    private void drain() {
      try {
        // Keeps taking the newest job until none is left; runtime exceptions are swallowed so
        // later jobs still run.
        for (Runnable job; (job = next.getAndSet(null)) != null; ) {
          try {
            job.run();
          } catch (RuntimeException ignored) {
          }
        }
      } finally {
        scheduled.set(false);
        // Re-checks after clearing the flag, so a submit that arrived after the last getAndSet but
        // still saw scheduled as true is not left unrun.
        if (next.get() != null && scheduled.compareAndSet(false, true)) exec.execute(this::drain);
      }
    }
  }
}
