/*
 * Replaces ZoomButtonsController under Robolectric. The constructor, the listener and the enable
 * calls do nothing, and setVisible only stores the flag that isVisible returns.
 */
package ie.valdenia.money;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The zoom buttons osmdroid's map view puts on screen. Robolectric's own shadow builds no buttons,
 * so enabling them fails; here they are kept as state only.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons {

    /**
     * Starts false, so isVisible reports hidden until setVisible is called.
     */
    private boolean visible;

    @Implementation
    protected void __constructor__(View ownerView) {
    }

    @Implementation
    protected void setOnZoomListener(ZoomButtonsController.OnZoomListener listener) {
    }

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }
}
