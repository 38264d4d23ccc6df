/*
 * Holds the Gson-mapped models for a subscription's details and its payment plans, and makes each
 * of them Parcelable so instances can be written to an Android Parcel and rebuilt through the
 * class's CREATOR. ServiceProviderPaymentPlan nests a list of offers; each offer nests one plan
 * code and a list of duration codes, and each code is a code/label pair. Parceling a plan
 * therefore walks down all three levels. For every Parcelable here, the constructor reads fields
 * in exactly the order writeToParcel writes them. A Parcel carries no field names, so reordering
 * one side without the other puts values into the wrong fields.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CanalPlus {

    /**
     * PaymentType and VerifyType declare the same two constants but are distinct enums, so a value
     * of one cannot be passed where the other is expected.
     */
    public enum PaymentType {
        RENEW,
        MODIFY
    }

    public static class Request {

    }

    public static class Response {

    }

    public static class Details implements Parcelable {

        /**
         * The JSON key accountNumber is read into smartCardNumber and exposed as
         * getSmartCardNumber.
         */
        @SerializedName("accountNumber")
        private String smartCardNumber;

        @SerializedName("contractNumber")
        private String contractNumber;

        @SerializedName("subscriberNumber")
        private String subscriberNumber;


        @SerializedName("currentPlan")
        private String currentPlan;

        /**
         * The price is kept as the String from JSON, so no numeric parsing happens in this class.
         */
        @SerializedName("planPrice")
        private String planPrice;

        @SerializedName("planDuration")
        private String planDuration;

        @SerializedName("endDate")
        private String endDate;


        /**
         * Reads in the order writeToParcel writes: smart card, subscriber, contract, then plan,
         * price, duration and end date. Subscriber comes before contract here, although the fields
         * are declared the other way round.
         */
        protected Details(Parcel in) {
            smartCardNumber = in.readString();
            subscriberNumber = in.readString();
            contractNumber = in.readString();
            currentPlan = in.readString();
            planPrice = in.readString();
            planDuration = in.readString();
            endDate = in.readString();
        }

        /**
         * Android rebuilds Details from a Parcel through this static CREATOR; newArray only
         * allocates an array of nulls of the requested size.
         */
        public static final Creator<Details> CREATOR = new Creator<Details>() {
            @Override
            public Details createFromParcel(Parcel in) {
                return new Details(in);
            }

            @Override
            public Details[] newArray(int size) {
                return new Details[size];
            }
        };

        public String getContractNumber() {
            return contractNumber;
        }

        public String getCurrentPlan() {
            return currentPlan;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getPlanDuration() {
            return planDuration;
        }

        public String getPlanPrice() {
            return planPrice;
        }

        public String getSmartCardNumber() {
            return smartCardNumber;
        }

        public String getSubscriberNumber() {
            return subscriberNumber;
        }


        /**
         * A return of 0, as in every Parcelable in this file, marks the parceled content as
         * holding no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(smartCardNumber);
            dest.writeString(subscriberNumber);
            dest.writeString(contractNumber);
            dest.writeString(currentPlan);
            dest.writeString(planPrice);
            dest.writeString(planDuration);
            dest.writeString(endDate);
        }
    }

    public enum VerifyType {
        RENEW,
        MODIFY
    }

    public static class ServiceProviderPaymentPlan implements Parcelable {

        @SerializedName("contractNumber")
        private String contractNumber;

        @SerializedName("idBase")
        private String idBase;

        @SerializedName("offers")
        private List<ServiceProviderPaymentPlanResponseOffer> offers;

        @SerializedName("subscriberNumber")
        private String subscriberNumber;

        @SerializedName("tokenId")
        private String tokenId;


        /**
         * The order must match writeToParcel: idBase, subscriberNumber, contractNumber, the offers
         * list, then tokenId. createTypedArrayList rebuilds each offer with the offer class's
         * CREATOR, and a list written as null comes back as null.
         */
        protected ServiceProviderPaymentPlan(Parcel in) {
            idBase = in.readString();
            subscriberNumber = in.readString();
            contractNumber = in.readString();
            offers = in.createTypedArrayList(ServiceProviderPaymentPlanResponseOffer.CREATOR);
            tokenId = in.readString();
        }

        public static final Creator<ServiceProviderPaymentPlan> CREATOR = new Creator<ServiceProviderPaymentPlan>() {
            @Override
            public ServiceProviderPaymentPlan createFromParcel(Parcel in) {
                return new ServiceProviderPaymentPlan(in);
            }

            @Override
            public ServiceProviderPaymentPlan[] newArray(int size) {
                return new ServiceProviderPaymentPlan[size];
            }
        };

        public String getContractNumber() {
            return contractNumber;
        }

        public String getIdBase() {
            return idBase;
        }

        public List<ServiceProviderPaymentPlanResponseOffer> getOffers() {
            return offers;
        }

        public String getSubscriberNumber() {
            return subscriberNumber;
        }

        public String getTokenId() {
            return tokenId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(idBase);
            dest.writeString(subscriberNumber);
            dest.writeString(contractNumber);
            // writeTypedList writes the count and then each offer's own writeToParcel output
            // without class names, which is why the reader must name the CREATOR.
            dest.writeTypedList(offers);
            dest.writeString(tokenId);
        }
    }

    public static class ServiceProviderPaymentPlanResponseOffer implements Parcelable {

        @SerializedName("offerPlan")
        private ServiceProviderPaymentPlanResponseCode offerPlan;

        @SerializedName("planDurations")
        private List<ServiceProviderPaymentPlanResponseCode> planDurations;


        protected ServiceProviderPaymentPlanResponseOffer(Parcel in) {
            // readParcelable needs a class loader to resolve the class name that writeParcelable
            // stores ahead of the data; the code class's own loader is used.
            offerPlan = in.readParcelable(ServiceProviderPaymentPlanResponseCode.class.getClassLoader());
            planDurations = in.createTypedArrayList(ServiceProviderPaymentPlanResponseCode.CREATOR);
        }

        public static final Creator<ServiceProviderPaymentPlanResponseOffer> CREATOR = new Creator<ServiceProviderPaymentPlanResponseOffer>() {
            @Override
            public ServiceProviderPaymentPlanResponseOffer createFromParcel(Parcel in) {
                return new ServiceProviderPaymentPlanResponseOffer(in);
            }

            @Override
            public ServiceProviderPaymentPlanResponseOffer[] newArray(int size) {
                return new ServiceProviderPaymentPlanResponseOffer[size];
            }
        };

        public ServiceProviderPaymentPlanResponseCode getOfferPlan() {
            return offerPlan;
        }

        public List<ServiceProviderPaymentPlanResponseCode> getPlanDurations() {
            return planDurations;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Unlike writeTypedList, writeParcelable records the object's class name so
            // readParcelable can rebuild it. A null offerPlan is written as a null marker and read
            // back as null.
            dest.writeParcelable(offerPlan, flags);
            dest.writeTypedList(planDurations);
        }
    }

    /**
     * Leaf of the plan tree: a code string with a label string, used both as an offer's plan and
     * as each of its durations.
     */
    public static class ServiceProviderPaymentPlanResponseCode implements Parcelable {

        @SerializedName("code")
        private String code;

        @SerializedName("label")
        private String label;


        /**
         * Reads code then label, the order in which writeToParcel writes them.
         */
        protected ServiceProviderPaymentPlanResponseCode(Parcel in) {
            code = in.readString();
            label = in.readString();
        }

        public static final Creator<ServiceProviderPaymentPlanResponseCode> CREATOR = new Creator<ServiceProviderPaymentPlanResponseCode>() {
            @Override
            public ServiceProviderPaymentPlanResponseCode createFromParcel(Parcel in) {
                return new ServiceProviderPaymentPlanResponseCode(in);
            }

            @Override
            public ServiceProviderPaymentPlanResponseCode[] newArray(int size) {
                return new ServiceProviderPaymentPlanResponseCode[size];
            }
        };

        public String getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(label);
        }
    }
}
