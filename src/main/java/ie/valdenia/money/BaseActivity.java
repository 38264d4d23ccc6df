/*
 * Gives the app's activities shared behaviour: it applies the language the SDK reports, converts
 * fonts for "my" on layouts, toolbars and snackbars, and shows coloured snackbars in a
 * home_snackbar container. requestPermissions stores one callback in permissionCallback and asks
 * under request code 1111 only for permissions not yet granted. onRequestPermissionsResult then
 * reports the outcome through that callback. The location flow chains these steps:
 * promptForLocation shows a dialog, its enable button requests fine location or opens location
 * settings, and the app settings screen returns under code 2222 so that onActivityResult prompts
 * again. Other helpers check Play services, update reminders and connectivity, and pick a start
 * screen from the login count and session state.
 */
package ie.valdenia.money;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.segment.analytics.Traits;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.ListCallbacks;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Abstract base class: subclasses inherit language setup in onCreate and setContentView, and share
 * the money.general preferences file for location, update and login bookkeeping.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * Holds the callbacks of the latest requestPermissions call. A newer request replaces them, so
     * only the last caller hears the result for code 1111.
     */
    private ListCallbacks permissionCallback;
    public static boolean locationPromptShown = false;

    /**
     * The current time in seconds is stored under locationOnLastChecked when the dialog is built,
     * before the user answers.
     */
    private void showLocationServicesDialog()
    {
        SharedPreferences pref = this.getSharedPreferences("money.general", Context.MODE_PRIVATE);
        long timestamp = System.currentTimeMillis() / 1000;
        pref.edit().putLong("locationOnLastChecked", timestamp).apply();

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_generic_success, null);

        TextView title = view.findViewById(R.id.dialog_generic_title);
        title.setText(R.string.app_location_services);

        TextView text = view.findViewById(R.id.dialog_generic_text);
        text.setText(R.string.app_location_services_turn_on);

        builder.setView(view);

        builder.setPositiveButton(R.string.app_enable, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // While fine location is denied, it is requested first and the callbacks decide
                // the next step. Location settings open only after a grant, and only if the
                // providers are off.
                if (androidx.core.content.ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_DENIED)
                {
                    List<String> permList = new ArrayList<>();
                    permList.add(Manifest.permission.ACCESS_FINE_LOCATION);

                    requestPermissions(permList, new ListCallbacks()
                    {
                        @Override
                        public void clearItems()
                        {
                            // Runs when no requested permission was denied. A grant does not
                            // switch GPS or network location on, so the system location settings
                            // open if both providers are off.
                            if (!isLocationEnabled())
                            {
                                Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(viewIntent);
                            }
                        }

                        @Override
                        public void setItems(List<String> denied)
                        {
                            // Runs when a permission was denied but the rationale check returned
                            // true. promptForLocation checks again and shows this dialog once
                            // more.
                            promptForLocation();
                        }

                        @Override
                        public void addItems(List<String> permanentlyDeniedList)
                        {
                            // Runs when at least one denial came with a false rationale check. The
                            // app details settings screen opens with code 2222, so
                            // onActivityResult can prompt again when the user returns.
                            Intent appSettingsIntent = new Intent();
                            appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            appSettingsIntent.setData(uri);
                            startActivityForResult(appSettingsIntent, 2222);
                        }
                    });
                }
                else if (!isLocationEnabled())
                {
                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(viewIntent);
                }
            }
        });

        builder.setNegativeButton(R.string.app_dismiss, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //do nothing
            }
        });
        builder.show();
    }

    public void applyLanguage()
    {
        // An empty language leaves the configuration alone. Otherwise the resources locale is
        // replaced, so later string lookups in this activity use that language.
        String language = MoneySdk.getLanguage2();
        if (language.length() > 0)
        {
            // This only marks the content root for redraw. It does not re-read text already set on
            // views.
            findViewById(android.R.id.content).invalidate();

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // The Configuration from Resources is changed in place, then applied with the current
            // display metrics.
            conf.locale = new Locale(language);

            res.updateConfiguration(conf, dm);
        }
    }

    /**
     * A support action bar must already be set, because the result of getSupportActionBar is used
     * directly. The title is a string resource id.
     */
    protected void setupToolbar(Toolbar toolbar, int title)
    {
        getSupportActionBar().setTitle(title);

        String language = MoneySdk.getLanguage2();
        if (language.length() > 0)
        {
            // Font conversion runs only for "my". Other non-empty languages leave the toolbar as
            // it is.
            if (language.equals("my"))
            {
                MyanmarFontConverter.applyToView(BaseActivity.this, toolbar, 0, true,true);
            }
        }
    }

    /**
     * Shows a short message in green text. Like the other snackbar helpers, it needs a view with
     * id home_snackbar in the current layout; without one it only logs.
     */
    public void showSnackbar(String message)
    {
        View container = findViewById(R.id.home_snackbar);
        if (container != null)
        {
            Snackbar snackbar = Snackbar.make(container, message, Snackbar.LENGTH_LONG);
            TextView snackbarText = (TextView)  snackbar.getView().findViewById(R.id.snackbar_text);
            MyanmarFontConverter.applyToView(this, snackbarText, 0, true,true);
            snackbarText.setTextColor(Color.GREEN);

            snackbar.show();
        }
        else
        {
            Log.i("BaseActivity", "R.id.home_snackbar does not exist in layout");
        }
    }

    public void showSnackbarWithAction(String message, String action,
                                       View.OnClickListener listener)
    {
        View container = findViewById(R.id.home_snackbar);
        if (container != null)
        {
            // setDuration overrides the LENGTH_LONG given to make, so this snackbar stays until
            // its action is tapped or it is dismissed.
            Snackbar snackbar = Snackbar.make(container, message, Snackbar.LENGTH_LONG).setAction(action, listener)
                            .setDuration(Snackbar.LENGTH_INDEFINITE).setActionTextColor(Color.GREEN);
            TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
            View snackbarAction = snackbar.getView().findViewById(R.id.snackbar_action);

            // Both the message and the action label are converted so they render alike. The
            // message is red and the action label green.
            MyanmarFontConverter.applyToView(this, snackbarText, 0, true, true);
            MyanmarFontConverter.applyToView(this, snackbarAction, 0, true, true);

            snackbarText.setTextColor(Color.RED);
            snackbar.show();
        }
        else
        {
            Log.i("BaseActivity", "R.id.home_snackbar does not exist in layout");
        }
    }

    /**
     * Only permissions not yet granted are requested, under code 1111. If all are granted, no
     * request is made and no callback runs, so callers must handle that case themselves; the
     * callback is still stored.
     */
    public void requestPermissions(List<String> permissionsRequested, ListCallbacks callbacks)
    {
        List<String> permissions = new ArrayList<>();
        permissionCallback = callbacks;

        // collect the permissions that are not granted yet
        for (String permission : permissionsRequested)
        {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_DENIED)
            {
                permissions.add(permission);
            }
        }

        if (!permissions.isEmpty())
        {
            // Do not have permissions, request them now
            ActivityCompat.requestPermissions(this, permissions.toArray(
                    new String[permissions.size()]), 1111);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to all attached fragments first, and code 2222 is then handled
        // here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 2222)
        {
            // After returning from app settings, the location dialog shows again only if the
            // permission is still denied.
            promptForLocation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hardware acceleration is requested on every API level except KitKat.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT)
        {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // The language is applied before control returns to the subclass's onCreate, so layouts
        // inflated afterwards read strings in that locale.
        applyLanguage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each denial is classed by the rationale check: true sets isDenied, false sets
        // isPermanentlyDenied. Example: two denials, one of each kind, set both flags, and
        // addItems then receives both names.
        List<String> denied = new ArrayList<>();
        boolean isPermanentlyDenied = false;
        boolean isDenied = false;

        if (requestCode == 1111)
        {
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    // collect the permission that was not granted
                    String msg = permissions[i];
                    denied.add(msg);
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, msg))
                    {
                        isDenied = true;
                    }
                    else
                    {
                        isPermanentlyDenied = true;
                    }
                }
            }

            // With no denials this counts as success and calls clearItems. An empty result array
            // also ends up here.
            if (!isDenied && !isPermanentlyDenied)
            {
                if (permissionCallback != null)
                {
                    permissionCallback.clearItems();
                }
            }
            else
            {
                if (permissionCallback != null)
                {
                    // A permanent denial takes precedence, and addItems gets the whole denied
                    // list, including plain denials.
                    if (isPermanentlyDenied)
                    {
                        permissionCallback.addItems(denied);
                    }
                    else
                    {
                        permissionCallback.setItems(denied);
                    }
                }
            }
        }
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);

        // After inflation, "my" converts fonts across the whole activity. Only this int overload
        // does this.
        String language = MoneySdk.getLanguage2();
        if (language.length() > 0)
        {
            if (language.equals("my"))
            {
                MyanmarFontConverter.applyToActivity(this, 0, true, true);
            }
        }
    }

    /**
     * Builds analytics traits from the Build constants. appVersion is the same literal 63 that
     * checkForUpdates compares with server versions.
     */
    public Traits createDeviceInfo()
    {
        Traits deviceInfo = new Traits();
        deviceInfo.putValue("brand", android.os.Build.BRAND);
        deviceInfo.putValue("model", android.os.Build.MODEL);
        deviceInfo.putValue("osVersion", android.os.Build.VERSION.RELEASE);
        deviceInfo.putValue("appVersion", 63);
        return deviceInfo;
    }

    protected boolean checkPlayServices()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false. A resolvable error shows an update dialog
        // and keeps the activity; any other error shows a dialog whose dismissal finishes it.
        if (result != ConnectionResult.SUCCESS)
        {
            if (googleAPI.isUserResolvableError(result))
            {
                DialogHelper.showError(this, getString(R.string.app_google_play_services_update_title),
                        getString(R.string.app_google_play_services_update_text));
            }
            else
            {
                Log.i("PLAY_SERVICE", "This device is not supported.");
                DialogHelper.showErrorWithCallback(this, getString(R.string.app_play_services_not_available),
                        getString(R.string.app_device_not_supported), false, new DialogHelper.DismissCallback()
                        {
                            @Override
                            public void onDismiss()
                            {
                                finish();
                            }
                        });
            }
            return false;
        }
        return true;
    }

    protected void checkForUpdates()
    {
        Session.AppContext context = Session.getInstance().getAppContext();

        SharedPreferences pref = getSharedPreferences("money.general", Context.MODE_PRIVATE);

        // The interval resource counts days and is converted to seconds to match now and
        // lastChecked. Example: 7 gives 604800, so a reminder shown at time t can show again after
        // t + 604800.
        long duration = Long.parseLong(getString(R.string.app_version_check_interval)) * 24 * 60 * 60;
        long now = System.currentTimeMillis() /  1000;
        // The default of 0 lets the first optional reminder show as soon as a newer current
        // version is reported.
        long lastChecked = pref.getLong("lastChecked", 0);

        AccountData accountData = Session.getInstance().getUserData();
        // Without version data no reminder is shown. The switch chooses the minimum and current
        // versions for the session's app context; contexts not listed show nothing.
        if (accountData.getAppVersion() != null)
        {
            switch (context)
            {
                case CASH_AGENT:
                case SUPER_CASH_AGENT:
                {
                    // Below the minimum version the reminder shows on every call, with no
                    // throttling and no write to lastChecked.
                    if (63 < accountData.getAppVersion().getAgentMinVersion())
                    {
                        DialogHelper.showUpdateReminder(this, false);
                    }
                    else if (63 < accountData.getAppVersion().getAgentCurrentVersion())
                    {
                        // Between the minimum and current versions, lastChecked is written before
                        // showing, so the reminder shows at most once per interval. All contexts
                        // share this one key.
                        if ((now - lastChecked) > duration)
                        {
                            pref.edit().putLong("lastChecked", now).apply();
                            DialogHelper.showUpdateReminder(this, true);
                        }
                    }

                    break;
                }

                case CONSUMER:
                {
                    if (63 < accountData.getAppVersion().getConsumerMinVersion())
                    {
                        DialogHelper.showUpdateReminder(this, false);
                    }
                    else if (63 < accountData.getAppVersion().getConsumerCurrentVersion())
                    {
                        if ((now - lastChecked) > duration)
                        {
                            pref.edit().putLong("lastChecked", now).apply();
                            DialogHelper.showUpdateReminder(this, true);
                        }
                    }

                    break;
                }

                case DISTRIBUTOR:
                {
                    if (63 < accountData.getAppVersion().getDistributorMinVersion())
                    {
                        DialogHelper.showUpdateReminder(this, false);
                    }
                    else if (63 < accountData.getAppVersion().getDistributorCurrentVersion())
                    {
                        if ((now - lastChecked) > duration)
                        {
                            pref.edit().putLong("lastChecked", now).apply();
                            DialogHelper.showUpdateReminder(this, true);
                        }
                    }

                    break;
                }
            }
        }
    }

    public void promptForLocation()
    {
        // Nothing happens when fine location is granted, even if the location providers are off.
        if (androidx.core.content.ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_DENIED)
        {
            showLocationServicesDialog();
        }
    }

    public boolean isLocationEnabled()
    {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null)
        {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        // Returns true if either the GPS or the network provider is on. A missing LocationManager
        // gives false.
        return gps_enabled || network_enabled;
    }

    public boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = null;
        if (cm != null)
        {
            active = cm.getActiveNetworkInfo();
        }

        // A connecting network counts as connected. No ConnectivityManager or no active network
        // gives false.
        return active != null && active.isConnectedOrConnecting();
    }

    public boolean hasLocationPermission()
    {
        // The result is compared with DENIED rather than GRANTED, so any other result counts as
        // having permission.
        return androidx.core.content.ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_DENIED;
    }

    public void showErrorSnackbar(String message)
    {
        View container = findViewById(R.id.home_snackbar);
        if (container != null)
        {
            Snackbar snackbar = Snackbar.make(container, message, Snackbar.LENGTH_LONG);
            TextView snackbarText = (TextView)  snackbar.getView().findViewById(R.id.snackbar_text);
            MyanmarFontConverter.applyToView(this, snackbarText, 0, true,true);
            snackbarText.setTextColor(Color.RED);

            snackbar.show();
        }
        else
        {
            Log.i("BaseActivity", "R.id.home_snackbar does not exist in layout");
        }
    }

    public void hideKeyboard()
    {
        // No focused view means there is no keyboard window to hide.
        if (getCurrentFocus() != null)
        {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void navigateToSignUp()
    {
        Intent intent = new Intent(this, SignUpActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity already in the task, so back does not
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void navigateToStartScreen()
    {
        Intent intent;

        SharedPreferences pref = getSharedPreferences("money.general", Context.MODE_PRIVATE);
        // A login count of 0 always closes the session and leads to login, whatever the session
        // state.
        int loginCount = pref.getInt("loginCount", 0);

        if (loginCount == 0)
        {
            Session.getInstance().closeSession();
            intent = new Intent(this, LoginActivityV2.class);
        }
        else if (Session.getInstance().getState() == Session.State.CLOSED)
        {
            // A closed session with earlier logins goes to LoggedActivityV2 without closing the
            // session again.
            intent = new Intent(this, LoggedActivityV2.class);
        }
        else if (Session.getInstance().getState() == Session.State.OPEN)
        {
            // An open session goes to home in a cleared task, and this activity finishes. The
            // other branches keep this activity and use default flags.
            intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        else
        {
            // Any other session state is treated like a first login.
            Session.getInstance().closeSession();
            intent = new Intent(this, LoginActivityV2.class);
        }

        startActivity(intent);
    }
}
