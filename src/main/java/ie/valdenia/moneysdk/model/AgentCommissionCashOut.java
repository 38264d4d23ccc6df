/*
 * Gson models for cashing out an agent's commission, grouped as a Verify pair and a Confirm pair
 * of request and response. Each request carries only an amount. Verify.Response returns an amount,
 * and Confirm.Response adds the resulting balance and a transaction id.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class AgentCommissionCashOut {

    public static class Verify {

        public static class Response {
            @SerializedName("amount")
            private BigDecimal mAmount;

            public BigDecimal getAmount() {
                return mAmount;
            }
        }

        /**
         * Unlike the other request classes, this one also has a getter, so the amount being
         * verified can be read back from the request.
         */
        public static class Request {
            @SerializedName("amount")
            private BigDecimal mAmount;

            public BigDecimal getAmount() {
                return mAmount;
            }

            public void setAmount(BigDecimal mAmount) {
                this.mAmount = mAmount;
            }
        }
    }

    public static class Confirm {

        public static class Response {
            @SerializedName("amount")
            private BigDecimal mAmount;

            /**
             * The JSON key is plain balance, and this class exposes it as the commission balance.
             */
            @SerializedName("balance")
            private BigDecimal mCommissionBalance;

            @SerializedName("transactionId")
            private String mTransactionId;

            public BigDecimal getAmount() {
                return mAmount;
            }

            public BigDecimal getCommissionBalance() {
                return mCommissionBalance;
            }

            public String getTransactionId() {
                return mTransactionId;
            }

            /**
             * The Confirm response has setters for all three fields, so callers can adjust the
             * parsed values.
             */
            public void setAmount(BigDecimal mAmount) {
                this.mAmount = mAmount;
            }

            public void setCommissionBalance(BigDecimal mCommissionBalance) {
                this.mCommissionBalance = mCommissionBalance;
            }

            public void setTransactionId(String mTransactionId) {
                this.mTransactionId = mTransactionId;
            }
        }

        public static class Request {
            @SerializedName("amount")
            private BigDecimal mAmount;

            public void setAmount(BigDecimal mAmount) {
                this.mAmount = mAmount;
            }
        }
    }
}
