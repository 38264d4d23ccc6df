package ie.valdenia.money.support;

import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.LinkedAccount;

/**
 * Events from linked-account and subscription screens back to their host.
 */
public interface ServiceCallbacks extends NavigationCallbacks {

    void onAccountRefreshed();
    void onCodeEntered(String code);
    void onAccountLinked(LinkedAccount account, String paymentId);
    /**
     * Like onAccountLinked, but the payment details are answered through the given callback.
     */
    void onAccountLinkedWithRequest(LinkedAccount account, String paymentId, PaymentDetailsCallback callback);
    void onAccountUnlinked(LinkedAccount account, String paymentId);
    void onAccountRemoved(LinkedAccount account, String paymentId);
    void onAccountUpdated(LinkedAccount account, String paymentId);
    void onDetailsCancelled(CanalPlus.Details details, LinkedAccount.ServiceProvider serviceProvider, String role);
    void onDetailsSelected(CanalPlus.Details details, LinkedAccount.ServiceProvider serviceProvider, String role);
    void onPaymentPlanChosen(CanalPlus.ServiceProviderPaymentPlan serviceProviderPaymentPlan, String subscriptionId, String subscriptionName, String paymentMethod, String paymentAccount);
    /**
     * Confirmation adds an order id and pin to what was chosen before.
     */
    void onPaymentPlanConfirmed(CanalPlus.ServiceProviderPaymentPlan serviceProviderPaymentPlan, int orderId, String subscriptionId, String paymentMethod, String paymentAccount,  String pin);

}
