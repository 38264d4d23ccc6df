// Stand-in for the motion library's ParallaxImageView (not served here): only the members the app
// calls. The real view shifts its image as the device tilts; this one keeps the image still, so
// registering the sensor only records that the view is active.
package com.nvanbenschoten.motion;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ParallaxImageView extends ImageView {
    private float parallaxIntensity = 1.2f;
    private boolean sensorRegistered;

    public ParallaxImageView(Context context) {
        super(context);
    }

    public ParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores any value; the library's view rejects values below 1 and scales its image by the
     * value.
     */
    public void setParallaxIntensity(float parallaxIntensity) {
        this.parallaxIntensity = parallaxIntensity;
    }

    public void registerSensorManager() {
        sensorRegistered = true;
    }

    public void unregisterSensorManager() {
        sensorRegistered = false;
    }
}
