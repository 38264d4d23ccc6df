// Stand-in for the Mapbox map SDK (its GL renderer is a native library that cannot run on the JVM):
// only the members the app calls.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A point placed on the map, with an optional icon.
 */
public class Marker {

    private LatLng position;
    private Icon icon;

    Marker(LatLng position, Icon icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Both setters only store; the library also updates the marker on its map.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
