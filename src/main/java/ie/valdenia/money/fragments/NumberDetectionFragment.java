/*
 * Second sign-up step: greets the user by the last name on the navigator's new account and offers
 * either to detect the device's phone numbers or to enter one by hand. Detection first makes sure
 * READ_PHONE_STATE is granted, asking through the hosting BaseActivity when needed. Then
 * readPhoneNumbers collects the non-empty numbers from the telephony services, and
 * handleDetectedNumbers parses them and picks the next screen by count. Each route ends in a call
 * on the RegistrationView host. The parallax background's sensor is active only between onResume
 * and onPause.
 */
package ie.valdenia.money.fragments;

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
import android.widget.TextView;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.BaseActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.model.FullName;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.ListCallbacks;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.MoneySdk;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.ArrayList;
import java.util.List;

public class NumberDetectionFragment extends BaseFragment {

    public static NumberDetectionFragment newInstance() {
        NumberDetectionFragment fragment = new NumberDetectionFragment();

        return fragment;
    }

    /**
     * Set in onAttach only when the host implements RegistrationView; the methods below call it
     * without a null check.
     */
    private RegistrationView navigator = null;
    private ParallaxImageView background;

    /**
     * Numbers for which parsePhoneNumber returns null are dropped before counting. 0 usable
     * numbers go to showManualPhoneEntry(true), 1 to showAccount and 2 to showAccounts. More than
     * two is handled the same as none.
     */
    private void handleDetectedNumbers(List<String> numbers) {
        List<FullName> detectedNumbers = new ArrayList<>();
        for (String number : numbers) {
            // AppUtils.parsePhoneNumber turns a raw number into its two parts, and a null result
            // drops that number. For example, three raw numbers where one fails to parse leave two
            // entries and lead to showAccounts.
            FullName fullName = AppUtils.parsePhoneNumber(getContext(), number);
            if (fullName != null) {
                detectedNumbers.add(fullName);
            }
        }

        if (detectedNumbers.size() == 0) {
            navigator.showManualPhoneEntry(true);
        } else if (detectedNumbers.size() == 1) {
            navigator.showAccount(detectedNumbers.get(0));
        } else if (detectedNumbers.size() == 2) {
            navigator.showAccounts(detectedNumbers);
        } else {
            navigator.showManualPhoneEntry(true);
        }
    }

    private void detectPhoneNumber() {
        // When the permission is denied, the request goes through BaseActivity.requestPermissions,
        // so the host must be a BaseActivity or this cast throws.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            List<String> permissions = new ArrayList<>();
            permissions.add(android.Manifest.permission.READ_PHONE_STATE);

            ((BaseActivity) getActivity()).requestPermissions(permissions, new ListCallbacks() {
                @Override
                public void clearItems() {
                    // readPhoneNumbers repeats its own grant check. If that check fails it returns
                    // an empty list, which ends in showManualPhoneEntry(true).
                    List<String> numbers = readPhoneNumbers();
                    handleDetectedNumbers(numbers);

                }

                @Override
                public void setItems(List<String> result) {
                    // setItems restarts detection, which checks the permission again and then
                    // either asks once more or reads the numbers.
                    detectPhoneNumber();
                }

                @Override
                public void addItems(List<String> result) {

                }
            });
        } else {
            // With the permission already granted, the numbers are read and routed straight away.
            List<String> numbers = readPhoneNumbers();
            handleDetectedNumbers(numbers);
        }
    }

    private List<String> readPhoneNumbers() {
        List<String> numbers = new ArrayList<>();

        // Without the permission the list stays empty, and handleDetectedNumbers turns that into
        // showManualPhoneEntry(true).
        if (androidx.core.app.ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 22) {
                SubscriptionManager manager = (SubscriptionManager) getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                if (manager != null) {
                    List<SubscriptionInfo> subscriptionInfoList = manager.getActiveSubscriptionInfoList();
                    if (subscriptionInfoList != null) {
                        for (int x = 0; x < subscriptionInfoList.size(); x++) {
                            String number = subscriptionInfoList.get(x).getNumber();
                            // StringUtils.isEmpty is true for null and "", so a SIM that reports
                            // no number adds nothing. Two SIMs with one blank number give a
                            // one-item list, which reaches showAccount if that number parses.
                            if (!org.apache.commons.lang3.StringUtils.isEmpty(number)) {
                                numbers.add(number);
                            }
                        }
                    }
                }
            } else {
                TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    String singleNumber = manager.getLine1Number();
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(singleNumber)) {
                        numbers.add(singleNumber);
                    }
                }
            }
        }

        return numbers;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RegistrationView) {
            navigator = (RegistrationView) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sign_up_nice_to_meet, container, false);

        TextView title = (TextView) v.findViewById(R.id.txt_nice_to_meet);

        // The last name comes from navigator.getNewUserAccount(), so the host must be attached and
        // hold an account by the time the view is created.
        title.setText(String.format(getString(R.string.sign_up_nice_to_meet_title), navigator.getNewUserAccount().getLastName()));

        if (MoneySdk.getLanguage2().equals("my")) {
            // applyToView converts the text already set on the view, so it must run after setText.
            MyanmarFontConverter.applyToView(getContext(), title, 0, true, true);
        }

        // The detect button logs the attempt and starts detection; the outcome arrives through the
        // navigator calls in handleDetectedNumbers.
        v.findViewById(R.id.btnDetectPhNumber).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.with(getContext()).track("SignUp02 Tried to detect number", new Properties().putValue("category", "Sign Up"));
                detectPhoneNumber();
            }
        });

        v.findViewById(R.id.btn_enter_ph_manually).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.with(getContext()).track("SignUp02 Skipped number detection", new Properties().putValue("category", "Sign Up"));
                // showManualPhoneEntry(false) is the manual-entry path. The undetected outcomes in
                // handleDetectedNumbers use showManualPhoneEntry(true).
                navigator.showManualPhoneEntry(false);
            }
        });

        // The background is kept in a field so that onResume and onPause can register and release
        // its sensor.
        background = (ParallaxImageView) v.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        // UserType is "NewUser" when AppUtils.isFirstLaunch is true and "ReturningUser" otherwise.
        Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 02 – Number detection",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"
                        ));

        return v;
    }

    /**
     * Pairs with onResume, so the sensor listens only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();

        background.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();

        background.registerSensorManager();
    }
}
