/*
 * Stand-in for the Wear OS Data Layer of Google Play services, which Robolectric lacks: one
 * connected stand-in watch node with the "opengym_wear" capability, data items and sent messages
 * kept in memory. The clients are subclasses of the library's own, handed out by ShadowWearable.
 * fromWatch() is the watch side: it puts an item and delivers it, as Play services would, to the
 * app's service that listens for DATA_CHANGED.
 */
package ch.zalledor.opengym.host;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

import sun.reflect.ReflectionFactory;

public final class StandInDataLayer {
    public static final String CAPABILITY = "opengym_wear";
    public static final Node WATCH = new Node() {
        @Override public String getDisplayName() { return "Stand-in watch"; }
        @Override public String getId() { return "watch-1"; }
        @Override public boolean isNearby() { return true; }
    };

    /** Data items by path. */
    public static final Map<String, DataItem> ITEMS = new ConcurrentHashMap<>();
    /** Messages sent to the watch: node id, path, payload. */
    public static final List<Object[]> MESSAGES = Collections.synchronizedList(new ArrayList<>());

    private StandInDataLayer() {}

    /** A data item of the layer: a path and the bytes of its DataMap. */
    static final class Item implements DataItem {
        private final Uri uri;
        private byte[] data;

        Item(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }
        @Override public Uri getUri() { return uri; }
        @Override public byte[] getData() { return data; }
        @Override public DataItem setData(byte[] data) { this.data = data; return this; }
        /**
         * keep copies only the request's bytes, so assets added to a PutDataRequest are dropped
         * and every item reports none, unlike Play services.
         */
        @Override public Map<String, DataItemAsset> getAssets() { return new HashMap<>(); }
        @Override public DataItem freeze() { return this; }
        @Override public boolean isDataValid() { return true; }
    }

    private static Item keep(PutDataRequest put) {
        // Every kept item, including one the phone puts, gets the watch's node id as its
        // authority, where Play services uses the id of the node that put it. Items are stored by
        // path alone, so a phone put and a watch put on the same path overwrite each other.
        Uri uri = new Uri.Builder().scheme("wear").authority(WATCH.getId()).path(put.getUri().getPath()).build();
        Item item = new Item(uri, put.getData());
        ITEMS.put(uri.getPath(), item);
        return item;
    }

    /**
     * Only the path of the uri is compared and its host is ignored, so a uri naming some other
     * node still matches the watch's items.
     */
    private static List<DataItem> matching(Uri uri, int filter) {
        List<DataItem> out = new ArrayList<>();
        for (DataItem it : ITEMS.values()) {
            String path = it.getUri().getPath();
            if (filter == DataClient.FILTER_PREFIX ? path.startsWith(uri.getPath()) : path.equals(uri.getPath())) out.add(it);
        }
        return out;
    }

