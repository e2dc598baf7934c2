/*
 * Stand-in for Garmin's Connect IQ companion SDK, which no registry here serves. The real SDK talks
 * to the Garmin Connect Mobile app and through it to a watch; here the paired watches are kept in
 * memory. pair() lets a run pair a watch, fromWatch() delivers a message from the watch's app, and
 * sent() reads what the phone sent to a watch. Callbacks arrive on the main thread.
 */
package com.garmin.android.connectiq;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * getInstance ignores both the context and the connect type, so WIRELESS and TETHERED give the
 * same single in-memory instance.
 */
public class ConnectIQ {
    public enum IQConnectType { WIRELESS, TETHERED }
    public enum IQSdkErrorStatus { GCM_NOT_INSTALLED, GCM_UPGRADE_NEEDED, SERVICE_ERROR }
    public enum IQMessageStatus { SUCCESS, FAILURE_DEVICE_NOT_CONNECTED, FAILURE_DURING_TRANSFER, FAILURE_UNKNOWN }

    public interface ConnectIQListener {
        void onSdkReady();
        void onInitializeError(IQSdkErrorStatus status);
        void onSdkShutDown();
    }
    public interface IQDeviceEventListener {
        void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status);
    }
    public interface IQApplicationEventListener {
        void onMessageReceived(IQDevice device, IQApp app, List<Object> messages, IQMessageStatus status);
    }
    public interface IQApplicationInfoListener {
        void onApplicationInfoReceived(IQApp app);
        void onApplicationNotInstalled(String applicationId);
    }
    public interface IQSendMessageListener {
        void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
    }
    public interface IQOpenApplicationListener {
        void onOpenApplicationResponse(IQDevice device, IQApp app, IQMessageStatus status);
    }

    static final String GCM = "com.garmin.android.apps.connectmobile";

    /** A paired watch as the Garmin app knows it. */
    private static final class Watch {
        IQDevice device;
        boolean connected;
        boolean hasApp;
        final List<Object> sent = new ArrayList<>();
    }

    private static final Map<Long, Watch> WATCHES = new ConcurrentHashMap<>();
    private static ConnectIQ instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Long, IQDeviceEventListener> deviceListeners = new ConcurrentHashMap<>();
    private final Map<Long, IQApplicationEventListener> appListeners = new ConcurrentHashMap<>();
    private Context context;

    public static synchronized ConnectIQ getInstance(Context context, IQConnectType type) {
        if (instance == null) instance = new ConnectIQ();
        return instance;
    }

    /** Pairs a watch, or changes one already paired; its status listener hears of it. */
    public static void pair(long id, String name, boolean connected, boolean hasApp) {
        Watch w = WATCHES.computeIfAbsent(id, k -> new Watch());
        w.device = new IQDevice(id, name);
        w.connected = connected;
        w.hasApp = hasApp;
        ConnectIQ ciq = instance;
        IQDeviceEventListener l = ciq == null ? null : ciq.deviceListeners.get(id);
        if (l != null) ciq.main.post(() -> l.onDeviceStatusChanged(w.device, status(w)));
    }

    /** Delivers messages from the watch's app to the app listener registered for that watch. */
    public static void fromWatch(long id, List<Object> messages) {
        Watch w = WATCHES.get(id);
        ConnectIQ ciq = instance;
        IQApplicationEventListener l = ciq == null ? null : ciq.appListeners.get(id);
        if (w == null || l == null) return;
        ciq.main.post(() -> l.onMessageReceived(w.device, new IQApp(""), messages, IQMessageStatus.SUCCESS));
    }

    /** What the phone sent to a watch, oldest first. */
    public static List<Object> sent(long id) {
        Watch w = WATCHES.get(id);
        return w == null ? new ArrayList<>() : new ArrayList<>(w.sent);
    }

    private static IQDevice.IQDeviceStatus status(Watch w) {
        return w.connected ? IQDevice.IQDeviceStatus.CONNECTED : IQDevice.IQDeviceStatus.NOT_CONNECTED;
    }

    private boolean gcmInstalled() {
        try {
            context.getPackageManager().getPackageInfo(GCM, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * autoUI is ignored, so no prompt to install Garmin Connect is ever shown. A missing app is
     * reported only as GCM_NOT_INSTALLED, never as GCM_UPGRADE_NEEDED.
     */
    public void initialize(Context context, boolean autoUI, ConnectIQListener listener) {
        this.context = context.getApplicationContext();
        boolean ready = gcmInstalled();
        main.post(() -> {
            if (ready) listener.onSdkReady();
            else listener.onInitializeError(IQSdkErrorStatus.GCM_NOT_INSTALLED);
        });
    }

    public void shutdown(Context context) {
        deviceListeners.clear();
        appListeners.clear();
    }

    public List<IQDevice> getKnownDevices() {
        List<IQDevice> out = new ArrayList<>();
        for (Watch w : WATCHES.values()) out.add(w.device);
        return out;
    }

    public IQDevice.IQDeviceStatus getDeviceStatus(IQDevice device) {
        Watch w = WATCHES.get(device.getDeviceIdentifier());
        return w == null ? IQDevice.IQDeviceStatus.UNKNOWN : status(w);
    }

    public void registerForDeviceEvents(IQDevice device, IQDeviceEventListener listener) {
        deviceListeners.put(device.getDeviceIdentifier(), listener);
    }

    /**
     * Listeners are keyed by watch alone and the app argument is ignored, so registering a second
     * app on the same watch replaces the first. The real SDK keeps listeners per device and app.
     */
    public void registerForAppEvents(IQDevice device, IQApp app, IQApplicationEventListener listener) {
        appListeners.put(device.getDeviceIdentifier(), listener);
    }

    public void getApplicationInfo(String applicationId, IQDevice device, IQApplicationInfoListener listener) {
        Watch w = WATCHES.get(device.getDeviceIdentifier());
        boolean has = w != null && w.hasApp;
        main.post(() -> {
            if (has) listener.onApplicationInfoReceived(new IQApp(applicationId));
            else listener.onApplicationNotInstalled(applicationId);
        });
    }

    public void sendMessage(IQDevice device, IQApp app, Object message, IQSendMessageListener listener) {
        Watch w = WATCHES.get(device.getDeviceIdentifier());
        IQMessageStatus result = w == null || !w.connected ? IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED
                : !w.hasApp ? IQMessageStatus.FAILURE_DURING_TRANSFER : IQMessageStatus.SUCCESS;
        if (result == IQMessageStatus.SUCCESS) synchronized (w.sent) { w.sent.add(message); }
        main.post(() -> listener.onMessageStatus(device, app, result));
    }

    public void openApplication(IQDevice device, IQApp app, IQOpenApplicationListener listener) {
        Watch w = WATCHES.get(device.getDeviceIdentifier());
        IQMessageStatus result = w != null && w.connected && w.hasApp
                ? IQMessageStatus.SUCCESS : IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED;
        main.post(() -> listener.onOpenApplicationResponse(device, app, result));
    }

    /**
     * Nothing is opened here. The result only tells whether initialize has run and Garmin Connect
     * is installed.
     */
    public boolean openStore(String storeId) {
        return context != null && gcmInstalled();
    }
}
