package com.taltero.sdk;

import android.location.Location;

import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

/**
 * Messages sent when tracking.
 */
public abstract class TrackCallback {

    /**
     * @param status API status
     * @param location location
     * @param events events
     * @param user user data
     */
    public abstract void onTrack(Radar.RadarStatus status, Location location, RadarEvent[] events, RadarUser user);
}
