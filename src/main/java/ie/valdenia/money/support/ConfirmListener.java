/*
 * Callback pair for a choice the user either confirms or cancels.
 */
package ie.valdenia.money.support;

public interface ConfirmListener {
    void onConfirm();

    void onCancel();
}
