/*
 * Listener for actions on a linked account (selection, refresh, sharing, deletion, editing,
 * renaming), each given the affected account.
 */
package ie.valdenia.money.support;

import ie.valdenia.moneysdk.model.LinkedAccount;

public interface LinkedAccountCallbacks {

    void onAccountSelected(LinkedAccount account);
    void onCanalPlusAccountSelected(LinkedAccount account);
    void onAccountRefreshed(LinkedAccount account);
    void onAccountShared(LinkedAccount account);
    void onAccountDeleted(LinkedAccount account);
    void onAccountEdited(LinkedAccount account);
    /**
     * The new name is passed separately from the account.
     */
    void onAccountRenamed(LinkedAccount account, String newName);
}
