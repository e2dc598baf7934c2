package ch.zalledor.opengym;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import ch.zalledor.opengym.host.StandInKeyStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of a run, shared by the tests and AppRun: fills the gaps Robolectric leaves
 * (a current WebView package, the Keystore stand-in; the other stand-ins come in as shadows), starts the real MainActivity with its bridge, and makes plugin calls
 * the way the page makes them, through a MessageHandler whose answers are kept here.
 */
final class AppHost {
    final ActivityController<MainActivity> controller;
    final Bridge bridge;
    private final Page page;
    private int nextId;

    /** Every answer and event the page got, by callback id. */
    private static final class Page extends MessageHandler {
        final Map<String, List<JSObject>> answers = new ConcurrentHashMap<>();

        Page(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            JSObject msg = new JSObject();
            try {
                msg.put("success", error == null);
                msg.put("data", success == null ? new JSObject() : new JSObject(success.toString()));
                if (error != null) msg.put("error", new JSObject(error.toString()));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            answers.computeIfAbsent(call.getCallbackId(), k -> new ArrayList<>()).add(msg);
        }
    }

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.bridge = controller.get().getBridge();
        this.page = new Page(bridge);
    }

    /** Starts MainActivity as Android does, with the launch intent given (null: the launcher's). */
    static AppHost start(Intent launch) {
        freshProcess();
        StandInKeyStore.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> c = launch == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, launch);
        c.setup();
        return new AppHost(c);
    }

    /**
     * Robolectric keeps one class loader for many tests, so what a process holds once (the speech
     * engine, the Garmin link, FileProvider's roots under the old data folder) is cleared, as a new
     * process would start without it.
     */
    static void freshProcess() {
        try {
            set(SpeechCue.class, "tts", null);
            set(SpeechCue.class, "ready", false);
            set(SpeechCue.class, "failed", false);
            set(GarminLink.class, "instance", null);
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static AppHost start() {
        return start(null);
    }

    /** Sends a call without waiting; its answers come in under the id returned. */
    String send(String pluginId, String method, JSObject options) {
        String id = "call" + (++nextId);
        PluginCall call = new PluginCall(page, pluginId, id, method, options == null ? new JSObject() : options);
        bridge.callPluginMethod(pluginId, method, call);
        return id;
    }

    /** Makes a call and waits for its first answer: {success, data, error:{message, code}}. */
    JSObject call(String pluginId, String method, JSObject options) {
        String id = send(pluginId, method, options);
        await(() -> !answers(id).isEmpty());
        return answers(id).get(0);
    }

    /** The answers (for addListener: the events) that came in for a call so far. */
    List<JSObject> answers(String id) {
        idle();
        return new ArrayList<>(page.answers.getOrDefault(id, new ArrayList<>()));
    }

    /** Adds a listener as the page does; events arrive as answers of the id returned. */
    String listen(String pluginId, String event) {
        String id = send(pluginId, "addListener", new JSObject().put("eventName", event));
        sync();
        return id;
    }

    /** Waits until the plugin thread has run everything sent so far. */
    void sync() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        bridge.execute(done::countDown);
        await(() -> done.getCount() == 0);
    }

    /** Runs the main looper until the condition holds (10 s at most of real time). */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
            idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
