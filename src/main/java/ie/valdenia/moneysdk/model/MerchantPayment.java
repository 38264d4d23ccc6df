/*
 * Gson-mapped models for a merchant payment flow, grouped as nested static classes under an outer
 * class that holds no state of its own. The Consumer group has a request body and three result
 * types, and the Merchant group has a request type plus two reply bodies that share the same three
 * fields. The remaining classes carry a single URL, a create response and a deny message. Every
 * type that implements Parcelable writes its fields as strings and reads them back in the same
 * order, passing amounts through BigDecimal.toPlainString and the BigDecimal(String) constructor.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Acts only as a namespace: it declares no fields or methods, only nested static model classes.
 */
public class MerchantPayment {

	public static class Consumer {
		/**
		 * Parcel layout is merchant name, merchant id, then amount as plain decimal text.
		 */
		public static class Denied implements Parcelable {

			/**
			 * Android rebuilds parcelled instances through this static CREATOR: createFromParcel
			 * delegates to the protected Parcel constructor, and newArray supplies typed arrays
			 * for parcelled collections.
			 */
			public static final Parcelable.Creator<Denied> CREATOR = new Parcelable.Creator<MerchantPayment.Consumer.Denied>() {
				@Override
				public Denied createFromParcel(Parcel source) {
					return new Denied(source);
				}

				@Override
				public Denied[] newArray(int size) {
					return new Denied[size];
				}
			};

			/**
			 * BigDecimal keeps the exact decimal value from the JSON number, with no binary
			 * floating-point rounding.
			 */
			@SerializedName("amount")
			private BigDecimal mAmount;
			@SerializedName("merchantId")
			private String mMerchantId;
			@SerializedName("merchantName")
			private String mMerchantName;

			/**
			 * No-arg constructor for Gson and callers; all fields stay null until set.
			 */
			public Denied() {
			}

			/**
			 * Must read in exactly the order writeToParcel writes; swapping two reads would
			 * silently put the merchant id into the name field and the reverse.
			 */
			protected Denied(Parcel in) {
				mMerchantName = in.readString();
				mMerchantId = in.readString();
				// Expects the plain text written by writeToParcel: "12.50" comes back as 12.50
				// with scale 2; a null string here throws instead of giving a null amount.
				mAmount = new BigDecimal(in.readString());
			}

			@Override
			public int describeContents() {
				// Zero because no file descriptors are written into the parcel.
				return 0;
			}

			public BigDecimal getAmount() {
				return mAmount;
			}

			public String getMerchantId() {
				return mMerchantId;
			}

			public String getMerchantName() {
				return mMerchantName;
			}

			public void setAmount(BigDecimal amount) {
				mAmount = amount;
			}

			public void setMerchantId(String merchantId) {
				mMerchantId = merchantId;
			}

			public void setMerchantName(String merchantName) {
				mMerchantName = merchantName;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(mMerchantName);
				dest.writeString(mMerchantId);
				// toPlainString avoids exponent notation, so an amount of 1E+3 is written as
				// "1000" and read back with the same numeric value.
				dest.writeString(mAmount.toPlainString());
			}
		}

		/**
		 * Same three fields and order as Denied, preceded in the parcel by the new balance and the
		 * transaction id.
		 */
		public static class Complete implements Parcelable {

			public static final Parcelable.Creator<Complete> CREATOR = new Parcelable.Creator<MerchantPayment.Consumer.Complete>() {
				@Override
				public Complete createFromParcel(Parcel source) {
					return new Complete(source);
				}

				@Override
				public Complete[] newArray(int size) {
					return new Complete[size];
				}

			};
			@SerializedName("amount")
			private BigDecimal mAmount;
			@SerializedName("merchantId")
			private String mMerchantId;
			@SerializedName("merchantName")
			private String mMerchantName;
			@SerializedName("newBalance")
			private BigDecimal mNewBalance;

			/**
			 * The Java name differs from the JSON key: getTransactionId returns the value received
			 * as "transactionGroupNumber".
			 */
			@SerializedName("transactionGroupNumber")
			private String mTransactionId;

			public Complete() {
			}

			/**
			 * Order is new balance, transaction id, then name, id, amount; writeToParcel must keep
			 * the same sequence.
			 */
			protected Complete(Parcel in) {
				mNewBalance = new BigDecimal(in.readString());
				mTransactionId = in.readString();
				
				mMerchantName = in.readString();
				mMerchantId = in.readString();
				mAmount = new BigDecimal(in.readString());
			}

			@Override
			public int describeContents() {
				return 0;
			}

			public BigDecimal getAmount() {
				return mAmount;
			}

			public String getMerchantId() {
				return mMerchantId;
			}

			public String getMerchantName() {
				return mMerchantName;
			}

			public BigDecimal getNewBalance() {
				return mNewBalance;
			}

			public String getTransactionId() {
				return mTransactionId;
			}

			public void setAmount(BigDecimal amount) {
				mAmount = amount;
			}

