package ch.zalledor.opengym;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "WatchBridge")
public class WatchBridgePlugin extends Plugin {

  static final String OPEN = "/opengym/open";
  static final String EVENT_PREFIX = "/opengym/event/";
  static final String SNAPSHOT = "/opengym/snapshot";
  static final String CAPABILITY_WEAR = "opengym_wear";
  static final String STILL_PREFIX = "/opengym/still/";
  // Largest clip asset, in bytes, that is sent to the watch.
  static final int CLIP_MAX = 512 * 1024;
  private static final Object LOCK = new Object();
  private static final String QUEUE_FILE = "watch-events.json";

  /**
   * A single thread runs the io tasks in submission order, so drain, ack, collect and the clip
   * transfers never overlap one another.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final ExecutorService messages = Executors.newSingleThreadExecutor();
  private final WatchEventQueue.LatestOnly snapshotMessages =
      new WatchEventQueue.LatestOnly(messages);
  private volatile List<String> wearNodes = new ArrayList<>();
  private volatile long wearNodesAt = 0;
  /**
   * The static notify methods reach the JS side through this. It is null when no plugin instance
   * is loaded, and those notifications are then dropped.
   */
  private volatile static WatchBridgePlugin live;
  private CapabilityClient.OnCapabilityChangedListener capListener;
  // Stills already sent to the watch per wid, so a transfer is not repeated.
  private final Map<String, Set<String>> stillsSent = new HashMap<>();

  @Override
  public void load() {
    live = this;
    GarminLink.get(getContext());
    try {
      capListener =
          capabilityInfo -> {
            wearNodesAt = 0;
            notifyListeners(
                "watchState",
                new JSObject().put("installed", !capabilityInfo.getNodes().isEmpty()));
          };
      Wearable.getCapabilityClient(getContext()).addListener(capListener, CAPABILITY_WEAR);
    } catch (Exception ignored) {
    }
    // Pick up events still held in the Data Layer.
    io.execute(() -> { if (collect(getContext())) notifyEvent(); });
  }

  @Override
  protected void handleOnDestroy() {
    // Cleared only if no newer instance has replaced this one since.
    if (live == this) live = null;
    try {
      if (capListener != null)
        Wearable.getCapabilityClient(getContext()).removeListener(capListener);
    } catch (Exception ignored) {
    }
    io.shutdown();
    messages.shutdown();
  }

  @PluginMethod
  public void status(PluginCall call) {
    io.execute(() -> {
      JSObject ret = new JSObject();
      boolean supported = false, paired = false, installed = false, reachable = false;
      JSArray watches = new JSArray();
      try {
        Context ctx = getContext();
        // Each of the three lookups waits up to 5 s, so status can take about 15 s before it
        // resolves.
        List<Node> aliveNodes = Tasks.await(
            Wearable.getNodeClient(ctx).getConnectedNodes(), 5, TimeUnit.SECONDS);
        CapabilityInfo installedInfo = Tasks.await(
            Wearable.getCapabilityClient(ctx).getCapability(CAPABILITY_WEAR, CapabilityClient.FILTER_ALL),
            5, TimeUnit.SECONDS);
        CapabilityInfo reachableInfo = Tasks.await(
            Wearable.getCapabilityClient(ctx).getCapability(CAPABILITY_WEAR, CapabilityClient.FILTER_REACHABLE),
            5, TimeUnit.SECONDS);
        // The Wear flags are set only when all three lookups succeed; any failure leaves them all
        // false.
        supported = true;
        installed = !installedInfo.getNodes().isEmpty();
        // A node with the app installed counts as paired even when it is not connected now.
        paired = installed || !aliveNodes.isEmpty();
        reachable = !reachableInfo.getNodes().isEmpty();
        try {
          watches = WatchNodes.list(
              nodes(aliveNodes), nodes(installedInfo.getNodes()), nodes(reachableInfo.getNodes()));
        } catch (Exception ignored) {
          // best effort; the status still resolves without the list
        }
      } catch (Exception ignored) {
        // Wear APIs unavailable
      }
      JSObject wear = new JSObject();
      wear.put("supported", supported);
      wear.put("paired", paired);
      wear.put("installed", installed);
      wear.put("reachable", reachable);
      wear.put("watches", watches);
      ret.put("wear", wear);
      GarminLink link = GarminLink.get(getContext());
      boolean garminInstalled = link.anyInstalled();
      // The top-level flags cover any watch, Wear OS or Garmin.
      ret.put("supported", supported || garminInstalled);
      // Always reported as true.
      ret.put("activated", true);
      ret.put("paired", paired || garminInstalled);
      ret.put("installed", installed || garminInstalled);
      ret.put("reachable", reachable || link.anyReachable());
      ret.put("garmin", garminInstalled);
      call.resolve(ret);
    });
  }

