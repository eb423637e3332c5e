/*
 * Fixed latitude and longitude pair. AdapterInitConfig carries it, and there it may be null.
 */
package com.tapsdk.tapad.group.adapter;

public final class AdapterLocation {
    private final double latitude;
    private final double longitude;

    public AdapterLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
