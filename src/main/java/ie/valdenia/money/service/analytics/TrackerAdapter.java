/*
 * Implements TrackerApi by delegating each call to a Google Analytics Tracker.
 */
package ie.valdenia.money.service.analytics;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

class TrackerAdapter implements TrackerApi {
    final Tracker tracker;
    TrackerAdapter(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void enableExceptionReporting(Context context) {
        // Chains handlers: the ExceptionReporter sends uncaught exceptions through this tracker,
        // then passes them to the handler that was the default before this call, so existing crash
        // handling still runs.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
                tracker,
                Thread.getDefaultUncaughtExceptionHandler(),
                context));
    }

    @Override
    public void setScreenName(String screenName) {
        this.tracker.setScreenName(screenName);
    }

    @Override
    public void set(String paramName, String paramValue) {
        this.tracker.set(paramName, paramValue);
    }

    @Override
    public void send(Map<String, String> params) {
        this.tracker.send(params);
    }

    @Override
    public void setAnonymizeIp(boolean anonymize) {
        // Asks Google Analytics to anonymize the IP address on hits this tracker sends.
        this.tracker.setAnonymizeIp(anonymize);
    }
}
