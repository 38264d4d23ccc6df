/*
 * Shows a rewards screen whose one button sends the user to the start screen or to sign-up.
 * onAttach stores the host as BillHostCallbacks. onCreateView reads the language, the host's login
 * state and the "loginCount" preference to log a screen event and to choose the button's label and
 * listener. The parallax background listens to sensors between onResume and onPause, and the home
 * item logs a tap and defers to the activity's back handling.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.BaseActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.BillHostCallbacks;
import ie.valdenia.moneysdk.MoneySdk;
import mm.technomation.mmtext.MyanmarFontConverter;

public class UnsignedRewardsFragment extends BaseFragment {
    private ParallaxImageView backgroundView;
    /**
     * Null unless the host implements BillHostCallbacks. onCreateView dereferences it without a
     * check, so the host must provide it before the view is built.
     */
    private BillHostCallbacks sessionProvider;

    public UnsignedRewardsFragment() {
        // Required empty public constructor
    }

    public static UnsignedRewardsFragment newInstance() {
        return new UnsignedRewardsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BillHostCallbacks)
            sessionProvider = (BillHostCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Example: "loginCount" 3 yields "ReturningUser", while 0 or an absent key yields
        // "NewUser". The host's login state plays no part in this property.
        Properties props = new Properties().putValue("Language", MoneySdk.getLanguage2()).putValue("UserType", getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE).getInt("loginCount", 0) == 0 ? "NewUser" : "ReturningUser");
        Analytics.with(getContext()).screen("Action", "Rewards Unsigned", props);

        View view = inflater.inflate(R.layout.fragment_unsigned_rewards, container, false);
        backgroundView = (ParallaxImageView) view.findViewById(R.id.background);
        // backgroundView is assigned only here, and onResume and onPause rely on it. That holds
        // because the view is created before the fragment resumes.
        backgroundView.setParallaxIntensity(1.1f);
        Button btnSign = (Button) view.findViewById(R.id.btnSign);
        String returnRewards = getString(R.string.preview_home_return_rewards_btn_text);

        // The same resource is reread and passed through MyanmarFontConverter.convert only when the language is "my".
        if (MoneySdk.getLanguage2().equals("my")) {
            returnRewards = MyanmarFontConverter.convert(getString(R.string.preview_home_return_rewards_btn_text), 0, true, true);
        }
        // A host reporting isLoggedIn true takes the sign-in branch even when "loginCount" is 0.
        SharedPreferences general = getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE);

        // Returning users are offered sign-in, new users sign-up
        if (sessionProvider.isLoggedIn() || general.getInt("loginCount", 0) > 0) {
            btnSign.setText(returnRewards);
            btnSign.setOnClickListener(signInListener);
        } else {
            btnSign.setOnClickListener(signUpListener);
        }

        // Without this flag, the home item would not be delivered to onOptionsItemSelected.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Returns true only for the home item, after logging and calling onBackPressed. Returning
     * false leaves other items to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Analytics.with(getContext()).track("Tapped Back Arrow from Rewards", new Properties().putValue("category", "Navigation"));
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        backgroundView.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundView.registerSensorManager();
    }


    /**
     * Tracking and navigation both require a BaseActivity context. Otherwise the tap records
     * nothing.
     */
    private View.OnClickListener signUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() instanceof BaseActivity) {
                Analytics.with(getContext()).track("Tapped Sign Up Bot from Rewards", new Properties().putValue("category", "Navigation"));

                ((BaseActivity) getContext()).navigateToSignUp();
            }
        }
    };


    /**
     * The event is sent before the BaseActivity check, so it is logged even if navigation is
     * skipped.
     */
    private View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.with(getContext()).track("Tapped Sign In Bot from Rewards", new Properties().putValue("category", "Navigation"));

            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).navigateToStartScreen();
            }
        }
    };


}
