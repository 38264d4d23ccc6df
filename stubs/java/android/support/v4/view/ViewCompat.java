// Stand-in for the two support-library calls Iconify 2.2.2 makes (its classes predate AndroidX and
// no Jetifier rewrites them here): they go to AndroidX's ViewCompat, as Jetifier would map them.
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

    private ViewCompat() {
    }

    public static boolean isAttachedToWindow(View view) {
        return androidx.core.view.ViewCompat.isAttachedToWindow(view);
    }

    public static void postOnAnimation(View view, Runnable action) {
        androidx.core.view.ViewCompat.postOnAnimation(view, action);
    }
}
