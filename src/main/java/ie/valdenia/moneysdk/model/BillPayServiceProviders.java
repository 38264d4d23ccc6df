/*
 * Parses a JSON object whose accounts array becomes a list of LinkedAccount. The list stays null
 * when the key is absent.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BillPayServiceProviders {

    @SerializedName("accounts")
    private List<LinkedAccount> mLinkedAccounts;

    public List<LinkedAccount> getLinkedAccounts() {
        return mLinkedAccounts;
    }

}
