/*
 * Gson models for agent bill-pay merchant calls: creating a merchant from a mobile and name,
 * associating a mobile, and a lookup that returns requester details. Request classes have only
 * setters and response classes only getters. The caller fills each request for serialization, and
 * Gson fills each response from JSON.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class AgentBillPay {

    /**
     * Uses the same four JSON keys as AssocMobileResponse (id, merchantId, mobile and name), so
     * either class can parse the other's payload.
     */
    public static class CreateMerchantResponse {

        @SerializedName("id")
        private String id;

        @SerializedName("merchantId")
        private String merchantId;

        @SerializedName("mobile")
        private String mobile;

        @SerializedName("name")
        private String name;

        public String getId() {
            return id;
        }

        public String getMerchantId() {
            return merchantId;
        }

        public String getMobile() {
            return mobile;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Only a mobile and a name are sent. The id and merchantId appear only in
     * CreateMerchantResponse.
     */
    public static class CreateMerchantRequest {

        @SerializedName("mobile")
        private String mobile;

        @SerializedName("name")
        private String name;

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class AssocMobileResponse {

        @SerializedName("id")
        private String id;

        @SerializedName("merchantId")
        private String merchantId;

        @SerializedName("mobile")
        private String mobile;

        @SerializedName("name")
        private String name;

        public String getId() {
            return id;
        }

        public String getMerchantId() {
            return merchantId;
        }

        public String getMobile() {
            return mobile;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Sends just the mobile. The merchant details come back in AssocMobileResponse.
     */
    public static class AssocMobileRequest {

        @SerializedName("mobile")
        private String mobile;

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }
    }

    /**
     * Uses requester-prefixed keys, so a payload shaped like the two merchant responses would
     * leave every field here null.
     */
    public static class LookUpResponse {
        @SerializedName("requesterId")
        private String requesterId;

        @SerializedName("requesterMerchantId")
        private String requesterMerchantId;

        @SerializedName("requesterMobile")
        private String requesterMobile;

        @SerializedName("requesterName")
        private String requesterName;

        public String getRequesterId() {
            return requesterId;
        }

        public String getRequesterMerchantId() {
            return requesterMerchantId;
        }

        public String getRequesterMobile() {
            return requesterMobile;
        }

        public String getRequesterName() {
            return requesterName;
        }
    }
}
