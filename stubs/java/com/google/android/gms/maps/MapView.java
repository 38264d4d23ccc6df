// Stand-in for Google Maps (a map renderer backed by a Google service, Play services, that cannot
// run here): only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows a plain grey background in place of the map. Its GoogleMap keeps the markers and the
 * camera in memory; getMapAsync hands it over on the main thread, as the map does once it has
 * loaded.
 */
public class MapView extends FrameLayout {

    private final GoogleMap googleMap = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed = false;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    /**
     * After this, callbacks still waiting for the map are not called.
     */
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(googleMap);
                }
            }
        });
    }
}
