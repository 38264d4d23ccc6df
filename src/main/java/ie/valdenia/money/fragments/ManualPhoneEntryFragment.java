/*
 * Lets the user type a mobile number on a custom keyboard and passes it to the host. newInstance
 * sets a flag that decides whether a cannot-detect message is shown and which analytics screen and
 * event names are recorded. When Next is pressed, the country code and number are read from the
 * keyboard at that moment. They are handed to the SignupView host before it moves to password
 * entry. The parallax background reads sensors only between onResume and onPause.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.CountryCodePicker;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.SignupView;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.money.view.KeyboardView;

public class ManualPhoneEntryFragment extends BaseFragment {
    /**
     * Held only in this field, not in the arguments, so an instance made by the no-argument
     * constructor has false.
     */
    private boolean numberNotDetected = false;
    private SignupView listener = null;
    private KeyboardView keyboard;
    private ParallaxImageView background;

    /**
     * The Boolean is unboxed into the field, so passing null throws NullPointerException.
     */
    public static ManualPhoneEntryFragment newInstance(Boolean shouldShowMessage) {
        ManualPhoneEntryFragment fragment = new ManualPhoneEntryFragment();
        fragment.numberNotDetected = shouldShowMessage;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SignupView)
            listener = (SignupView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_manual_ph_entry, container, false);

        // GONE rather than INVISIBLE, so the message takes no space when the number was not
        // missing.
        view.findViewById(R.id.txt_cannot_detect_phone).setVisibility(numberNotDetected ? View.VISIBLE : View.GONE);

        keyboard = view.findViewById(R.id.mobileInputKeyboard);
        keyboard.setOnNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flag as the message: true gives the undetected-number event, false the
                // manual-entry one.
                if (numberNotDetected)
                    Analytics.with(getContext()).track("SignUp03 Entered undetected number", new Properties().putValue("category", "Sign In"));
                else
                    Analytics.with(getContext()).track("Sign In Funnel - 03 – Entered number manually", new Properties().putValue("category", "Sign In"));

                String countryCode = keyboard.getCountryCode();
                String mobileNumber = keyboard.getMobileNumber();

                // This is the same pairing as the detected-number screens: the first part goes to
                // setCountryCode, the second to setMobile, and the PIN step is shown last.
                listener.setCountryCode(countryCode);
                listener.setMobile(mobileNumber);
                listener.showPasswordEntry(false);
            }
        });
        // Opening the country list only records an event; the chosen code is read from the
        // keyboard later, when Next is pressed.
        keyboard.setCountryCodeSelectorListener(new CountryCodePicker.OnPopupOpenListener() {
            @Override
            public void onPopupOpen() {
                Analytics.with(getContext()).track("Tapped to display country code list", new Properties().putValue("category", "Sign In"));
            }
        });

        background = view.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        // Both branches send the same Language and UserType properties; only the screen name
        // differs.
        if (numberNotDetected) {
            Analytics.with(getContext()).screen("Admin", "Sign In Funnel 03 – Number not detected",
                    new Properties()
                            .putValue("Language", MoneySdk.getLanguage2())
                            .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser")
            );
        } else {
            Analytics.with(getContext()).screen("Admin", "Sign In Funnel 03 – Selected manual number input",
                    new Properties()
                            .putValue("Language", MoneySdk.getLanguage2())
                            .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser")
            );
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause and registered again on resume, so sensor listening follows the
        // foreground state.
        background.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        background.registerSensorManager();
    }
}
