/*
 * Shows a send-money screen with one button that leads to sign-in or sign-up. onAttach takes the
 * host as BillHostCallbacks. onCreateView logs a screen event, inflates the peer-transfer layout,
 * and then sets the button's label and click listener from the host's login state and the
 * "loginCount" preference. onResume and onPause register and unregister the parallax background's
 * sensors, and the home item logs a tap and calls the activity's back handling.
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

public class UnsignedSendMoneyFragment extends BaseFragment {
    private ParallaxImageView backgroundView;
    /**
     * Assigned in onAttach only if the host implements BillHostCallbacks. onCreateView calls
     * isLoggedIn on it unchecked, so hosting requires that interface.
     */
    private BillHostCallbacks sessionProvider;

    public UnsignedSendMoneyFragment() {
        // Required empty public constructor
    }

    public static UnsignedSendMoneyFragment newInstance() {
        return new UnsignedSendMoneyFragment();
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
        // "UserType" is "NewUser" when "loginCount" is 0 or missing, and "ReturningUser" for any
        // other value, such as 1. Login state from the host is not part of this decision.
        Properties props = new Properties().putValue("Language", MoneySdk.getLanguage2()).putValue("UserType", getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE).getInt("loginCount", 0) == 0 ? "NewUser" : "ReturningUser");
        Analytics.with(getContext()).screen("Action", "Send Money Unsigned", props);

        View view = inflater.inflate(R.layout.fragment_unsigned_peer_transfer, container, false);

        backgroundView = (ParallaxImageView) view.findViewById(R.id.background);
        backgroundView.setParallaxIntensity(1.1f);
        Button btnSign = (Button) view.findViewById(R.id.btnSign);
        // Holds the preview_home_return_peer_btn_text string. It reaches the button only in the
        // sign-in branch, and the sign-up branch keeps the layout's text.
        String returnAirtime = getString(R.string.preview_home_return_peer_btn_text);

        // For language "my", the label is replaced by MyanmarFontConverter.convert applied to the
        // same resource. Other languages keep the text as read.
        if (MoneySdk.getLanguage2().equals("my")) {
            returnAirtime = MyanmarFontConverter.convert(getString(R.string.preview_home_return_peer_btn_text), 0, true, true);
        }
        SharedPreferences general = getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE);

        // Returning users are offered sign-in, new users sign-up
        if (sessionProvider.isLoggedIn() || general.getInt("loginCount", 0) > 0) {
            btnSign.setText(returnAirtime);
            btnSign.setOnClickListener(signInListener);
        } else {
            btnSign.setOnClickListener(signUpListener);
        }


        // Required for the home item to reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Consumes only the home item, after tracking it and calling onBackPressed. Returns false
     * otherwise so other handlers can act.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Analytics.with(getContext()).track("Tapped Back Arrow from Send Money", new Properties().putValue("category", "Navigation"));
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Sensor listening stops here and restarts in onResume, keeping the two calls paired.
     */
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
     * The tap is tracked and sign-up opened only when the context is a BaseActivity. Otherwise
     * nothing happens.
     */
    private View.OnClickListener signUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() instanceof BaseActivity) {
                Analytics.with(getContext()).track("Tapped Sign Up Bot from Send Money", new Properties().putValue("category", "Navigation"));

                ((BaseActivity) getContext()).navigateToSignUp();
            }
        }
    };


    /**
     * The event is tracked before the BaseActivity check, so it is recorded even when no
     * start-screen navigation follows.
     */
    private View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.with(getContext()).track("Tapped Sign In Bot from Send Money", new Properties().putValue("category", "Navigation"));

            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).navigateToStartScreen();
            }
        }
    };


}
