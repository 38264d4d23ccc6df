// Stand-in for the Mapbox map SDK (its GL renderer is a native library that cannot run on the JVM):
// only the members the app calls.
package com.mapbox.mapboxsdk.annotations;

/**
 * A marker drawn by an Android view that a MapboxMap.MarkerViewAdapter supplies.
 */
public class MarkerView extends Marker {

    public MarkerView(BaseMarkerViewOptions baseMarkerViewOptions) {
        super(baseMarkerViewOptions.getPosition(), baseMarkerViewOptions.getIcon());
    }
}
