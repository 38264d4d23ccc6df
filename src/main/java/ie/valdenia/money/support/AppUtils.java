/*
 * Stateless static helpers used across screens, grouped around cash agents, text styling, device
 * checks and string handling. formatOpeningHours and isOpenWithin both pick today's times from a
 * CashAgent by Calendar.DAY_OF_WEEK and treat Java null or the literal "null" as missing. Both
 * read agent times as UTC "HH:mm:ss" and present or compare them in the device zone.
 * loadLottieAnimation depends on readAssetText, and decodeRepeatedly depends on needsDecoding.
 * Apart from the preferences read by isFirstLaunch, no state is kept between calls.
 */
package ie.valdenia.money.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import ie.valdenia.money.model.FullName;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.storage.CashAgent;

public class AppUtils {
    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, converted to metres and then
     * rounded down to a multiple of 5.
     */
    public static int distanceMetres(double latitude, double longitude, double lat2, double lon2) {
        double earthRadius = 6371.0;
        double dLat = Math.toRadians(lat2 - latitude);
        double dLng = Math.toRadians(lon2 - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2)
                * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c * 1000; // meter
        double dist_2 = Math.pow(dist, 2) + Math.pow(0, 2);
        // Integer division by 5 truncates before the value is multiplied back, so the result is
        // floored to a multiple of 5: 1234.4 m rounds to 1234, 1234/5 = 246, and 246 × 5 gives
        // 1230.
        int result = 5 * Math.round((int) Math.round(Math.sqrt(dist_2)) / 5);
        return result;
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources()
                .getDisplayMetrics()
                .density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5, plus 0.5 is 28.0, which gives 28 px.
        return (int) ((float) dp * density + 0.5f);
    }

    /**
     * Builds today's "open - close" label for the agent, such as "9AM - 5PM", or returns null when
     * either time is missing.
     */
    public static String formatOpeningHours(CashAgent cashAgent) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        String openingTime = "", closingTime = "";
        switch (day) {
            case Calendar.SUNDAY:
                openingTime = cashAgent.getSunOpen();
                closingTime = cashAgent.getSunClose();
                break;
            case Calendar.MONDAY:
                openingTime = cashAgent.getMonOpen();
                closingTime = cashAgent.getMonClose();
                break;
            case Calendar.TUESDAY:
                openingTime = cashAgent.getTueOpen();
                closingTime = cashAgent.getTueClose();
                break;
            case Calendar.WEDNESDAY:
                openingTime = cashAgent.getWedOpen();
                closingTime = cashAgent.getWedClose();
                break;
            case Calendar.THURSDAY:
                openingTime = cashAgent.getThuOpen();
                closingTime = cashAgent.getThuClose();
                break;
            case Calendar.FRIDAY:
                openingTime = cashAgent.getFriOpen();
                closingTime = cashAgent.getFriClose();
                break;
            case Calendar.SATURDAY:
                openingTime = cashAgent.getSatOpen();
                closingTime = cashAgent.getSatClose();
                break;
        }

