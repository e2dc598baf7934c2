/*
 * Installs the Health Connect stand-in (StandInHealthConnect): a Robolectric shadow of
 * HealthConnectClient's companion that reports the SDK available and hands out the stand-in.
 * Needs instrumentedPackages androidx.health.connect.client (robolectric.properties).
 */
package ch.zalledor.opengym.host;

import android.content.Context;

import androidx.health.connect.client.HealthConnectClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "androidx.health.connect.client.HealthConnectClient$Companion")
public class ShadowHealthConnectClient {
    @Implementation
    public int getSdkStatus(Context context, String providerPackageName) {
        return HealthConnectClient.SDK_AVAILABLE;
    }

    @Implementation
    public HealthConnectClient getOrCreate(Context context, String providerPackageName) {
        return new StandInHealthConnect(context.getPackageName());
    }
}
