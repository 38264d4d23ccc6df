/*
 * Forwards a click to `onThrottledClick` only when more than a second has passed since the
 * previous click on the same view.
 */
package ie.valdenia.money.support;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ThrottledClickListener implements View.OnClickListener {

    private final long intervalMillis = 1000;
    /**
     * Weak keys, so remembered views can still be collected.
     */
    private Map<View, Long> lastClickTimes = new WeakHashMap<>();

    public abstract void onThrottledClick(View v);

    @Override
    public void onClick(View v) {
        Long lastClickTime = lastClickTimes.get(v);
        long now = SystemClock.uptimeMillis();
        // Recorded even for dropped clicks: clicks at 0, 800 and 1600 ms pass only the first.
        lastClickTimes.put(v, now);
        if (lastClickTime == null || now - lastClickTime > intervalMillis) {
            onThrottledClick(v);
        }
    }
}
