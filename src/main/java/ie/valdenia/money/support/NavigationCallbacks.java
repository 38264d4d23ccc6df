package ie.valdenia.money.support;

import android.view.View;

/**
 * Host actions shared by screens: hiding the keyboard, snackbars and sign-out.
 */
public interface NavigationCallbacks {

    void hideKeyboard();
    void showSnackbar(String message);
    void showErrorSnackbar(String error);
    void onSignOut(View v);

}
