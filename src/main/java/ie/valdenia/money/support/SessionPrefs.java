/*
 * Static session helpers: two in-memory flags plus values kept in the private "moneysdk.session"
 * preferences file. Those values are the last map position, a cash agent stored as Gson JSON, and
 * when the agent list was last checked. Every write uses `apply`, which updates memory at once and
 * writes to disk in the background. It also formats dates for HTTP headers.
 */
package ie.valdenia.money.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;

import ie.valdenia.moneysdk.storage.CashAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SessionPrefs {

    private static final String NAME        = "moneysdk.session";
    private static boolean initialized      = false;
    /**
     * Volatile so a value set on one thread is seen by reads on other threads.
     */
    private static volatile boolean active  = false;

    public static void setActive(boolean active) {
        SessionPrefs.active = active;
    }

    public static boolean getActive() {
        return active;
    }

    public static String formatHttpDate(Date date) {
        // Built per call because `SimpleDateFormat` is not thread-safe; English day and month
        // names and GMT give the fixed HTTP header form.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(date);
    }

    public static void saveMapLocation(Context context, double lat, double lon) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        // Stored as floats, so coordinates keep only about seven significant digits.
        editor.putFloat("_mapCurLat", (float) lat);
        editor.putFloat("_mapCurLon", (float) lon);
        editor.apply();
    }

    public static LatLng getMapLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // These defaults are returned until a location has been saved.
        float lat = prefs.getFloat("_mapCurLat", 16.804901f);
        float lon = prefs.getFloat("_mapCurLon", 96.140440f);
        return new LatLng(lat, lon);
    }

    public static void saveCashAgent(Context context, CashAgent location) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(location);
        editor.putString("_cashAgentLocationJson", json);
        editor.apply();
    }

    public static CashAgent loadCashAgent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String json = prefs.getString("_cashAgentLocationJson", null);
        Gson gson = new Gson();
        // With nothing saved the string is null and Gson returns null.
        return gson.fromJson(json, CashAgent.class);
    }

    public static void setInitialized(boolean initialized) {
        SessionPrefs.initialized = initialized;
    }

    public static boolean getInitialized() {
        return initialized;
    }

    /**
     * Stores the current time as the time the agent list was last checked.
     */
    public static void markAgentListChecked(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        Date date = new Date();
        editor.putLong("_agentListLastCheckedTime", date.getTime());
        editor.apply();
    }

    public static long getAgentListCheckedTime(Context context) {
        // Milliseconds since the epoch from `markAgentListChecked`, or 0 if it was never called.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong("_agentListLastCheckedTime", 0);
    }
}
