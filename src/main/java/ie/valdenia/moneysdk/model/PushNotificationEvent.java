package ie.valdenia.moneysdk.model;

/**
 * Mutable holder for a push token, set in the constructor and replaceable later through the
 * setter.
 */
public class PushNotificationEvent {

    private String mPushToken;

    public PushNotificationEvent(String pushToken) {
        mPushToken = pushToken;
    }

    public String getPushToken() {
        return mPushToken;
    }

    public void setPushToken(String pushToken) {
        mPushToken = pushToken;
    }
}
