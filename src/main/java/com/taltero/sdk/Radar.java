package com.taltero.sdk;

import android.content.Context;

/**
 * Radar static methods for SDK initialization
 */
public class Radar {

    /**
     * Initialize Radar
     *
     * @param context application context
     */
    public static void initialize(Context context) {
        // Delegates to the shared RadarCore instance with null as its second argument; the job
        // service and receiver make this same call before their own work.
        RadarCore.getInstance().initialize(context, null);
    }

    /**
     * Start tracking user location.
     */
    public static void startTracking() {
        // Acts on the same shared instance that initialize uses.
        RadarCore.getInstance().startTracking();
    }

    /**
     * Stop tracking user location.
     */
    public static void stopTracking() {
        RadarCore.getInstance().stopTracking();
    }

    /**
     * Priority for location updates.
     */
    public enum RadarPriority {

        RESPONSIVENESS,

        EFFICIENCY
    }

    public enum RadarPlacesProvider {
        NONE,
        FACEBOOK
    }

    /**
     * Status returned by API calls.
     */
    public enum RadarStatus {

        SUCCESS,

        ERROR_PUBLISHABLE_KEY,

        ERROR_USER_ID,

        ERROR_PERMISSIONS,

        ERROR_LOCATION,

        ERROR_NETWORK,

        ERROR_UNAUTHORIZED,

        ERROR_SERVER,

        ERROR_RATE_LIMIT,

        ERROR_PLACES,

        ERROR_UNKNOWN,

        UNKNOWN
    }
}
