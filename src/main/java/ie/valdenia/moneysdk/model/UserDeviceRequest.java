/*
 * Gson-mapped data holders for device registration calls: the outer class carries app and device
 * details as a request body, Response reads back one boolean flag, and Resend and Verify carry the
 * device UUID, with Verify adding a confirmation code. Each Java field is prefixed m, while the
 * JSON key in @SerializedName drops the prefix, so renaming a field leaves the wire format
 * unchanged but editing an annotation changes it.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

public class UserDeviceRequest {

  @SerializedName("appVersion")
  private String mAppVersion;

  /**
   * A primitive int, so it is always sent and is 0 when the setter was never called, while unset
   * String fields stay null and Gson leaves them out by default.
   */
  @SerializedName("appVersionNum")
  private int mAppVersionNum;

  @SerializedName("deviceModel")
  private String mDeviceModel;

  @SerializedName("deviceUuid")
  private String mDeviceUuid;

  @SerializedName("osVersion")
  private String mOsVersion;

  @SerializedName("phoneType")
  private String mPhoneType;

  @SerializedName("pushId")
  private String mPushId;

  public String getAppVersion() {
    return mAppVersion;
  }

  public int getAppVersionNum() {
    return mAppVersionNum;
  }

  public String getDeviceModel() {
    return mDeviceModel;
  }

  public String getDeviceUuid() {
    return mDeviceUuid;
  }

  public String getOsVersion() {
    return mOsVersion;
  }

  public String getPhoneType() {
    return mPhoneType;
  }

  public String getPushId() {
    return mPushId;
  }

  public void setAppVersion(String appVersion) {
    mAppVersion = appVersion;
  }

  public void setAppVersionNum(int appVersionNum) {
    mAppVersionNum = appVersionNum;
  }

  public void setDeviceModel(String deviceModel) {
    mDeviceModel = deviceModel;
  }

  public void setDeviceUuid(String deviceUuid) {
    mDeviceUuid = deviceUuid;
  }

  public void setOsVersion(String osVersion) {
    mOsVersion = osVersion;
  }

  public void setPhoneType(String phoneType) {
    mPhoneType = phoneType;
  }

  public void setPushId(String pushId) {
    mPushId = pushId;
  }

  /**
   * Has no setters or constructor, so the flag is filled only by Gson reflection and reads false
   * when the key is absent.
   */
  public static class Response {

    @SerializedName("mnoAutoAssigned")
    private boolean mMnoAutoAssigned;

    public boolean isMnoAutoAssigned() {
      return mMnoAutoAssigned;
    }
  }

  /**
   * Exposes no getters, so its value leaves only through serialization.
   */
  public static class Resend {

    @SerializedName("deviceUuid")
    private String mDeviceUuid;

    public void setDeviceUuid(String deviceUuid) {
      mDeviceUuid = deviceUuid;
    }
  }

  /**
   * Like Resend it is write-only; a field whose setter was not called stays null and is dropped
   * from the JSON by default.
   */
  public static class Verify {
    @SerializedName("deviceConfirmationCode")
    private String mDeviceConfirmationCode;

    @SerializedName("deviceUuid")
    private String mDeviceUuid;

    public void setDeviceConfirmationCode(String deviceConfirmationCode) {
      mDeviceConfirmationCode = deviceConfirmationCode;
    }

    public void setDeviceUuid(String deviceUuid) {
      mDeviceUuid = deviceUuid;
    }
  }
}
