/*
 * JSON holder with a single merchantId value, read and written through a getter and a setter.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class ConsumerMerchant {

    @SerializedName("merchantId")
    private String mMerchantId;

    public String getMerchantId() {
        return mMerchantId;
    }

    public void setMerchantId(String merchantId) {
        this.mMerchantId = merchantId;
    }
}
