/*
 * Tests the WatchBridge plugin against a Wear Data Layer and Garmin Connect IQ that the test can
 * seed and inspect. StandInDataLayer.ITEMS and MESSAGES record what the app put and sent, and
 * ConnectIQ.pair, fromWatch and sent act as a paired Garmin device. Garmin setup finishes
 * asynchronously, so tests poll with AppHost.await: first until garminStatus reaches "ready", then
 * after garminPick until the device is reachable. Events from both watches are stored by the app,
 * returned by drain, and stay there until the page acks their ids.
 */
package ch.zalledor.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import ch.zalledor.opengym.host.StandInDataLayer;

import com.garmin.android.connectiq.ConnectIQ;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watches: Wear OS through the Data Layer stand-in, Garmin through the Connect IQ stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchBridgeTest {
    /**
     * Replaced in eventsFromBothWatchesComeBackThroughDrain after the first host is destroyed, so
     * helpers read this field rather than holding their own copy.
     */
    private AppHost app;

    @Before
    public void setUp() {
        // Both collections are static and outlive a test, so they are cleared before start;
        // otherwise a later test would drain or find items left by an earlier one.
        StandInDataLayer.ITEMS.clear();
        StandInDataLayer.MESSAGES.clear();
        app = AppHost.start();
    }

    /**
     * Registers a package under the Garmin Connect name; without it garminStatus settles on
     * "no-gcm" and garminStore answers ok false.
     */
    private void installGarminConnect() {
        PackageInfo gcm = new PackageInfo();
        gcm.packageName = "com.garmin.android.apps.connectmobile";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gcm);
    }

    /**
     * Two waits are needed: "ready" arrives once the SDK is set up, and "reachable" turns true
     * only after garminPick has chosen a device. The last status is returned so callers can read
     * its device list.
     */
    private JSObject garminReady() {
        AppHost.await(() -> "ready".equals(app.call("WatchBridge", "garminStatus", null).getJSObject("data").getString("state")));
        app.call("WatchBridge", "garminPick", null);
        AppHost.await(() -> Boolean.TRUE.equals(app.call("WatchBridge", "garminStatus", null).getJSObject("data").getBool("reachable")));
        return app.call("WatchBridge", "garminStatus", null).getJSObject("data");
    }

    @Test
    public void statusShowsTheWearWatchAndGarminNeedsItsApp() throws Exception {
        // The Wear side needs no seeding: the data layer already reports one installed, reachable
        // watch.
        JSObject status = app.call("WatchBridge", "status", null).getJSObject("data");
        JSObject wear = status.getJSObject("wear");
        assertEquals(Boolean.TRUE, wear.getBool("installed"));
        assertEquals(Boolean.TRUE, wear.getBool("reachable"));
        assertEquals(1, wear.getJSONArray("watches").length());
        // The Garmin state is only known after the asynchronous check for the app, so the test
        // waits for "no-gcm" before asserting that the store cannot open.
        AppHost.await(() -> "no-gcm".equals(app.call("WatchBridge", "garminStatus", null).getJSObject("data").getString("state")));
        assertEquals(Boolean.FALSE, app.call("WatchBridge", "garminStore", null).getJSObject("data").getBool("ok"));
    }

    @Test
    public void garminWatchIsReadyAndStoreOpens() throws Exception {
        installGarminConnect();
        // Registers device 7 named "Forerunner" before any status call, so the device list built
        // by garminReady contains it.
        ConnectIQ.pair(7L, "Forerunner", true, true);
        JSObject status = garminReady();
        assertEquals("Forerunner", status.getJSONArray("devices").optJSONObject(0).optString("name"));
        assertEquals(Boolean.TRUE, app.call("WatchBridge", "garminStore", null).getJSObject("data").getBool("ok"));
    }

    @Test
    public void snapshotReachesBothWatchesAndOpenOnWatchAsks() throws Exception {
        installGarminConnect();
        ConnectIQ.pair(8L, "Fenix", true, true);
        garminReady();
        // Each watch gets its own payload: "json" goes to Wear and "garmin" to Connect IQ.
        JSObject sent = app.call("WatchBridge", "sendSnapshot", new JSObject().put("json", "{\"name\":\"Push\"}")
                .put("garmin", "{\"name\":\"Push\",\"now\":1}")).getJSObject("data");
        assertEquals(Boolean.TRUE, sent.getBool("sent"));
        // The Wear copy is stored as a data item at path SNAPSHOT, with the "json" string
        // unchanged under the key "snapshot".
        DataMapItem item = DataMapItem.fromDataItem(StandInDataLayer.ITEMS.get(WatchBridgePlugin.SNAPSHOT));
        assertEquals("{\"name\":\"Push\"}", item.getDataMap().getString("snapshot"));
        // The Garmin send and the Wear message complete asynchronously, so both are awaited. The
        // Garmin payload arrives as a parsed map, which is why "name" reads back as "Push".
        AppHost.await(() -> !ConnectIQ.sent(8L).isEmpty());
        assertEquals("Push", ((Map<?, ?>) ConnectIQ.sent(8L).get(0)).get("name"));
        AppHost.await(() -> !StandInDataLayer.MESSAGES.isEmpty());
        // Each MESSAGES entry is an array whose element 1 is the message path.
        assertEquals(WatchBridgePlugin.SNAPSHOT, StandInDataLayer.MESSAGES.get(0)[1]);

        assertEquals(Boolean.TRUE, app.call("WatchBridge", "openOnWatch", new JSObject().put("type", "workout")).getJSObject("data").getBool("ok"));
        assertTrue(StandInDataLayer.MESSAGES.stream().anyMatch(m -> WatchBridgePlugin.OPEN.equals(m[1])));
        // Two clips are offered but "queued" counts 1: the clip whose exId is "../x" is not
        // queued.
        assertEquals(1, (int) app.call("WatchBridge", "sendClips", new JSObject().put("wid", "w1").put("clips", new JSArray()
                .put(new JSObject().put("exId", "bench").put("still", "img/bench.webp"))
                .put(new JSObject().put("exId", "../x").put("still", "img/x.webp")))).getJSObject("data").getInteger("queued"));
        // Puts the still item directly, as queued sending would produce it, so that dropClips has
        // an item under STILL_PREFIX to delete.
        Wearable.getDataClient(RuntimeEnvironment.getApplication())
                .putDataItem(PutDataMapRequest.create(WatchBridgePlugin.STILL_PREFIX + "bench").asPutDataRequest());
        assertTrue(StandInDataLayer.ITEMS.containsKey(WatchBridgePlugin.STILL_PREFIX + "bench"));
        app.call("WatchBridge", "dropClips", null);
        assertFalse(StandInDataLayer.ITEMS.containsKey(WatchBridgePlugin.STILL_PREFIX + "bench"));
    }

    /**
     * Writes an event item at EVENT_PREFIX plus the id, with the event JSON under "event", as a
     * watch leaves it in the data layer.
     */
    private static void leave(String id, String event) {
        PutDataMapRequest put = PutDataMapRequest.create(WatchBridgePlugin.EVENT_PREFIX + id);
        put.getDataMap().putString("event", event);
        Wearable.getDataClient(RuntimeEnvironment.getApplication()).putDataItem(put.asPutDataRequest());
    }

    @Test
    public void eventsFromBothWatchesComeBackThroughDrain() throws Exception {
        // Items the watch left while the app was not running: one event, one without an id.
        app.controller.pause().stop().destroy();
        leave("e0", "{\"id\":\"e0\",\"type\":\"setDone\"}");
        leave("e9", "{\"type\":\"setDone\"}");
        // On start the new host reads the leftover items: e0 is taken in and its item deleted,
        // while e9, whose JSON has no id, is left in place.
        app = AppHost.start();
        AppHost.await(() -> !StandInDataLayer.ITEMS.containsKey(WatchBridgePlugin.EVENT_PREFIX + "e0"));
        assertTrue("an item with no id stays", StandInDataLayer.ITEMS.containsKey(WatchBridgePlugin.EVENT_PREFIX + "e9"));
        installGarminConnect();
        ConnectIQ.pair(9L, "Venu", true, true);
        garminReady();
        // The returned handle collects each watchEvent notification sent to the page;
        // app.answers(heard) lists them.
        String heard = app.listen("WatchBridge", "watchEvent");
        // The Wear watch puts an event item; Play services hands it to WatchListenerService.
        PutDataMapRequest put = PutDataMapRequest.create(WatchBridgePlugin.EVENT_PREFIX + "e1");
        put.getDataMap().putString("event", "{\"id\":\"e1\",\"type\":\"setDone\"}");
        // "seq" rides along beside the event but is not part of the event JSON that drain returns.
        put.getDataMap().putLong("seq", 5);
        StandInDataLayer.fromWatch(RuntimeEnvironment.getApplication(), put);
        // The Garmin watch app sends one event (and a hello, which is no event).
        Map<String, Object> event = new java.util.HashMap<>();
        event.put("id", "g1");
        event.put("type", "restSkip");
        Map<String, Object> hello = Collections.singletonMap("type", "hello");
        // The Garmin message is a list holding one map whose "events" list carries both entries;
        // only g1 counts, since the hello has no id and is not an event type.
        ConnectIQ.fromWatch(9L, Collections.singletonList(Collections.singletonMap("events", Arrays.asList(event, hello))));
        // At least 2 notifications: one for e1 and one for g1, while the hello adds none.
        AppHost.await(() -> app.answers(heard).size() >= 2);

        JSONArray events = app.call("WatchBridge", "drain", null).getJSObject("data").getJSONArray("events");
        // There are 3 events: e0 from startup, e1 and g1. e0 comes first because it was stored
        // first.
        assertEquals(3, events.length());
        assertEquals("e0", events.getJSONObject(0).getString("id"));
        assertFalse("the carried item is deleted once stored " + StandInDataLayer.ITEMS.keySet(),
                StandInDataLayer.ITEMS.containsKey(WatchBridgePlugin.EVENT_PREFIX + "e1"));
        // Ack removes events by id; g1 is not acked, so it is the one event the second drain still
        // returns.
        app.call("WatchBridge", "ack", new JSObject().put("ids", new JSArray().put("e0").put("e1")));
        JSONArray left = app.call("WatchBridge", "drain", null).getJSObject("data").getJSONArray("events");
        assertEquals(1, left.length());
        assertEquals("g1", left.getJSONObject(0).getString("id"));
    }
}
