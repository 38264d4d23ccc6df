// Stand-in for the Facebook in-app notifications library (an ad service, not served or rebuilt
// here): only the members the app calls. A push carries a card when it has "fb_push_card"; the
// stand-in presents no card UI.
package com.facebook.notifications;

import android.app.Activity;
import android.os.Bundle;

public final class NotificationsManager {
    private static final String CARD_KEY = "fb_push_card";

    public static boolean canPresentCard(Bundle notificationBundle) {
        return notificationBundle != null && notificationBundle.containsKey(CARD_KEY);
    }

    public static boolean presentCard(Activity activity, Bundle notificationBundle) {
        return canPresentCard(notificationBundle);
    }
}
