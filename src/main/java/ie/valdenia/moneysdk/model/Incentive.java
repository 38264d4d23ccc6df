/*
 * Groups incentive data shapes read and written as JSON by Gson: the outer class is an incentive
 * record, ClaimRequest and ClaimResponse are plain field holders, and Notification.Complete can
 * also travel through an Android Parcel. Complete writes its two BigDecimal fields as strings and
 * rebuilds them with new BigDecimal, so its Parcel constructor and writeToParcel must keep the
 * same field order. incentiveId is a BigDecimal in Complete but a String in ClaimRequest and in
 * the outer class, so copying it between them needs a conversion.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class Incentive {
	/**
	 * Serves only as a container for Complete and has no fields of its own.
	 */
	public static class Notification {
		/**
		 * Implements Parcelable so that an instance can be written into a Parcel and rebuilt
		 * through CREATOR.
		 */
		public static class Complete implements Parcelable {
            @SerializedName("incentiveAmount")
            private BigDecimal mIncentiveAmount;
            @SerializedName("incentiveId")
            private BigDecimal mIncentiveId;
			@SerializedName("incentiveType")
			private String mIncentiveType;
			@SerializedName("userIncentiveId")
			private String mUserIncentiveId;
			
			public Complete() {
			}
			
			/**
			 * Reads id, userIncentiveId, amount, type in the order writeToParcel writes them. A
			 * null id or amount written by writeToParcel is read back as null.
			 */
			protected Complete(Parcel parcel) {
				// The string comes from BigDecimal.toString, which new BigDecimal parses back to
				// the same value and scale; for example, 12.50 is written as "12.50" and read back
				// with scale 2, so equals() still holds.
				String incentiveId = parcel.readString();
				mIncentiveId = incentiveId == null ? null : new BigDecimal(incentiveId);
                mUserIncentiveId = parcel.readString();
				String incentiveAmount = parcel.readString();
				mIncentiveAmount = incentiveAmount == null ? null : new BigDecimal(incentiveAmount);
				mIncentiveType = parcel.readString();
			}
			
			/**
			 * Android looks up this public static field by the name CREATOR when it rebuilds a
			 * Complete from a Parcel.
			 */
			public static final Parcelable.Creator<Complete> CREATOR = new Parcelable.Creator<Complete>() {
				@Override
				public Complete createFromParcel(Parcel parcel) {
					return new Complete(parcel);
				}
				
				@Override
				public Complete[] newArray(int size) {
					// Returns an array of nulls with the requested length, for the framework to
					// fill.
					return new Complete[size];
				}
			};

			@Override
			public int describeContents() {
				// Zero means that no file descriptors are among the written contents.
				return 0;
			}

			// Same order as read by Complete(Parcel)
			@Override
			public void writeToParcel(Parcel parcel, int flags) {
				// Writing null instead of calling toString avoids a NullPointerException and lets
				// the reader's null check restore null.
				parcel.writeString(mIncentiveId == null ? null : mIncentiveId.toString());
				parcel.writeString(mUserIncentiveId);
				parcel.writeString(mIncentiveAmount == null ? null : mIncentiveAmount.toString());
				parcel.writeString(mIncentiveType);
			}
			
			public BigDecimal getIncentiveAmount() {
				return mIncentiveAmount;
			}
			
			public BigDecimal getIncentiveId() {
				return mIncentiveId;
			}
			
			public String getIncentiveType() {
				return mIncentiveType;
			}
			
			public String getUserIncentiveId() {
				return mUserIncentiveId;
			}
			
			public void setIncentiveAmount(BigDecimal incentiveAmount) {
				mIncentiveAmount = incentiveAmount;
			}
			
			public void setIncentiveId(BigDecimal incentiveId) {
				mIncentiveId = incentiveId;
			}
			
			public void setIncentiveType(String incentiveType) {
				mIncentiveType = incentiveType;
			}
			
			public void setUserIncentiveId(String userIncentiveId) {
				mUserIncentiveId = userIncentiveId;
			}
		}
	}

	/**
	 * incentiveId is a String here, unlike the BigDecimal in Complete.
	 */
	public static class ClaimRequest {
		@SerializedName("userIncentiveId")
		private String mUserIncentiveId;
		@SerializedName("incentiveType")
		private String mIncentiveType;
		@SerializedName("incentiveAmount")
		private BigDecimal mIncentiveAmount;
		@SerializedName("incentiveId")
		private String mIncentiveId;

		public BigDecimal getIncentiveAmount() {
			return mIncentiveAmount;
		}

		public String getIncentiveId() {
			return mIncentiveId;
		}

		public String getIncentiveType() {
			return mIncentiveType;
		}

		public String getUserIncentiveId() {
			return mUserIncentiveId;
		}

		public void setIncentiveAmount(BigDecimal incentiveAmount) {
			mIncentiveAmount = incentiveAmount;
		}

		public void setIncentiveId(String incentiveId) {
			mIncentiveId = incentiveId;
		}

		public void setIncentiveType(String incentiveType) {
			mIncentiveType = incentiveType;
		}

		public void setUserIncentiveId(String userIncentiveId) {
			mUserIncentiveId = userIncentiveId;
		}
	}

	public static class ClaimResponse {
		/**
		 * This field has no SerializedName, so Gson maps it by its field name "status".
		 */
		private int    status;
		@SerializedName("userIncentiveId")
		private String mUserIncentiveId;

		public int getStatus() {
			return status;
		}

		public String getUserIncentiveId() {
			return mUserIncentiveId;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setUserIncentiveId(String userIncentiveId) {
			mUserIncentiveId = userIncentiveId;
		}
	}

	@SerializedName("incentiveType")
	private String        mIncentiveType;
	@SerializedName("userIncentiveId")
	private String        mUserIncentiveId;
	@SerializedName("incentiveId")
	private String        mIncentiveId;
	@SerializedName("incentiveAmount")
	private BigDecimal    mIncentiveAmount;

	/**
	 * Kept as the raw JSON string, because nothing in this class parses it into a time value.
	 */
	@SerializedName("userIncentiveCreationTime")
	private String mUserIncentiveCreationTime;

	public BigDecimal getIncentiveAmount() {
		return mIncentiveAmount;
	}

	public String getIncentiveId() {
		return mIncentiveId;
	}

	public String getIncentiveType() {
		return mIncentiveType;
	}

	public String getUserIncentiveCreationTime() {
		return mUserIncentiveCreationTime;
	}

	public String getUserIncentiveId() {
		return mUserIncentiveId;
	}

	public void setIncentiveAmount(BigDecimal incentiveAmount) {
		mIncentiveAmount = incentiveAmount;
	}

	public void setIncentiveId(String incentiveId) {
		mIncentiveId = incentiveId;
	}

	public void setIncentiveType(String incentiveType) {
		mIncentiveType = incentiveType;
	}

	public void setUserIncentiveCreationTime(String userIncentiveCreationTime) {
		this.mUserIncentiveCreationTime = userIncentiveCreationTime;
	}

	public void setUserIncentiveId(String userIncentiveId) {
		mUserIncentiveId = userIncentiveId;
	}
}
