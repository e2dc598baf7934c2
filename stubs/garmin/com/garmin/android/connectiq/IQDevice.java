/*
 * Stand-in for Garmin's Connect IQ companion SDK (not served by any registry here): a paired
 * watch. See ConnectIQ.java.
 */
package com.garmin.android.connectiq;

public class IQDevice {
    public enum IQDeviceStatus { CONNECTED, NOT_CONNECTED, UNKNOWN }

    private final long id;
    private final String name;

    public IQDevice(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getDeviceIdentifier() {
        return id;
    }

    public String getFriendlyName() {
        return name;
    }
}
