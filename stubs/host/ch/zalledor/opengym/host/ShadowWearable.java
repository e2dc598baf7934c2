/*
 * Installs the Wear OS Data Layer stand-in (StandInDataLayer): a Robolectric shadow of
 * com.google.android.gms.wearable.Wearable whose get*Client methods hand out its clients, and ones of
 * DataEventBuffer's and DataItemBuffer's constructors.
 * Needs instrumentedPackages com.google.android.gms.wearable (robolectric.properties).
 */
package ch.zalledor.opengym.host;

import android.content.Context;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Wearable.class)
public class ShadowWearable {
    @Implementation
    public static DataClient getDataClient(Context ctx) { return StandInDataLayer.client(StandInDataLayer.Data.class); }

    @Implementation
    public static NodeClient getNodeClient(Context ctx) { return StandInDataLayer.client(StandInDataLayer.Nodes.class); }

    @Implementation
    public static CapabilityClient getCapabilityClient(Context ctx) { return StandInDataLayer.client(StandInDataLayer.Capabilities.class); }

    @Implementation
    public static MessageClient getMessageClient(Context ctx) { return StandInDataLayer.client(StandInDataLayer.Messages.class); }

    /** Lets StandInDataLayer build a DataEventBuffer over a list: the library's constructor reads a
     *  DataHolder, which cannot be loaded off a device. */
    @Implements(DataEventBuffer.class)
    public static class ShadowDataEventBuffer {
        @Implementation
        protected void __constructor__(DataHolder holder) {}
    }

    /** The same for DataItemBuffer, which StandInDataLayer builds for getDataItems. */
    @Implements(DataItemBuffer.class)
    public static class ShadowDataItemBuffer {
        @Implementation
        protected void __constructor__(DataHolder holder) {}
    }
}
