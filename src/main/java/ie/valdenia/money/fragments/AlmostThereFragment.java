/*
 * Shows the sign-up screen that introduces the activation-code step. It greets the user by the
 * last name of the account held by the host, logs the funnel screen, and on Next asks the host to
 * show the activation-code step. The parallax background's sensor listener is registered and
 * unregistered with the resume and pause lifecycle.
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
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.MoneySdk;
import mm.technomation.mmtext.MyanmarFontConverter;

public class AlmostThereFragment extends BaseFragment {

    /**
     * The host activity, set only if it implements RegistrationView; onCreateView calls it without
     * a null check, so it must be attached first.
     */
    private RegistrationView mListener = null;
    private ParallaxImageView background;

    public AlmostThereFragment() {
    }

    public static AlmostThereFragment newInstance() {

        return new AlmostThereFragment();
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

        View v = inflater.inflate(R.layout.fragment_sign_up_almost_there, container, false);

        TextView txtAlmostTitle = (TextView) v.findViewById(R.id.txt_almost_there);
        // The last name of the account held by the host fills the placeholder in the title format
        // string.
        txtAlmostTitle.setText(String.format(getString(R.string.sign_up_almost_there_title), mListener.getNewUserAccount().getLastName()));
        String language = MoneySdk.getLanguage2();
        // Only when the SDK language is "my" is the title also passed through MyanmarFontConverter.applyToView.
        if (language.equals("my"))
            MyanmarFontConverter.applyToView(getContext(), txtAlmostTitle, 0, true, true);

        // Throttled, so rapid repeated taps do not ask the host to show the step more than once.
        v.findViewById(R.id.btnNext).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.with(getContext()).track("SignUp06 Read MFA intro", new Properties().
                        putValue("category", "Sign Up"));
                // The host shows the activation code step next.
                mListener.showActivationCode(false);
            }
        });

        background = (ParallaxImageView) v.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        // Logged each time the view is built, with the SDK language and whether this is a first
        // launch.
        Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 06 \u2013 Explain MFA", new Properties().
                putValue("Language", MoneySdk.getLanguage2()).putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with background.registerSensorManager() in onResume. background is assigned in onCreateView, which
        // runs before both.
        background.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        background.registerSensorManager();
    }
}
