/*
 * A Firebase push receiver. It flattens each message into a Bundle and hands it, with the sender
 * and HomeActivity, to the SDK push service. It also supplies the small icon and maps message id
 * keys to localized title and body text through the service's string resources. Data entries go in
 * first, so a notification part then overwrites any "title" or "message" data keys.
 */
package ie.valdenia.money.support;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.MoneyPushService;

import java.util.Map;

public class NotificationListener extends MoneyPushService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Every data entry becomes a string extra under the same key.
        Bundle payload = new Bundle();
        for(Map.Entry<String,String> entry : remoteMessage.getData().entrySet())
            payload.putString(entry.getKey(),entry.getValue());

        // Data-only messages have no notification part, so their title and message can come only
        // from the data.
        if(remoteMessage.getNotification() != null) {
            payload.putString("title", remoteMessage.getNotification().getTitle());
            payload.putString("message",remoteMessage.getNotification().getBody());
        }

        // The sender from getFrom and the flattened payload go on; the RemoteMessage itself does
        // not.
        super.onMessageReceived(remoteMessage.getFrom(), payload, HomeActivity.class);
    }

    @Override
    protected int getSmallIcon() {
        // Mipmap resource handed back to the base class as the small icon.
        return R.mipmap.notification_logo;
    }

    @Override
    protected String getTitle(String messageId) {

        // Holds the resolved text, not a resource id.
        String titleId;

        // This is a switch on a String, so a null messageId throws NullPointerException.
        switch (messageId) {

            case "CASH_IN_COMPLETE_TITLE":
                titleId = getString(R.string.notification_cash_in_complete_title);
                break;

            case "CASH_IN_REQUEST_TITLE":
                titleId = getString(R.string.notification_cash_in_request_title);
                break;

            case "CASH_IN_DENIED_TITLE":
                titleId = getString(R.string.notification_cash_in_denied_title);
                break;

            // These three ids share one airtime bonus title, while getBody gives each its own
            // body.
            case "FIRST_CASH_IN_TITLE":
            case "FIRST_DISTRIBUTOR_PAYMENT_TITLE":
            case "SECOND_DISTRIBUTOR_PAYMENT_TITLE":
                titleId = getString(R.string.notification_airtime_bonus_title);
                break;

            case "MERCHANT_PAYMENT_CREATED_TITLE":
                titleId = getString(R.string.notification_payment_created_title);
                break;

            case "MERCHANT_PAYMENT_ACCEPTED_TITLE":
                titleId = getString(R.string.notification_payment_accepted_title);
                break;

            case "MERCHANT_PAYMENT_DENY_TITLE":
                titleId = getString(R.string.notification_payment_denied_title);
                break;

            case "DISTRIBUTOR_PAYMENT_CREATED_TITLE":

                titleId = getString(R.string.notification_invoice_created_title);
                break;

            case "DISTRIBUTOR_PAYMENT_PAID_TITLE":

                titleId = getString(R.string.notification_invoice_paid_title);
                break;

            case "DISTRIBUTOR_PAYMENT_DENIED_TITLE":

                titleId = getString(R.string.notification_invoice_denied_title);
                break;

            case "DISTRIBUTOR_PAYMENT_INSUFFICIENT_FUNDS_TITLE":

                titleId = getString(R.string.notification_invoice_infunds_title);
                break;

            case "CASH_OUT_ACCEPTED_TITLE":

                titleId = getString(R.string.notification_cash_out_accepted_title);
                break;

            case "CASH_OUT_DENIED_TITLE":

                titleId = getString(R.string.notification_cash_out_denied_title);
                break;

            case "PEER_TRANSFER_COMPLETE_TITLE":
                titleId = getString(R.string.notification_transfer_complete_title);
                break;

            case "PAYROLL_PAYMENT_RECEIVED_TITLE":
                titleId = getString(R.string.payroll_payment_title);
                break;

            // Neither reward title has a body case in getBody, so a reward body key falls through
            // unchanged there.
            case "REWARD_OFFER_TITLE":
                titleId = getString(R.string.reward_offer_title);
                break;

            case "REWARD_GRANT_TITLE":
                titleId = getString(R.string.reward_grant_title);
                break;

            // PAYROLL_TRANSFER uses the mob payment strings for both title and body, unlike
            // PAYROLL_PAYMENT_RECEIVED.
            case "PAYROLL_TRANSFER_TITLE":
                titleId = getString(R.string.mob_payment_title);
                break;

            // Unknown ids are returned as they are, so a push can carry literal title text instead
            // of a key.
            default:
                titleId = messageId;
                break;

        }

        return titleId;
    }

    @Override
    protected String getBody(String messageId) {

        String bodyId;

        // Body keys mostly drop _TITLE from the title key, but some split into variants; for
        // example, CASH_IN_DENIED_MANUAL and CASH_IN_DENIED_INSUFFICIENT_FUNDS both pair with
        // CASH_IN_DENIED_TITLE.
        switch (messageId) {

            case "CASH_IN_COMPLETE_APPROVED":
                bodyId = getString(R.string.notification_cash_in_complete_approved);
                break;

            case "CASH_IN_REQUEST_CONFIRM":
                bodyId = getString(R.string.notification_cash_in_request_confirm);
                break;

            case "CASH_IN_DENIED_MANUAL":
                bodyId = getString(R.string.notification_cash_in_denied_manual);
                break;

            case "CASH_IN_DENIED_INSUFFICIENT_FUNDS":
                bodyId = getString(R.string.notification_cash_in_denied_infunds);
                break;

            case "FIRST_CASH_IN":
                bodyId = getString(R.string.notification_airtime_bonus_consumer);
                break;

            case "FIRST_DISTRIBUTOR_PAYMENT":
                bodyId = getString(R.string.notification_airtime_bonus_consumer_merchant_1);
                break;

            case "SECOND_DISTRIBUTOR_PAYMENT":
                bodyId = getString(R.string.notification_airtime_bonus_consumer_merchant_2);
                break;

            case "MERCHANT_PAYMENT_CREATED":
                bodyId = getString(R.string.notification_payment_created);
                break;

            case "MERCHANT_PAYMENT_ACCEPTED":
                bodyId = getString(R.string.notification_payment_accepted);
                break;

            case "MERCHANT_PAYMENT_DENY":
                bodyId = getString(R.string.notification_payment_denied);
                break;

            case "DISTRIBUTOR_PAYMENT_CREATED":

                bodyId = getString(R.string.notification_invoice_created);
                break;

            case "DISTRIBUTOR_PAYMENT_PAID":

                bodyId = getString(R.string.notification_invoice_paid);
                break;

            case "DISTRIBUTOR_PAYMENT_DENIED":

                bodyId = getString(R.string.notification_invoice_denied);
                break;

            case "DISTRIBUTOR_PAYMENT_INSUFFICIENT_FUNDS":

                bodyId = getString(R.string.notification_invoice_infunds);
                break;

            case "CASH_OUT_ACCEPTED_MANUAL":

                bodyId = getString(R.string.notification_cash_out_accepted_manual);
                break;

            case "CASH_OUT_DENIED_MANUAL":

                bodyId = getString(R.string.notification_cash_out_denied_manual);
                break;

            // Received and refunded peer transfers both pair with PEER_TRANSFER_COMPLETE_TITLE.
            case "PEER_TRANSFER_RECEIVED":

                bodyId = getString(R.string.notification_transfer_complete_received);
                break;

            case "PEER_TRANSFER_REFUNDED":

                bodyId = getString(R.string.notification_transfer_complete_refunded);
                break;

            case "PAYROLL_PAYMENT_RECEIVED":

                bodyId = getString(R.string.payroll_payment_received_push_msg);
                break;

            case "PAYROLL_TRANSFER":

                bodyId = getString(R.string.mob_payment_message);
                break;

            // As in getTitle, an unmatched key is shown verbatim as the body.
            default:
                bodyId = messageId;
                break;

        }

        return bodyId;
    }



}
