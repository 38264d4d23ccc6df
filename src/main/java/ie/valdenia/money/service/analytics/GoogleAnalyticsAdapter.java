/*
 * Implements AnalyticsClient by forwarding each call to a GoogleAnalytics instance, wrapping each
 * new Tracker in a TrackerAdapter so callers see only TrackerApi.
 */
package ie.valdenia.money.service.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

class GoogleAnalyticsAdapter implements AnalyticsClient {

    final GoogleAnalytics analytics;

    public GoogleAnalyticsAdapter(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    @Override
    public TrackerApi newTracker(String trackingId) {
        Tracker tracker = this.analytics.newTracker(trackingId);
        return new TrackerAdapter(tracker);
    }

    @Override
    public void dispatch() {
        // Asks the library to send locally stored hits now instead of waiting for its regular
        // dispatch.
        this.analytics.dispatchLocalHits();
    }

    @Override
    public void reportStop(Activity activity) {
        this.analytics.reportActivityStop(activity);
    }

    @Override
    public void reportStart(Activity activity) {
        this.analytics.reportActivityStart(activity);
    }
}
