// Stand-in for the Mapbox map SDK (its GL renderer is a native library that cannot run on the JVM):
// only the members the app calls.
package com.mapbox.mapboxsdk.maps;

/**
 * Keeps the settings of the map's own controls; nothing is drawn with them.
 */
public final class UiSettings {

    private final int[] logoMargins = new int[4];
    private final int[] attributionMargins = new int[4];
    private boolean zoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setLogoMargins(int left, int top, int right, int bottom) {
        logoMargins[0] = left;
        logoMargins[1] = top;
        logoMargins[2] = right;
        logoMargins[3] = bottom;
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
        attributionMargins[0] = left;
        attributionMargins[1] = top;
        attributionMargins[2] = right;
        attributionMargins[3] = bottom;
    }

    public int getAttributionMarginLeft() {
        return attributionMargins[0];
    }

    public void setZoomGesturesEnabled(boolean zoomGesturesEnabled) {
        this.zoomGesturesEnabled = zoomGesturesEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }
}
