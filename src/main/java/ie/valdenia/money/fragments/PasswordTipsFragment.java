/*
 * Sign-up screen shown before password creation. It fills a message with the last name, country
 * code and mobile from the navigator's new account, plays a language-specific Lottie animation,
 * and tells the navigator when the user presses next. Both the text conversion and the animation
 * choice depend on MoneySdk.getLanguage2(), with "my" as the only special case. The parallax
 * background's sensor is active only between onResume and onPause.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.NewUserAccount;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.Locale;

public class PasswordTipsFragment extends BaseFragment {

    /**
     * Set in onAttach only when the host implements RegistrationView.
     */
    private RegistrationView navigator = null;
    private ParallaxImageView background;
    private LottieAnimationView tipsAnimation;

    public static PasswordTipsFragment newInstance() {
        PasswordTipsFragment fragment = new PasswordTipsFragment();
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
        View v = inflater.inflate(R.layout.fragment_sign_up_lets_create_password, container, false);

        // The account is used without a null check, so it must already hold the last name, country
        // code and mobile read below.
        NewUserAccount newUserAccount = navigator.getNewUserAccount();

        TextView txtLetsCreatePassword = (TextView) v.findViewById(R.id.txt_lets_create_password);

        // The arguments reach the format in the order last name, country code, mobile.
        // Locale.ENGLISH keeps the result independent of the device locale.
        txtLetsCreatePassword.setText(String.format(Locale.ENGLISH, getString(R.string.sign_up_lets_create_password), newUserAccount.getLastName(), newUserAccount.getCountryCode(), newUserAccount.getMobile()));

        if (MoneySdk.getLanguage2().equals("my")) {
            // Runs after setText, so it converts the text already on the view.
            MyanmarFontConverter.applyToView(getContext(), txtLetsCreatePassword, 0, true, true);
        }
        v.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("SignUp04 Read password tips", new Properties().putValue("category", "Sign Up"));
                // Only the navigator decides what follows; this click sends the analytics event
                // and reports that the tips were read.
                navigator.onPasswordTipsRead();
            }
        });

        // "my" loads password_tips_my.json, and every other language loads password_tips_en.json.
        tipsAnimation = v.findViewById(R.id.password_tips_lottie_view);

        if (MoneySdk.getLanguage2().equals("my")) {
            AppUtils.loadLottieAnimation(getContext(), tipsAnimation, "password_tips_my.json");
        } else {
            AppUtils.loadLottieAnimation(getContext(), tipsAnimation, "password_tips_en.json");
        }

        background = (ParallaxImageView) v.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        // UserType is "NewUser" when AppUtils.isFirstLaunch is true and "ReturningUser" otherwise.
        Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 04 – Password tips",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"
                        ));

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
