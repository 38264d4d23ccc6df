/*
 * Lets the user type a country code and mobile number on a KeyboardView, checks it with
 * MoneySdk.checkUniqueMobile, and then passes it to the hosting RegistrationView. The undetected
 * flag, carried in the arguments, decides whether the cannot-detect text shows and which analytics
 * events and screen name are sent. The next button's callback shares the progressDialog field with
 * the click that created it, and acts only while that dialog is showing and the fragment is added.
 * The parallax background's sensor is registered in onResume and released in onPause.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.CountryCodePicker;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.money.view.KeyboardView;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;

public class ManualPhoneEntryFragment2 extends BaseFragment {
    private boolean undetected = false;
    private RegistrationView navigator = null;
    private ParallaxImageView background;
    private KeyboardView keyboard;
    private ProgressDialog progressDialog;

    /**
     * The Boolean is unboxed into both the field and the arguments; onCreateView relies on the
     * arguments copy.
     */
    public static ManualPhoneEntryFragment2 newInstance(Boolean undetected) {
        ManualPhoneEntryFragment2 fragment = new ManualPhoneEntryFragment2();
        fragment.undetected = undetected;
        Bundle args = new Bundle();
        args.putBoolean("undetected", undetected);
        fragment.setArguments(args);

        return fragment;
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

        View v = inflater.inflate(R.layout.fragment_sign_up_manual_ph_entry, container, false);
        // Reading the flag from the arguments restores it after recreation, when the field is back
        // at its default false.
        undetected = getArguments().getBoolean("undetected");

        View txtUndetected = v.findViewById(R.id.txt_cannot_detect_phone);

        // GONE rather than INVISIBLE, so the hidden text takes no layout space.
        txtUndetected.setVisibility(undetected ? View.VISIBLE : View.GONE);


        keyboard = (KeyboardView) v.findViewById(R.id.mobileInputKeyboard);
        keyboard.setOnNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event name separates users who reached this screen because detection failed
                // from users who chose manual entry.
                if (undetected) {
                    Analytics.with(getContext()).track("SignUp03 Entered undetected number", new Properties().putValue("category", "Sign Up"));
                } else {
                    Analytics.with(getContext()).track("SignUp03 Entered number manually", new Properties().putValue("category", "Sign Up"));
                }

                // Each click stores a new dialog in the field, and the callbacks below check the
                // latest one.
                progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);

                // Country code and mobile are read once, at click time, and captured by the
                // callback. Edits made while the check runs therefore do not change what is stored
                // on success.
                String countryCode = keyboard.getCountryCode();
                String mobileNumber = keyboard.getMobileNumber();

                MoneySdk.checkUniqueMobile(countryCode, mobileNumber, new Callback() {

                    public void handleResult(Void value) {
                        // The response is used only while the dialog shows and the fragment is
                        // added; otherwise it is dropped.
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();

                            navigator.setCountryCode(countryCode);
                            navigator.setMobile(mobileNumber);
                            navigator.hideProgress();

                        }
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            // DUPLICATE goes to showTitledMessage with the entered number; any
                            // other error shows the generic unexpected-error snackbar.
                            switch (error) {
                                case DUPLICATE:
                                    navigator.showTitledMessage(countryCode, mobileNumber);
                                    break;
                                default:
                                    if (navigator != null) { // Let's make sure...
                                        navigator.showErrorSnackbar(getString(R.string.app_error_unexpected));
                                    }
                                    break;

                            }
                        }
                    }

                    @Override
                    public void onResult(Object value) {
                        // The result value is cast to Void and ignored; reaching this point is
                        // what counts as success.
                        handleResult((Void) value);
                    }

                    @Override
                    public void onTimeout() {
                        // A timeout gets the connection-error text rather than the
                        // unexpected-error one.
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                            navigator.showErrorSnackbar(getString(R.string.app_error_connection));
                        }

                    }
                });

            }
        });

        // Opening the country code list only sends an analytics event; the chosen code is read
        // from the keyboard when next is pressed.
        keyboard.setCountryCodeSelectorListener(new CountryCodePicker.OnPopupOpenListener() {
            @Override
            public void onPopupOpen() {
                Analytics.with(getContext()).track("Tapped to display country code list", new Properties().putValue("category", "Sign Up"));
            }
        });

        background = (ParallaxImageView) v.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);


        // The screen name follows the flag: "Number not detected" when true, "Selected manual
        // number input" when false.
        if (undetected) {
            Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 03 – Number not detected",
                    new Properties()
                            .putValue("Language", MoneySdk.getLanguage2())
                            .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));
        } else {
            Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 03 – Selected manual number input",
                    new Properties()
                            .putValue("Language", MoneySdk.getLanguage2())
                            .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));
        }


        return v;
    }

    /**
     * Unregisters the sensor that onResume registers, so it listens only while the fragment is
     * resumed.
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
