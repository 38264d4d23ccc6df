/*
 * Turns money-related push messages into typed MoneyNotification objects, rebuilds those objects
 * from stored records, and writes them back to storage. fromBundle reads a push Bundle, picks a
 * notification type from its title and then its message, fills the matching model class, and puts
 * that model into an extras Bundle. writePayload takes such a notification, turns the model held
 * in its extras into JSON with Gson, and saves it as a storage record whose type is the enum's
 * text. fromStorage does the reverse: it matches that stored type text, parses the JSON back into
 * the same model class and rebuilds the extras. fromBundle also leaves the resolved title, message
 * and computed balances in static fields, and each call overwrites them.
 */
package ie.valdenia.moneysdk.notification;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.Gson;

import ie.valdenia.moneysdk.storage.Notification;
import ie.valdenia.moneysdk.model.CashIn;
import ie.valdenia.moneysdk.model.CashOut;
import ie.valdenia.moneysdk.model.CashTransfer;
import ie.valdenia.moneysdk.model.DistributorPayment;
import ie.valdenia.moneysdk.model.GenericNotification;
import ie.valdenia.moneysdk.model.Incentive;
import ie.valdenia.moneysdk.model.MerchantPayment;
import ie.valdenia.moneysdk.model.Payment;
import ie.valdenia.moneysdk.model.Payroll;
import ie.valdenia.moneysdk.model.Reward;
import ie.valdenia.moneysdk.model.Transfer;
import ie.valdenia.moneysdk.model.UserRewardResponse;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the four static fields; all three methods are static and build a fresh
 * Bundle and result on each call, so no instance is ever needed.
 */
public class NotificationMapper {

    /**
     * Holds the title resolved by the latest fromBundle call: the push's own "title", or the alert
     * title of a Facebook push card. It is replaced on every call, so it only describes the most
     * recent push.
     */
    public static String title = "";
    /**
     * Holds the latest resolved message, taken from "message" or else "body". The peer-transfer
     * branch overwrites it with a fixed code after mapping, so readers see that code rather than
     * the pushed text for those pushes.
     */
    public static String message = "";
    /**
     * Set only by the cash-transfer-accepted branch from the push's "newUserBalance"; every other
     * path leaves it at the null assigned at the start of fromBundle.
     */
    public static BigDecimal newUserBalance;
    /**
     * Set by the cash-in-complete, cash-out-accepted, peer-transfer, distributor-paid and
     * merchant-accepted branches, either parsed from the push or computed as balance minus amount;
     * any other path leaves it null.
     */
    public static BigDecimal newBalance;

