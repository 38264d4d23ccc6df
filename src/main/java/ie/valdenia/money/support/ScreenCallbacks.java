/*
 * Host-level navigation for main screens: tab selection, jumps to named sections, and loading,
 * error and success display, on top of the navigation callbacks.
 */
package ie.valdenia.money.support;

public interface ScreenCallbacks extends NavigationCallbacks {

    void selectTab(int index);

    void showProfile();

    void showHistory();

    void showHome();

    void showSettings();

    void showPersonalInfo();

    void showPreferences();

    void showChangePassword();

    void showMerchant();

    void showLoading();

    void showError(String message);

    void showErrorMessage(String message);

    void showSuccessMessage(String message);

}
