// Stand-in for the Mapbox map SDK (its GL renderer is a native library that cannot run on the JVM):
// only the members the app calls.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;

public final class IconFactory {

    private static IconFactory instance;

    private final Context context;

    private IconFactory(Context context) {
        this.context = context;
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IconFactory(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The icon's id is the drawable's resource entry name, e.g. "selected_agent_location_marker".
     */
    public Icon fromResource(int resourceId) {
        // Equal drawables give equal icons; the library numbers each new icon's id.
        return new Icon(context.getResources().getResourceEntryName(resourceId));
    }
}
