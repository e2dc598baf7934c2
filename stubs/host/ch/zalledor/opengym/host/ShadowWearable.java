/*
 * Installs the Wear OS Data Layer stand-in (StandInDataLayer): a Robolectric shadow of
 * com.google.android.gms.wearable.Wearable whose get*Client methods hand out its clients.
 * Needs instrumentedPackages com.google.android.gms.wearable (robolectric.properties).
 */
package ch.zalledor.opengym.host;

import android.content.Context;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Wearable.class)
public class ShadowWearable {
    @Implementation
    public static DataClient getDataClient(Context ctx) { return new StandInDataLayer.Data(ctx); }

    @Implementation
    public static NodeClient getNodeClient(Context ctx) { return new StandInDataLayer.Nodes(ctx); }

    @Implementation
    public static CapabilityClient getCapabilityClient(Context ctx) { return new StandInDataLayer.Capabilities(ctx); }

    @Implementation
    public static MessageClient getMessageClient(Context ctx) { return new StandInDataLayer.Messages(ctx); }
}
