/*
 * Only declarations: what each callback opens or shows, and how the three error methods and the
 * three title methods differ, is left to the implementing activity. The two ...Selected methods
 * pass on the chosen account number with its BigDecimal balance. The merchant payment methods pass
 * on their fromHome flag unchanged.
 */
package ie.valdenia.money.support;

import java.math.BigDecimal;

/**
 * Host of the signed-in screens: opens the money screens the home tiles, reward offers and
 * notifications lead to, and shows titles, progress and errors for the fragments it hosts.
 */
public interface AccountActionListener {

    void openCashIn();
    void openPeerTransfer();
    void openTopUp();
    void openAirtimeTopUp();
    void openBillPayment();
    void openMerchantPayment(boolean fromHome);
    void openServiceProviderPayment();
    void openBankAccount();
    void openHelp();

    void topUpAirtime();
    void transferFunds();
    void withCashAgent();
    void findAnotherAgent();
    void getDirections();
    void redeemReward();
    void showRewardOffers();
    void requestMerchantPayment(boolean fromHome);

    void onPlaceSelected();
    void onTransferSelected(String accountNumber, BigDecimal balance);
    void onWithdrawSelected(String accountNumber, BigDecimal balance);
    void onActionStarted();

    /**
     * Error, loading and title methods take either a message string or a string resource id.
     */
    void showError(String message);
    void showErrorMessage(String message);
    void showErrorSnackbar(String message);
    void showLoading();
    void setLoading(boolean loading);
    void setTitle(int titleId);
    void setToolbarTitle(int titleId);
    void setScreenTitle(int titleId);
}
