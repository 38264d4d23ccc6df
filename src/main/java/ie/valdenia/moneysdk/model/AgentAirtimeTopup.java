/*
 * Gson models for an agent's airtime top-up. Verify.Request carries the amount and recipient to
 * check, and Verify.Response returns an amount and a mobile. Response holds the finished top-up's
 * amount, balance, commission, recipient and transaction id. Requests have only setters, and
 * responses only getters apart from balance and commission, which callers can overwrite after
 * parsing.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class AgentAirtimeTopup {

    public static class Response {
        @SerializedName("amount")
        private BigDecimal amount;

        @SerializedName("balance")
        private BigDecimal balance;

        @SerializedName("commission")
        private BigDecimal commission;

        @SerializedName("mobile")
        private String mobile;

        @SerializedName("recipientName")
        private String recipientName;

        @SerializedName("transactionId")
        private String transactionId;

        public BigDecimal getAmount() { return amount; }

        public BigDecimal getBalance() {
            return balance;
        }

        public BigDecimal getCommission() {
            // A missing commission reads as zero, so callers can add or format it without a null
            // check. The stored field itself stays null, and each call returns a new zero.
            return (commission == null ? new BigDecimal(0) : commission);
        }

        public String getMobile() {
            return mobile;
        }

        public String getRecipientName() {
            return recipientName;
        }

        public String getTransactionId() { return transactionId; }

        /**
         * Balance and commission are the only response fields with setters, so the parsed values
         * can be replaced before display.
         */
        public void setBalance(BigDecimal newBalance) {
            this.balance = newBalance;
        }

        public void setCommission(BigDecimal newCommission) {
            this.commission = newCommission;
        }

    }

    public static class Verify {
        public static class Response {
            @SerializedName("amount")
            private BigDecimal amount;

            @SerializedName("mobile")
            private String mobile;

            public BigDecimal getAmount() {
                return amount;
            }

            public String getMobile() {
                return mobile;
            }
        }

        /**
         * The recipient's mobile goes out under the key recipientMobile, while both responses read
         * it back under mobile.
         */
        public static class Request {
            @SerializedName("amount")
            private BigDecimal amount;

            @SerializedName("recipientMobile")
            private String recipientMobile;

            @SerializedName("recipientName")
            private String recipientName;

            public void setAmount(BigDecimal amount) {
                this.amount = amount;
            }

            public void setRecipientMobile(String recipientMobile) {
                this.recipientMobile = recipientMobile;
            }

            public void setRecipientName(String recipientName) {
                this.recipientName = recipientName;
            }
        }
    }
}
