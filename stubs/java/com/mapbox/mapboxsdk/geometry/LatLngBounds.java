// Stand-in for the Mapbox map SDK (its GL renderer is a native library that cannot run on the JVM):
// only the members the app calls.
package com.mapbox.mapboxsdk.geometry;

/**
 * The smallest rectangle of latitudes and longitudes holding every point given to its Builder.
 */
public class LatLngBounds {

    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }

    public static final class Builder {

        private double latNorth = -90;
        private double lonEast = -180;
        private double latSouth = 90;
        private double lonWest = 180;

        public Builder include(LatLng latLng) {
            latNorth = Math.max(latNorth, latLng.getLatitude());
            latSouth = Math.min(latSouth, latLng.getLatitude());
            lonEast = Math.max(lonEast, latLng.getLongitude());
            lonWest = Math.min(lonWest, latLng.getLongitude());
            return this;
        }

        /**
         * Builds from any number of points, even none, whereas Mapbox's Builder throws when fewer
         * than two were included.
         */
        public LatLngBounds build() {
            return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
        }
    }
}
