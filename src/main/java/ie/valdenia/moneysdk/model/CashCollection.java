/*
 * Groups Gson-mapped payloads for finding a merchant and sending it a payment. A name search sends
 * SearchNameRequest and gets back one page of Merchant objects in SearchNameResponse.
 * SearchQrRequest looks a merchant up by country code, merchant id and mobile and gets a flat
 * SearchQrResponse. Both result shapes expose the same getters for address, city, merchant name,
 * shop name and user id, but read them from different JSON keys. PaymentRequest carries the
 * transaction group number, recipient user id, invoice amount and distributor employee id. Only
 * Merchant is Parcelable, so it can travel between Android components.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

public class CashCollection {

    /**
     * Items of the paged name search. Several JSON keys differ from the field names: lastName is
     * read as merchantName, street as address, businessName as shopName, and id as userId.
     */
    public static class Merchant implements Parcelable {

        @SerializedName("merchantId")
        private String merchantId;

        @SerializedName("lastName")
        private String merchantName;

        @SerializedName("street")
        private String address;

        @SerializedName("city")
        private String city;

        @SerializedName("businessName")
        private String shopName;

        @SerializedName("id")
        private String userId;


        /**
         * Reads userId, merchantId, shopName, merchantName, address and city, which is the exact
         * order writeToParcel writes but differs from the field declaration order. This is the
         * only declared constructor.
         */
        public Merchant(Parcel in) {
            userId = in.readString();
            merchantId = in.readString();
            shopName = in.readString();
            merchantName = in.readString();
            address = in.readString();
            city = in.readString();
        }

        /**
         * Android rebuilds Merchant from a Parcel through this CREATOR; newArray returns an array
         * of nulls of the given size.
         */
        public static final Creator<Merchant> CREATOR = new Creator<Merchant>() {
            @Override
            public Merchant createFromParcel(Parcel in) {
                return new Merchant(in);
            }

            @Override
            public Merchant[] newArray(int size) {
                return new Merchant[size];
            }
        };

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getMerchantId() {
            return merchantId;
        }

        public String getMerchantName() {
            return merchantName;
        }

        public String getShopName() {
            return shopName;
        }

        public String getUserId() {
            return userId;
        }


        /**
         * The setters overwrite single fields after parsing or unparceling, and writeToParcel then
         * carries the new values.
         */
        public void setAddress(String address) {
            this.address = address;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public void setMerchantName(String merchantName) {
            this.merchantName = merchantName;
        }

        public void setShopName(String shopName) {
            this.shopName = shopName;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(userId);
            dest.writeString(merchantId);
            dest.writeString(shopName);
            dest.writeString(merchantName);
            dest.writeString(address);
            dest.writeString(city);
        }
    }

    /**
     * Outgoing payment body: every field stays null until its setter is called, and the getters
     * return what was set.
     */
    public static class PaymentRequest {

        @SerializedName("transactionGroupNumber")
        private String transactionGroupNumber;

        @SerializedName("recipientUserId")
        private String recipientUserId;

        /**
         * BigDecimal keeps the decimal amount exact; for example, 10.10 stays 10.10 rather than a
         * binary approximation.
         */
        @SerializedName("invoiceAmount")
        private BigDecimal invoiceAmount;

        @SerializedName("distributorEmployeeUserId")
        private String distributorEmployeeUserId;


        public String getDistributorEmployeeUserId() {
            return distributorEmployeeUserId;
        }

        public BigDecimal getInvoiceAmount() {
            return invoiceAmount;
        }

        public String getRecipientUserId() {
            return recipientUserId;
        }

        public String getTransactionGroupNumber() {
            return transactionGroupNumber;
        }

        public void setDistributorEmployeeUserId(String employeeUserId) {
            this.distributorEmployeeUserId = employeeUserId;
        }

        public void setInvoiceAmount(BigDecimal invoiceAmount) {
            this.invoiceAmount = invoiceAmount;
        }

        public void setRecipientUserId(String recipientUserId) {
            this.recipientUserId = recipientUserId;
        }

        public void setTransactionGroupNumber(String transactionGroupNumber) {
            this.transactionGroupNumber = transactionGroupNumber;
        }
    }

    /**
     * The paging inputs are Integer rather than int, so they can be left null when not set.
     */
    public static class SearchNameRequest {

        @SerializedName("name")
        private String name;

        @SerializedName("page")
        private Integer page;

        @SerializedName("rowsPerPage")
        private Integer rowsPerPage;

        public String getName() {
            return name;
        }

        public Integer getPage() {
            return page;
        }

        public Integer getRowsPerPage() {
            return rowsPerPage;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPage(Integer page) {
            this.page = page;
        }

        public void setRowsPerPage(Integer rowsPerPage) {
            this.rowsPerPage = rowsPerPage;
        }
    }

    /**
     * One page of merchants. The int and boolean fields fall back to 0 and false when their keys
     * are absent.
     */
    public static class SearchNameResponse {

        @SerializedName("content")
        private List<Merchant> mContent;	// Returned search items

        @SerializedName("first")
        private boolean mFirst;	// Is this the first page of paginated data

        @SerializedName("last")
        private boolean mLast;// Is this the last page of paginated data

        @SerializedName("number")
        private int mNumber;	// Current page number

        /**
         * Count of items in this page, as opposed to mTotalElements, which counts across all
         * pages.
         */
        @SerializedName("numberOfElements")
        private int mNumberOfElements;

        @SerializedName("size")
        private int mSize;// Page size

        @SerializedName("totalElements")
        private int mTotalElements;	// total number of elements

        @SerializedName("totalPages")
        private int mTotalPages; // total number of pages


        public int getNumberOfElements() {
            return mNumberOfElements;
        }

        /**
         * Reads the JSON key number, exposed here as the page number.
         */
        public int getPageNumber() {
            return mNumber;
        }

        public int getPageSize() {
            return mSize;
        }

        /**
         * Can be null if the response had no content key; the list is returned as stored.
         */
        public List<Merchant> getSearchMerchants() {
            return mContent;
        }

        public int getTotalElements() {
            return mTotalElements;
        }

        public int getTotalPages() {
            return mTotalPages;
        }

        public boolean isFirstPage() {
            return mFirst;
        }

        public boolean isLastPage() {
            return mLast;
        }
    }

    /**
     * Lookup body with three string keys; any left unset stay null.
     */
    public static class SearchQrRequest {

        @SerializedName("countryCode")
        private String countryCode;

        @SerializedName("merchantId")
        private String merchantId;

        @SerializedName("mobile")
        private String mobile;


        public String getCountryCode() {
            return countryCode;
        }

        public String getMerchantId() {
            return merchantId;
        }

        public String getMobile() {
            return mobile;
        }


        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }
    }

    /**
     * Unlike Merchant, each JSON key here matches its field name, so a getter such as
     * getMerchantName reads the key merchantName here but lastName in Merchant.
     */
    public static class SearchQrResponse {

        @SerializedName("address")
        private String address;

        @SerializedName("city")
        private String city;

        @SerializedName("merchantName")
        private String merchantName;

        @SerializedName("shopName")
        private String shopName;

        @SerializedName("userId")
        private String userId;


        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getMerchantName() {
            return merchantName;
        }

        public String getShopName() {
            return shopName;
        }

        public String getUserId() {
            return userId;
        }


        public void setAddress(String address) {
            this.address = address;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setMerchantName(String merchantName) {
            this.merchantName = merchantName;
        }

        public void setShopName(String shopName) {
            this.shopName = shopName;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
