/*
 * Reports the device location to Segment analytics around registration and login. Each method
 * starts a new SDK location tracker with this context. When a non-null location arrives, the
 * callback formats it as latitude and longitude, tracks an event carrying it, and identifies the
 * session user with that location and the current time as traits. The session user is read when
 * the method is called, not when the location arrives, and a null location sends nothing.
 */
package ie.valdenia.money.support;

import android.content.Context;
import android.location.Location;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.Session;

import java.util.Date;
import java.util.Locale;

public class LocationTracker {


    /**
     * Package-private; used both to start the SDK tracker and by Analytics.with inside the
     * callbacks, which can run after the method has returned.
     */
    Context context;

    private LocationTracker(Context context){

        this.context = context;
    }

    /**
     * The constructor is private, so this is the only way to get an instance.
     */
    public static LocationTracker create(Context context){

        return new LocationTracker(context);
    }


    public void trackRegistrationLocation(){


        // The fully qualified name avoids a clash with this class of the same simple name.
        ie.valdenia.moneysdk.service.LocationTracker tracker = new ie.valdenia.moneysdk.service.LocationTracker();
        // Captured as final so the anonymous callback can use it; its full mobile number becomes
        // the identify user id.
        final AccountData ownerAccount = Session.getInstance().getUserData();
        tracker.start(context, new ie.valdenia.moneysdk.service.LocationTracker.LocationCallback() {
            @Override
            public void onLocationFound(Location location) {

                if(location != null) {

                    // Locale.ENGLISH keeps a dot as the decimal separator, and %f gives six
                    // decimals; for example, 53.35 and -6.26 become "53.350000, -6.260000".
                    String myLocation = String.format(Locale.ENGLISH, "%1$f, %2$f", location.getLatitude(), location.getLongitude());
                    Traits traits = new Traits();
                    traits.putValue("lastKnownLocation", myLocation);
                    // The time the callback ran, which may differ from when the fix was taken.
                    traits.putValue("lastKnownLocationTime", new Date());

                    Analytics.with(context)
                            .track("Registered from Location", new Properties().putValue("Location", myLocation));

                    // The explicit user id ties these traits to the owner's mobile number; no
                    // options are passed.
                    Analytics.with(context).identify(ownerAccount.getFullMobile(), traits, null);


                }
            }
        });
    }

    /**
     * Same flow as trackRegistrationLocation, but the tracked event uses the caller's name.
     */
    public void trackNamedRegistrationLocation(final String eventName){


        ie.valdenia.moneysdk.service.LocationTracker tracker = new ie.valdenia.moneysdk.service.LocationTracker();
        final AccountData ownerAccount = Session.getInstance().getUserData();
        tracker.start(context, new ie.valdenia.moneysdk.service.LocationTracker.LocationCallback() {
            @Override
            public void onLocationFound(Location location) {

                if(location != null) {

                    String myLocation = String.format(Locale.ENGLISH, "%1$f, %2$f", location.getLatitude(), location.getLongitude());
                    Traits traits = new Traits();
                    traits.putValue("lastKnownLocation", myLocation);
                    traits.putValue("lastKnownLocationTime", new Date());

                    Analytics.with(context)
                            .track(eventName, new Properties().putValue("Location", myLocation));

                    Analytics.with(context).identify(ownerAccount.getFullMobile(), traits, null);


                }
            }
        });
    }

    /**
     * Same flow with the fixed event name "Login from Location".
     */
    public void trackLoginLocation(){


        ie.valdenia.moneysdk.service.LocationTracker tracker = new ie.valdenia.moneysdk.service.LocationTracker();
        final AccountData ownerAccount = Session.getInstance().getUserData();
        tracker.start(context, new ie.valdenia.moneysdk.service.LocationTracker.LocationCallback() {
            @Override
            public void onLocationFound(Location location) {

                if(location != null) {

                    String myLocation = String.format(Locale.ENGLISH, "%1$f, %2$f", location.getLatitude(), location.getLongitude());
                    Traits traits = new Traits();
                    traits.putValue("lastKnownLocation", myLocation);
                    traits.putValue("lastKnownLocationTime", new Date());

                    Analytics.with(context)
                            .track("Login from Location", new Properties().putValue("Location", myLocation));

                    Analytics.with(context).identify(ownerAccount.getFullMobile(), traits, null);

                }
            }
        });
    }

    /**
     * Login variant that tracks under the caller's event name.
     */
    public void trackNamedLoginLocation(final String eventName){


        ie.valdenia.moneysdk.service.LocationTracker tracker = new ie.valdenia.moneysdk.service.LocationTracker();
        final AccountData ownerAccount = Session.getInstance().getUserData();
        tracker.start(context, new ie.valdenia.moneysdk.service.LocationTracker.LocationCallback() {
            @Override
            public void onLocationFound(Location location) {

                if(location != null) {

                    String myLocation = String.format(Locale.ENGLISH, "%1$f, %2$f", location.getLatitude(), location.getLongitude());
                    Traits traits = new Traits();
                    traits.putValue("lastKnownLocation", myLocation);
                    traits.putValue("lastKnownLocationTime", new Date());

                    Analytics.with(context)
                            .track(eventName, new Properties().putValue("Location", myLocation));

                    Analytics.with(context).identify(ownerAccount.getFullMobile(), traits, null);

                }
            }
        });
    }
}
