package ch.zalledor.opengym;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the connection to Garmin Connect IQ: starts the SDK, keeps track of
 * the paired watches, sends them the latest snapshot and stores the events
 * the watch app sends back.
 */
final class GarminLink {

    // Connect IQ id of the watch app.
    static final String APP_ID = "YOUR_CONNECT_IQ_APP_ID";
    // Garmin Connect Mobile package.
    private static final String GCM = "com.garmin.android.apps.connectmobile";
    // Where the on switch and the installed watches are kept.
    private static final String PREFS = "opengym-garmin";

    // Connect IQ store id of the watch app. Empty turns the store side off.
    static final String STORE_ID = "YOUR_CONNECT_IQ_STORE_ID";

    /**
     * One link per process, created on first use and shared by every caller.
     */
    private static GarminLink instance;
    static synchronized GarminLink get(Context context) {
        if (instance == null) {
            instance = new GarminLink(context);
            boolean on = false;
            // Any failure reading the preferences leaves the link off.
            try { on = instance.prefs().getBoolean("on", false); } catch (Exception ignored) {}
            // Only start the SDK if it was left on.
            if (on) {
                // Posted, so the SDK starts on the main thread like the other SDK calls here.
                instance.main.post(instance::start);
            } else {
                instance.state = "off";
            }
        }
        return instance;
    }

    // Called when Garmin is needed. Switches the link on and remembers that
    // it is on.
    static synchronized GarminLink use(Context context) {
        GarminLink link = get(context);
        try { link.prefs().edit().putBoolean("on", true).apply(); } catch (Exception ignored) {}
        // The state is rewritten only for a link with no SDK that is off or had no Garmin Connect
        // Mobile. It becomes "starting" if the app is installed now, else "no-gcm", and only
        // "starting" posts a start.
        if (link.ciq == null && ("off".equals(link.state) || "no-gcm".equals(link.state))
            && "starting".equals(link.state = GarminUse.stateOnUse(link.state, false, link.gcmInstalled()))) {
            link.main.post(link::start);
        }
        // Once Garmin Connect Mobile has been updated, try again.
        if (link.ciq == null && "gcm-upgrade".equals(link.state)) {
            // Zero when Garmin Connect Mobile cannot be found, so a removal also counts as a
            // change.
            long stamp = link.gcmStamp();
            if (stamp != link.gcmSeen) {
                link.gcmSeen = stamp;
                link.lookAgain();
            }
        }
        return link;
    }

