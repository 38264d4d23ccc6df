/*
 * The driver pushes field values and messages into the screen and pulls the entered account back
 * out through getNewUserAccount.
 */
package ie.valdenia.money.support;

import ie.valdenia.money.model.FullName;
import ie.valdenia.moneysdk.model.NewUserAccount;

import java.util.List;

/**
 * What a registration screen offers to whatever drives it: field setters, messages, manual number
 * entry and account choice.
 */
public interface RegistrationView{

    void setName(String name);

    void setCountryCode(String countryCode);

    void setMobile(String mobile);

    void setPin(String pin);

    void showErrorSnackbar(String error);

    void showSnackbar(String message);

    void showActivationCode(boolean unableAccessVisible);

    void hideKeyboard();

    /**
     * Boxed Boolean, so a caller may pass null.
     */
    void showManualPhoneEntry(Boolean undetected);

    void showSuccess();

    void hideProgress();

    void showRetry();

    void showLocationServicesDialog();

    void showTitledMessage(String title, String message);

    /**
     * The screen owns the account being built; the driver reads it before submitting.
     */
    NewUserAccount getNewUserAccount();

    void navigateNext();

    /**
     * Offers several existing names to choose from, while showAccount shows a single one.
     */
    void showAccounts(List<FullName> accountList);

    void showAccount(FullName account);

    void startNewAccount();

    void onNameEntered();

    void onPasswordTipsRead();

}
