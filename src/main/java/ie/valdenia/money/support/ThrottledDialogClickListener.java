/*
 * Forwards a dialog click to `onThrottledClick` only when more than a second has passed since the
 * previous click on that same dialog.
 */
package ie.valdenia.money.support;

import android.content.DialogInterface;
import android.os.SystemClock;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ThrottledDialogClickListener implements android.content.DialogInterface.OnClickListener {

    private final long intervalMillis = 1000;
    /**
     * Weak keys, so a closed dialog is not kept alive by this map.
     */
    private Map<DialogInterface, Long> lastClickTimes = new WeakHashMap<>();

    public abstract void onThrottledClick(DialogInterface v);

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Long lastClickTime = lastClickTimes.get(dialogInterface);
        long now = SystemClock.uptimeMillis();
        // Keyed by dialog alone, so a click on any of its buttons resets the same one-second
        // window.
        lastClickTimes.put(dialogInterface, now);
        if (lastClickTime == null || now - lastClickTime > intervalMillis) {
            onThrottledClick(dialogInterface);
        }
    }
}
