// Stand-in for the Facebook SDK's app-event logger (an ad-attribution service, not rebuilt here):
// only the members the app calls. It keeps the push registration id and sends nothing anywhere.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {
    private static String pushNotificationsRegistrationId;

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
        pushNotificationsRegistrationId = registrationId;
    }

    public static String getPushNotificationsRegistrationId() {
        return pushNotificationsRegistrationId;
    }

    /**
     * Empty in this stub; the real logger records a push-open app event here.
     */
    public void logPushNotificationOpen(Bundle payload, String action) {
    }
}