        // A missing opening or closing time, whether null or the string "null", means no label at
        // all.
        if (openingTime != null && closingTime != null && !openingTime.equals("null") && !closingTime.equals("null")) {
            openingTime = formatHour(openingTime);
            closingTime = formatHour(closingTime);
            return String.format("%1$s - %2$s", openingTime, closingTime);
        }
        return null;
    }

    /**
     * Fonts are converted only for a ViewGroup and only when the SDK language is "my"; a plain
     * View, or any other language, is left unchanged.
     */
    public static void applyLocaleFont(Context context, View view) {
        String language = MoneySdk.getLanguage2();
        if(language.length() > 0 && language.equals("my")) {
            if(view instanceof ViewGroup) {
                mm.technomation.mmtext.MyanmarFontConverter.applyToViewGroup(context,
                        (ViewGroup) view, 0, true,
                        true);
            }
        }

    }

    /**
     * The asset text is parsed as JSON and its string form is handed to Lottie, which loads the
     * composition asynchronously. The view is set and started only inside the callback. Invalid
     * JSON is printed, and the view then stays empty.
     */
    public static void loadLottieAnimation(Context context, final LottieAnimationView animationView, String filename) {
        try {
            JSONObject lottieJson = new JSONObject(AppUtils.readAssetText(context, filename));
            LottieComposition.Factory.fromJsonString(lottieJson.toString(), new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(LottieComposition composition) {
                    animationView.setComposition(composition);
                    animationView.playAnimation();
                }
            });
        } catch (org.json.JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    /**
     * Reads an "HH:mm:ss" time as UTC and turns it into an hour label in the device zone. With the
     * device at UTC+2, "09:00:00" becomes "11AM", and "09:30:00" also gives "11AM" because the
     * pattern has no minutes. A parse failure returns "00:00:00" as it stands.
     */
    private static String formatHour(String fromTime) {
        String newTime = "00:00:00";
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = format.parse(fromTime);

            SimpleDateFormat newFormat = new SimpleDateFormat("ha", Locale.ENGLISH);
            newFormat.setTimeZone(TimeZone.getDefault());
            newTime = newFormat.format(date);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return newTime;
    }

    /**
     * Reaches the private "mErrorView" field of TextInputLayout by reflection so the font
     * converter can be applied to the error text. Any failure, including a missing field, is
     * printed and the error view is left as it was.
     */
    public static void styleErrorView(Context context, TextInputLayout inputLayout) {
        try {
            Field field = TextInputLayout.class.getDeclaredField("mErrorView");
            field.setAccessible(true);
            TextView errorView = (TextView) field.get(inputLayout);
            mm.technomation.mmtext.MyanmarFontConverter.applyToView(context, errorView, 0, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first occurrence is resized. textSize is a multiplier of the current size, so 1.5
     * draws that text at 150%. When the text is not found, the view is still reset to the same
     * text as a spannable.
     */
    public static void highlightText(TextView textView, String textToHighlight, float textSize) {
        String tvt = textView.getText().toString();
        SpannableString wordToSpan = new SpannableString(tvt);
        int ofe = tvt.indexOf(textToHighlight);
        if (ofe > -1) {
            wordToSpan.setSpan(new RelativeSizeSpan(textSize), ofe, ofe + textToHighlight.length(), 0);
        }
        textView.setText(wordToSpan);
    }

    /**
     * Returns true only when the agent closes later today and the time left is at most the given
     * number of hours. A missing closing time, a time already passed or a parse failure all give
     * false.
     */
    public static boolean isOpenWithin(float hours, CashAgent agent) {
        boolean result = false;
        try {
            // Pick today's closing time
            Calendar now = Calendar.getInstance();
            int day = now.get(Calendar.DAY_OF_WEEK);
            String closingTime = "";
            switch (day) {
                case Calendar.SUNDAY:
                    closingTime = agent.getSunClose();
                    break;
                case Calendar.MONDAY:
                    closingTime = agent.getMonClose();
                    break;
                case Calendar.TUESDAY:
                    closingTime = agent.getTueClose();
                    break;
                case Calendar.WEDNESDAY:
                    closingTime = agent.getWedClose();
                    break;
                case Calendar.THURSDAY:
                    closingTime = agent.getThuClose();
                    break;
                case Calendar.FRIDAY:
                    closingTime = agent.getFriClose();
                    break;
                case Calendar.SATURDAY:
                    closingTime = agent.getSatClose();
                    break;
            }


            // Compare the closing time with the current time of day
            if (closingTime != null && !closingTime.equals("null")) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));

                Calendar agentClosingTime = Calendar.getInstance();
                // Parsing a bare time places it on the first day of the epoch, read here as UTC.
                agentClosingTime.setTime(format.parse(closingTime));

                format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getDefault());

                Calendar userTime = Calendar.getInstance();
                // Formatting now as a bare time and parsing it back in the device zone moves the
                // current time of day onto that same epoch day, so the two calendars differ only
                // by time of day.
                userTime.setTime(format.parse(format.format(new Date())));

                if (userTime.before(agentClosingTime)) {
                    long agentClosingTimeMilis = agentClosingTime.getTimeInMillis();
                    long userNowMilis = userTime.getTimeInMillis();

                    // Milliseconds become hours: with closing at 17:00:00 UTC and the device at
                    // 15:30 UTC, diff is 1.5, so hours 2 returns true and hours 1 returns false.
                    float diff = (agentClosingTimeMilis - userNowMilis) / 1000f / 60 / 60; // hrs
                    result = diff <= hours;
                }
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return result;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = null;
        if(connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // Returns false when the service is unavailable or there is no active network; a network
        // that is still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only whether the lookup succeeds matters; NameNotFoundException means the package is
            // not installed.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public static boolean isValidEmail(String email) {
        return email.matches("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$");
    }

    /**
     * Returns true when any element contains needle as a substring. An empty list gives false, and
     * an empty needle matches any element.
     */
    public static boolean containsPartial(String needle, List<String> haystack) {
        for (String s : haystack) {
            if (s.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    public static String readAssetText(Context context, String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8. An IOException is printed and null is returned.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes until a pass changes nothing, so "a%2520b" becomes "a%20b", then "a b", and the loop
     * stops.
     */
    public static String decodeRepeatedly(String screenName) {
        while (needsDecoding(screenName)) {
            screenName = Uri.decode(screenName);
        }
        return screenName;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false, network_enabled = false;
        if (locationManager != null) {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        // Either the GPS provider or the network provider being on is enough.
        return gps_enabled || network_enabled;
    }

    /**
     * Splits a number into a calling code, written as "+" plus the code, and the national number;
     * returns null when parsing fails.
     */
    public static FullName parsePhoneNumber(Context context, String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber myNumber = null;
        String defaultCountryCode = "en";
        try {
            // A number with a leading "+" carries its own calling code, so libphonenumber does not
            // use the region hint.
            if(phoneNumber.startsWith("+")) {
                myNumber = phoneUtil.parse(phoneNumber, defaultCountryCode);
            } else {
                // Calling code used when the network country is unknown
                int countryCode = 95;
                TelephonyManager manager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if(manager != null) {
                    String countryIso = manager.getNetworkCountryIso();
                    if(!org.apache.commons.lang3.StringUtils.isEmpty(countryIso)) {
                        // The region is upper-cased because libphonenumber expects upper-case
                        // region codes. An empty ISO keeps the fallback code.
                        countryCode = phoneUtil.getCountryCodeForRegion(countryIso.toUpperCase());
                    }
                }
                myNumber = phoneUtil.parse(String.format(Locale.ENGLISH, "+%1$d%2$s",
                        countryCode, phoneNumber), defaultCountryCode);
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        if(myNumber != null) {
            FullName name = new FullName();
            name.setFirst("+" + String.valueOf(myNumber.getCountryCode()));
            // The national number is held as a long, so it is written out as plain digits.
            name.setSecond(String.valueOf(myNumber.getNationalNumber()));
            return name;
        } else {
            return null;
        }
    }

    public static boolean isFirstLaunch(Context context) {
        // A missing "loginCount" reads as 0, so a device with no stored logins counts as a first
        // launch.
        return context.getSharedPreferences("money.general", Context.MODE_PRIVATE)
                .getInt("loginCount", 0) == 0;
    }

    private static boolean needsDecoding(String screenName) {
        return !screenName.equals(Uri.decode(screenName));
    }

    public static String appendVersion(String url) {
        if (url != null) {
            // Each call appends the current epoch milliseconds, so repeated loads get distinct
            // URLs; a null URL is returned as it is.
            return url + "?version=" + new Date().getTime();
        }
        return url;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Any result other than SUCCESS, including ones the user could resolve, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
