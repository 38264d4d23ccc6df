/*
 * Reads a user from a tracking reply once and keeps it unchanged. Missing text fields become empty
 * strings and missing coordinates become NaN, following optString and optDouble, so test with
 * Double.isNaN before using the position.
 */
package com.taltero.sdk.model;

import org.json.JSONObject;

/**
 * The tracked user as the tracking server last saw it.
 */
public class RadarUser {

    private final String id;
    private final String deviceId;
    private final double latitude;
    private final double longitude;

    public RadarUser(JSONObject json) {
        id = json.optString("_id");
        deviceId = json.optString("deviceId");
        latitude = json.optDouble("latitude");
        longitude = json.optDouble("longitude");
    }

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