  // Node -> [id, displayName] shape consumed by WatchNodes.list.
  private static List<String[]> nodes(Collection<Node> ns) {
    List<String[]> out = new ArrayList<>();
    for (Node n : ns) out.add(new String[]{n.getId(), n.getDisplayName()});
    return out;
  }

  // Push the snapshot to the watch as an urgent data item with a fresh stamp.
  @PluginMethod
  public void sendSnapshot(PluginCall call) {
    String json = call.getString("json");
    if (json == null) {
      call.reject("json is required");
      return;
    }
    // The Garmin payload is sent first; the Wear path below runs either way.
    final String garmin = call.getString("garmin");
    boolean garminSent = false;
    if (garmin != null) garminSent = GarminLink.get(getContext()).send(garmin);
    try {
      PutDataMapRequest req = PutDataMapRequest.create(SNAPSHOT);
      req.getDataMap().putString("snapshot", json);
      long at = stamp(getContext());
      req.getDataMap().putLong("at", at); // unique -> a fresh item is created each sync
      PutDataRequest put = req.asPutDataRequest().setUrgent();
      // When the Wear put fails, "sent" reports whether the Garmin send succeeded.
      final boolean echo = garminSent;
      Wearable.getDataClient(getContext()).putDataItem(put)
          .addOnSuccessListener(
              item -> call.resolve(new JSObject().put("sent", true)))
          .addOnFailureListener(
              err -> call.resolve(new JSObject().put("sent", echo).put("error", String.valueOf(err.getMessage()))));
      // Also send it as a message to reachable watches.
      byte[] payload = WatchEventQueue.snapshotMessage(at, json);
      // Messages go through their own executor rather than io, so a slow round of node sends does
      // not hold up drain, ack or status.
      if (payload != null)
        snapshotMessages.submit(() -> messageWatches(payload));
    } catch (Exception e) {
      // Any failure building or sending the Wear item still resolves, with the Garmin result.
      call.resolve(new JSObject().put("sent", garminSent));
    }
  }

  // Hand over the queued watch events.
  @PluginMethod
  public void drain(PluginCall call) {
    io.execute(() -> {
      collect(getContext());
      JSONArray events;
      // drain only reads the queue. Events leave it only through ack, so an event handed over but
      // never acknowledged is returned again on the next drain.
      synchronized (LOCK) { events = WatchEventQueue.events(readQueue(getContext())); }
      try {
        call.resolve(new JSObject().put("events", new JSArray(events.toString())));
      } catch (JSONException e) {
        call.resolve(new JSObject().put("events", new JSArray()));
      }
    });
  }

