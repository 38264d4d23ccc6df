/*
 * Turns Segment's lifecycle and event calls into Google Analytics hits. The factory builds one
 * instance from the project settings. The constructor makes a single tracker and applies IP
 * anonymising and crash reporting to it. After that, each call either sets a field on that tracker
 * or sends a map keyed by Measurement Protocol parameters. Activity start and stop go to the
 * client, and flush asks the client to dispatch what it has queued.
 */
package ie.valdenia.money.service.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.ValueMap;
import com.segment.analytics.integrations.IdentifyPayload;
import com.segment.analytics.integrations.Integration;
import com.segment.analytics.integrations.ScreenPayload;
import com.segment.analytics.integrations.TrackPayload;

import java.util.HashMap;
import java.util.Map;

/**
 * Segment integration that forwards identify/screen/track calls to Google Analytics through
 * AnalyticsClient and TrackerApi. Segment creates it when its project settings name the
 * "Google Analytics" integration; those settings carry the tracking id.
 */
public class AnalyticsIntegration extends Integration<Void> {

    static final String KEY = "Google Analytics";

    /**
     * Segment finds an integration by its key() and passes in the settings stored under that key.
     * The GoogleAnalytics singleton for the application context is wrapped in the adapter, so the
     * constructor only ever talks to AnalyticsClient.
     */
    public static final Integration.Factory FACTORY = new Integration.Factory() {
        @Override
        public Integration<?> create(ValueMap settings, Analytics analytics) {
            Context context = analytics.getApplication();
            return new AnalyticsIntegration(context,
                    new GoogleAnalyticsAdapter(GoogleAnalytics.getInstance(context)), settings);
        }

        @Override
        public String key() {
            return KEY;
        }
    };

    /**
     * Kept so that activity start and stop reports and flush() reach the same client that made the
     * tracker.
     */
    final AnalyticsClient client;
    /**
     * Made once in the constructor. Every later identify, screen and track call goes through it.
     */
    final TrackerApi tracker;

    AnalyticsIntegration(Context context, AnalyticsClient client, ValueMap settings) {
        this.client = client;
        this.tracker = client.newTracker(settings.getString("mobileTrackingId"));
        // Both options default to off when the settings do not mention them.
        tracker.setAnonymizeIp(settings.getBoolean("anonymizeIp", false));
        if (settings.getBoolean("reportUncaughtExceptions", false)) {
            tracker.enableExceptionReporting(context);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        client.reportStart(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        client.reportStop(activity);
    }

    @Override
    public void identify(IdentifyPayload identify) {
        // "&uid" is the Measurement Protocol user id. It is set on the tracker rather than placed
        // in one hit.
        tracker.set("&uid", identify.userId());
    }

    @Override
    public void screen(ScreenPayload screen) {
        // The screen name goes onto the tracker before the hit is sent, so the screenview is
        // reported under it.
        tracker.setScreenName(screen.event());
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        tracker.send(hit);
    }

    @Override
    public void track(TrackPayload track) {
        Properties properties = track.properties();
        String category = properties.category();
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "event");
        // A track call with no category is filed under "All", so every event hit carries a
        // category.
        hit.put("&ec", category != null ? category : "All");
        hit.put("&ea", track.event());
        String label = properties.getString("label");
        // "&el" is added only when a label exists. A missing label is left out of the hit rather
        // than sent empty.
        if (label != null) {
            hit.put("&el", label);
        }
        // The cast to long drops the fraction, so a value of 12.7 is sent as "12".
        hit.put("&ev", String.valueOf((long) properties.value()));
        tracker.send(hit);
    }

    @Override
    public void flush() {
        client.dispatch();
    }
}
