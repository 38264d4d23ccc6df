/*
 * Gson JSON models for account info, transfers and withdrawals, grouped as nested static classes
 * of MOB. Account info has only a response. Transfer and Withdraw each have a Request and a
 * VerifyRequest, both carrying just an amount, plus a Response and a VerifyResponse read through
 * getters. Money values are BigDecimal, so amounts keep their exact decimal form from the JSON.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class MOB {


    public static class AccountInfo {
        public static class Response {

            /**
             * Response fields have no setters and are filled only by Gson; a key missing from the
             * JSON leaves its field null.
             */
            @SerializedName("mobAccountNumber")
            private String accountNumber;

            @SerializedName("balance")
            private BigDecimal balance;

            public String getAccountNumber() {
                return accountNumber;
            }

            public BigDecimal getBalance() {
                return balance;
            }
        }
    }

    public static class Transfer {
        public static class Response {
            @SerializedName("amount")
            private BigDecimal amount;

            @SerializedName("fee")
            private BigDecimal fee;

            /**
             * Taken from the JSON as is rather than computed here from amount and fee.
             */
            @SerializedName("totalAmount")
            private BigDecimal totalAmount;

            @SerializedName("mobBalance")
            private BigDecimal mobBalance;

            @SerializedName("ongoBalance")
            private BigDecimal ongoBalance;

            @SerializedName("transactionId")
            private String transactionId;

            public BigDecimal getAmount() {
                return amount;
            }

            public BigDecimal getFee() {
                return fee;
            }

            public BigDecimal getMobBalance() {
                return mobBalance;
            }

            public BigDecimal getOngoBalance() {
                return ongoBalance;
            }

            public BigDecimal getTotalAmount() {
                return totalAmount;
            }

            public String getTransactionId() {
                return transactionId;
            }
        }

        /**
         * Only the amount is sent; under Gson's default settings a null amount is left out of the
         * JSON.
         */
        public static class Request {
            @SerializedName("amount")
            private BigDecimal amount;

            public void setAmount(BigDecimal amount) {
                this.amount = amount;
            }
        }

        /**
         * Carries amount, fee and total, but no balances or transaction id, unlike Response.
         */
        public static class VerifyResponse {
            @SerializedName("amount")
            private BigDecimal amount;

            @SerializedName("fee")
            private BigDecimal fee;

            @SerializedName("totalAmount")
            private BigDecimal totalAmount;

            public BigDecimal getAmount() {
                return amount;
            }

            public BigDecimal getFee() {
                return fee;
            }

            public BigDecimal getTotalAmount() {
                return totalAmount;
            }
        }

        public static class VerifyRequest {
            @SerializedName("amount")
            private BigDecimal amount;

            public void setAmount(BigDecimal amount) {
                this.amount = amount;
            }
        }
    }

    public static class Withdraw {
        public static class Response {
            @SerializedName("amount")
            private BigDecimal amount;

            @SerializedName("mobBalance")
            private BigDecimal mobBalance;

            @SerializedName("ongoBalance")
            private BigDecimal ongoBalance;

            @SerializedName("transactionId")
            private String transactionId;

            public BigDecimal getAmount() {
                return amount;
            }

            public BigDecimal getMobBalance() {
                return mobBalance;
            }

            public BigDecimal getOngoBalance() {
                return ongoBalance;
            }

            public String getTransactionId() {
                return transactionId;
            }
        }

        public static class Request {
            @SerializedName("amount")
            private BigDecimal amount;

            public void setAmount(BigDecimal amount) {
                this.amount = amount;
            }
        }

        /**
         * Unlike the transfer VerifyResponse, this one returns only the amount, with no fee or
         * total.
         */
        public static class VerifyResponse {
            @SerializedName("amount")
            private BigDecimal amount;

            public BigDecimal getAmount() {
                return amount;
            }
        }

        public static class VerifyRequest {
            @SerializedName("amount")
            private BigDecimal amount;

            public void setAmount(BigDecimal amount) {
                this.amount = amount;
            }
        }
    }

}
