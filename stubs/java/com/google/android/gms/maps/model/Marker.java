// Stand-in for Google Maps (a map renderer backed by a Google service, Play services, that cannot
// run here): only the members the app calls.
package com.google.android.gms.maps.model;

/**
 * A point placed on the map, with its title and icon.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    /**
     * Built from options here; the library's markers come only from GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
