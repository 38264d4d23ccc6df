package ie.valdenia.money.support;

import java.util.List;

import ie.valdenia.money.model.FullName;

/**
 * Screen contract for signup. Setters change what is shown; getters read the current email, phone,
 * name and address input.
 */
public interface SignupView {
    void showErrorSnackbar(String message);

    void showSnackbar(String message);

    void showMessage(String message);

    void finishView();

    void setButtonEnabled(boolean enabled);

    void setLoading(boolean loading);

    void setHint(String message);

    void setSubtitle(String message);

    void showCountries(List<FullName> countries);

    void showContact(FullName contact);

    void showLocationServicesDialog();

    void showProgress();

    String getEmail();

    String getPhone();

    String getName();

    String getAddress();
}
