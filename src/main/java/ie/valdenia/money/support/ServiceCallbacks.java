package ie.valdenia.money.support;

import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.LinkedAccount;

/**
 * Events from linked-account and subscription screens back to their host.
 */
public interface ServiceCallbacks extends NavigationCallbacks {

    void onRefreshAccounts();
    void showLinkAccount(String consumerUserId);
    void showLinkedAccount(LinkedAccount linkedAccount, String consumerUserId);
    /**
     * Like the payment screens below, but the payment runs here and its details are answered
     * through the given callback.
     */
    void requestBillPayment(LinkedAccount linkedAccount, String consumerUserId, PaymentDetailsCallback callback);
    void showBillPayment(LinkedAccount linkedAccount, String consumerUserId);
    void showProviderPayment(LinkedAccount linkedAccount, String consumerUserId);
    void showRent2OwnPayment(LinkedAccount linkedAccount, String consumerUserId);
    void showCanalPlusConfirm(CanalPlus.Details details, LinkedAccount.ServiceProvider serviceProvider, String consumerUserId);
    void showCanalPlus(CanalPlus.Details details, LinkedAccount.ServiceProvider serviceProvider, String consumerUserId);
    void showCanalPlusPlan(CanalPlus.ServiceProviderPaymentPlan serviceProviderPaymentPlan, String serviceProviderId, String accountNumber, String logoUrl, String consumerUserId);
    /**
     * The duration step adds the chosen offer's index to what the plan step passed on.
     */
    void showCanalPlusDuration(CanalPlus.ServiceProviderPaymentPlan serviceProviderPaymentPlan, int offerId, String serviceProviderId, String accountNumber,  String logoUrl, String consumerUserId);

}
