/*
 * Abstracts an analytics backend: tracker creation by ID, dispatching stored hits, and activity
 * start and stop reports.
 */
package ie.valdenia.money.service.analytics;

import android.app.Activity;

interface AnalyticsClient {

    public TrackerApi newTracker(String trackingId);

    public void dispatch();

    public void reportStop(Activity activity);

    public void reportStart(Activity activity);
}