    /** The watch puts an item; it reaches the app's DATA_CHANGED service as a changed event. */
    public static void fromWatch(Context ctx, PutDataMapRequest request) throws Exception {
        Item item = keep(request.asPutDataRequest());
        DataEvent event = new DataEvent() {
            @Override public int getType() { return DataEvent.TYPE_CHANGED; }
            @Override public DataItem getDataItem() { return item; }
            @Override public DataEvent freeze() { return this; }
            @Override public boolean isDataValid() { return true; }
        };
        Intent intent = new Intent("com.google.android.gms.wearable.DATA_CHANGED").setPackage(ctx.getPackageName())
                .setData(item.getUri());
        for (ResolveInfo ri : ctx.getPackageManager().queryIntentServices(intent, 0)) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(ri.serviceInfo.name);
            // A fresh service is built for each delivery and is never destroyed. onDataChanged
            // runs on the calling thread, whereas Play services calls a listener service on a
            // background thread.
            Service service = Robolectric.buildService(cls, intent).create().get();
            cls.getMethod("onDataChanged", DataEventBuffer.class).invoke(service, new Events(event));
        }
    }

    /** A DataEventBuffer over a list (the library's own is built from a DataHolder; see ShadowWearable). */
    static final class Events extends DataEventBuffer {
        private final List<DataEvent> events;
        Events(DataEvent... events) { super(null); this.events = List.of(events); }
        @Override public int getCount() { return events.size(); }
        @Override public Iterator<DataEvent> iterator() { return events.iterator(); }
        @Override public void release() {}
        @Override public Status getStatus() { return Status.RESULT_SUCCESS; }
    }

    /** A DataItemBuffer over a list (built the same way; see ShadowWearable). */
    static final class Items extends DataItemBuffer {
        private final List<DataItem> items;
        Items(List<DataItem> items) { super(null); this.items = items; }
        @Override public int getCount() { return items.size(); }
        @Override public Iterator<DataItem> iterator() { return items.iterator(); }
        @Override public void release() {}
        @Override public Status getStatus() { return Status.RESULT_SUCCESS; }
    }

    /**
     * A client made without the library's constructor, which would hand it to Play services' own
     * handler thread; the stand-in needs none of that state.
     */
    static <T> T client(Class<T> type) {
        try {
            Constructor<?> bare = ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(type, Object.class.getDeclaredConstructor());
            return type.cast(bare.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every member that returns this fails its task, where Play services would carry the call out.
     */
    private static <T> Task<T> unsupported() {
        return Tasks.forException(new UnsupportedOperationException());
    }

    static final class Data extends DataClient {
        private Data() { super((Context) null, (GoogleApi.Settings) null); }
        /**
         * A put reaches no listener or service here; only fromWatch delivers a changed event.
         */
        @Override public Task<DataItem> putDataItem(PutDataRequest put) { return Tasks.forResult(keep(put)); }
        @Override public Task<DataItemBuffer> getDataItems(Uri uri, int filter) { return Tasks.forResult(new Items(matching(uri, filter))); }
        @Override public Task<Integer> deleteDataItems(Uri uri) { return deleteDataItems(uri, FILTER_LITERAL); }
        @Override public Task<Integer> deleteDataItems(Uri uri, int filter) {
            List<DataItem> gone = matching(uri, filter);
            for (DataItem it : gone) ITEMS.remove(it.getUri().getPath());
            return Tasks.forResult(gone.size());
        }
        @Override public Task<Void> addListener(OnDataChangedListener l) { return unsupported(); }
        @Override public Task<Void> addListener(OnDataChangedListener l, Uri uri, int filter) { return unsupported(); }
        @Override public Task<DataItem> getDataItem(Uri uri) { return unsupported(); }
        @Override public Task<DataItemBuffer> getDataItems() { return unsupported(); }
        @Override public Task<DataItemBuffer> getDataItems(Uri uri) { return unsupported(); }
        @Override public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) { return unsupported(); }
        @Override public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) { return unsupported(); }
        @Override public Task<Boolean> removeListener(OnDataChangedListener l) { return unsupported(); }
    }

    static final class Nodes extends NodeClient {
        private Nodes() { super((Context) null, (GoogleApi.Settings) null); }
        @Override public Task<List<Node>> getConnectedNodes() { return Tasks.forResult(List.of(WATCH)); }
        @Override public Task<String> getCompanionPackageForNode(String id) { return unsupported(); }
        @Override public Task<Node> getLocalNode() { return unsupported(); }
        @Override public Task<String> getNodeId(String id) { return unsupported(); }
    }

    static final class Capabilities extends CapabilityClient {
        private Capabilities() { super((Context) null, (GoogleApi.Settings) null); }
        @Override public Task<CapabilityInfo> getCapability(String name, int filter) {
            Set<Node> nodes = new HashSet<>();
            if (CAPABILITY.equals(name)) nodes.add(WATCH);
            return Tasks.forResult(new CapabilityInfo() {
                @Override public String getName() { return name; }
                @Override public Set<Node> getNodes() { return nodes; }
            });
        }
        // The stand-in watch never changes, so a listener never hears anything.
        @Override public Task<Void> addListener(OnCapabilityChangedListener l, String name) { return Tasks.forResult(null); }
        @Override public Task<Boolean> removeListener(OnCapabilityChangedListener l) { return Tasks.forResult(true); }
        @Override public Task<Void> addListener(OnCapabilityChangedListener l, Uri uri, int filter) { return unsupported(); }
        @Override public Task<Void> addLocalCapability(String name) { return unsupported(); }
        @Override public Task<Map<String, CapabilityInfo>> getAllCapabilities(int filter) { return unsupported(); }
        @Override public Task<Boolean> removeListener(OnCapabilityChangedListener l, String name) { return unsupported(); }
        @Override public Task<Void> removeLocalCapability(String name) { return unsupported(); }
    }

    static final class Messages extends MessageClient {
        private Messages() { super((Context) null, (GoogleApi.Settings) null); }
        @Override public Task<Integer> sendMessage(String node, String path, byte[] data) {
            // An unknown node fails the task with IllegalArgumentException, where Play services
            // fails it with an ApiException.
            if (!WATCH.getId().equals(node)) return Tasks.forException(new IllegalArgumentException("no such node"));
            MESSAGES.add(new Object[] { node, path, data });
            // The returned id is the running count of messages sent, so the first message gets 1.
            return Tasks.forResult(MESSAGES.size());
        }
        @Override public Task<Void> addListener(OnMessageReceivedListener l) { return unsupported(); }
        @Override public Task<Void> addListener(OnMessageReceivedListener l, Uri uri, int filter) { return unsupported(); }
        @Override public Task<Void> addRpcService(RpcService s, String path) { return unsupported(); }
        @Override public Task<Void> addRpcService(RpcService s, String path, String node) { return unsupported(); }
        @Override public Task<Boolean> removeListener(OnMessageReceivedListener l) { return unsupported(); }
        @Override public Task<Boolean> removeRpcService(RpcService s) { return unsupported(); }
        @Override public Task<byte[]> sendRequest(String node, String path, byte[] data) { return unsupported(); }
    }
}
