/*
 * Collects the sign-up password by having it typed twice on a KeyboardView. The keyboard reports
 * progress through PasswordListener. Moving to the confirming entry swaps the two titles, a
 * mismatch reveals the error text, and a match hands the password to the host through setPin and
 * then calls showRetry. Analytics events mark each stage, and the parallax background follows
 * resume and pause.
 */
package ie.valdenia.money.fragments;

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
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.money.view.KeyboardView;
import ie.valdenia.moneysdk.MoneySdk;

public class EnterPasswordFragment extends BaseFragment {

    /**
     * The host activity, set in onAttach only when it implements RegistrationView; the match
     * callback uses it without a null check.
     */
    private RegistrationView mListener = null;
    private KeyboardView passwordKeyboard;
    private ParallaxImageView background;

    public EnterPasswordFragment() {
    }

    public static EnterPasswordFragment newInstance() {

        return new EnterPasswordFragment();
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

        View v = inflater.inflate(R.layout.fragment_sign_up_enter_password, container, false);
        // A local captured by the listener below; the error text it points to becomes visible
        // after a mismatch.
        View txtPasswordError = v.findViewById(R.id.txt_password_error);
        TextView txtEnterPasscodeTitle = (TextView) v.findViewById(R.id.txt_enter_password_title);
        TextView txtEnterPasscodeTitleOneMore = (TextView) v.findViewById(R.id.txt_enter_password_title_one_more);

        passwordKeyboard = (KeyboardView) v.findViewById(R.id.mobileInputKeyboard);

        passwordKeyboard.setPasswordListener(
                new KeyboardView.PasswordListener() {

                    @Override
                    public void onPasswordsMatch() {
                        Analytics.with(getContext()).track("SignUp05 Entered password twice", new Properties().
                                putValue("category", "Sign Up"));
                        // The password is read from the keyboard at the moment of the match and
                        // passed to the host before showRetry.
                        mListener.setPin(passwordKeyboard.getPassword());
                        mListener.showRetry();
                    }

                    @Override
                    public void onPasswordsMismatch() {
                        Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 05 \u2013 Password not confirmed", new Properties().
                                putValue("Language", MoneySdk.getLanguage2()).putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));
                        // The error text is only made visible here; no callback in this fragment
                        // hides it again.
                        txtPasswordError.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onConfirmStateChanged(boolean confirming) {
                        // true means the first entry is done and the second is expected; false
                        // restores the first title. INVISIBLE rather than GONE keeps both titles'
                        // space in the layout.
                        if (confirming) {
                            txtEnterPasscodeTitle.setVisibility(View.INVISIBLE);
                            txtEnterPasscodeTitleOneMore.setVisibility(View.VISIBLE);

                            Analytics.with(getContext()).track("SignUp05 Entered password once", new Properties().
                                    putValue("category", "Sign Up"));

                            Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 05 \u2013 Password entry 2", new Properties().
                                    putValue("Language", MoneySdk.getLanguage2()).putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));
                        } else {
                            txtEnterPasscodeTitle.setVisibility(View.VISIBLE);
                            txtEnterPasscodeTitleOneMore.setVisibility(View.INVISIBLE);
                        }
                    }
                }
        );

        background = (ParallaxImageView) v.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        // Logged once per view creation for the first entry; the second entry's screen event is
        // logged when confirming becomes true.
        Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 05 \u2013 Password entry 1",
                new Properties().putValue("Language", MoneySdk.getLanguage2()).
                        putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

        return v;
    }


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
