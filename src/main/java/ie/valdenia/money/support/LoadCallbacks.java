/*
 * Answer from a prompt: either cancelled or confirmed.
 */
package ie.valdenia.money.support;

public interface LoadCallbacks {

    void onCancel();
    void onConfirm();

}
