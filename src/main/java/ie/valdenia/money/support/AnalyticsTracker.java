/*
 * Sends Segment analytics at app start. One method records whether the network was available and
 * the other whether location services were on, each as a tracked event followed by an identify
 * call carrying the same flag as a user trait. Each reads current device state through AppUtils at
 * call time.
 */
package ie.valdenia.money.support;

import android.content.Context;

import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;

public class AnalyticsTracker {

    /**
     * Stateless factory; every call returns a fresh tracker.
     */
    public static AnalyticsTracker create(){

        return new AnalyticsTracker();
    }

    public void trackConnectivityMode(Context context){
        Traits traits;

        if(AppUtils.isNetworkAvailable(context)){
            Analytics.with(context).track("Started app in online mode");
            traits = new Traits();
            traits.putValue("online_mode", true);
        }
        else {
            Analytics.with(context).track("Started app in offline mode");
            traits = new Traits();
            traits.putValue("online_mode", false);
        }

        // Sent after track in both branches, so the trait always agrees with the event just
        // recorded.
        Analytics.with(context).identify(traits);
    }

    public void trackLocationMode(Context context){
        Traits traits;

        if(AppUtils.isLocationEnabled(context)){

            Analytics.with(context).track("Started app with location services");
            traits = new Traits();
            traits.putValue("location_shared", true);

        }
        else {

            Analytics.with(context).track("Started app without location services");
            traits = new Traits();
            traits.putValue("location_shared", false);

        }

        // The location_shared trait reflects whether services are enabled, not whether a location
        // was actually obtained.
        Analytics.with(context).identify(traits);

    }
}