			public void setMerchantId(String merchantId) {
				mMerchantId = merchantId;
			}

			public void setMerchantName(String merchantName) {
				mMerchantName = merchantName;
			}

			public void setNewBalance(BigDecimal newBalance) {
				mNewBalance = newBalance;
			}

			public void setTransactionId(String transactionId) {
				mTransactionId = transactionId;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				// Both mNewBalance and mAmount must be non-null here, because toPlainString is
				// called on each.
				dest.writeString(mNewBalance.toPlainString());
				dest.writeString(mTransactionId);
				
				dest.writeString(mMerchantName);
				dest.writeString(mMerchantId);
				dest.writeString(mAmount.toPlainString());
			}
		}

		/**
		 * Unlike Denied and Complete, this parcel layout puts the amount first and the merchant id
		 * second, so layouts cannot be copied between these classes.
		 */
		public static class InsufficientFunds implements Parcelable {
			public static final Parcelable.Creator<InsufficientFunds> CREATOR = new Parcelable.Creator<MerchantPayment.Consumer.InsufficientFunds>() {
				@Override
				public InsufficientFunds createFromParcel(Parcel source) {
					return new InsufficientFunds(source);
				}

				@Override
				public InsufficientFunds[] newArray(int size) {
					return new InsufficientFunds[size];
				}

			};
			@SerializedName("amount")
			private BigDecimal mAmount;
			@SerializedName("merchantId")
			private String mMerchantId;

			public InsufficientFunds() {
			}

			protected InsufficientFunds(Parcel in) {
				// Amount text is read first to match writeToParcel, where it is also written
				// first.
				mAmount = new BigDecimal(in.readString());
				mMerchantId = in.readString();
			}

			@Override
			public int describeContents() {
				return 0;
			}

			public BigDecimal getAmount() {
				return mAmount;
			}

			public String getMerchantId() {
				return mMerchantId;
			}

			public void setAmount(BigDecimal amount) {
				mAmount = amount;
			}

			public void setMerchantId(String merchantId) {
				mMerchantId = merchantId;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(mAmount.toPlainString());
				dest.writeString(mMerchantId);
			}
		}

		/**
		 * Has setters only, so its values are read back solely by Gson reflection when the body is
		 * serialized; Gson's default settings leave unset null fields out of the JSON.
		 */
		public static class Request {

			@SerializedName("amount")
			private BigDecimal mAmount;
			@SerializedName("countryCode")
			private String mCountryCode;
			
			@SerializedName("merchantId")
			@Deprecated
			private String mMerchantId;
			@SerializedName("mobile")
			private String mMobile;

			public Request() {
			}

			public void setAmount(BigDecimal amount) {
				mAmount = amount;
			}

			public void setCountryCode(String countryCode) {
				mCountryCode = countryCode;
			}

			@Deprecated
			public void setMerchantId(String merchantId) {
				mMerchantId = merchantId;
			}

			public void setMobile(String mobile) {
				mMobile = mobile;
			}
		}
	}

	/**
	 * Merchant-side models: one parcelable type with getters and two setter-only bodies for JSON
	 * output.
	 */
	public static class Merchant {

		/**
		 * Accept and Deny declare identical fields and JSON keys, so they produce the same JSON
		 * shape and differ only in their Java type.
		 */
		public static class Accept {
			public Accept() {
			}

			@SerializedName("amount")
			private BigDecimal mAmount;
			@SerializedName("consumerUserId")
			private String mConsumerUserId;
			@SerializedName("transactionGroupNumber")
			private String mTransactionGroupNumber;

			public void setAmount(BigDecimal amount) {
				mAmount = amount;
			}

			public void setConsumerUserId(String consumerUserId) {
				mConsumerUserId = consumerUserId;
			}

			public void setTransactionGroupNumber(String transactionGroupNumber) {
				mTransactionGroupNumber = transactionGroupNumber;
			}
		}

		public static class Deny {
			public Deny() {
			}

			@SerializedName("amount")
			private BigDecimal mAmount;
			@SerializedName("consumerUserId")
			private String mConsumerUserId;
			@SerializedName("transactionGroupNumber")
			private String mTransactionGroupNumber;

			public void setAmount(BigDecimal amount) {
				mAmount = amount;
			}

			public void setConsumerUserId(String consumerUserId) {
				mConsumerUserId = consumerUserId;
			}

			public void setTransactionGroupNumber(String transactionGroupNumber) {
				mTransactionGroupNumber = transactionGroupNumber;
			}
		}

		/**
		 * The JSON keys say consumer while the Java accessors say requester; both name the same
		 * values.
		 */
		public static class Request implements Parcelable {
			public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<MerchantPayment.Merchant.Request>() {
				@Override
				public Request createFromParcel(Parcel source) {
					return new Request(source);
				}

				@Override
				public Request[] newArray(int size) {
					return new Request[size];
				}

			};

