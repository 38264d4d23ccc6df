/*
 * Shows the one phone number found on the SIM and lets the user confirm it or enter one by hand.
 * The number is held in a FullName whose first part is the country code and second the mobile.
 * Both parts are copied into the fragment arguments so a recreated instance can rebuild it.
 * Confirming checks with the server that the number is unused: if so, both parts go to the host,
 * and if the number is taken, the host shows a titled message for it.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.model.FullName;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import mm.technomation.mmtext.MyanmarFontConverter;

public class FoundOneSimFragment extends BaseFragment {

    private ProgressDialog progressDialog;

    /**
     * The host activity, set in onAttach only when it implements RegistrationView.
     */
    private RegistrationView mListener = null;
    /**
     * Set by newInstance, which also keeps the number in the arguments. A fragment recreated
     * through the empty constructor has a null simInfo until onCreateView rebuilds it from them.
     */
    private FullName simInfo;
    private ParallaxImageView background;

    public FoundOneSimFragment() {
    }

    public static FoundOneSimFragment newInstance(FullName simInfo) {

        FoundOneSimFragment f = new FoundOneSimFragment();
        f.simInfo = simInfo;
        Bundle args = new Bundle();
        args.putString("first", simInfo.getFirst());
        args.putString("second", simInfo.getSecond());
        f.setArguments(args);
        return f;
    }

    /**
     * Sends the country code and mobile through MoneySdk.checkUniqueMobile. On success both go to
     * the host through setCountryCode and setMobile, and then hideProgress is called.
     */
    private void registerPhoneNumber(final String countryCode, final String mobile) {
        // Each call replaces progressDialog with a new dialog; the callbacks below only act while
        // that dialog is still showing and the fragment is attached.
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        MoneySdk.checkUniqueMobile(countryCode, mobile, new Callback<Void>() {

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    mListener.showErrorSnackbar(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onResult(Void resp) {
                onSuccess(resp);
            }

            @Override
            public void onError(Error error, ErrorResponse cause) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    switch (error) {
                        // An already registered number is passed to the host's titled message with
                        // both of its parts, and no snackbar is shown.
                        case DUPLICATE:
                            mListener.showTitledMessage(countryCode, mobile);
                            break;
                        default:
                            if(mListener != null)
                                mListener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                            break;
                    }
                }
            }

            public void onSuccess(Void resp) {
                // The number is stored with the host only on this path, after the dialog is
                // dismissed; a late answer after leaving the screen stores nothing.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    mListener.setCountryCode(countryCode);
                    mListener.setMobile(mobile);
                    mListener.hideProgress();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RegistrationView) {
            mListener = (RegistrationView) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_sign_up_found_one_sim, container, false);

        TextView txtPhoneNumTitle = (TextView) v.findViewById(R.id.txt_phone_num_title);
        TextView txtPhoneNumFound = (TextView) v.findViewById(R.id.txt_ph_num_found);
        // Example: an instance from newInstance already has simInfo and skips this; after
        // recreation it is null and is rebuilt from the "first" and "second" arguments.
        if (simInfo == null) {
            simInfo = new FullName();
            simInfo.setFirst(getArguments().getString("first"));
            simInfo.setSecond(getArguments().getString("second"));
        }
        // Copied into finals so the click listeners can use them.
        final String countryCode = simInfo.getFirst();
        final String mobile = simInfo.getSecond();
        final String simFullNumber = simInfo.getFullName();

        // A plain click listener, so each tap starts a new uniqueness check and shows a new
        // progress dialog.
        v.findViewById(R.id.btnContinuePh1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("SignUp03 Confirmed detected number", new Properties().
                        putValue("category", "Sign Up"));
                registerPhoneNumber(countryCode, mobile);
            }
        });

        v.findViewById(R.id.btnEnterManually).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("Tapped to enter number manually", new Properties().
                        putValue("category", "Sign Up"));
                // The host shows the manual entry step, without the undetected notice.
                mListener.showManualPhoneEntry(false);
            }
        });

        // The full number from FullName appears both as the title and inside the found-number
        // sentence below.
        txtPhoneNumTitle.setText(simFullNumber);

        txtPhoneNumFound.setText(String.format(getString(R.string.sign_up_found_one_sim), simFullNumber));
        String language = MoneySdk.getLanguage2();
        // Only when the SDK language is "my" is the text also passed through MyanmarFontConverter.applyToView.
        if (language.equals("my"))
            MyanmarFontConverter.applyToView(getContext(), txtPhoneNumFound, 0, true, true);


        // Assigned here and used by onPause and onResume to register and unregister the sensor
        // manager.
        background = (ParallaxImageView) v.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 03 \u2013 Confirm detected number", new Properties().
                putValue("Language", MoneySdk.getLanguage2()).putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with background.registerSensorManager() in onResume. Both rely on background having been assigned in
        // onCreateView.
        background.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        background.registerSensorManager();
    }
}
