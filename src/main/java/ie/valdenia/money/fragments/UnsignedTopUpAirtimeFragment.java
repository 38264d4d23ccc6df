/*
 * Shows a top-up-airtime screen with one button leading to sign-in or sign-up. onAttach keeps the
 * host as BillHostCallbacks. onCreateView logs a screen event, inflates the layout, and picks the
 * button's label and listener from the host's login state and the "loginCount" preference.
 * onResume and onPause start and stop the parallax background's sensor use, and the home item logs
 * a tap and hands off to the activity's back handling.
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

public class UnsignedTopUpAirtimeFragment extends BaseFragment {
    private ParallaxImageView backgroundView;
    /**
     * Assigned only when the host implements BillHostCallbacks. onCreateView calls isLoggedIn on
     * it without a check, so a host lacking it cannot show this screen.
     */
    private BillHostCallbacks sessionProvider;

    public UnsignedTopUpAirtimeFragment() {
        // Required empty public constructor
    }

    /**
     * No arguments bundle is set. The state the screen needs is read at view creation.
     */
    public static UnsignedTopUpAirtimeFragment newInstance() {
        return new UnsignedTopUpAirtimeFragment();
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
        // Example: "loginCount" 0 or a missing key logs "NewUser", and 4 logs "ReturningUser".
        // This ignores the host's login state, which the button choice below does use.
        Properties props = new Properties().putValue("Language", MoneySdk.getLanguage2()).putValue("UserType", getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE).getInt("loginCount", 0) == 0 ? "NewUser" : "ReturningUser");
        Analytics.with(getContext()).screen("Action", "Top Up Airtime Unsigned", props);

        // The background is set up here, before onResume can register its sensors.
        View view = inflater.inflate(R.layout.fragment_unsigned_topup_airtime, container, false);
        backgroundView = (ParallaxImageView) view.findViewById(R.id.background);
        backgroundView.setParallaxIntensity(1.1f);
        Button btnSign = (Button) view.findViewById(R.id.btnSign);
        // Applied to the button only in the sign-in branch. New users keep the layout's own button
        // text.
        String returnAirtime = getString(R.string.preview_home_return_topup_btn_text);

        // MyanmarFontConverter.convert is applied only when the language code is "my".
        if (MoneySdk.getLanguage2().equals("my")) {
            returnAirtime = MyanmarFontConverter.convert(getString(R.string.preview_home_return_topup_btn_text), 0, true, true);
        }
        // Read again for the branch. A logged-in host takes sign-in even when "loginCount" is 0.
        SharedPreferences general = getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE);

        // Returning users are offered sign-in, new users sign-up
        if (sessionProvider.isLoggedIn() || general.getInt("loginCount", 0) > 0) {
            btnSign.setText(returnAirtime);
            btnSign.setOnClickListener(signInListener);
        } else {
            btnSign.setOnClickListener(signUpListener);
        }

        // Needed so the home item arrives in onOptionsItemSelected.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Handles only the home item, by tracking it, calling onBackPressed and returning true.
     * Anything else returns false for other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Analytics.with(getContext()).track("Tapped Back Arrow from Top Up Airtime", new Properties().putValue("category", "Navigation"));
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Sensor listening stops while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        backgroundView.unregisterSensorManager();
    }

    /**
     * Registers the sensors again, matching the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        backgroundView.registerSensorManager();
    }


    /**
     * Both the event and sign-up navigation happen only with a BaseActivity context. Otherwise the
     * tap is ignored.
     */
    private View.OnClickListener signUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() instanceof BaseActivity) {
                Analytics.with(getContext()).track("Tapped Sign Up Bot from Top Up Airtime", new Properties().putValue("category", "Navigation"));

                ((BaseActivity) getContext()).navigateToSignUp();
            }
        }
    };


    /**
     * Tracks the tap first, so the event is sent even when the BaseActivity check blocks
     * navigation.
     */
    private View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.with(getContext()).track("Tapped Sign In Bot from Top Up Airtime", new Properties().putValue("category", "Navigation"));

            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).navigateToStartScreen();
            }
        }
    };


}
