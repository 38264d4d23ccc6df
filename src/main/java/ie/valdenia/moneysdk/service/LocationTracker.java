/*
 * Finds the device location once by listening to the GPS and network providers, with a timeout.
 * start stores the callback, checks which of the two providers are enabled, registers a listener
 * on each enabled one and schedules a TimeoutTask for 20 seconds later. The first listener to get
 * a fix cancels the timer, passes the location to the callback and unregisters both listeners. If
 * the timer fires first, TimeoutTask unregisters both listeners and reports the newer last known
 * location, or null. The two enabled flags are shared between start and TimeoutTask.
 */
package ie.valdenia.moneysdk.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocationTracker {

    /**
     * Created anew by each successful start; a listener cancels it on the first fix so TimeoutTask
     * cannot deliver a second result.
     */
    Timer timer;
    LocationManager locationManager;
    LocationCallback callback;

    /**
     * Set by start and read by TimeoutTask, so the timeout only queries providers that were
     * enabled when tracking began.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    /**
     * Receives exactly one result per tracking run under normal flow, which may be null after a
     * timeout.
     */
    public abstract static class LocationCallback {
        public abstract void onLocationFound(Location location);
    }

    // Falls back to the newest last known location when no update arrived in time.
    class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            try {
                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);

                Location networkLocation = null;
                Location gpsLocation = null;

                if (gpsEnabled) {
                    gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if (networkEnabled) {
                    networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (networkLocation != null && gpsLocation != null) {
                    // The newer fix wins: a GPS time of 1000 and a network time of 2000 reports
                    // the network location, and equal times also report the network location.
                    if( gpsLocation.getTime() > networkLocation.getTime() ) {
                        callback.onLocationFound(gpsLocation);
                    } else {
                        callback.onLocationFound(networkLocation);
                    }
                } else if (gpsLocation != null) {
                    callback.onLocationFound(gpsLocation);
                } else if (networkLocation != null) {
                    callback.onLocationFound(networkLocation);
                } else {
                    // Neither provider had a last known location, so the callback must accept
                    // null.
                    callback.onLocationFound(null);
                }
            } catch (SecurityException e) {
                Log.e("LocationTracker", e.getMessage());
                return;
            }
        }
    }

    LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            try {
                timer.cancel();
                callback.onLocationFound(location);
                locationManager.removeUpdates(this);
                locationManager.removeUpdates(networkListener);
            } catch (SecurityException e) {
                Log.e("LocationTracker", e.getMessage());
                return;
            }
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            try {
                timer.cancel();
                callback.onLocationFound(location);
                locationManager.removeUpdates(this);
                locationManager.removeUpdates(gpsListener);
            } catch (SecurityException e) {
                Log.e("LocationTracker", e.getMessage());
                return;
            }
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    public boolean start(Context context, LocationCallback callback) {
        try {
            this.callback = callback;

            // The manager is fetched once and reused by later calls to start.
            if (locationManager == null) {
                locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            }

            // If the check throws, the error is logged and the flag keeps its previous value,
            // false on the first start.
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                Log.e("LocationTracker", e.getMessage());
            }

            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                Log.e("LocationTracker", e.getMessage());
            }

            if (!gpsEnabled && !networkEnabled) {
                return false;
            }

            if (gpsEnabled) {
                // Updates at most every 1000 ms and only after moving at least 1 metre.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, gpsListener);
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, networkListener);
            }

            timer = new Timer();
            // 20000 ms gives the listeners 20 seconds before falling back to last known locations.
            timer.schedule(new TimeoutTask(), 20000);
            return true;
        } catch (SecurityException e) {
            Log.e("LocationTracker", e.getMessage());
            return false;
        }
    }
}
