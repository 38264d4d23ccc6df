// Stand-in for Google Maps (a map renderer backed by a Google service, Play services, that cannot
// run here): only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
