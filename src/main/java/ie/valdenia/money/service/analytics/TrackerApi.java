/*
 * Interface for one analytics tracker covering screen names, custom fields, sending hits, IP
 * anonymizing and crash reporting, with no library types in it.
 */
package ie.valdenia.money.service.analytics;

import android.content.Context;

import java.util.Map;

interface TrackerApi {

    public void enableExceptionReporting(Context context);

    public void setScreenName(String screenName);

    public void set(String paramName, String paramValue);

    public void send(Map<String, String> params);

    public void setAnonymizeIp(boolean anonymize);
}