  // Remove the acknowledged events from the local queue.
  @PluginMethod
  public void ack(PluginCall call) {
    JSArray arr = call.getArray("ids", new JSArray());
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < arr.length(); i++) {
      String id = arr.optString(i, null);
      if (id != null) ids.add(id);
    }
    io.execute(() -> {
      // The read-modify-write runs under LOCK so an event stored meanwhile by store() or
      // storeEvent() is not overwritten.
      synchronized (LOCK) { writeQueue(getContext(), WatchEventQueue.ack(readQueue(getContext()), ids)); }
      call.resolve();
    });
  }

  private void messageWatches(byte[] payload) {
    Context ctx = getContext();
    try {
      long now = System.currentTimeMillis();
      // The reachable node list is cached for 30 s. A clock that has moved back below the last
      // fetch also forces a refresh, and the capability listener zeroes wearNodesAt so the next
      // message reloads the nodes.
      if (now - wearNodesAt > 30_000 || now < wearNodesAt) {
        CapabilityInfo info = Tasks.await(
            Wearable.getCapabilityClient(ctx).getCapability(CAPABILITY_WEAR, CapabilityClient.FILTER_REACHABLE),
            5, TimeUnit.SECONDS);
        List<String> ids = new ArrayList<>();
        for (Node n : info.getNodes()) ids.add(n.getId());
        wearNodes = ids;
        wearNodesAt = now;
      }
      // A failed send to one node is ignored so the remaining nodes still get the snapshot.
      for (String id : wearNodes) {
        try {
          Tasks.await(Wearable.getMessageClient(ctx).sendMessage(id, SNAPSHOT, payload),
              5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
      }
    } catch (Exception ignored) {
    }
  }

  // Next snapshot stamp, persisted so it carries over between runs.
  private static synchronized long stamp(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences("opengym-watch", Context.MODE_PRIVATE);
    long at = WatchEventQueue.nextStamp(prefs.getLong("snapshotAt", 0), System.currentTimeMillis());
    prefs.edit().putLong("snapshotAt", at).apply();
    return at;
  }

  // Open the watch's training screen now (Wear message + Garmin launch).
  @PluginMethod
  public void openOnWatch(PluginCall call) {
    String type = call.getString("type", "");
    io.execute(() -> {
      boolean sent = false;
      try {
        Context ctx = getContext();
        CapabilityInfo info = Tasks.await(
            Wearable.getCapabilityClient(ctx).getCapability(CAPABILITY_WEAR, CapabilityClient.FILTER_REACHABLE),
            5, TimeUnit.SECONDS);
        for (Node n : info.getNodes()) {
          Tasks.await(
              Wearable.getMessageClient(ctx).sendMessage(n.getId(), OPEN,
                  type.getBytes(StandardCharsets.UTF_8)),
              5, TimeUnit.SECONDS);
          sent = true;
        }
      } catch (Exception ignored) {
      }
      // Garmin is asked to open even when the Wear send succeeded or failed.
      if (GarminLink.get(getContext()).open()) sent = true;
      call.resolve(new JSObject().put("ok", sent));
    });
  }

  // ---------- Garmin (Connect IQ) watch apps ----------

  @PluginMethod
  public void garminStatus(PluginCall call) {
    call.resolve(GarminLink.use(getContext()).status());
  }

  @PluginMethod
  public void garminPick(PluginCall call) {
    GarminLink.use(getContext()).lookAgain();
    call.resolve(new JSObject().put("ok", true));
  }

  // Opens the Garmin store for the watch app.
  @PluginMethod
  public void garminStore(PluginCall call) {
    call.resolve(new JSObject().put("ok", GarminLink.get(getContext()).openStore()));
  }

  // Paths are relative to the bundled "public/" assets: a clip must be a .webp,
  // neither absolute nor climbing out with "..".
  static boolean clipInPackage(String path) {
    return path != null && path.matches("[A-Za-z0-9_./-]+\\.webp")
        && !path.startsWith("/") && !path.contains("..");
  }

  /**
   * Ids become part of a Data Layer path. This allows 1 to 64 letters, digits, "_" or "-".
   */
  static boolean safeId(String id) {
    return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
  }

  // Same checks as a clip, for a webp, jpeg or png still.
  static boolean inPackage(String path) {
    return path != null && path.matches("[A-Za-z0-9_./-]+\\.(webp|jpe?g|png)")
        && !path.startsWith("/") && !path.contains("..");
  }

  private static byte[] readAll(InputStream in, int cap) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    // read() returns -1 at end of stream. The size check runs after each write, so input of
    // exactly cap bytes is accepted and anything larger returns null.
    while ((n = in.read(buf)) > 0) {
      bytes.write(buf, 0, n);
      if (bytes.size() > cap) return null;
    }
    return bytes.toByteArray();
  }

  // Send exercise stills, each with its optional clip, to the watch as DataItems,
  // skipping those already sent for this wid.
  @PluginMethod
  public void sendClips(PluginCall call) {
    String wid = call.getString("wid");
    JSArray clips = call.getArray("clips", new JSArray());
    // With no wid nothing is queued, and the stills cache is left untouched.
    if (wid == null || wid.isEmpty()) { call.resolve(new JSObject().put("queued", 0)); return; }
    final List<String[]> pending = new ArrayList<>();
    int accepted = 0;
    for (int i = 0; i < clips.length(); i++) {
      JSONObject pair = clips.optJSONObject(i);
      String exId = pair == null ? null : pair.optString("exId", null);
      String still = pair == null ? null : pair.optString("still", null);
      String clip = pair == null ? null : pair.optString("wear", null);
      // A pair with a bad exId or still path is skipped and not counted in "queued".
      if (!safeId(exId) || !inPackage(still)) continue;
      accepted++;
      // A clip that fails the path check is dropped; the still is still sent.
      pending.add(new String[]{exId, still, clipInPackage(clip) ? clip : null});
    }
    final int queued = accepted;
    // Return at once: the caller must never wait a Wear round-trip per clip.
    call.resolve(new JSObject().put("queued", queued));
    io.execute(() -> {
      // Forget stills sent for any other wid.
      synchronized (stillsSent) { stillsSent.keySet().retainAll(Collections.singleton(wid)); }
      for (String[] pair : pending) {
        synchronized (stillsSent) {
          // Checked under the lock, but the transfer itself runs outside it.
          if (stillsSent.computeIfAbsent(wid, k -> new HashSet<>()).contains(pair[0])) continue;
        }
        try {
          PutDataMapRequest req;
          // If the still cannot be opened, the exception skips the pair without marking it.
          try (InputStream in = getContext().getAssets().open("public/" + pair[1])) {
            byte[] image = readAll(in, 64 * 1024);
            // A still over 64 KiB is skipped and not marked, so it is retried on every later call.
            if (image == null) continue;
            req = PutDataMapRequest.create(STILL_PREFIX + pair[0]);
            req.getDataMap().putAsset("img", Asset.createFromBytes(image));
            req.getDataMap().putString("wid", wid);
            // The clip rides in the same DataItem as its still; a clip that is
            // too large or cannot be read is left out and the still goes alone.
            if (pair[2] != null) {
              try (InputStream clipIn = getContext().getAssets().open("public/" + pair[2])) {
                byte[] bytes = readAll(clipIn, CLIP_MAX);
                if (bytes != null) req.getDataMap().putAsset("clip", Asset.createFromBytes(bytes));
              } catch (Exception ignored) {
              }
            }
          }
          // Bounded wait so the thread can never hang on a wedged transfer; it
          // moves on to the next pair.
          Tasks.await(Wearable.getDataClient(getContext())
              .putDataItem(req.asPutDataRequest()), 10, TimeUnit.SECONDS);
          // A still is marked as sent only after putDataItem completes within the wait. A failed,
          // oversized or timed-out transfer is tried again on the next sendClips for the same wid.
          synchronized (stillsSent) { stillsSent.computeIfAbsent(wid, k -> new HashSet<>()).add(pair[0]); }
        } catch (Exception ignored) {
        }
      }
    });
  }

  // Remove every synced still from the Data Layer.
  @PluginMethod
  public void dropClips(PluginCall call) {
    io.execute(() -> {
      // The cache is cleared first, so a later sendClips sends every still again even if the
      // delete below fails.
      synchronized (stillsSent) { stillsSent.clear(); }
      try {
        Uri prefix =
            new Uri.Builder().scheme("wear").path(STILL_PREFIX).build();
        Tasks.await(Wearable.getDataClient(getContext()).deleteDataItems(prefix, DataClient.FILTER_PREFIX),
            10, TimeUnit.SECONDS);
      } catch (Exception ignored) {
      }
      call.resolve();
    });
  }

  // Persist one watch event and delete the data item that carried it once it is
  // stored. Returns whether the queue was written.
  static boolean store(Context ctx, DataItem item) {
    Uri uri = item.getUri();
    String path = uri.getPath();
    // Items outside the event prefix are left alone and report nothing stored.
    if (path == null || !path.startsWith(EVENT_PREFIX)) return false;
    DataMapItem map = DataMapItem.fromDataItem(item);
    String json = map.getDataMap().getString("event");
    // An item without "seq" is stored with seq 0.
    long seq = map.getDataMap().getLong("seq", 0);
    boolean added = false;
    synchronized (LOCK) {
      // WatchEventQueue.add returns null when nothing should be stored. Unlike storeEvent, an
      // unchanged queue is still written here, so a repeated event still counts as added and its
      // item is deleted.
      JSONArray queue = json == null ? null : WatchEventQueue.add(readQueue(ctx), json, seq);
      if (queue != null) added = writeQueue(ctx, queue);
    }
    // Delete once the event is stored, or when the item carries no event at all.
    if (added || json == null) {
      try { Wearable.getDataClient(ctx).deleteDataItems(uri); } catch (Exception ignored) {}
    }
    return added;
  }

  // Store every event DataItem still held in the Data Layer.
  static boolean collect(Context ctx) {
    boolean added = false;
    try {
      Uri prefix =
          new Uri.Builder().scheme("wear").path(EVENT_PREFIX).build();
      DataItemBuffer items = Tasks.await(
          Wearable.getDataClient(ctx).getDataItems(prefix, DataClient.FILTER_PREFIX), 5, TimeUnit.SECONDS);
      try {
        for (DataItem it : items) {
          // One bad item does not stop the others from being stored.
          try { if (store(ctx, it)) added = true; } catch (Exception ignored) {}
        }
      } finally {
        // The buffer is released even when storing throws.
        items.release();
      }
    } catch (Exception ignored) {
    }
    return added;
  }

  // Storage-only path; notifyEvent is separate so the caller posts only what
  // actually arrived.
  static boolean storeEvent(Context ctx, String json, long seq) {
    synchronized (LOCK) {
      // The identity check below relies on this exact instance coming back from add when nothing
      // changed.
      JSONArray current = readQueue(ctx);
      JSONArray queue = WatchEventQueue.add(current, json, seq);
      // An unchanged queue is not rewritten.
      return queue != null && queue != current && writeQueue(ctx, queue);
    }
  }

  static void notifyState() {
    WatchBridgePlugin p = live;
    if (p != null) p.notifyListeners("watchState", new JSObject());
  }

  static void notifyEvent() {
    WatchBridgePlugin p = live;
    if (p != null) p.notifyListeners("watchEvent", new JSObject());
  }

  private static File queueFile(Context ctx) {
    return new File(ctx.getFilesDir(), QUEUE_FILE);
  }

  private static JSONArray readQueue(Context ctx) {
    File file = queueFile(ctx);
    // No file yet means an empty queue.
    if (!file.exists()) return new JSONArray();
    try {
      return WatchEventQueue.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    } catch (Exception e) {
      // An unreadable file is treated as an empty queue.
      return new JSONArray();
    }
  }

  // Atomic and durable: the data item is deleted on the strength of this write, so
  // a crash between them must never be able to lose the event.
  private static boolean writeQueue(Context ctx, JSONArray queue) {
    File file = queueFile(ctx);
    File tmp = new File(file.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(queue.toString().getBytes(StandardCharsets.UTF_8));
      // The bytes are synced to disk before the rename, so the renamed file never holds a partial
      // write.
      out.getFD().sync();
    } catch (Exception e) {
      return false;
    }
    // A failed rename leaves the old file intact; the event's DataItem is kept and
    // picked up again by the next collect().
    return tmp.renameTo(file);
  }
}
