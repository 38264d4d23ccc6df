/*
 * Hooks touch dispatch so that a gesture starting on the map stops the ancestors from intercepting
 * it until the finger lifts or the gesture is cancelled. Every event is still passed on to the map
 * unchanged.
 */
package ie.valdenia.money.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.google.android.gms.maps.MapView;

/**
 * Map view for use inside a ScrollView: while a finger is down on the map, the parents may not
 * take the touch over, so dragging pans the map instead of scrolling the page.
 */
public class ScrollableMapView extends MapView {

    public ScrollableMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        // A detached view has no parent and simply dispatches.
        if (parent != null) {
            // Move and other actions leave the lock as it was set at the down event. The request
            // applies to every ancestor up the chain.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
