/*
 * Turns platform location updates into tracking reports. initialize must run first, because it
 * stores the application context and creates the Volley queue that every other method uses.
 * startTracking registers a broadcast PendingIntent with the GPS provider. handleIntent turns each
 * delivered fix into a scheduled job carrying its values. onLocation posts a location with a
 * stored device id to the server and maps the reply or the failure to a TrackCallback. One
 * process-wide instance holds the context, the key and the queue.
 */
package com.taltero.sdk;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Shared engine behind Radar: location updates arrive at _RadarReceiver, each becomes job 2 of
 * _RadarJobService, which reports it to the tracking server named by the manifest meta-data
 * "com.taltero.sdk.BASE_URL".
 */
final class RadarCore {

    static final String ACTION_LOCATION = "com.taltero.sdk.LOCATION";
    /**
     * A fixed job id means each new schedule replaces a job that has not run yet, so only the
     * newest location waits for the network.
     */
    private static final int JOB_TRACK = 2;
    /**
     * Updates come at most once a minute and only after the device has moved 50 metres; both
     * limits go to requestLocationUpdates.
     */
    private static final long UPDATE_INTERVAL_MS = 60000;
    private static final float UPDATE_DISTANCE_M = 50;

    /**
     * Created lazily under the class lock in getInstance and not reset anywhere here.
     */
    private static RadarCore instance;

    private Context context;
    private String publishableKey;
    private RequestQueue queue;

    static synchronized RadarCore getInstance() {
        if (instance == null) {
            instance = new RadarCore();
        }
        return instance;
    }

    /**
     * The first call fixes the application context and the queue. Later calls keep both and only
     * replace the key, and a null key leaves the previous one in place. Context stays null until
     * this runs, so it must come before any other call.
     */
    void initialize(Context context, String publishableKey) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
            queue = Volley.newRequestQueue(this.context);
        }
        if (publishableKey != null) {
            this.publishableKey = publishableKey;
        }
    }

    void startTracking() {
        // Without fine location permission the call does nothing and reports nothing, so tracking
        // stays off until it is called again after the grant.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS,
                UPDATE_DISTANCE_M, locationIntent());
    }

    void stopTracking() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // locationIntent builds an equal PendingIntent, so this removes the registration made by
        // startTracking.
        locationManager.removeUpdates(locationIntent());
    }

    /**
     * A location broadcast is handed to the job service as job 2.
     */
    void handleIntent(Intent intent) {
        if (!ACTION_LOCATION.equals(intent.getAction())) {
            return;
        }
        // The location manager adds the fix under KEY_LOCATION_CHANGED; a broadcast without it is
        // dropped.
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putDouble("latitude", location.getLatitude());
        extras.putDouble("longitude", location.getLongitude());
        extras.putDouble("accuracy", location.getAccuracy());
        extras.putBoolean("foreground", true);
        // A speed of exactly 0 marks the device as stopped, and a fix that has no speed also reads
        // 0.
        extras.putBoolean("stopped", location.getSpeed() == 0);
        // Any network type is required, so a report waits while the device is offline.
        JobInfo job = new JobInfo.Builder(JOB_TRACK, new ComponentName(context, _RadarJobService.class))
                .setExtras(extras)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    /**
     * Reports the location to the tracking server, which answers with the user and the events the
     * location caused.
     */
    void onLocation(final Location location, boolean foreground, boolean stopped, final TrackCallback callback) {
        String baseUrl = serverUrl();
        if (baseUrl == null) {
            Log.w("RadarCore", "no tracking server set");
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceId());
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
            body.put("accuracy", location.getAccuracy());
            body.put("foreground", foreground);
            body.put("stopped", stopped);
        } catch (JSONException e) {
            return;
        }
        // The base URL is joined as it is, so the meta-data value needs its trailing slash: a base
        // of "X/" gives "X/v1/track".
        HeadersJsonRequest request = new HeadersJsonRequest(Request.Method.POST, baseUrl + "v1/track", body,
                response -> {
                    if (callback == null) {
                        return;
                    }
                    JSONArray eventsJson = response.optJSONArray("events");
                    // A reply without events gives an empty array rather than null, while a
                    // missing user gives null.
                    RadarEvent[] events = new RadarEvent[eventsJson == null ? 0 : eventsJson.length()];
                    for (int i = 0; i < events.length; i++) {
                        events[i] = new RadarEvent(eventsJson.optJSONObject(i));
                    }
                    JSONObject userJson = response.optJSONObject("user");
                    callback.onTrack(Radar.RadarStatus.SUCCESS, location, events,
                            userJson == null ? null : new RadarUser(userJson));
                },
                error -> {
                    Log.w("RadarCore", "track failed " + error);
                    if (callback == null) {
                        return;
                    }
                    // No network response counts as status 0. For example, a timeout gives 0 and
                    // ERROR_NETWORK, 401 gives ERROR_UNAUTHORIZED, 429 gives ERROR_RATE_LIMIT, 503
                    // gives ERROR_SERVER and 404 gives ERROR_UNKNOWN. Every failure passes null
                    // events and a null user.
                    int status = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
                    callback.onTrack(status == 0 ? Radar.RadarStatus.ERROR_NETWORK
                            : status == 401 ? Radar.RadarStatus.ERROR_UNAUTHORIZED
                            : status == 429 ? Radar.RadarStatus.ERROR_RATE_LIMIT
                            : status >= 500 ? Radar.RadarStatus.ERROR_SERVER
                            : Radar.RadarStatus.ERROR_UNKNOWN, location, null, null);
                });
        // Without a key the request goes out with no Authorization header.
        if (publishableKey != null) {
            request.putHeader("Authorization", publishableKey);
        }
        queue.add(request);
    }

    private PendingIntent locationIntent() {
        Intent intent = new Intent(ACTION_LOCATION).setClass(context, _RadarReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 a PendingIntent must state its mutability, and it has to be mutable so
        // the location manager can add the fix as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 with the same action and class yields a matching PendingIntent on every
        // call, and FLAG_UPDATE_CURRENT refreshes it rather than making a second one.
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Read from the manifest meta-data on every report. It is null when the meta-data or the key
     * is missing, which makes onLocation log and skip the report.
     */
    private String serverUrl() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.taltero.sdk.BASE_URL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A random id is made on first use and stored, so every later report carries the same id until
     * the app's preferences are cleared.
     */
    private String deviceId() {
        SharedPreferences prefs = context.getSharedPreferences("taltero.sdk", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }
}
