// Stand-in for the Facebook SDK (an ad-attribution service, not rebuilt here): only the members
// the app calls. It keeps the application context and sends nothing anywhere.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