    /**
     * Maps one push Bundle to a MoneyNotification whose extras hold at most one model. The
     * caller's arguments are used narrowly: pin only in the cash-out-denied branch, fee only in
     * cash-out-accepted, and balance only in the distributor-paid and merchant-accepted branches,
     * where it must be non-null because subtract is called on it.
     */
    public static MoneyNotification fromBundle(Bundle bundle, String pin, BigDecimal fee, BigDecimal balance) {

        // Both balance fields are cleared first so that a value computed for an earlier push is
        // never read as if it belonged to this one.
        newBalance = null;
        newUserBalance = null;

        title = bundle.getString("title", "");
        // The fallback is nested: if "message" is absent the "body" key is tried, and if that is
        // absent too the message becomes "", which later keeps the default branch from building a
        // generic notification.
        message = bundle.getString("message", bundle.getString("body", ""));

        // GENERAL is kept whenever no branch assigns a type, for example a known title paired with
        // an unrecognised message, or an unknown title with an empty title or message. In those
        // cases extras stays empty.
        MoneyNotification.Notification notificationType = MoneyNotification.Notification.GENERAL;

        // Each branch adds a single entry here, keyed either by the type's text or by a literal
        // key. Callers find the model by that key.
        Bundle extras = new Bundle();
        // Only used to hold the model long enough for the cast into extras. The returned
        // notification never reads it, so a branch that skips this assignment still works through
        // extras alone.
        Object notification = null;

        // The Facebook in-app notifications check runs before the title switch, so a bundle
        // carrying a presentable card is always classed as FB_IN_APP_NOTIFICATION whatever its
        // title says.
        if (com.facebook.notifications.NotificationsManager.canPresentCard(bundle)) {
            notificationType = MoneyNotification.Notification.FB_IN_APP_NOTIFICATION;

            // title and body come from the alert of the Facebook push card
            try {
                // The card is a JSON string whose "alert" object holds "title" and "body"; these
                // replace the values read from the top-level keys above.
                JSONObject innerObj = new JSONObject(bundle.getString("fb_push_card"));
                innerObj = innerObj.getJSONObject("alert");
                title = innerObj.getString("title");
                message = innerObj.getString("body");
            } catch (JSONException e) {
                // If the card JSON cannot be parsed or lacks those keys, title and message keep
                // the values read from the bundle's own keys, and the card is still stored below.
                e.printStackTrace();
            }

            // The whole incoming bundle, not just the parsed alert, becomes the payload.
            // writePayload's Facebook branch reads it back under this same key and copies every
            // entry into JSON.
            extras.putParcelable(notificationType.toString(), bundle);
        } else {
            // The outer switch on title selects a family, and most families use an inner switch on
            // message to select a variant. Java string switches compare with equals, so matching
            // is exact and case-sensitive.
            switch (title) {
                case "CASH_IN_COMPLETE_TITLE":
                    switch (message) {
                        case "CASH_IN_COMPLETE_APPROVED":
                            notificationType = MoneyNotification.Notification.CASH_IN_COMPLETE;

                            final CashIn.Notification.Complete cashInComplete = new CashIn.Notification.Complete();

                            // A missing amount becomes zero, but a present non-numeric value makes
                            // the BigDecimal constructor throw NumberFormatException, which
                            // escapes fromBundle. The same holds for every amount and balance
                            // parsed below.
                            BigDecimal amount = new BigDecimal(bundle.getString("amount", "0"));
                            // This local String shadows the static field of the same name, which
                            // is why the next line has to qualify the field with the class name.
                            // The local's scope ends with this inner switch.
                            String newBalance = bundle.getString("newUserBalance", "0");
                            NotificationMapper.newBalance = new BigDecimal(newBalance);

                            cashInComplete.setAmount(amount);
                            cashInComplete.setAgentId(bundle.getString("agentId"));
                            // The model gets its own BigDecimal parsed from the same text, so it
                            // is equal in value to the static field, not the same object.
                            cashInComplete.setNewUserBalance(new BigDecimal(newBalance));
                            cashInComplete.setTransactionId(bundle.getString("transactionId"));
                            notification = cashInComplete;

                            // The key is the type's text, which is the key writePayload later uses
                            // to find the model.
                            extras.putParcelable(notificationType.toString(), (CashIn.Notification.Complete) notification);
                            break;
                    }
                    break;
                case "CASH_IN_DENIED_TITLE":
                    switch (message) {
                        case "CASH_IN_DENIED_MANUAL":
                            notificationType = MoneyNotification.Notification.CASH_IN_DENIED;

                            final CashIn.Notification.Denied cashInDenied = new CashIn.Notification.Denied();
                            cashInDenied.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            cashInDenied.setCashAgentId(bundle.getString("agentId"));
                            notification = cashInDenied;

                            extras.putParcelable(notificationType.toString(), (CashIn.Notification.Denied) notification);
                            break;
                        // An insufficient-funds cash-in reuses the Denied model with the same
                        // fields; only the notification type tells the two apart.
                        case "CASH_IN_DENIED_INSUFFICIENT_FUNDS":
                            notificationType = MoneyNotification.Notification.CASH_IN_INSUFFICIENT_FUNDS;

                            final CashIn.Notification.Denied cashInNoFunds = new CashIn.Notification.Denied();
                            cashInNoFunds.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            cashInNoFunds.setCashAgentId(bundle.getString("agentId"));
                            notification = cashInNoFunds;

                            extras.putParcelable(notificationType.toString(), (CashIn.Notification.Denied) notification);
                            break;
                    }
                    break;
                case "CASH_IN_REQUEST_TITLE":
                    switch (message) {
                        case "CASH_IN_REQUEST_CONFIRM":
                            notificationType = MoneyNotification.Notification.CASH_IN_REQUEST;

                            final CashIn.Notification.Request cashInRequest = new CashIn.Notification.Request();
                            cashInRequest.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            cashInRequest.setRequesterFormattedName(bundle.getString("requesterFormattedName"));
                            // The model's requester user name is filled from the push key
                            // "requesterUserId"; the key names and setter names differ here.
                            cashInRequest.setRequesterUsername(bundle.getString("requesterUserId"));
                            cashInRequest.setTransactionGroupNumber(bundle.getString("transactionGroupNumber"));
                            // Unlike the other requester fields, this one defaults to "" rather
                            // than null when the key is absent.
                            cashInRequest.setRequesterEmployeeUserId(bundle.getString("requesterEmployeeUserId", ""));
                            notification = cashInRequest;

                            extras.putParcelable(notificationType.toString(), (CashIn.Notification.Request) notification);
                            break;
                    }
                    break;
                case "CASH_OUT_ACCEPTED_TITLE":
                    switch (message) {
                        case "CASH_OUT_ACCEPTED_MANUAL":
                            notificationType = MoneyNotification.Notification.CASH_OUT_ACCEPTED;

                            final CashOut.Notification.Accepted cashOutAccepted = new CashOut.Notification.Accepted();
                            BigDecimal aamount = new BigDecimal(bundle.getString("amount", "0"));
                            String anewBalance = bundle.getString("newUserBalance", "0");
                            // No local shadows the field here, because the String declared in the
                            // cash-in branch belongs to that other inner switch, so this
                            // assignment sets the static newBalance.
                            newBalance = new BigDecimal(anewBalance);

                            // A missing agent id is stored as the fixed text "00000" rather than
                            // null. The cash-out-denied branch uses the same default.
                            cashOutAccepted.setCashAgentId(bundle.getString("cashAgentId", "00000"));
                            cashOutAccepted.setNewBalance(new BigDecimal(anewBalance));
                            cashOutAccepted.setAmount(aamount);
                            cashOutAccepted.setTransactionId(bundle.getString("transactionId"));
                            // The fee comes from the caller's argument, not from the push, so it
                            // is whatever the caller passes, null included.
                            cashOutAccepted.setFee(fee);
                            notification = cashOutAccepted;

                            // This branch uses a literal key, "cashOutAccepted", instead of the
                            // type's text. writePayload looks the model up under type.toString()
                            // and fromStorage matches stored type strings such as
                            // "cashOutAccepted", so the round trip only lines up while the enum's
                            // text equals this literal. The same applies to the other literal keys
                            // below.
                            extras.putParcelable("cashOutAccepted", (CashOut.Notification.Accepted) notification);
                            break;
                    }
                    break;
                case "CASH_OUT_DENIED_TITLE":
                    switch (message) {
                        case "CASH_OUT_DENIED_MANUAL":
                            notificationType = MoneyNotification.Notification.CASH_OUT_DENIED;

                            final CashOut.Notification.Denied cashOutDenied = new CashOut.Notification.Denied();
                            cashOutDenied.setCashAgentId(bundle.getString("cashAgentId", "00000"));
                            // The pin passed by the caller is copied into the model; it is not
                            // read from the push.
                            cashOutDenied.setPin(pin);
                            cashOutDenied.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            // No assignment to notification is made in this branch. The model
                            // reaches the caller only through this extras entry.
                            extras.putParcelable("cashOutDenied", cashOutDenied);
                            break;
                    }
                    break;
                case "PEER_TRANSFER_COMPLETE_TITLE":
                    // Peer transfers have no inner message switch: every push with this title is
                    // mapped. The balance comes from "newBalance", not "newUserBalance" as in the
                    // cash-in and cash-out branches.
                    String bnewBalance = bundle.getString("newBalance", "0");
                    newBalance = new BigDecimal(bnewBalance);

                    // The presence of "requesterUserId" alone picks the variant: without it the
                    // push is treated as a refund, with it as money received.
                    if (!bundle.containsKey("requesterUserId")) {
                        notificationType = MoneyNotification.Notification.TRANSFER_REFUNDED;

                        final Transfer.Notification.Refunded transferRefunded = new Transfer.Notification.Refunded();
                        transferRefunded.setRecipientFormattedName(bundle.getString("recipientFormattedName"));
                        transferRefunded.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                        transferRefunded.setNewBalance(new BigDecimal(bnewBalance));
                        transferRefunded.setTransactionId(bundle.getString("transactionId"));

                        // With a "mobile" key the contact is country code followed by number, so
                        // countryCode "95" and mobile "9123" give "959123". Without it the email
                        // is used.
                        String contact = bundle.containsKey("mobile") ?
                                String.format("%s%s", bundle.getString("countryCode"), bundle.getString("mobile")) :
                                bundle.getString("email");

                        transferRefunded.setContact(contact);

                        notification = transferRefunded;

                        extras.putParcelable("transferRefunded", (Transfer.Notification.Refunded) notification);
                        // The message is replaced with a fixed code so that the static message
                        // names the variant chosen here rather than the pushed text. The received
                        // branch does the same.
                        message = "PEER_TRANSFER_REFUNDED";
                    } else {
                        notificationType = MoneyNotification.Notification.TRANSFER_RECEIVED;

                        final Transfer.Notification.Complete transferReceived = new Transfer.Notification.Complete();
                        transferReceived.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                        transferReceived.setRequesterFormattedName(bundle.getString("requesterFormattedName"));
                        transferReceived.setRequesterUserId(bundle.getString("requesterUserId"));
                        transferReceived.setNewBalance(new BigDecimal(bnewBalance));
                        transferReceived.setTransactionId(bundle.getString("transactionId"));
                        notification = transferReceived;

                        extras.putParcelable(notificationType.toString(), (Transfer.Notification.Complete) notification);
                        message = "PEER_TRANSFER_RECEIVED";
                    }
                    break;
                case "DISTRIBUTOR_PAYMENT_CREATED_TITLE":
                    switch (message) {
                        case "DISTRIBUTOR_PAYMENT_CREATED":
                            notificationType = MoneyNotification.Notification.DISTRIBUTOR_PAYMENT_REQUEST;

                            final DistributorPayment.Notification.Request distributorPaymentNotificationRequest = new DistributorPayment.Notification.Request();
                            distributorPaymentNotificationRequest.setDistributorEmployeeUserId(bundle.getString("distributorEmployeeUserId"));
                            distributorPaymentNotificationRequest.setTransactionGroupNumber(bundle.getString("transactionGroupNumber"));
                            distributorPaymentNotificationRequest.setDistributorName(bundle.getString("distributorName"));
                            // Invoice number and the first custom field with its labels default to
                            // "" here, while the paid, denied and insufficient-funds variants
                            // below read the same keys without defaults and so may hold null.
                            distributorPaymentNotificationRequest.setInvoiceNumber(bundle.getString("invoiceNumber", ""));
                            distributorPaymentNotificationRequest.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            distributorPaymentNotificationRequest.setLogoUrl(bundle.getString("logoUrl"));
                            distributorPaymentNotificationRequest.setCustomField1Label(bundle.getString("customField1Label", ""));
                            distributorPaymentNotificationRequest.setCustomField1LabelMm(bundle.getString("customField1LabelMm", ""));
                            distributorPaymentNotificationRequest.setCustomField1(bundle.getString("customField1", ""));
                            notification = distributorPaymentNotificationRequest;

                            extras.putParcelable("paymentRequest", (DistributorPayment.Notification.Request) notification);
                            break;
                    }
                    break;
                case "DISTRIBUTOR_PAYMENT_PAID_TITLE":
                    switch (message) {
                        case "DISTRIBUTOR_PAYMENT_PAID":
                            // The new balance is not sent in this push; it is derived from the
                            // caller's balance, which must be non-null or subtract throws
                            // NullPointerException.
                            BigDecimal damount = new BigDecimal(bundle.getString("amount", "0"));
                            // The subtraction is done in BigDecimal, so the result is the exact
                            // decimal value. So 1.0 minus 0.9 gives 0.1.
                            BigDecimal subBalance = balance.subtract(damount);
                            // With balance 5000.00 and amount 1250.50 the static field becomes
                            // 3749.50. The model built below receives only the amount, not this
                            // balance.
                            newBalance = subBalance;

                            notificationType = MoneyNotification.Notification.DISTRIBUTOR_PAYMENT_COMPLETE;

                            final DistributorPayment.Notification distributorPaymentNotification = new DistributorPayment.Notification();
                            distributorPaymentNotification.setMerchantName(bundle.getString("merchantName"));
                            distributorPaymentNotification.setInvoice(bundle.getString("invoiceNumber", ""));
                            distributorPaymentNotification.setAmount(damount);
                            distributorPaymentNotification.setMerchantId(bundle.getString("merchantId"));
                            distributorPaymentNotification.setTransactionId(bundle.getString("transactionId"));
                            distributorPaymentNotification.setCustomField1Label(bundle.getString("customField1Label"));
                            distributorPaymentNotification.setCustomField1LabelMm(bundle.getString("customField1LabelMm"));
                            distributorPaymentNotification.setCustomField1(bundle.getString("customField1"));
                            notification = distributorPaymentNotification;

                            extras.putParcelable("invoiceComplete", (DistributorPayment.Notification) notification);
                            break;
                    }
                    // falls through to the next message check
                case "DISTRIBUTOR_PAYMENT_DENIED_TITLE":
                    // Control also arrives here by falling through from the paid title. Message is
                    // not changed on that path, so it holds the paid code, matches no label here,
                    // and control reaches the break below.
                    switch (message) {
                        case "DISTRIBUTOR_PAYMENT_DENIED":
                            notificationType = MoneyNotification.Notification.DISTRIBUTOR_PAYMENT_DENIED;

                            final DistributorPayment.Notification distributorPaymentNotificationDenied = new DistributorPayment.Notification();
                            distributorPaymentNotificationDenied.setMerchantName(bundle.getString("merchantName"));
                            distributorPaymentNotificationDenied.setInvoice(bundle.getString("invoiceNumber", ""));
                            distributorPaymentNotificationDenied.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            distributorPaymentNotificationDenied.setMerchantId(bundle.getString("merchantId"));
                            // Only the denied variant reads country code, mobile and custom fields
                            // 2 to 4. The paid and insufficient-funds variants leave those fields
                            // unset on the same model class.
                            distributorPaymentNotificationDenied.setCountryCode(bundle.getString("countryCode"));
                            distributorPaymentNotificationDenied.setMobile(bundle.getString("mobile"));

                            distributorPaymentNotificationDenied.setCustomField1Label(bundle.getString("customField1Label"));
                            distributorPaymentNotificationDenied.setCustomField1LabelMm(bundle.getString("customField1LabelMm"));
                            distributorPaymentNotificationDenied.setCustomField1(bundle.getString("customField1"));
                            distributorPaymentNotificationDenied.setCustomField2(bundle.getString("customField2"));
                            distributorPaymentNotificationDenied.setCustomField3(bundle.getString("customField3"));
                            distributorPaymentNotificationDenied.setCustomField4(bundle.getString("customField4"));

                            notification = distributorPaymentNotificationDenied;

                            extras.putParcelable("invoiceDenied", (DistributorPayment.Notification) notification);
                            break;
                    }
                    break;

                case "DISTRIBUTOR_PAYMENT_INSUFFICIENT_FUNDS_TITLE":
                    switch (message) {
                        case "DISTRIBUTOR_PAYMENT_INSUFFICIENT_FUNDS":
                            notificationType = MoneyNotification.Notification.DISTRIBUTOR_PAYMENT_INFUNDS;

                            // The same DistributorPayment.Notification class serves the paid,
                            // denied and insufficient-funds cases; the notification type and the
                            // extras key are what distinguish them.
                            final DistributorPayment.Notification distributorPaymentNotificationHasNoFunds = new DistributorPayment.Notification();
                            distributorPaymentNotificationHasNoFunds.setMerchantName(bundle.getString("merchantName"));
                            distributorPaymentNotificationHasNoFunds.setInvoice(bundle.getString("invoiceNumber", ""));
                            distributorPaymentNotificationHasNoFunds.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            distributorPaymentNotificationHasNoFunds.setMerchantId(bundle.getString("merchantId"));
                            distributorPaymentNotificationHasNoFunds.setCustomField1Label(bundle.getString("customField1Label"));
                            distributorPaymentNotificationHasNoFunds.setCustomField1LabelMm(bundle.getString("customField1LabelMm"));
                            distributorPaymentNotificationHasNoFunds.setCustomField1(bundle.getString("customField1"));
                            notification = distributorPaymentNotificationHasNoFunds;

                            extras.putParcelable("invoiceInsufficientFunds", (DistributorPayment.Notification) notification);
                            break;
                    }
                    break;
                case "MERCHANT_PAYMENT_CREATED_TITLE":
                    switch (message) {
                        case "MERCHANT_PAYMENT_CREATED":
                            notificationType = MoneyNotification.Notification.MERCHANT_PAYMENT_REQUEST;

                            final MerchantPayment.Merchant.Request merchantPaymentNotificationRequest = new MerchantPayment.Merchant.Request();
                            merchantPaymentNotificationRequest.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            // Consumer name and user id from the push go into the requester fields
                            // of the merchant-side model.
                            merchantPaymentNotificationRequest.setRequesterFormattedName(bundle.getString("consumerName"));
                            merchantPaymentNotificationRequest.setRequesterId(bundle.getString("consumerUserId"));
                            merchantPaymentNotificationRequest.setTransactionGroupNumber(bundle.getString("transactionGroupNumber"));

                            notification = merchantPaymentNotificationRequest;

                            extras.putParcelable("merchantPaymentRequest", (MerchantPayment.Merchant.Request) notification);
                            break;
                    }
                    break;
                case "MERCHANT_PAYMENT_ACCEPTED_TITLE":
                    switch (message) {
                        case "MERCHANT_PAYMENT_ACCEPTED":
                            // The balance is computed on the device, as in the distributor-paid
                            // branch: balance minus amount in BigDecimal, kept exact.
                            BigDecimal mamount = new BigDecimal(bundle.getString("amount", "0"));
                            // As in the distributor branch, balance must be non-null. With a
                            // balance of 200 and an amount of 75, both the static field and the
                            // model's new balance become 125.
                            BigDecimal subMBalance = balance.subtract(mamount);
                            newBalance = subMBalance;

                            notificationType = MoneyNotification.Notification.MERCHANT_PAYMENT_COMPLETE;

                            final MerchantPayment.Consumer.Complete merchantPaymentNotification = new MerchantPayment.Consumer.Complete();
                            // The model gets the same value, so the static field and the model
                            // hold equal values.
                            merchantPaymentNotification.setNewBalance(subMBalance);
                            merchantPaymentNotification.setMerchantId(bundle.getString("merchantId"));
                            merchantPaymentNotification.setMerchantName(bundle.getString("merchantName"));
                            // The transaction id is filled from the push's
                            // "transactionGroupNumber" key, not from "transactionId".
                            merchantPaymentNotification.setTransactionId(bundle.getString("transactionGroupNumber"));
                            merchantPaymentNotification.setAmount(mamount);

                            notification = merchantPaymentNotification;

                            extras.putParcelable("merchantPaymentComplete", (MerchantPayment.Consumer.Complete) notification);
                            break;
                    }
                    break;
                case "MERCHANT_PAYMENT_DENY_TITLE":
                    switch (message) {
                        case "MERCHANT_PAYMENT_DENY":
                            notificationType = MoneyNotification.Notification.MERCHANT_PAYMENT_DENIED;

                            final MerchantPayment.Consumer.Denied merchantPaymentDeniedNotification = new MerchantPayment.Consumer.Denied();
                            merchantPaymentDeniedNotification.setMerchantName(bundle.getString("merchantName"));
                            merchantPaymentDeniedNotification.setMerchantId(bundle.getString("merchantId"));
                            merchantPaymentDeniedNotification.setAmount(new BigDecimal(bundle.getString("amount", "0")));

                            notification = merchantPaymentDeniedNotification;

                            extras.putParcelable("merchantPaymentDenied", (MerchantPayment.Consumer.Denied) notification);
                            break;
                    }
                    break;
                // This title label has no "_TITLE" suffix, so it matches only a push whose title
                // is exactly this text.
                case "MERCHANT_PAYMENT_DENIED":
                    switch (message) {
                        case "MERCHANT_PAYMENT_DENIED_INSUFFICIENT_FUNDS":
                            notificationType = MoneyNotification.Notification.MERCHANT_PAYMENT_INFUNDS;

                            final MerchantPayment.Consumer.InsufficientFunds merchantPaymentInsufficientFundsNotification = new MerchantPayment.Consumer.InsufficientFunds();
                            merchantPaymentInsufficientFundsNotification.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            merchantPaymentInsufficientFundsNotification.setMerchantId(bundle.getString("merchantId"));

                            notification = merchantPaymentInsufficientFundsNotification;

                            extras.putParcelable("merchantPaymentInfunds", (MerchantPayment.Consumer.InsufficientFunds) notification);
                            break;
                    }
                    break;
                case "CASH_AGENT_CASH_TRANSFER_CREATED_TITLE":
                    switch (message) {
                        case "CASH_AGENT_CASH_TRANSFER_CREATED":
                            notificationType = MoneyNotification.Notification.CASH_TRANSFER_REQUEST;

                            // The created, accepted and denied cash-transfer titles form a
                            // fall-through chain that ends at the break after the first-cash-in
                            // switch. Each inner switch still matches only its own message code.
                            final CashTransfer.Notification.Request cashTransferNotification = new CashTransfer.Notification.Request();
                            cashTransferNotification.setRequesterUserId(bundle.getString("requesterUserId"));
                            cashTransferNotification.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            cashTransferNotification.setRequesterAgentId(bundle.getString("requesterAgentId"));
                            cashTransferNotification.setRequesterFormattedName(bundle.getString("requesterFormattedName"));
                            cashTransferNotification.setTransactionGroupNumber(bundle.getString("transactionGroupNumber"));
                            notification = cashTransferNotification;

                            extras.putParcelable("cashTransferRequest", (CashTransfer.Notification.Request) notification);
                            break;
                    }
                    // falls through to the next message check
                case "CASH_AGENT_CASH_TRANSFER_ACCEPTED_TITLE":
                    // Reached directly or by fall-through from the created title. On the
                    // fall-through path the message is the created code, so nothing here matches.
                    switch (message) {
                        case "CASH_AGENT_CASH_TRANSFER_ACCEPTED":
                            // This local shadows the static field, which is why the next line
                            // qualifies the field with the class name.
                            BigDecimal newUserBalance = new BigDecimal(bundle.getString("newUserBalance", "0"));

                            NotificationMapper.newUserBalance = newUserBalance;

                            notificationType = MoneyNotification.Notification.CASH_TRANSFER_COMPLETE;

                            final CashTransfer.Notification.Complete cashTransferNotificationComplete = new CashTransfer.Notification.Complete();
                            cashTransferNotificationComplete.setTransactionId(bundle.getString("transactionId"));
                            cashTransferNotificationComplete.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            // The model gets the same BigDecimal instance that was stored in the
                            // static field.
                            cashTransferNotificationComplete.setNewUserBalance(newUserBalance);
                            cashTransferNotificationComplete.setRecipientAgentId(bundle.getString("recipientAgentId"));
                            cashTransferNotificationComplete.setRecipientFormattedName(bundle.getString("recipientFormattedName"));
                            notification = cashTransferNotificationComplete;

                            extras.putParcelable("cashTransferComplete", (CashTransfer.Notification.Complete) notification);
                            break;
                    }
                    // falls through to the next message check
                case "CASH_AGENT_CASH_TRANSFER_DENIED_TITLE":
                    // Reached directly or by falling through from the two earlier cash-transfer
                    // titles, whose messages match neither label here.
                    switch (message) {
                        case "CASH_AGENT_CASH_TRANSFER_DENIED_MANUAL":
                            notificationType = MoneyNotification.Notification.CASH_TRANSFER_DENIED;

                            final CashTransfer.Notification.Denied cashTransferNotificationDenied = new CashTransfer.Notification.Denied();
                            cashTransferNotificationDenied.setRecipientFormattedName(bundle.getString("recipientFormattedName"));
                            cashTransferNotificationDenied.setRecipientAgentId(bundle.getString("recipientAgentId"));
                            cashTransferNotificationDenied.setAmount(new BigDecimal(bundle.getString("amount", "0")));
                            notification = cashTransferNotificationDenied;

                            extras.putParcelable("cashTransferDenied", (CashTransfer.Notification.Denied) notification);
                            break;

                        case "CASH_AGENT_CASH_TRANSFER_DENIED_INSUFFICIENT_FUNDS":
                            // This variant only sets the type. No model is built and extras stays
                            // empty, so a caller that looks up a model for this type finds none.
                            notificationType = MoneyNotification.Notification.CASH_TRANSFER_INFUNDS;
                            break;
                    }
                    // falls through to the next message check
                case "FIRST_CASH_IN_TITLE":
                    // Besides its own title, this switch is reached by falling through from the
                    // cash-transfer chain. Those messages match nothing here, and the break that
                    // follows ends the chain.
                    switch (message) {
                        case "FIRST_CASH_IN":
                            notificationType = MoneyNotification.Notification.FIRST_CASH_IN;

                            final Incentive.Notification.Complete firstCashIn = new Incentive.Notification.Complete();
                            BigDecimal incentiveAmount = new BigDecimal(bundle.getString("incentiveAmount", "0"));
                            // The incentive id is parsed as a BigDecimal like the amounts, so a
                            // missing id becomes zero and non-numeric text throws
                            // NumberFormatException.
                            BigDecimal incentiveId = new BigDecimal(bundle.getString("incentiveId", "0"));
                            String userIncentiveId = bundle.getString("userIncentiveId", "");
                            String incentiveType = bundle.getString("incentiveType", "");

                            firstCashIn.setUserIncentiveId(userIncentiveId);
                            firstCashIn.setIncentiveType(incentiveType);
                            firstCashIn.setIncentiveAmount(incentiveAmount);
                            firstCashIn.setIncentiveId(incentiveId);

                            notification = firstCashIn;
                            extras.putParcelable(notificationType.toString(), (Incentive.Notification.Complete) notification);
                            break;
                    }
                    break;

                case "FIRST_DISTRIBUTOR_PAYMENT_TITLE":
                    switch (message) {
                        case "FIRST_DISTRIBUTOR_PAYMENT":
                            notificationType = MoneyNotification.Notification.FIRST_DISTRIBUTOR_PAYMENT;

                            // The first-cash-in, first-distributor and second-distributor
                            // incentives share the Incentive.Notification.Complete model with
                            // identical fields; only the notification type differs.
                            final Incentive.Notification.Complete firstDistributorPayment = new Incentive.Notification.Complete();
                            BigDecimal firstDamount = new BigDecimal(bundle.getString("incentiveAmount", "0"));
                            BigDecimal firstDincentiveId = new BigDecimal(bundle.getString("incentiveId", "0"));
                            String firstDuserIncentiveId = bundle.getString("userIncentiveId", "");
                            String firstDincentiveType = bundle.getString("incentiveType", "");

                            firstDistributorPayment.setUserIncentiveId(firstDuserIncentiveId);
                            firstDistributorPayment.setIncentiveType(firstDincentiveType);
                            firstDistributorPayment.setIncentiveAmount(firstDamount);
                            firstDistributorPayment.setIncentiveId(firstDincentiveId);

                            notification = firstDistributorPayment;
                            extras.putParcelable(notificationType.toString(), (Incentive.Notification.Complete) notification);
                            break;
                    }
                    break;

                case "SECOND_DISTRIBUTOR_PAYMENT_TITLE":
                    switch (message) {
                        case "SECOND_DISTRIBUTOR_PAYMENT":
                            notificationType = MoneyNotification.Notification.SECOND_DISTRIBUTOR_PAYMENT;

                            final Incentive.Notification.Complete secondDistributorPayment = new Incentive.Notification.Complete();
                            BigDecimal secondDamount = new BigDecimal(bundle.getString("incentiveAmount", "0"));
                            BigDecimal secondDincentiveId = new BigDecimal(bundle.getString("incentiveId", "0"));
                            String secondDuserIncentiveId = bundle.getString("userIncentiveId", "");
                            String secondDincentiveType = bundle.getString("incentiveType", "");

                            secondDistributorPayment.setUserIncentiveId(secondDuserIncentiveId);
                            secondDistributorPayment.setIncentiveType(secondDincentiveType);
                            secondDistributorPayment.setIncentiveAmount(secondDamount);
                            secondDistributorPayment.setIncentiveId(secondDincentiveId);

                            notification = secondDistributorPayment;
                            extras.putParcelable(notificationType.toString(), (Incentive.Notification.Complete) notification);
                            break;
                    }
                    break;

                case "PAYROLL_PAYMENT_RECEIVED_TITLE":
                    switch (message) {
                        case "PAYROLL_PAYMENT_RECEIVED":

                            notificationType = MoneyNotification.Notification.PAYROLL_PAYMENT_RECEIVED;

                            final Payroll.Notification.Complete payrollNotification = new Payroll.Notification.Complete();
                            String requester = bundle.getString("requester", "");
                            String transactionGroupNumber = bundle.getString("transactionGroupNumber", "");
                            BigDecimal pamount = new BigDecimal(bundle.getString("amount", "0"));
                            // This local shadows the static newBalance, so the payroll branch puts
                            // the balance only into the model and leaves the static field at the
                            // null set at the start.
                            BigDecimal newBalance = new BigDecimal(bundle.getString("newBalance", "0"));
                            String englishMessage = bundle.getString("englishMessage", "");
                            String burmeseMessage = bundle.getString("burmeseMessage", "");
                            String paymentType = bundle.getString("paymentType", "");

                            payrollNotification.setRequester(requester);
                            payrollNotification.setTransactionGroupNumber(transactionGroupNumber);
                            payrollNotification.setAmount(pamount);
                            payrollNotification.setNewBalance(newBalance);
                            payrollNotification.setEnglishMessage(englishMessage);
                            payrollNotification.setBurmeseMessage(burmeseMessage);
                            payrollNotification.setPaymentType(paymentType);
                            notification = payrollNotification;

                            extras.putParcelable(notificationType.toString(), (Payroll.Notification.Complete) notification);
                            break;
                    }
                    break;

                case "PAYROLL_TRANSFER_TITLE":
                    switch (message) {
                        case "PAYROLL_TRANSFER":
                            notificationType = MoneyNotification.Notification.PAYROLL_TRANSFERRED;

                            final Payment.Notification.MOBComplete mobNotification = new Payment.Notification.MOBComplete();
                            String mrequester = bundle.getString("requester", "");
                            String mtransactionGroupNumber = bundle.getString("transactionGroupNumber", "");
                            // The model keeps the payroll and transfer amounts separately, from
                            // "payrollAmount" and "transferAmount", with no "amount" key read at
                            // all.
                            BigDecimal mpamount = new BigDecimal(bundle.getString("payrollAmount", "0"));
                            BigDecimal mtamount = new BigDecimal(bundle.getString("transferAmount", "0"));
                            BigDecimal mnewBalance = new BigDecimal(bundle.getString("newBalance", "0"));
                            String menglishMessage = bundle.getString("englishMessage", "");
                            String mburmeseMessage = bundle.getString("burmeseMessage", "");
                            String mpaymentType = bundle.getString("paymentType", "");

                            mobNotification.setRequester(mrequester);
                            mobNotification.setTransactionGroupNumber(mtransactionGroupNumber);
                            mobNotification.setPayrollAmount(mpamount);
                            mobNotification.setNewBalance(mnewBalance);
                            mobNotification.setTransferAmount(mtamount);
                            mobNotification.setEnglishMessage(menglishMessage);
                            mobNotification.setBurmeseMessage(mburmeseMessage);
                            mobNotification.setPaymentType(mpaymentType);
                            notification = mobNotification;

                            extras.putParcelable(notificationType.toString(), (Payment.Notification.MOBComplete) notification);
                            break;
                    }
                    break;

                case "REWARD_OFFER_TITLE":
                    // Reward offers have no inner message switch; every push with this title is
                    // mapped whatever its message.
                    notificationType = MoneyNotification.Notification.REWARD_OFFER_RECEIVED;

                    final Reward.Notification.Offer offer = new Reward.Notification.Offer();
                    String offerEnglishSummary = bundle.getString("englishSummary", "");
                    String offerBurmeseSummary = bundle.getString("burmeseSummary", "");
                    String transactionType = bundle.getString("transactionType", "");

                    offer.setBurmeseSummary(offerBurmeseSummary);
                    offer.setEnglishSummary(offerEnglishSummary);
                    // valueOf needs the exact name of an enum constant. The "" default or any
                    // unknown name makes it throw IllegalArgumentException, which escapes
                    // fromBundle.
                    offer.setTransactionType(UserRewardResponse.RewardTransactionType.valueOf(transactionType));
                    notification = offer;

                    extras.putParcelable(notificationType.toString(), (Reward.Notification.Offer) notification);
                    break;

                case "REWARD_GRANT_TITLE":
                    notificationType = MoneyNotification.Notification.REWARD_CLAIM_RECEIVED;

                    final Reward.Notification.Claim claim = new Reward.Notification.Claim();
                    // These reuse the String variables declared in the offer case; the outer
                    // switch body is one scope, so they are reassigned here rather than declared
                    // again.
                    offerEnglishSummary = bundle.getString("englishSummary", "");
                    offerBurmeseSummary = bundle.getString("burmeseSummary", "");
                    // A missing reward id is stored as the text "0", kept as a String rather than
                    // parsed.
                    String userRewardId = bundle.getString("userRewardId", "0");

                    claim.setBurmeseSummary(offerBurmeseSummary);
                    claim.setEnglishSummary(offerEnglishSummary);
                    claim.setUserRewardId(userRewardId);
                    notification = claim;

                    extras.putParcelable(notificationType.toString(), (Reward.Notification.Claim) notification);
                    break;

                default:
                    // An unrecognised title becomes a generic notification only when both title
                    // and message are non-empty. With either empty the type stays GENERAL and
                    // extras stays empty.
                    if (!title.equals("") && !message.equals("")) {
                        notificationType = MoneyNotification.Notification.GENERIC_NOTIFICATION;

                        GenericNotification gn = new GenericNotification();
                        gn.setTitle(title);
                        gn.setBody(message);
                        notification = gn;
                        extras.putParcelable(notificationType.toString(), (GenericNotification) notification);
                    }
                    break;
            }
        }

        // Every path, the Facebook one included, ends here, so the result always carries the
        // extras Bundle even when it is empty.
        MoneyNotification moneyNotification = new MoneyNotification(notificationType);
        moneyNotification.setExtras(extras);
        return moneyNotification;
    }


