/*
 * Stand-in for Garmin's Connect IQ companion SDK (not served by any registry here): a watch app,
 * named by its store id. See ConnectIQ.java.
 */
package com.garmin.android.connectiq;

public class IQApp {
    private final String id;

    public IQApp(String id) {
        this.id = id;
    }

    public String getApplicationId() {
        return id;
    }
}
