/*
 * Only declarations: the implementing activity decides what each shortcut shows and whether the
 * two boolean checks can differ.
 */
package ie.valdenia.money.support;

/**
 * Host of the signed-out hub: tells whether someone is signed in or has an account on this
 * device, and opens the screen behind each hub shortcut.
 */
public interface BillHostCallbacks {
    boolean isLoggedIn();
    boolean hasAccount();
    void showCashServices();
    void showAirtimeTopup();
    void showFundsTransfer();
    void showBillPayment();
    void showMerchantPayment();
    void showRewards();
    void showGetHelp();
    void showDirections();
    void findAnotherAgent();
}