    /**
     * Rebuilds a MoneyNotification from a stored record by matching its type string and parsing
     * its JSON payload into the model class that fromBundle would have built. userBalance is read
     * only in the cash-out-accepted case.
     */
    public static MoneyNotification fromStorage(Notification notification, BigDecimal userBalance) {
        // GENERAL survives only in the default branch, which returns at once with empty extras.
        MoneyNotification.Notification notificationType = MoneyNotification.Notification.GENERAL;
        Bundle extras = new Bundle();
        Object payload = null;
        // A new Gson instance is created in each case that needs one; the Facebook case parses
        // with org.json instead.
        Gson gson;

        // The case labels must equal the type text that writePayload stores with type.toString();
        // a stored type that matches no label falls to the default branch.
        switch (notification.getType()) {
            case "cashInComplete":
                notificationType = MoneyNotification.Notification.CASH_IN_COMPLETE;

                gson = new Gson();
                // Gson fills the model's fields from JSON keys of the same names, so a model field
                // renamed after records were written is left unset when those older records are
                // read.
                CashIn.Notification.Complete cashInComplete = gson.fromJson(notification.getPayload(), CashIn.Notification.Complete.class);
                cashInComplete.setNewUserBalance(cashInComplete.getNewUserBalance());
                payload = cashInComplete;
                break;

            case "cashInDenied":
                notificationType = MoneyNotification.Notification.CASH_IN_DENIED;

                gson = new Gson();
                CashIn.Notification.Denied cashInDenied = gson.fromJson(notification.getPayload(), CashIn.Notification.Denied.class);
                payload = cashInDenied;
                break;

            case "cashInInsufficientFunds":
                notificationType = MoneyNotification.Notification.CASH_IN_INSUFFICIENT_FUNDS;

                gson = new Gson();
                CashIn.Notification.Denied cashInDeniedNoFunds = gson.fromJson(notification.getPayload(), CashIn.Notification.Denied.class);
                payload = cashInDeniedNoFunds;
                break;

            case "cashInRequest":
                notificationType = MoneyNotification.Notification.CASH_IN_REQUEST;

                gson = new Gson();
                CashIn.Notification.Request cashInRequest = gson.fromJson(notification.getPayload(), CashIn.Notification.Request.class);
                payload = cashInRequest;
                break;

            case "cashOutAccepted":
                notificationType = MoneyNotification.Notification.CASH_OUT_ACCEPTED;

                gson = new Gson();
                CashOut.Notification.Accepted cashOutAccepted = gson.fromJson(notification.getPayload(), CashOut.Notification.Accepted.class);
                // The balance saved inside the record is replaced by the caller's userBalance, so
                // the rebuilt notification shows the balance passed in, not the one stored when it
                // was written.
                cashOutAccepted.setNewBalance(userBalance);
                payload = cashOutAccepted;
                break;

            case "cashOutDenied":
                notificationType = MoneyNotification.Notification.CASH_OUT_DENIED;

                gson = new Gson();
                CashOut.Notification.Denied cashOutDenied = gson.fromJson(notification.getPayload(), CashOut.Notification.Denied.class);
                payload = cashOutDenied;
                break;

            case "paymentRequest":
                notificationType = MoneyNotification.Notification.DISTRIBUTOR_PAYMENT_REQUEST;
                gson = new Gson();
                DistributorPayment.Notification.Request paymentRequest = gson.fromJson(notification.getPayload(), DistributorPayment.Notification.Request.class);
                payload = paymentRequest;
                break;

            case "invoiceComplete":
                notificationType = MoneyNotification.Notification.DISTRIBUTOR_PAYMENT_COMPLETE;
                gson = new Gson();
                // The complete, denied and insufficient-funds distributor records all parse into
                // the same class; the type chosen in each case is what separates them.
                DistributorPayment.Notification distributorPaymentComplete = gson.fromJson(notification.getPayload(), DistributorPayment.Notification.class);
                payload = distributorPaymentComplete;
                break;

            case "invoiceDenied":
                notificationType = MoneyNotification.Notification.DISTRIBUTOR_PAYMENT_DENIED;
                gson = new Gson();
                DistributorPayment.Notification distributorPaymentDenied = gson.fromJson(notification.getPayload(), DistributorPayment.Notification.class);
                payload = distributorPaymentDenied;
                break;

            case "invoiceInsufficientFunds":
                notificationType = MoneyNotification.Notification.DISTRIBUTOR_PAYMENT_INFUNDS;
                gson = new Gson();
                DistributorPayment.Notification distributorPaymentHasNoFunds = gson.fromJson(notification.getPayload(), DistributorPayment.Notification.class);
                payload = distributorPaymentHasNoFunds;
                break;

            case "transferComplete":
                // The stored type "transferComplete" maps to TRANSFER_RECEIVED, the type
                // fromBundle gives a peer transfer that carries a requester.
                notificationType = MoneyNotification.Notification.TRANSFER_RECEIVED;
                gson = new Gson();
                Transfer.Notification.Complete transferReceived = gson.fromJson(notification.getPayload(), Transfer.Notification.Complete.class);
                payload = transferReceived;
                break;

            case "transferRefunded":
                notificationType = MoneyNotification.Notification.TRANSFER_REFUNDED;
                gson = new Gson();
                Transfer.Notification.Refunded transferRefunded = gson.fromJson(notification.getPayload(), Transfer.Notification.Refunded.class);
                payload = transferRefunded;
                break;

            case "merchantPaymentComplete":
                notificationType = MoneyNotification.Notification.MERCHANT_PAYMENT_COMPLETE;
                gson = new Gson();
                MerchantPayment.Consumer.Complete mpc = gson.fromJson(notification.getPayload(), MerchantPayment.Consumer.Complete.class);
                payload = mpc;
                break;

            case "merchantPaymentDenied":
                notificationType = MoneyNotification.Notification.MERCHANT_PAYMENT_DENIED;
                gson = new Gson();
                MerchantPayment.Consumer.Denied mpd = gson.fromJson(notification.getPayload(), MerchantPayment.Consumer.Denied.class);
                payload = mpd;
                break;

            case "merchantPaymentRequest":
                notificationType = MoneyNotification.Notification.MERCHANT_PAYMENT_REQUEST;
                gson = new Gson();
                MerchantPayment.Merchant.Request mpr = gson.fromJson(notification.getPayload(), MerchantPayment.Merchant.Request.class);
                payload = mpr;
                break;

            case "merchantPaymentInfunds":
                notificationType = MoneyNotification.Notification.MERCHANT_PAYMENT_INFUNDS;
                gson = new Gson();
                MerchantPayment.Consumer.InsufficientFunds deniedInsufficientFunds = gson.fromJson(notification.getPayload(), MerchantPayment.Consumer.InsufficientFunds.class);
                payload = deniedInsufficientFunds;
                break;

            case "cashTransferRequest":
                notificationType = MoneyNotification.Notification.CASH_TRANSFER_REQUEST;
                gson = new Gson();
                CashTransfer.Notification.Request ctr = gson.fromJson(notification.getPayload(), CashTransfer.Notification.Request.class);
                payload = ctr;
                break;

            case "firstCashIn":
                notificationType = MoneyNotification.Notification.FIRST_CASH_IN;
                gson = new Gson();
                Incentive.Notification.Complete firstCashIncentive = gson.fromJson(notification.getPayload(), Incentive.Notification.Complete.class);
                payload = firstCashIncentive;
                break;

            case "firstDistributorPayment":
                notificationType = MoneyNotification.Notification.FIRST_DISTRIBUTOR_PAYMENT;
                gson = new Gson();
                Incentive.Notification.Complete firstDistributorPaymentIncentive = gson.fromJson(notification.getPayload(), Incentive.Notification.Complete.class);
                payload = firstDistributorPaymentIncentive;
                break;

            case "secondDistributorPayment":
                notificationType = MoneyNotification.Notification.SECOND_DISTRIBUTOR_PAYMENT;
                gson = new Gson();
                Incentive.Notification.Complete secondDistributorPaymentIncentive = gson.fromJson(notification.getPayload(), Incentive.Notification.Complete.class);
                payload = secondDistributorPaymentIncentive;
                break;

            case "cashTransferComplete":
                notificationType = MoneyNotification.Notification.CASH_TRANSFER_COMPLETE;
                gson = new Gson();
                CashTransfer.Notification.Complete ctc = gson.fromJson(notification.getPayload(), CashTransfer.Notification.Complete.class);
                payload = ctc;
                break;

            case "cashTransferDenied":
                notificationType = MoneyNotification.Notification.CASH_TRANSFER_DENIED;
                gson = new Gson();
                CashTransfer.Notification.Denied ctd = gson.fromJson(notification.getPayload(), CashTransfer.Notification.Denied.class);
                payload = ctd;
                break;

            case "payrollPaymentReceived":
                notificationType = MoneyNotification.Notification.PAYROLL_PAYMENT_RECEIVED;
                gson = new Gson();
                Payroll.Notification.Complete payroll = gson.fromJson(notification.getPayload(), Payroll.Notification.Complete.class);
                payload = payroll;
                break;

            case "rewardOfferReceived":
                notificationType = MoneyNotification.Notification.REWARD_OFFER_RECEIVED;
                gson = new Gson();
                Reward.Notification.Offer offer = gson.fromJson(notification.getPayload(), Reward.Notification.Offer.class);
                payload = offer;
                break;

            case "rewardClaimReceived":
                notificationType = MoneyNotification.Notification.REWARD_CLAIM_RECEIVED;
                gson = new Gson();
                Reward.Notification.Claim claim = gson.fromJson(notification.getPayload(), Reward.Notification.Claim.class);
                payload = claim;
                break;

            case "genericNotification":
                notificationType = MoneyNotification.Notification.GENERIC_NOTIFICATION;
                gson = new Gson();
                GenericNotification gn= gson.fromJson(notification.getPayload(), GenericNotification.class);
                payload = gn;
                break;
            case "mobMoneyTransferred":
                // The stored type "mobMoneyTransferred" maps to PAYROLL_TRANSFERRED and parses
                // into the same model that fromBundle builds for the payroll-transfer push.
                notificationType = MoneyNotification.Notification.PAYROLL_TRANSFERRED;
                gson = new Gson();
                Payment.Notification.MOBComplete mobPayroll = gson.fromJson(notification.getPayload(), Payment.Notification.MOBComplete.class);
                payload = mobPayroll;
                break;
            // The stored payload here is the flat JSON written by writePayload's Facebook branch,
            // one key per entry of the original push bundle; only the two push-card keys are
            // copied back into a Bundle.
            case "fbInAppNotification":
                notificationType = MoneyNotification.Notification.FB_IN_APP_NOTIFICATION;
                Bundle payloadBundle = new Bundle();

                JSONObject pushCard = null;
                try {
                    pushCard = new JSONObject(notification.getPayload());
                    // The value is turned back into a string because it is stored as a string in
                    // the rebuilt bundle. A missing key makes get throw, the catch below absorbs
                    // it, and the bundle stays empty.
                    payloadBundle.putString("fb_push_card", pushCard.get("fb_push_card").toString());
                    // If "fb_push_payload" is absent, get throws and control jumps to the catch,
                    // leaving the bundle with only the card.
                    Object pushPayload = pushCard.get("fb_push_payload");

                    if(pushPayload != null){
                        payloadBundle.putString("fb_push_payload", pushPayload.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This case returns directly because its payload is a Bundle built here; it does
                // not go through the shared Parcelable cast after the switch.
                extras.putParcelable(notificationType.toString(), payloadBundle);
                MoneyNotification fbNotification = new MoneyNotification(notificationType);
                fbNotification.setExtras(extras);
                return fbNotification;
            default:
                // unknown stored type: a general notification without extras
                MoneyNotification generalNotification = new MoneyNotification(notificationType);
                generalNotification.setExtras(extras);
                return generalNotification;

        }

        // All model cases meet here. The cast requires every model class used above to implement
        // Parcelable, and the entry is keyed by the type's text, matching what fromBundle uses for
        // most types.
        extras.putParcelable(notificationType.toString(), (Parcelable) payload);
        MoneyNotification moneyNotification = new MoneyNotification(notificationType);
        moneyNotification.setExtras(extras);
        return moneyNotification;
    }

    /**
     * Serialises the model held in a notification's extras to JSON and saves it as a new storage
     * record for the given user, with the type's text as its stored type and shown set to 0.
     */
    public static void writePayload(MoneyNotification notification, String user) {
        MoneyNotification.Notification type = notification.getType();
        // A fresh record is created on every call, so writing the same notification twice produces
        // two records.
        Notification n = new Notification();
        Object payload = null;
        n.setUser(user);
        // This text is the value fromStorage later switches on, so the enum's toString and the
        // case labels in fromStorage have to agree.
        n.setType(type.toString());

        Gson gson;
        // There is no default case. Types without a case here, such as GENERAL or
        // CASH_TRANSFER_INFUNDS, skip setPayload and fall through to the shared save below with
        // only user, type and shown set.
        switch (notification.getType()) {
            case CASH_IN_COMPLETE:
                // The model is looked up under type.toString(), so it is found only if whoever
                // filled the extras used that same key.
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                CashIn.Notification.Complete cashInComplete = (CashIn.Notification.Complete) payload;
                // The payload variable is reused to hold the JSON String, which is why the next
                // line casts it back to String. Every model case below follows this pattern.
                payload = gson.toJson(cashInComplete);
                n.setPayload((String) payload);
                break;

            case CASH_IN_DENIED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                CashIn.Notification.Denied cashInDenied = (CashIn.Notification.Denied) payload;
                payload = gson.toJson(cashInDenied);
                n.setPayload((String) payload);
                break;

            case CASH_IN_INSUFFICIENT_FUNDS:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                CashIn.Notification.Denied cashInDeniedNoFunds = (CashIn.Notification.Denied) payload;
                payload = gson.toJson(cashInDeniedNoFunds);
                n.setPayload((String) payload);
                break;

            case CASH_IN_REQUEST:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                CashIn.Notification.Request cashInRequest = (CashIn.Notification.Request) payload;
                payload = gson.toJson(cashInRequest);
                n.setPayload((String) payload);
                break;

            case CASH_OUT_ACCEPTED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                CashOut.Notification.Accepted cashOutAccepted = (CashOut.Notification.Accepted) payload;
                // The JSON includes the model's new balance and fee, but fromStorage overwrites
                // the balance with its own argument when reading this type back.
                payload = gson.toJson(cashOutAccepted);
                n.setPayload((String) payload);
                break;

            case CASH_OUT_DENIED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                CashOut.Notification.Denied cashOutDenied = (CashOut.Notification.Denied) payload;
                payload = gson.toJson(cashOutDenied);
                n.setPayload((String) payload);
                break;

            case DISTRIBUTOR_PAYMENT_REQUEST:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                DistributorPayment.Notification.Request paymentRequest = (DistributorPayment.Notification.Request) payload;
                payload = gson.toJson(paymentRequest);
                n.setPayload((String) payload);
                break;
            case DISTRIBUTOR_PAYMENT_COMPLETE:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                DistributorPayment.Notification distributorPaymentComplete = (DistributorPayment.Notification) payload;
                payload = gson.toJson(distributorPaymentComplete);
                n.setPayload((String) payload);
                break;
            case DISTRIBUTOR_PAYMENT_DENIED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                DistributorPayment.Notification distributorPaymentDenied = (DistributorPayment.Notification) payload;
                payload = gson.toJson(distributorPaymentDenied);
                n.setPayload((String) payload);
                break;
            case DISTRIBUTOR_PAYMENT_INFUNDS:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                DistributorPayment.Notification distributorPaymentHasNoFunds = (DistributorPayment.Notification) payload;
                payload = gson.toJson(distributorPaymentHasNoFunds);
                n.setPayload((String) payload);
                break;
            case TRANSFER_RECEIVED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                Transfer.Notification.Complete transferReceived = (Transfer.Notification.Complete) payload;
                payload = gson.toJson(transferReceived);
                n.setPayload((String) payload);
                break;
            case TRANSFER_REFUNDED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                Transfer.Notification.Refunded transferRefunded = (Transfer.Notification.Refunded) payload;
                payload = gson.toJson(transferRefunded);
                n.setPayload((String) payload);
                break;

            case MERCHANT_PAYMENT_COMPLETE:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                MerchantPayment.Consumer.Complete mpc = (MerchantPayment.Consumer.Complete) payload;
                payload = gson.toJson(mpc);
                n.setPayload((String) payload);
                break;
            case MERCHANT_PAYMENT_DENIED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                MerchantPayment.Consumer.Denied mpd = (MerchantPayment.Consumer.Denied) payload;
                payload = gson.toJson(mpd);
                n.setPayload((String) payload);
                break;
            case MERCHANT_PAYMENT_REQUEST:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                MerchantPayment.Merchant.Request mpr = (MerchantPayment.Merchant.Request) payload;
                payload = gson.toJson(mpr);
                n.setPayload((String) payload);
                break;
            case MERCHANT_PAYMENT_INFUNDS:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                MerchantPayment.Consumer.InsufficientFunds deniedInsufficientFunds = (MerchantPayment.Consumer.InsufficientFunds) payload;
                payload = gson.toJson(deniedInsufficientFunds);
                n.setPayload((String) payload);
                break;
            case CASH_TRANSFER_REQUEST:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                CashTransfer.Notification.Request ctr = (CashTransfer.Notification.Request) payload;
                payload = gson.toJson(ctr);
                n.setPayload((String) payload);
                break;

            case CASH_TRANSFER_COMPLETE:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                CashTransfer.Notification.Complete ctcomplete = (CashTransfer.Notification.Complete) payload;
                payload = gson.toJson(ctcomplete);
                n.setPayload((String) payload);
                break;

            case CASH_TRANSFER_DENIED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                CashTransfer.Notification.Denied ctd = (CashTransfer.Notification.Denied) payload;
                payload = gson.toJson(ctd);
                n.setPayload((String) payload);
                break;

            case FIRST_CASH_IN:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                Incentive.Notification.Complete firstCashInIncentive = (Incentive.Notification.Complete) payload;
                payload = gson.toJson(firstCashInIncentive);
                n.setPayload((String) payload);
                break;

            case FIRST_DISTRIBUTOR_PAYMENT:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                Incentive.Notification.Complete firstDistributorPaymentIncentive = (Incentive.Notification.Complete) payload;
                payload = gson.toJson(firstDistributorPaymentIncentive);
                n.setPayload((String) payload);
                break;

            case SECOND_DISTRIBUTOR_PAYMENT:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                Incentive.Notification.Complete secondDistributorPaymentIncentive = (Incentive.Notification.Complete) payload;
                payload = gson.toJson(secondDistributorPaymentIncentive);
                n.setPayload((String) payload);
                break;

            case PAYROLL_PAYMENT_RECEIVED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                Payroll.Notification.Complete payrollNotification = (Payroll.Notification.Complete) payload;
                payload = gson.toJson(payrollNotification);
                n.setPayload((String) payload);
                break;

            case REWARD_OFFER_RECEIVED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                Reward.Notification.Offer offer = (Reward.Notification.Offer) payload;
                payload = gson.toJson(offer);
                n.setPayload((String) payload);
                break;

            case REWARD_CLAIM_RECEIVED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                Reward.Notification.Claim claim = (Reward.Notification.Claim) payload;
                payload = gson.toJson(claim);
                n.setPayload((String) payload);
                break;

            case GENERIC_NOTIFICATION:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                GenericNotification claimgn = (GenericNotification) payload;
                payload = gson.toJson(claimgn);
                n.setPayload((String) payload);
                break;
            case PAYROLL_TRANSFERRED:
                payload = notification.getExtras().getParcelable(type.toString());
                gson = new Gson();
                Payment.Notification.MOBComplete mobNotification = (Payment.Notification.MOBComplete) payload;
                payload = gson.toJson(mobNotification);
                n.setPayload((String) payload);
                break;
            case FB_IN_APP_NOTIFICATION:
                // Here the extras entry is the raw push Bundle that fromBundle stored, not a
                // model, so it is copied key by key instead of being passed to Gson.
                Bundle payloadBundle = (Bundle) notification.getExtras().getParcelable(type.toString());
                JSONObject jsonObject = new JSONObject();
                for (String key : payloadBundle.keySet()) {
                    try {
                        // Each bundle value is put as it is. A value that JSONObject rejects
                        // throws JSONException, which is logged, and only that key is skipped.
                        jsonObject.put(key, payloadBundle.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The result is a flat JSON object of the bundle's entries, from which fromStorage
                // later reads "fb_push_card" and "fb_push_payload".
                n.setPayload(jsonObject.toString());
                n.setShown(0);
                n.save();
                // This early return keeps the record from being saved a second time by the shared
                // lines after the switch.
                return;
        }

        // The shared tail for every type handled without an early return, including types with no
        // case, whose record is saved without a payload.
        n.setShown(0);
        n.save();
    }
}