    private long gcmStamp() {
        try {
            return ctx.getPackageManager().getPackageInfo(GCM, 0).lastUpdateTime;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private boolean gcmInstalled() {
        try {
            ctx.getPackageManager().getPackageInfo(GCM, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private GarminLink(Context context) {
        // The application context is kept, so the link never holds on to a screen.
        ctx = context.getApplicationContext();
        try {
            // Ids are stored as decimal strings. A value that does not parse ends the loading
            // there.
            for (String id : prefs().getStringSet("has", new HashSet<>())) {
                installed.put(Long.parseLong(id), true);
            }
        } catch (Exception ignored) {}
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the earlier value, null for a watch not seen before. Preferences are written only
     * when the value changes.
     */
    private Boolean setInstalled(long device, boolean on) {
        Boolean was = installed.put(device, on);
        if (was != null && was == on) return was;
        saveInstalled();
        return was;
    }

    private void saveInstalled() {
        try {
            Set<String> keep = new HashSet<>();
            for (Map.Entry<Long, Boolean> e : installed.entrySet()) {
                // Only watches with the app are saved, so "not installed" is forgotten on restart
                // and asked again.
                if (Boolean.TRUE.equals(e.getValue())) keep.add(String.valueOf(e.getKey()));
            }
            prefs().edit().putStringSet("has", keep).apply();
        } catch (Exception ignored) {}
    }

    private Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile ConnectIQ ciq;
    private volatile String state = "starting";
    private final Map<Long, IQDevice> devices = new ConcurrentHashMap<>();
    private final Map<Long, Boolean> installed = new ConcurrentHashMap<>();
    private final Map<Long, String> deviceState = new ConcurrentHashMap<>();
    private final Set<Long> registered = new HashSet<>();
    private int tries = 0;
    private int startNo = 0;
    private boolean stopping = false;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Only touched on the io thread, whose single worker keeps the numbers in order.
     */
    private long seq = 0;
    private volatile long gcmSeen = 0;

    // The last payload sent, offered again to a watch that says hello or
    // connects.
    private volatile Map<String, Object> lastSnapshot;

    private final ConnectIQ.IQApplicationEventListener onMessage =
        (device, app, messages, status) -> {
            if (status != ConnectIQ.IQMessageStatus.SUCCESS) return;
            // A message from the watch app shows that it is installed and
            // connected.
            setInstalled(device.getDeviceIdentifier(), true);
            // Kept as the status name, which connected() compares against.
            deviceState.put(device.getDeviceIdentifier(), IQDevice.IQDeviceStatus.CONNECTED.name());
            final List<String> events = GarminMessages.events(messages);
            boolean hello = false;
            // All events are checked first, so a hello is answered once however many arrive
            // together.
            for (String raw : events) if (GarminMessages.isHello(raw)) hello = true;
            if (hello) {
                // A hello is answered with the last snapshot.
                sendTo(device, lastSnapshot);
                WatchBridgePlugin.notifyState();
            }
            // Stored off the main thread. The event's own time orders it
            // when it has one, else a running number.
            io.execute(() -> {
                boolean kept = false;
                for (String raw : events) {
                    if (GarminMessages.isHello(raw)) continue;
                    // notifyEvent fires once per batch, and only if storeEvent kept at least one
                    // event.
                    if (WatchBridgePlugin.storeEvent(ctx, raw, GarminMessages.seqOf(raw, ++seq))) kept = true;
                }
                if (kept) WatchBridgePlugin.notifyEvent();
            });
        };

    private final ConnectIQ.IQDeviceEventListener onDevice = (device, status) -> {
        deviceState.put(device.getDeviceIdentifier(), status.name());
        // A watch that connects is asked about the app and gets the last
        // snapshot.
        if (status == IQDevice.IQDeviceStatus.CONNECTED) {
            askInstalled(device);
            sendTo(device, lastSnapshot);
        }
        WatchBridgePlugin.notifyState();
    };

    // Starts the SDK, unless it is running or Garmin Connect Mobile is
    // missing.
    private void start() {
        if (ciq != null) return;
        if (!gcmInstalled()) {
            state = "no-gcm";
            WatchBridgePlugin.notifyState();
            return;
        }
        state = "starting";
        // Each start gets its own number. The delayed checks below act only if no later start
        // replaced it.
        final int mine = ++startNo;
        try {
            // ciq is set before initialize answers, so a second start meanwhile returns at once.
            ciq = ConnectIQ.getInstance(ctx, ConnectIQ.IQConnectType.WIRELESS);
            ciq.initialize(ctx, false, new ConnectIQ.ConnectIQListener() {
                @Override public void onSdkReady() {
                    state = "ready";
                    tries = 0;
                    // A new SDK session needs every watch registered again.
                    registered.clear();
                    refresh();
                }

                @Override public void onInitializeError(ConnectIQ.IQSdkErrorStatus status) {
                    // Clears ciq, so a later start is not blocked.
                    stop();
                    // Remembers the Garmin Connect Mobile version, so that
                    // use() can try again after an update.
                    gcmSeen = gcmStamp();
                    state = status == ConnectIQ.IQSdkErrorStatus.GCM_NOT_INSTALLED
                            ? "no-gcm"
                            : status == ConnectIQ.IQSdkErrorStatus.GCM_UPGRADE_NEEDED ? "gcm-upgrade" : "error";
                    WatchBridgePlugin.notifyState();
                }

                @Override public void onSdkShutDown() {
                    // Our own stop() ends here too.
                    if (stopping) return;
                    state = "starting";
                    registered.clear();
                    // Until the SDK is back, no device is known to be
                    // connected.
                    for (Long id : deviceState.keySet()) {
                        deviceState.put(id, IQDevice.IQDeviceStatus.UNKNOWN.name());
                    }
                    WatchBridgePlugin.notifyState();
                    // Revives after a pause, unless another start came in
                    // between or the SDK is ready again.
                    main.postDelayed(() -> {
                        if (mine != startNo || "ready".equals(state)) return;
                        revive();
                    }, GarminUse.REVIVE_MS);
                }
            });
        } catch (Throwable e) {
            // The SDK itself can fail to load or initialize.
            stop();
            state = "error";
            WatchBridgePlugin.notifyState();
            return;
        }
        // A start that never answers is tried again a few times, then
        // reported as an error.
        main.postDelayed(() -> {
            if (mine != startNo || !"starting".equals(state)) return;
            // With MAX_TRIES at 3, the first two timeouts revive and the third ends in "error".
            // tries goes back to 0 once the SDK is ready.
            if ("retry".equals(GarminUse.onStartTimeout(++tries))) revive();
            else { stop(); state = "error"; WatchBridgePlugin.notifyState(); }
        }, GarminUse.START_WAIT_MS);
    }

    private void stop() {
        ConnectIQ old = ciq;
        // Cleared before shutdown, so nothing sends through the old instance.
        ciq = null;
        registered.clear();
        if (old != null) {
            // Set only for the length of the shutdown call, so its shutdown callback does not
            // revive.
            stopping = true;
            try { old.shutdown(ctx); } catch (Throwable ignored) {}
            stopping = false;
        }
    }

    // Stops and starts the SDK again.
    private void revive() {
        stop();
        start();
        // A start still under way reports later, through refresh or its own callbacks.
        if (!"starting".equals(state)) WatchBridgePlugin.notifyState();
    }

    // Restarts the SDK after an error or a needed upgrade, otherwise only
    // re-reads the watches.
    void lookAgain() {
        main.post(() -> {
            if (GarminUse.restartsOnLookAgain(state)) {
                // A fresh try starts with no earlier attempts counted.
                tries = 0;
                revive();
            } else refresh();
        });
    }

    // Re-reads the paired watches and registers the new ones.
    void refresh() {
        main.post(() -> {
            if (!"ready".equals(state) || ciq == null) return;
            try {
                List<IQDevice> known = ciq.getKnownDevices();
                IQApp app = new IQApp(APP_ID);
                Set<Long> wanted = new HashSet<>();
                // A null list counts as no watches, so all of them are dropped below.
                for (IQDevice d : known == null ? new ArrayList<IQDevice>() : known) {
                    long id = d.getDeviceIdentifier();
                    wanted.add(id);
                    devices.put(id, d);
                    // Each watch is registered only once.
                    if (registered.add(id)) {
                        // A failed registration is tried again on the next
                        // refresh.
                        try { ciq.registerForDeviceEvents(d, onDevice); }
                        catch (Exception ex) { registered.remove(id); }
                        try { ciq.registerForAppEvents(d, app, onMessage); }
                        catch (Exception ex) { registered.remove(id); }
                    }
                    // Status and the app are asked about on every refresh.
                    try { deviceState.put(id, ciq.getDeviceStatus(d).name()); }
                    catch (Exception ignored) {}
                    askInstalled(d);
                }
                // Watches no longer paired are dropped from every list.
                boolean gone = devices.keySet().retainAll(wanted);
                deviceState.keySet().retainAll(wanted);
                registered.retainAll(wanted);
                // Preferences are rewritten only when a watch was dropped.
                if (installed.keySet().retainAll(wanted) || gone) saveInstalled();
            } catch (Exception ignored) {}
            WatchBridgePlugin.notifyState();
        });
    }

    private void askInstalled(IQDevice d) {
        try {
            ciq.getApplicationInfo(APP_ID, d, new ConnectIQ.IQApplicationInfoListener() {
                @Override public void onApplicationInfoReceived(IQApp info) {
                    Boolean was = setInstalled(d.getDeviceIdentifier(), true);
                    // Reported only when the watch was unknown or known not to have the app.
                    if (was == null || !was) WatchBridgePlugin.notifyState();
                    // A watch that was known not to have the app gets the
                    // last snapshot now that it has it.
                    if (Boolean.FALSE.equals(was)) sendTo(d, lastSnapshot);
                }
                @Override public void onApplicationNotInstalled(String id) {
                    // "Not installed" is only believed for a connected watch.
                    if (!GarminUse.trustsNotInstalled(connected(d.getDeviceIdentifier()))) return;
                    Boolean was = setInstalled(d.getDeviceIdentifier(), false);
                    // Reported only when the watch was unknown or known to have the app.
                    if (was == null || was) WatchBridgePlugin.notifyState();
                }
            });
        } catch (Exception ignored) {}
    }

    private boolean connected(long id) {
        return "CONNECTED".equals(deviceState.get(id));
    }

    // Whether any watch is known to have the app.
    boolean anyInstalled() {
        for (Boolean b : installed.values()) if (Boolean.TRUE.equals(b)) return true;
        return false;
    }

    // Whether any watch is paired at all.
    boolean anyKnown() {
        return !devices.isEmpty();
    }

    boolean anyReachable() {
        // Needs a watch that is both connected and known to have the app. An unknown answer does
        // not count.
        for (long id : devices.keySet()) if (connected(id) && Boolean.TRUE.equals(installed.get(id))) return true;
        return false;
    }

    JSObject status() {
        JSObject o = new JSObject();
        o.put("supported", true);
        o.put("state", state);
        o.put("installed", anyInstalled());
        o.put("reachable", anyReachable());
        o.put("store", STORE_ID.length() > 0);
        JSArray list = new JSArray();
        for (Map.Entry<Long, IQDevice> e : devices.entrySet()) {
            JSObject d = new JSObject();
            d.put("id", String.valueOf(e.getKey()));
            d.put("name", e.getValue().getFriendlyName());
            d.put("connected", connected(e.getKey()));
            Boolean inst = installed.get(e.getKey());
            if (inst != null) d.put("installed", inst);
            list.put(d);
        }
        o.put("devices", list);
        return o;
    }

    // Sends a JSON object to the watches. Returns whether any watch was
    // tried at all.
    boolean send(String json) {
        Map<String, Object> payload = GarminMessages.toMonkey(json);
        if (payload == null) return false;
        lastSnapshot = payload;
        boolean sent = false;
        // Iterates over a copy of the watches at this moment.
        for (IQDevice d : new ArrayList<>(devices.values())) {
            long id = d.getDeviceIdentifier();
            // Connected watches are tried unless they are known not to have
            // the app.
            if (!connected(id) || Boolean.FALSE.equals(installed.get(id))) continue;
            sendTo(d, payload);
            sent = true;
        }
        return sent;
    }

    private void sendTo(IQDevice d, Map<String, Object> payload) {
        sendTo(d, payload, true);
    }

    // Sends on the main thread. A failed transfer is sent once more, if the
    // payload is still the latest one.
    private void sendTo(IQDevice d, Map<String, Object> payload, boolean firstTry) {
            // Checked on the calling thread, so nothing is queued while the SDK is not ready or
            // the payload is missing.
            if (payload == null || ciq == null || !"ready".equals(state)) return;
            main.post(() -> {
                try {
                    // Stamped at each try, so a resend carries its own time.
                    ciq.sendMessage(d, new IQApp(APP_ID), GarminMessages.stamped(payload, System.currentTimeMillis()), (device, app, result) -> {
                        // The watch is not connected after all.
                        if (result == ConnectIQ.IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED) {
                            // Marked so that send() skips it until a device event reports it
                            // again.
                            deviceState.put(device.getDeviceIdentifier(), "NOT_CONNECTED");
                            return;
                        }
                        // A payload replaced by a newer one is not sent again.
                        if (GarminUse.sendsAgain(
                                result == null ? null : result.name(), firstTry)
                            && payload == lastSnapshot) {
                            main.postDelayed(() -> sendTo(d, payload, false), GarminUse.RESEND_MS);
                        }
                    });
                } catch (Exception ignored) {}
            });
    }

    // Opens the watch app on connected watches that have it. Returns whether
    // any watch was asked.
    boolean open() {
        boolean asked = false;
        if (ciq != null && "ready".equals(state)) {
            for (IQDevice d : new ArrayList<>(devices.values())) {
                long id = d.getDeviceIdentifier();
                if (!connected(id) || !Boolean.TRUE.equals(installed.get(id))) continue;
                asked = true;
                main.post(() -> {
                    try {
                        // The result of the open is not used.
                        ciq.openApplication(d, new IQApp(APP_ID), (device, app, status) -> {});
                    } catch (Exception ignored) {}
                });
            }
        }
        return asked;
    }

    // Opens the app's page in the Connect IQ store.
    boolean openStore() {
        // An empty STORE_ID, no SDK or an SDK that is not ready gives false without calling the
        // store.
        if (ciq == null || !"ready".equals(state) || STORE_ID.isEmpty()) return false;
        try {
            return ciq.openStore(STORE_ID);
        } catch (Exception ignored) {
            return false;
        }
    }
}
