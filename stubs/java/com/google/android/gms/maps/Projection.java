// Stand-in for Google Maps (a map renderer backed by a Google service, Play services, that cannot
// run here): only the members the app calls.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Turns the camera and the size of the map's view into the area the view shows, in the Web
 * Mercator projection: at zoom z the whole world is 256 * 2^z dp wide. The padding is not taken
 * off.
 */
public final class Projection {

    private final View view;
    private final CameraPosition camera;

    Projection(View view, CameraPosition camera) {
        this.view = view;
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        float density = view.getResources().getDisplayMetrics().density;
        double worldDp = 256 * Math.pow(2, camera.zoom);
        // Half the view's width and height, in projected units where the world is 2 pi wide.
        double halfWidth = Math.PI * view.getWidth() / density / worldDp;
        double halfHeight = Math.PI * view.getHeight() / density / worldDp;
        double x = Math.toRadians(camera.target.longitude);
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(camera.target.latitude) / 2));
        return new VisibleRegion(at(x - halfWidth, y - halfHeight), at(x + halfWidth, y + halfHeight));
    }

    private static LatLng at(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(y))), Math.toDegrees(x));
    }
}
