/*
 * Holds one agent location for Gson: name, mobile, street, city, country code, coordinates, and an
 * opening and a closing time for each weekday. Every field has both a getter and a setter, so
 * instances can be built or edited in code as well as parsed. Times are kept as the strings
 * received, with no parsing or validation.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class AgentLocation {

    /**
     * Each field's JSON key is the same as its Java name, so renaming a field also requires
     * changing its annotation value.
     */
    @SerializedName("city") private String city;
    @SerializedName("countryCode") private String countryCode;
    /**
     * Opening hours come as an open and a close string for each day. A day missing from the JSON
     * stays null, because no default is filled in.
     */
    @SerializedName("friClose") private String friClose;
    @SerializedName("friOpen") private String friOpen;
    /**
     * Latitude and longitude are primitive doubles, so a missing value reads as 0.0 and can't be
     * told apart from a real zero coordinate.
     */
    @SerializedName("latitude") private double latitude;
    @SerializedName("longitude") private double longitude;
    @SerializedName("mobile") private String mobile;
    @SerializedName("monClose") private String monClose;
    @SerializedName("monOpen") private String monOpen;
    @SerializedName("name") private String name;
    @SerializedName("satClose") private String satClose;
    @SerializedName("satOpen") private String satOpen;
    @SerializedName("street") private String street;
    @SerializedName("sunClose") private String sunClose;
    @SerializedName("sunOpen") private String sunOpen;
    @SerializedName("thuClose") private String thuClose;
    @SerializedName("thuOpen") private String thuOpen;
    @SerializedName("tueClose") private String tueClose;
    @SerializedName("tueOpen") private String tueOpen;
    @SerializedName("wedClose") private String wedClose;
    @SerializedName("wedOpen") private String wedOpen;


    /**
     * Getters return the stored values directly, so a null string reaches the caller unchanged.
     */
    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getFriClose() {
        return friClose;
    }

    public String getFriOpen() {
        return friOpen;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMobile() {
        return mobile;
    }

    public String getMonClose() {
        return monClose;
    }

    public String getMonOpen() {
        return monOpen;
    }

    public String getName() {
        return name;
    }

    public String getSatClose() {
        return satClose;
    }

    public String getSatOpen() {
        return satOpen;
    }

    public String getStreet() {
        return street;
    }

    public String getSunClose() {
        return sunClose;
    }

    public String getSunOpen() {
        return sunOpen;
    }

    public String getThuClose() {
        return thuClose;
    }

    public String getThuOpen() {
        return thuOpen;
    }

    public String getTueClose() {
        return tueClose;
    }

    public String getTueOpen() {
        return tueOpen;
    }

    public String getWedClose() {
        return wedClose;
    }

    public String getWedOpen() {
        return wedOpen;
    }

    /**
     * Setters do no checking. Any string, including null or an empty one, is stored as given.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFriClose(String friClose) {
        this.friClose = friClose;
    }

    public void setFriOpen(String friOpen) {
        this.friOpen = friOpen;
    }

    /**
     * No range check is applied, so a latitude outside -90 to 90 is stored as is, and the same
     * holds for longitude.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMonClose(String monClose) {
        this.monClose = monClose;
    }

    public void setMonOpen(String monOpen) {
        this.monOpen = monOpen;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSatClose(String satClose) {
        this.satClose = satClose;
    }

    public void setSatOpen(String satOpen) {
        this.satOpen = satOpen;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSunClose(String sunClose) {
        this.sunClose = sunClose;
    }

    public void setSunOpen(String sunOpen) {
        this.sunOpen = sunOpen;
    }

    public void setThuClose(String thuClose) {
        this.thuClose = thuClose;
    }

    public void setThuOpen(String thuOpen) {
        this.thuOpen = thuOpen;
    }

    public void setTueClose(String tueClose) {
        this.tueClose = tueClose;
    }

    public void setTueOpen(String tueOpen) {
        this.tueOpen = tueOpen;
    }

    public void setWedClose(String wedClose) {
        this.wedClose = wedClose;
    }

    public void setWedOpen(String wedOpen) {
        this.wedOpen = wedOpen;
    }

}
