/*
 * Holds the id and type of one event from a tracking reply; either field is an empty string when
 * the reply lacks it, as optString returns then.
 */
package com.taltero.sdk.model;

import org.json.JSONObject;

/**
 * An event the tracking server reports for a location, such as entering a place.
 */
public class RadarEvent {

    private final String id;
    private final String type;

    public RadarEvent(JSONObject json) {
        id = json.optString("_id");
        type = json.optString("type");
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
