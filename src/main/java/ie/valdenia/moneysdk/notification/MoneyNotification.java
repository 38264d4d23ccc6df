/*
 * Wraps a notification kind from the nested enum together with an optional Bundle of extras. Each
 * enum constant carries a fixed label that toString returns, so CASH_IN_COMPLETE prints as
 * cashInComplete. Equality between two instances depends on the key field alone, not on type or
 * extras.
 */
package ie.valdenia.moneysdk.notification;

import android.os.Bundle;

public class MoneyNotification {

    /**
     * The GENERAL default is always overwritten by the only constructor, which stores whatever it
     * is given, including null.
     */
    private Notification type = Notification.GENERAL;

    private Bundle extras;

    /**
     * Starts as the empty string, and equals compares only this value, so two instances with the
     * same key are equal even when their types differ.
     */
    private String key = "";

    public MoneyNotification(Notification t) {
        this.type = t;
    }

    public Notification getType() {
        return type;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return this.extras;
    }

    @Override
    public boolean equals(Object o) {
        // Another MoneyNotification is compared by key string, and any other object falls back to
        // Object's identity comparison.
        return o instanceof MoneyNotification ? ((MoneyNotification) o).key.equals(key) : super.equals(o);
    }

    /**
     * Labels do not always follow the constant names: DISTRIBUTOR_PAYMENT_COMPLETE maps to
     * invoiceComplete and PAYROLL_TRANSFERRED to mobMoneyTransferred. toString, not name(), yields
     * the label.
     */
    public enum Notification {
        GENERAL("general"), GENERIC_NOTIFICATION("genericNotification"),
        FIRST_CASH_IN("firstCashIn"), FIRST_DISTRIBUTOR_PAYMENT("firstDistributorPayment"),
        FB_IN_APP_NOTIFICATION("fbInAppNotification"), SECOND_DISTRIBUTOR_PAYMENT("secondDistributorPayment"),

        CASH_IN_COMPLETE("cashInComplete"),
        CASH_IN_DENIED("cashInDenied"),
        CASH_IN_INSUFFICIENT_FUNDS("cashInInsufficientFunds"),
        CASH_IN_REQUEST("cashInRequest"),
        CASH_OUT_ACCEPTED("cashOutAccepted"),
        CASH_OUT_DENIED("cashOutDenied"),

        CASH_TRANSFER_COMPLETE("cashTransferComplete"),
        CASH_TRANSFER_DENIED("cashTransferDenied"),
        CASH_TRANSFER_REQUEST("cashTransferRequest"),
        CASH_TRANSFER_INFUNDS("cashTransferInsufficientFunds"),

        DISTRIBUTOR_PAYMENT_REQUEST("paymentRequest"),
        DISTRIBUTOR_PAYMENT_COMPLETE("invoiceComplete"),
        DISTRIBUTOR_PAYMENT_DENIED("invoiceDenied"),
        DISTRIBUTOR_PAYMENT_INFUNDS("invoiceInsufficientFunds"),

        TRANSFER_RECEIVED("transferComplete"),
        TRANSFER_REFUNDED("transferRefunded"),

        MERCHANT_PAYMENT_COMPLETE("merchantPaymentComplete"),
        MERCHANT_PAYMENT_INFUNDS("merchantPaymentInfunds"),
        MERCHANT_PAYMENT_DENIED("merchantPaymentDenied"),
        MERCHANT_PAYMENT_REQUEST("merchantPaymentRequest"),

        PAYROLL_PAYMENT_RECEIVED("payrollPaymentReceived"),
        REWARD_OFFER_RECEIVED("rewardOfferReceived"),
        REWARD_CLAIM_RECEIVED("rewardClaimReceived"),
        PAYROLL_TRANSFERRED("mobMoneyTransferred");

        private final String label;

        private Notification(String s) {
            label = s;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }
}
