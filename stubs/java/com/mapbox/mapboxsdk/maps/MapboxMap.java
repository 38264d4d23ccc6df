// Stand-in for the Mapbox map SDK (its GL renderer is a native library that cannot run on the JVM):
// only the members the app calls.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView, kept in memory: the markers in the order they were added and the
 * current camera position. Camera animations end at once.
 */
public final class MapboxMap {

    private final UiSettings uiSettings = new UiSettings();
    private final MarkerViewManager markerViewManager = new MarkerViewManager();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();

    MapboxMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public MarkerViewManager getMarkerViewManager() {
        return markerViewManager;
    }

    /**
     * Keeps the options' marker as it is, giving it no id and no link to this map, which the SDK's
     * addMarker sets on it.
     */
    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        markers.add(marker);
        return marker;
    }

    public <U extends MarkerView> U addMarker(BaseMarkerViewOptions<U, ?> markerOptions) {
        U marker = markerOptions.getMarker();
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    /**
     * Markers and marker views in the order they were added, as a new list.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * The marker already holds its new position and icon, so there is nothing to redraw.
     */
    public void updateMarker(Marker updatedMarker) {
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.getCameraPosition(this);
    }

    public void setZoom(double zoom) {
        cameraPosition = new CameraPosition.Builder(cameraPosition).zoom(zoom).build();
    }

    /**
     * Supplies the Android view of each marker view of type U.
     */
    public abstract static class MarkerViewAdapter<U extends MarkerView> {

        private final Context context;

        public MarkerViewAdapter(Context context) {
            this.context = context;
        }

        public abstract View getView(U marker, View convertView, ViewGroup parent);

        public Context getContext() {
            return context;
        }
    }
}
