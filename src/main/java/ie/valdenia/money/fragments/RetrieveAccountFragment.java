/*
 * Tries to find the user's own phone numbers from the SIM and routes the sign-in flow by how many
 * it finds. The retrieve button calls requestPhoneNumberPermission, which reads numbers at once
 * when READ_PHONE_STATE is granted. Otherwise it asks the BaseActivity host, whose callbacks log
 * consent or refusal. Read numbers go through readPhoneNumbers and then handleDetectedNumbers,
 * which parses them and calls the SignupView host to show one number, a two-number chooser or
 * manual entry. The manual button skips detection and opens manual entry directly.
 */
package ie.valdenia.money.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import ie.valdenia.money.BaseActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.model.FullName;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.ListCallbacks;
import ie.valdenia.money.support.SignupView;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.MoneySdk;

import java.util.ArrayList;
import java.util.List;

public class RetrieveAccountFragment extends BaseFragment {
    private SignupView listener;
    private ParallaxImageView background;

    public static RetrieveAccountFragment newInstance() {
        RetrieveAccountFragment fragment = new RetrieveAccountFragment();
        return fragment;
    }

    /**
     * Turns raw strings into parsed numbers and picks the next screen from the resulting count.
     */
    private void handleDetectedNumbers(List<String> numbers)
    {
        // Holds only numbers that AppUtils.parsePhoneNumber could parse; null results are dropped,
        // so the count below is taken after filtering.
        List<FullName> detectedNumbers = new ArrayList<FullName>();

        for (String number : numbers)
        {
            // For example, two SIM numbers where one fails to parse leave a single entry, so the
            // user sees the single-number screen rather than the chooser.
            FullName phone = AppUtils.parsePhoneNumber(getContext(), number);
            if (phone != null)
                detectedNumbers.add(phone);
        }

        // Zero results and more than two results both fall back to showManualPhoneEntry(true). Only
        // exactly two go to the chooser.
        if (detectedNumbers.size() == 0)
        {
            // Manual Phone Entry
            listener.showManualPhoneEntry(true);
        }
        else if (detectedNumbers.size() == 1)
            listener.showSingleNumber(detectedNumbers.get(0));
        else if (detectedNumbers.size() == 2)
            listener.showTwoNumbers(detectedNumbers);
        else
            listener.showManualPhoneEntry(true);
    }

    /**
     * Checks READ_PHONE_STATE first, so a permission that is already granted reads numbers without
     * prompting.
     */
    private void requestPhoneNumberPermission()
    {
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE);
        if (permission == PackageManager.PERMISSION_GRANTED)
        {
            List<String> numbers = readPhoneNumbers();
            handleDetectedNumbers(numbers);
        }
        else
        {
            // The host activity must be a BaseActivity, since the request goes through a cast to
            // it; the ListCallbacks below receive the outcome.
            List<String> permsToRequest = new ArrayList<>();
            permsToRequest.add(Manifest.permission.READ_PHONE_STATE);

            ((BaseActivity) getActivity()).requestPermissions(permsToRequest, new ListCallbacks() {
                @Override
                public void setItems(List<String> permissions) {
                    Analytics.with(getContext()).track("Declined to share phone number", new Properties().putValue("category", "Profile"));
                    Analytics.with(getContext()).identify(new Traits().putValue("UserPermissionNumber", "denied"));
                    // After logging a refusal, calls back into this method, which checks the
                    // permission again and, if it is still not granted, issues another request
                    // through the host.
                    requestPhoneNumberPermission();
                }

                @Override
                public void addItems(List<String> permissions) {
                    // Logs a refusal and stops; nothing here navigates away from this screen.
                    Analytics.with(getContext()).track("Declined to share phone number", new Properties().putValue("category", "Profile"));
                    Analytics.with(getContext()).identify(new Traits().putValue("UserPermissionNumber", "denied"));
                }

                @Override
                public void clearItems() {
                    Analytics.with(getContext()).track("Started sharing phone number", new Properties().putValue("category", "Profile"));
                    Analytics.with(getContext()).identify(new Traits().putValue("UserPermissionNumber", "allowed"));
                    // After consent, the same read-and-route path runs as when the permission was
                    // already held.
                    List<String> numbers = readPhoneNumbers();
                    handleDetectedNumbers(numbers);
                }
            });
        }
    }

    /**
     * Returns an empty list rather than touching the telephony services when the permission is not
     * held, because it checks again itself.
     */
    private List<String> readPhoneNumbers()
    {
        List<String> numbers = new ArrayList<>();

        int status = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE);
        if (status == PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                SubscriptionManager subscriptionManager = (SubscriptionManager)getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (subscriptionManager != null)
                {
                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptionInfoList != null)
                    {
                        for (int i = 0; i < subscriptionInfoList.size(); i++)
                        {
                            String phoneNumber = subscriptionInfoList.get(i).getNumber();
                            // Numbers rejected by StringUtils.isEmpty are left out. A null manager or null
                            // subscription list also leaves the list empty.
                            if (!org.apache.commons.lang3.StringUtils.isEmpty(phoneNumber))
                                numbers.add(phoneNumber);
                        }
                    }
                }
            }
            else
            {
                TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null)
                {
                    String phoneNumber = telephonyManager.getLine1Number();
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(phoneNumber))
                        numbers.add(phoneNumber);
                }
            }
        }

        return numbers;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SignupView)
            listener = (SignupView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_login_retrieve_account, container, false);

        background = view.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        view.findViewById(R.id.btn_retrieve).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The event is logged before the check, so it fires even when the permission is
                // already granted and no prompt appears.
                Analytics.with(getContext()).track("Sign In Funnel - 02 – Started permission for number detection", new Properties().putValue("category", "Sign In"));

                requestPhoneNumberPermission();
            }
        });

        view.findViewById(R.id.btn_enter_ph_manually).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.with(getContext()).track("Sign In Funnel - 02 – Chose to enter number manually", new Properties().putValue("category", "Sign In"));
                // false leaves the cannot-detect message hidden on the manual screen;
                // handleDetectedNumbers passes true when detection yields nothing usable.
                listener.showManualPhoneEntry(false);
            }
        });

        // The screen event fires each time the view is created, tagged with the language and
        // NewUser or ReturningUser.
        Analytics.with(getContext()).screen("Admin", "Sign In Funnel 02 – Number detection permission",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser")
        );

        return view;
    }
    @Override
    public void onPause() {
        super.onPause();
        // This pair limits sensor listening to the resumed state.
        background.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        background.registerSensorManager();
    }
}
