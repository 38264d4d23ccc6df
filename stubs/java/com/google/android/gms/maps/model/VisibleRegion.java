// Stand-in for Google Maps (a map renderer backed by a Google service, Play services, that cannot
// run here): only the members the app calls.
package com.google.android.gms.maps.model;

/**
 * The corners of the area the map's view shows: bottom left (near) and top right (far).
 */
public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng farRight;

    /**
     * Only two corners, unlike the library's five-part region.
     */
    public VisibleRegion(LatLng nearLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
    }
}
