// Stand-in for the Mapbox map SDK (its GL renderer is a native library that cannot run on the JVM):
// only the members the app calls.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Describes a view-backed marker for MapboxMap.addMarker; a subclass names the MarkerView type it
 * builds.
 *
 * @param <U> the MarkerView built by getMarker
 * @param <T> the subclass itself, returned by the setters
 */
public abstract class BaseMarkerViewOptions<U extends MarkerView, T extends BaseMarkerViewOptions<U, T>> {

    private LatLng position;
    private Icon icon;

    public T position(LatLng position) {
        this.position = position;
        return getThis();
    }

    public T icon(Icon icon) {
        this.icon = icon;
        return getThis();
    }

    public LatLng getPosition() {
        return position;
    }

    public Icon getIcon() {
        return icon;
    }

    public abstract T getThis();

    public abstract U getMarker();
}
