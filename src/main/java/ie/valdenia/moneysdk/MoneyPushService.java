/*
 * Turns an incoming push data bundle into a MoneyNotification and acts on it. The session's
 * country code and mobile number come from preferences, and the account's pending cash-out
 * supplies the PIN and fee that NotificationMapper gets. The code then marks cash-in and cash-out
 * rows complete or pushes back a denied cash-out's expiry, and drops payment and transfer requests
 * whose transaction group number is already recorded. With the session open and the bus reporting
 * paused, balances are updated and the notification is posted on the bus. Otherwise the payload is
 * stored and a system notification is shown, with title, text and icon from a subclass.
 */
package ie.valdenia.moneysdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.messaging.FirebaseMessagingService;

import ie.valdenia.moneysdk.notification.MoneyNotification;
import ie.valdenia.moneysdk.notification.NotificationBusHolder;
import ie.valdenia.moneysdk.notification.NotificationMapper;
import ie.valdenia.moneysdk.storage.CashIn2;
import ie.valdenia.moneysdk.storage.CashOut2;
import ie.valdenia.moneysdk.storage.TransactionRecord;

import java.math.BigDecimal;

public abstract class MoneyPushService extends FirebaseMessagingService {
    /**
     * Not an override of the Firebase callback; a subclass passes in the sender, the data bundle
     * and the activity that a tap on the system notification should open.
     */
    protected void onMessageReceived(String from, Bundle data, Class activityClass) {
        Log.i("MoneyListener", "Data " + data.toString() + " from " + from);
        SharedPreferences preferences = getSharedPreferences("moneysdk.session", Context.MODE_PRIVATE);
        // The user key is the country code followed by the mobile number, so "353" and "871234567"
        // give "353871234567". It is used to write the payload.
        String user = String.format("%s%s", preferences.getString("countryCode", ""), preferences.getString("mobileNumber", ""));
        // Defaults passed to the mapper when no pending cash-out is found or the session is
        // closed.
        String pin = "";
        BigDecimal cashOutFee = new BigDecimal(0);
        BigDecimal currentBalance = new BigDecimal(0);

        // Seconds since the epoch, not milliseconds, because the cash-out expiry set below is in
        // seconds.
        long time = System.currentTimeMillis() / 1000L;

        // Only the first incomplete cash-out for this user is used. With none, the pin stays ""
        // and the fee stays zero.
        // Cash-in and cash-out rows carry the account id (Session.requestCashOut), known while the
        // session is open.
        String account = Session.getInstance().getState() == Session.State.OPEN ? Session.getInstance().getUserData().getId() : user;
        CashOut2 cashOutRequest = CashOut2.getFirst("_user=? AND _complete=0", new String[]{account});

        if(cashOutRequest != null) {
            pin = cashOutRequest.getPin();
            cashOutFee = cashOutRequest.getFee();
        }

        if(Session.getInstance().getState() == Session.State.OPEN) {
            currentBalance = Session.getInstance().getUserData().getBalance();
        }

        // The mapper is given the local PIN, fee and balance with the bundle, so the notification
        // can carry values the push itself does not hold.
        MoneyNotification notification = NotificationMapper.fromBundle(data, pin, cashOutFee, currentBalance);

        // Title, message and the new balances are static fields on NotificationMapper, not return
        // values, so they are read straight after fromBundle.
        final String mTitle = NotificationMapper.title;
        String body = NotificationMapper.message;

        // A completed cash-in's PIN is no longer pending.
        if(notification.getType() == MoneyNotification.Notification.CASH_IN_COMPLETE) {
            CashIn2 cashInRequest = CashIn2.getFirst("user=? AND complete=0", new String[]{account});
            if(cashInRequest != null) {
                cashInRequest.setComplete(true);
                cashInRequest.save();
            }
        }

        // An accepted cash-out is marked complete so later lookups no longer find it. A denied one
        // stays pending and gets a new expiry of now plus its ttl in hours: at time 1,000,000 with
        // ttl 24 the expiry becomes 1,000,000 + 86,400 = 1,086,400.
        if(notification.getType() == MoneyNotification.Notification.CASH_OUT_ACCEPTED && cashOutRequest != null) {
            cashOutRequest.setComplete(true);
            cashOutRequest.save();
        } else if (notification.getType() == MoneyNotification.Notification.CASH_OUT_DENIED && cashOutRequest != null) {
            cashOutRequest.setExpires(time + (cashOutRequest.getTtl() * 3600));
            cashOutRequest.save();
        }

        // The completion writes above have already been saved when a duplicate request returns
        // here. A bundle without transactionGroupNumber is checked against "".
        switch (notification.getType()) {
            case DISTRIBUTOR_PAYMENT_REQUEST:
            case MERCHANT_PAYMENT_REQUEST:
            case CASH_TRANSFER_REQUEST:
                if(TransactionRecord.existsTransaction(data.getString("transactionGroupNumber", "")) == true) {
                    // Returning here shows nothing, posts nothing and stores no payload.
                    return; // transaction already exists so ignore
                }

                break;
        }

        // Only this branch updates the in-memory balances; the other branch leaves them as they
        // are and stores the payload for later.
        if(Session.getInstance().getState() == Session.State.OPEN && NotificationBusHolder.isPaused() == true) {
            if(NotificationMapper.newBalance != null) {
                Session.getInstance().getUserData().setBalance(NotificationMapper.newBalance);
            }
            if(NotificationMapper.newUserBalance != null) {
                Session.getInstance().getUserData().setSecondaryBalance(NotificationMapper.newUserBalance);
            }
            NotificationBusHolder.getBus().post(notification);

        } else {
            // Stored under the country code and mobile number key, not under the account id used
            // for the storage queries above.
            NotificationMapper.writePayload(notification, user);

            final String CHANNEL_ID = "90009";
            final String CHANNEL_NAME = "ONGO_NOTIFICATION_CHANNEL";

            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

            int smallIcon = getSmallIcon();
            mBuilder.setSmallIcon(smallIcon);
            // The mapped title and message pass through the subclass hooks before they are shown.
            mBuilder.setContentTitle((CharSequence) getTitle(mTitle));
            mBuilder.setContentText(getBody(body));

            final Intent intent = new Intent(this, activityClass);
            intent.setAction("ie.valdenia.money.NOTIFICATION");
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
            // instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if(notification.getType() == MoneyNotification.Notification.GENERIC_NOTIFICATION) {
                // Only generic notifications hand the raw bundle to the activity, under the extra
                // "fb_push".
                intent.putExtra("fb_push", data);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each message; FLAG_ONE_SHOT lets it fire only once.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setAutoCancel(true);

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {

                // Channels exist only from API 26; creating a channel whose id already exists
                // again keeps the user's settings for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                    channel.enableLights(true);
                    channel.setLightColor(Color.GREEN);
                    channel.enableVibration(true);
                    mBuilder.setChannelId(CHANNEL_ID);
                    notificationManager.createNotificationChannel(channel);
                }

                // The fixed id 0 means each new notification replaces the one still showing.
                notificationManager.notify(0 /* ID of notification */, mBuilder.build());
            }
        }
    }

    @Override
    public void onNewToken(final String pushId){
        Log.d("InstanceIdToken", "Refreshed token: " + pushId);
        Session.getInstance().setPushId(pushId);
        AppEventsLogger.setPushNotificationsRegistrationId(pushId);
    }

    /**
     * Hooks a subclass must supply to shape the text and icon of the system notification.
     */
    protected abstract String getBody(String body);

    protected abstract String getTitle(String mTitle);

    protected abstract int getSmallIcon();
}