			@SerializedName("consumerUserId")
			private String mRequesterId;
			@SerializedName("consumerName")
			private String mRequestFormattedName;
			@SerializedName("amount")
			private BigDecimal mAmount;
			@SerializedName("transactionGroupNumber")
			private String mTransactionGroupNumber;

			public Request() {
			}

			/**
			 * Parcel order is requester id, formatted name, amount text, transaction group number,
			 * matching writeToParcel.
			 */
			protected Request(Parcel in) {
				mRequesterId = in.readString();
				mRequestFormattedName = in.readString();
				mAmount = new BigDecimal(in.readString());
				mTransactionGroupNumber = in.readString();
			}

			@Override
			public int describeContents() {
				return 0;
			}

			public BigDecimal getAmount() {
				return mAmount;
			}

			/**
			 * The getter and setter spell it requester, but they read and write the
			 * mRequestFormattedName field filled from "consumerName".
			 */
			public String getRequesterFormattedName() {
				return mRequestFormattedName;
			}

			public String getRequesterId() {
				return mRequesterId;
			}

			public String getTransactionGroupNumber() {
				return mTransactionGroupNumber;
			}

			public void setAmount(BigDecimal amount) {
				mAmount = amount;
			}

			public void setRequesterFormattedName(String requesterFormattedName) {
				mRequestFormattedName = requesterFormattedName;
			}

			public void setRequesterId(String requesterId) {
				mRequesterId = requesterId;
			}

			public void setTransactionGroupNumber(String transactionGroupNumber) {
				mTransactionGroupNumber = transactionGroupNumber;
			}

			@Override
			public String toString() {
				// Produces space-separated id, group number and amount, e.g. "u42 TG7 15.00"; a
				// null id or number prints as "null", but a null amount throws.
				return mRequesterId + " " + mTransactionGroupNumber + " " + mAmount.toPlainString();
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(mRequesterId);
				dest.writeString(mRequestFormattedName);
				dest.writeString(mAmount.toPlainString());
				dest.writeString(mTransactionGroupNumber);
			}
		}
	}

	/**
	 * Holds one string, sent or received under the JSON key "url".
	 */
	public static class CreateRequest {
		@SerializedName("url")
		private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	/**
	 * JSON model with plain getters and setters; amount and balance use BigDecimal, and every
	 * identifier is a string.
	 */
	public static class CreateResponse {
		@SerializedName("merchantDisplayName")
		private String merchantDisplayName;
		@SerializedName("merchantLogo")
		private String merchantLogo;
		@SerializedName("merchantId")
		private String merchantId;
		@SerializedName("amount")
		private BigDecimal amount;
		@SerializedName("balance")
		private BigDecimal balance;
		@SerializedName("merchantTransactionNumber")
		private String merchantTransactionNumber;
		@SerializedName("transactionNumber")
		private String transactionNumber;


		public BigDecimal getAmount() {
			return amount;
		}

		public BigDecimal getBalance() {
			return balance;
		}

		public String getMerchantDisplayName() {
			return merchantDisplayName;
		}

		public String getMerchantId() {
			return merchantId;
		}

		public String getMerchantLogo() {
			return merchantLogo;
		}

		public String getMerchantTransactionNumber() {
			return merchantTransactionNumber;
		}

		public String getTransactionNumber() {
			return transactionNumber;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}

		public void setBalance(BigDecimal balance) {
			this.balance = balance;
		}

		public void setMerchantDisplayName(String merchantDisplayName) {
			this.merchantDisplayName = merchantDisplayName;
		}

		public void setMerchantId(String merchantId) {
			this.merchantId = merchantId;
		}

		public void setMerchantLogo(String merchantLogo) {
			this.merchantLogo = merchantLogo;
		}

		public void setMerchantTransactionNumber(
				String merchantTransactionNumber) {
			this.merchantTransactionNumber = merchantTransactionNumber;
		}

		public void setTransactionNumber(String transactionNumber) {
			this.transactionNumber = transactionNumber;
		}
	}

	/**
	 * Uses the same JSON keys for amount, merchantId, merchantTransactionNumber and
	 * transactionNumber as CreateResponse, so those values map across field by field.
	 */
	public static class DenyTransferRequest {
		@SerializedName("amount")
		private BigDecimal amount;
		@SerializedName("merchantId")
		private String merchantId;
		@SerializedName("merchantTransactionNumber")
		private String merchantTransactionNumber;
		@SerializedName("transactionNumber")
		private String transactionNumber;

		public BigDecimal getAmount() {
			return amount;
		}

		public String getMerchantId() {
			return merchantId;
		}

		public String getMerchantTransactionNumber() {
			return merchantTransactionNumber;
		}

		public String getTransactionNumber() {
			return transactionNumber;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}

		public void setMerchantId(String merchantId) {
			this.merchantId = merchantId;
		}

		public void setMerchantTransactionNumber(
				String merchantTransactionNumber) {
			this.merchantTransactionNumber = merchantTransactionNumber;
		}

		public void setTransactionNumber(String transactionNumber) {
			this.transactionNumber = transactionNumber;
		}
	}
}
