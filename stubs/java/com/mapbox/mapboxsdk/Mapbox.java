// Stand-in for the Mapbox map SDK (its GL renderer is a native library that cannot run on the JVM):
// only the members the app calls.
package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Holds the access token given at start-up; nothing is fetched with it.
 */
public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return instance;
    }
}
