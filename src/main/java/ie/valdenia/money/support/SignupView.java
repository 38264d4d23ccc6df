package ie.valdenia.money.support;

import java.util.List;

import ie.valdenia.money.model.FullName;

/**
 * Screen contract for the sign-in steps. The show methods open a step; the setters store the
 * country code, mobile and PIN entered so far, and the getters read them back.
 */
public interface SignupView {
    void showErrorSnackbar(String message);

    void showSnackbar(String message);

    void setCountryCode(String countryCode);

    void showActivationCode();

    void showManualPhoneEntry(boolean enabled);

    void showPasswordEntry(boolean withUsername);

    void setMobile(String mobile);

    void setPassword(String password);

    void showTwoNumbers(List<FullName> numbers);

    void showSingleNumber(FullName number);

    void showAccountLocked();

    void showRetrieveAccount();

    String getCountryCode();

    String getMobile();

    String getName();

    String getPassword();
}
