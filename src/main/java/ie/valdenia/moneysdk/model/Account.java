/*
 * Holds one account as parsed by Gson: balance, number, name, formatted username and two flags.
 * Gson calls the no-arg constructor before filling fields, so any key missing from the JSON keeps
 * the constructor's value. The balance is the only field that can change after parsing.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class Account {

    @SerializedName("balance")
    private BigDecimal mBalance;

    @SerializedName("accountNumber")
    private String mAccountNumber;

    @SerializedName("accountOpen")
    private boolean mAccountOpen;

    @SerializedName("allowNegativeBalance")
    private boolean mAllowNegativeBalance;

    @SerializedName("name")
    private String mAccountName;

    @SerializedName("formattedUsername")
    private String mFormattedUsername;

    public Account() {
        // The double constructor with 0.0 gives a BigDecimal of 0 with scale 0, so a missing
        // balance formats as "0".
        mBalance = new BigDecimal(0.0);
        mAccountNumber = "accountNumber";
        mAccountOpen = false;
        mAllowNegativeBalance = false;
        mAccountName = "accountName";
        mFormattedUsername = "formattedUsername";
    }

    public boolean allowNegativeBalance() {
        return mAllowNegativeBalance;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    public BigDecimal getBalance() {
        return mBalance;
    }

    public String getFormattedUsername() {
        return mFormattedUsername;
    }

    public boolean isAccountOpen() {
        return mAccountOpen;
    }

    /**
     * The only setter, so callers can replace the balance in place without building a new Account.
     */
    public void setBalance(BigDecimal mNewBalance) {
        this.mBalance = mNewBalance;
    }
}
