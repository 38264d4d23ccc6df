/*
 * Maps one page of transaction history returned by the backend: the list of Transaction entries
 * plus page metadata such as page number, size, totals and first/last flags. Request carries the
 * page number and start date a caller asks for. Transaction keeps raw strings and turns them into
 * enums and Dates on read. Its balance and pending checks compare the users on the entry with the
 * user held by Session, so they depend on a logged-in session.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import ie.valdenia.moneysdk.Session;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TransactionPage {

    /**
     * Has setters but no getters; only Gson reads these fields when the request is serialized.
     */
    public static class Request {

        @SerializedName("dateFrom")
        private String mDateFrom;

        @SerializedName("page")
        private int mPage;

        public void setDateFrom(String dateFrom) {
            mDateFrom = dateFrom;
        }

        public void setPage(int page) {
            mPage = page;
        }
    }

    public static class Transaction {

        @SerializedName("activityType")
        private String mActivityType;

        @SerializedName("amount")
        private BigDecimal mAmount;

        @SerializedName("creationTime")
        private String mCreationTime;

        @SerializedName("description")
        private String mDescription;

        @SerializedName("fee")
        private BigDecimal mFee;

        @SerializedName("mobileNetworkOperator")
        private MobileNetworkOperator mMNO;

        @SerializedName("pin")
        private String mPin;

        @SerializedName("requesterUser")
        private User mRequesterUser;

        @SerializedName("requesterEmployeeUser")
        private User mRequesterEmployeeUser;

        @SerializedName("recipientUser")
        private User mRecipientUser;

        @SerializedName("recipientEmployeeUser")
        private User mRecipientEmployeeUser;

        @SerializedName("searchUserBalance")
        private BigDecimal mSearchUserBalance;

        @SerializedName("status")
        private String mStatus;

        @SerializedName("transactionGroupNumber")
        private String mTransactionGroupNumber;

        /**
         * These four after-transaction balances stay null when the JSON omits them. getBalance and
         * getCashBalance choose between the requester and recipient pair.
         */
        @SerializedName("requesterBalanceAfterTransaction")
        private BigDecimal mRequesterBalance = null;

        @SerializedName("recipientBalanceAfterTransaction")
        private BigDecimal mRecipientBalance = null;

        @SerializedName("requesterCashBalanceAfterTransaction")
        private BigDecimal mRequesterCashBalance = null;

        @SerializedName("recipientCashBalanceAfterTransaction")
        private BigDecimal mRecipientCashBalance = null;

        /**
         * Scans the enum for a case-sensitive exact name match. A null or unknown string gives
         * DEFAULT, because equals(null) is false. For example, "pending" in lower case would not
         * match a constant named PENDING.
         */
        public ActivityType getActivityType() {
            for (int i = 0; i < ActivityType.values().length; i++) {
                if (ActivityType.values()[i].name().equals(mActivityType)) {
                    return ActivityType.values()[i];
                }
            }

            return ActivityType.DEFAULT;
        }

        public BigDecimal getAmount() {
            return mAmount;
        }

        /**
         * Returns the requester balance only when the session user is the requester. Any other
         * viewer gets the recipient balance. Example: requester id "u1" and session id "u2" gives
         * mRecipientBalance.
         */
        public BigDecimal getBalance() {
            final String sessionUserId = Session.getInstance().getUserData().getId();

            if (mRequesterUser.getId().equals(sessionUserId)) {
                return mRequesterBalance;
            } else {
                return mRecipientBalance;
            }
        }

        /**
         * Same choice as getBalance, applied to the cash balances.
         */
        public BigDecimal getCashBalance() {
            final String sessionUserId = Session.getInstance().getUserData().getId();

            if (mRequesterUser.getId().equals(sessionUserId)) {
                return mRequesterCashBalance;
            } else {
                return mRecipientCashBalance;
            }
        }

        /**
         * Expects millisecond precision and reads the value as UTC. A parse failure returns null,
         * unlike Reward.getExpiration, which returns the epoch.
         */
        public Date getCreationTime() {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return simpleDateFormat.parse(mCreationTime);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            return null;
        }

        public String getDescription() {
            return mDescription;
        }

        public MobileNetworkOperator getMNO() {
            return mMNO;
        }

        public String getPin() {
            return mPin;
        }

        public String getRawActivityType() {
            return mActivityType;
        }

        public User getRecipient() {
            return mRecipientUser;
        }

        public BigDecimal getSearchUserBalance() { return mSearchUserBalance; }

        /**
         * Same exact-name scan as getActivityType, with DEFAULT when nothing matches.
         */
        public ActivityStatus getStatus() {
            for (int i = 0; i < ActivityStatus.values().length; i++) {
                if (ActivityStatus.values()[i].name().equals(mStatus)) {
                    return ActivityStatus.values()[i];
                }
            }

            return ActivityStatus.DEFAULT;
        }

        public String getTransactionGroupNumber() {
            return mTransactionGroupNumber;
        }

        /**
         * True only when the raw status is "PENDING" or "PENDING_VIEWED" and the session user is
         * the recipient or the recipient's employee user. A requester never sees its own entry as
         * pending.
         */
        public boolean isPending() {
            final String sessionUserId = Session.getInstance().getUserData().getId();


            if (mStatus.equals("PENDING") || mStatus.equals("PENDING_VIEWED")) {
                if (mRecipientUser != null && mRecipientUser.getId().equals(sessionUserId)) {
                    return true;
                } else if (mRecipientEmployeeUser != null && mRecipientEmployeeUser.getId().equals(sessionUserId)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * The setters are package-private, so only code in this package can fill a Transaction
         * outside Gson.
         */
        void setAmount(BigDecimal amount) {
            mAmount = amount;
        }

        void setFee(BigDecimal fee) {
            mFee = fee;
        }

        void setRecipient(User recipient) {
            mRecipientUser = recipient;
        }

        void setRecipientBalance(BigDecimal recipientBalance) {
            mRecipientBalance = recipientBalance;
        }

        void setRecipientCashBalance(BigDecimal recipientCashBalance) {
            mRecipientCashBalance = recipientCashBalance;
        }

        void setRequester(User requester) {
            mRequesterUser = requester;
        }

        void setRequesterBalance(BigDecimal requesterBalance) {
            mRequesterBalance = requesterBalance;
        }

        void setRequesterCashBalance(BigDecimal requesterCashBalance) {
            mRequesterCashBalance = requesterCashBalance;
        }
    }

    public static class MobileNetworkOperator {

        @SerializedName("id")
        private String mId;
    }

    public static class User {

        @SerializedName("businessName")
        private String mBusinessName;

        @SerializedName("firstName")
        private String mFirstName;

        @SerializedName("id")
        private String mId;

        @SerializedName("lastName")
        private String mLastName;

        @SerializedName("username")
        private String mUsername;

        public String getBusinessName() {
            return mBusinessName;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getId() {
            return mId;
        }

        public String getLastName() {
            return mLastName;
        }

        /**
         * A non-null business name always wins. Otherwise the first and last names are joined with
         * a space and trimmed, so first "Ann" with last "" gives "Ann".
         */
        public String getName() {
            if (mBusinessName != null) {
                return mBusinessName;
            }
            return String.format("%s %s", mFirstName, mLastName).trim();
        }

        public String getUsername() {
            return mUsername;
        }

        void setId(String id) {
            mId = id;
        }
    }

    /**
     * Page metadata is stored exactly as sent; the getters below expose it unchanged.
     */
    @SerializedName("content")
    private List<Transaction> mContent;

    @SerializedName("first")
    private boolean mFirst;

    @SerializedName("last")
    private boolean mLast;

    @SerializedName("number")
    private int mNumber;

    @SerializedName("numberOfElements")
    private int mNumberOfElements;

    @SerializedName("size")
    private int mSize;

    @SerializedName("totalElements")
    private int mTotalElements;

    @SerializedName("totalPages")
    private int mTotalPages;

    public int getNumberOfElements() {
        return mNumberOfElements;
    }

    public int getPageNumber() {
        return mNumber;
    }

    public int getPageSize() {
        return mSize;
    }

    public int getTotalElements() {
        return mTotalElements;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    public List<Transaction> getTransactions() {
        return mContent;
    }

    public boolean isFirstPage() {
        return mFirst;
    }

    public boolean isLastPage() {
        return mLast;
    }
}
