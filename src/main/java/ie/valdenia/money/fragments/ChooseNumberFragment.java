/*
 * Lets the user pick one of two detected phone numbers during sign-up, checks the chosen number
 * with MoneySdk.checkUniqueMobile, and then hands it to the hosting RegistrationView. newInstance
 * keeps the list in a field and also copies the first two entries' parts into the arguments. When
 * the field is empty after recreation, onCreateView rebuilds the list from those arguments. Both
 * buttons go through submitNumber, which keeps its progress dialog in a shared field that the
 * result callbacks test before acting. The parallax background listens to its sensor only between
 * onResume and onPause.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.model.FullName;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChooseNumberFragment extends BaseFragment {

    private List<FullName> detectedNumbers;
    private ParallaxImageView background;
    private RegistrationView navigator = null;
    private ProgressDialog progressDialog;

    /**
     * The list needs at least two entries, because get(0) and get(1) throw for a shorter one.
     * Entries past the second stay in the field but are not saved in the arguments.
     */
    public static ChooseNumberFragment newInstance(List<FullName> detectedNumbers) {
        ChooseNumberFragment fragment = new ChooseNumberFragment();
        fragment.detectedNumbers = detectedNumbers;
        // The first two numbers also go in the arguments, so a rebuilt fragment shows them again.
        Bundle args = new Bundle();
        // "first" holds the country code parts and "second" the mobile parts, with index 0 and 1
        // following the list order. submitNumber later receives them in that same order, as
        // country code and then mobile.
        args.putStringArray("first", new String[] { detectedNumbers.get(0).getFirst(), detectedNumbers.get(1).getFirst() });
        args.putStringArray("second", new String[] { detectedNumbers.get(0).getSecond(), detectedNumbers.get(1).getSecond() });
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // navigator is set only when the host implements RegistrationView; otherwise it stays
        // null.
        if (context instanceof RegistrationView) {
            navigator = (RegistrationView) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sign_up_found_two_sims, container, false);

        // A fragment recreated by the system comes from the no-argument constructor, so this field
        // is null and both numbers are read back from the argument arrays, index 0 then 1.
        if (detectedNumbers == null) {
            detectedNumbers = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                FullName number = new FullName();
                number.setFirst(getArguments().getStringArray("first")[i]);
                number.setSecond(getArguments().getStringArray("second")[i]);
                detectedNumbers.add(number);
            }
        }
        FullName detectedFullName1 = detectedNumbers.get(0);
        FullName detectedFullName2 = detectedNumbers.get(1);

        TextView phoneNumber1 = (TextView) v.findViewById(R.id.txt_sim1_number);
        TextView phoneNumber2 = (TextView) v.findViewById(R.id.txt_sim2_number);

        // The labels show the combined getFullName text, while the buttons below use the separate
        // parts.
        phoneNumber1.setText(detectedFullName1.getFullName());
        phoneNumber2.setText(detectedFullName2.getFullName());

        Button btnContinuePh1 = (Button) v.findViewById(R.id.btn_continue_ph_1);
        Button btnContinuePh2 = (Button) v.findViewById(R.id.btn_continue_ph_2);

        // Both buttons share one format resource, filled with the country code part and then the
        // mobile part. Locale.ENGLISH keeps the result independent of the device locale.
        String buttonText1 = String.format(Locale.ENGLISH, getString(R.string.sign_up_continue_number), detectedFullName1.getFirst(), detectedFullName1.getSecond());
        String buttonText2 = String.format(Locale.ENGLISH, getString(R.string.sign_up_continue_number), detectedFullName2.getFirst(), detectedFullName2.getSecond());

        // For "my" the formatted text goes through MyanmarFontConverter.convert. This must happen after formatting and
        // before setText, or the buttons show the unconverted text.
        if (MoneySdk.getLanguage2().equals("my")) {
            buttonText1 = MyanmarFontConverter.convert(buttonText1, 0, true, true);
            buttonText2 = MyanmarFontConverter.convert(buttonText2, 0, true, true);
        }

        btnContinuePh1.setText(buttonText1);
        btnContinuePh2.setText(buttonText2);

        // Each listener sends its own analytics event and then submits the parts of the number it
        // belongs to.
        btnContinuePh1.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.with(getContext()).track("SignUp03 Confirmed 1st detected number", new Properties().putValue("category", "Sign Up"));
                submitNumber(detectedFullName1.getFirst(), detectedFullName1.getSecond());
            }
        });

        btnContinuePh2.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.with(getContext()).track("SignUp03 Confirmed 2nd detected number", new Properties().putValue("category", "Sign Up"));
                submitNumber(detectedFullName2.getFirst(), detectedFullName2.getSecond());
            }
        });

        // The background is looked up here so that onResume and onPause can register and
        // unregister its sensor listener.
        background = (ParallaxImageView) v.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        // UserType is "NewUser" when AppUtils.isFirstLaunch is true and "ReturningUser" otherwise.
        Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 03 – Choose btwn 2 detected numbers",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"
                        ));

        return v;
    }

    /**
     * Every call replaces the field with a new dialog, so the callbacks test whichever dialog was
     * shown last.
     */
    private void submitNumber(String countryCode, String mobileNumber) {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);

        MoneySdk.checkUniqueMobile(countryCode, mobileNumber, new Callback() {

            public void handleResult(Void value) {
                // A response is acted on only while the dialog is still showing and the fragment
                // is added. If the dialog is gone or the fragment is detached, the response is
                // dropped before getString or any navigator call.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // Only on success are the country code and mobile stored on the navigator,
                    // followed by hideProgress.
                    navigator.setCountryCode(countryCode);
                    navigator.setMobile(mobileNumber);
                    navigator.hideProgress();
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    // DUPLICATE hands the number to showTitledMessage; every other error shows the
                    // generic unexpected-error snackbar.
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

            // The SDK value is cast to Void and passed on, so only the fact that a result arrived
            // counts as success.
            @Override
            public void onResult(Object value) {
                handleResult((Void) value);
            }

            // A timeout dismisses the dialog and shows the connection error rather than the
            // unexpected one.
            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    navigator.showErrorSnackbar(getString(R.string.app_error_connection));
                }

            }
        });

    }


    /**
     * Pairs with onResume, so the sensor is registered only while the fragment is resumed.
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
