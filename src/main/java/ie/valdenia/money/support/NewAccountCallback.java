/*
 * Navigation callbacks extended with account-created and done events.
 */
package ie.valdenia.money.support;

import ie.valdenia.moneysdk.model.NewUserAccount;

public interface NewAccountCallback extends NavigationCallbacks  {
    void onAccountCreated(NewUserAccount account);

    void onDone();
}
