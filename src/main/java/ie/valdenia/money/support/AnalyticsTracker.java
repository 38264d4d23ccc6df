package ie.valdenia.money.support;

import android.content.Context;

import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;

public class AnalyticsTracker {

    public static AnalyticsTracker create(){

        return new AnalyticsTracker();
    }

    /**
     * Records whether the network was available at start. It sends one event, then the online_mode
     * trait.
     */
    public void trackConnectivityMode(Context context){
        Traits traits;

        if(AppUtils.isNetworkAvailable(context)){
            Analytics.a(context).a("Started app in online mode");
            traits = new Traits();
            traits.c("online_mode", true);
        }
        else {
            Analytics.a(context).a("Started app in offline mode");
            traits = new Traits();
            traits.c("online_mode", false);
        }

        Analytics.a(context).a(traits);
    }

    /**
     * Does the same for location services, using the location_shared trait.
     */
    public void trackLocationMode(Context context){
        Traits traits;

        if(AppUtils.isLocationEnabled(context)){

            Analytics.a(context).a("Started app with location services");
            traits = new Traits();
            traits.c("location_shared", true);

        }
        else {

            Analytics.a(context).a("Started app without location services");
            traits = new Traits();
            traits.c("location_shared", false);

        }

        Analytics.a(context).a(traits);

    }
}
