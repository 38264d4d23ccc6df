/*
 * Holds a title and body and passes them through a Parcel as two strings. The Parcel constructor
 * and writeToParcel go through the setters and getters.
 */
package ie.valdenia.moneysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GenericNotification implements Parcelable {

    private String mBody;
    private String mTitle;

    public GenericNotification() {}

    /**
     * Reads the title first and the body second, matching the write order. Swapping either side
     * swaps the two values.
     */
    protected GenericNotification(Parcel in) {
        setTitle(in.readString());
        setBody(in.readString());
    }

    public static final Creator<GenericNotification> CREATOR = new Creator<GenericNotification>() {
        @Override
        public GenericNotification createFromParcel(Parcel in) {
            return new GenericNotification(in);
        }

        @Override
        public GenericNotification[] newArray(int size) {
            return new GenericNotification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBody() {
        return mBody;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getTitle());
        parcel.writeString(getBody());
    }
}
