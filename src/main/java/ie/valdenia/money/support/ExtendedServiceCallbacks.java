/*
 * Adds step changes, titles, and message and error display to the service callbacks a screen host
 * implements.
 */
package ie.valdenia.money.support;

public interface ExtendedServiceCallbacks extends ServiceCallbacks {

    void onStepChanged(int index);

    void setTitle(int titleId);

    void showMessage(String message);

    void showError(String error);

    void showErrorMessage(String error);

    void clearError();

    void clearErrors();

}
