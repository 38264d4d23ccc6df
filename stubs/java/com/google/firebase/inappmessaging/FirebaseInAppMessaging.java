// Stand-in for Firebase In-App Messaging (not served here): only the members the app calls.
// Campaigns come from a remote service, so a triggered event shows nothing.
package com.google.firebase.inappmessaging;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void triggerEvent(String eventName) {
    }
}
