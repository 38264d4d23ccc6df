// Stand-in for Google Maps (a map renderer backed by a Google service, Play services, that cannot
// run here): only the members the app calls.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: its target and zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /**
     * Has no tilt or bearing, unlike the library.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
