/*
 * Shows a cash-services screen with a single button that leads either to sign-in or to sign-up.
 * onAttach keeps the host as BillHostCallbacks. onCreateView logs a screen event, inflates the
 * layout, and picks the button's label and listener from the host's login state and the stored
 * "loginCount". The parallax background uses sensors only between onResume and onPause, and the
 * toolbar home item logs a tap before the activity's back handling.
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

public class UnsignedCashServicesFragment extends BaseFragment {
    private ParallaxImageView backgroundView;
    /**
     * Set in onAttach only when the host implements BillHostCallbacks. onCreateView calls
     * isLoggedIn on it without a check, so a host must implement that interface.
     */
    private BillHostCallbacks sessionProvider;

    public UnsignedCashServicesFragment() {
        // Required empty public constructor
    }

    public static UnsignedCashServicesFragment newInstance() {
        return new UnsignedCashServicesFragment();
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
        
        // UserType depends only on "loginCount": 0 or a missing key gives "NewUser", and 2 gives
        // "ReturningUser". The host's isLoggedIn is not consulted here, so a logged-in host with
        // count 0 is logged as "NewUser" but still shown the sign-in button.
        Properties props = new Properties().putValue("Language", MoneySdk.getLanguage2()).putValue("UserType", getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE).getInt("loginCount", 0) == 0 ? "NewUser" : "ReturningUser");
        Analytics.with(getContext()).screen("Action", "Cash Services Unsigned", props);

        View view = inflater.inflate(R.layout.fragment_unsigned_cash_services, container, false);
        backgroundView = (ParallaxImageView) view.findViewById(R.id.background);
        backgroundView.setParallaxIntensity(1.1f);
        Button btnSign = (Button) view.findViewById(R.id.btnSign);
        // This label is applied only in the sign-in branch below. The sign-up branch keeps
        // whatever text the layout gives the button.
        String returnCashService = getString(R.string.preview_home_return_cash_service_btn_text);


        // Only language "my" passes the label through MyanmarFontConverter.convert. Other languages use the resource text
        // as is.
        if (MoneySdk.getLanguage2().equals("my")) {
            returnCashService = MyanmarFontConverter.convert(getString(R.string.preview_home_return_cash_service_btn_text), 0, true, true);
        }
        SharedPreferences general = getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE);

        // Returning users are offered sign-in, new users sign-up
        if (sessionProvider.isLoggedIn() || general.getInt("loginCount", 0) > 0) {
            btnSign.setText(returnCashService);
            btnSign.setOnClickListener(signInListener);
        } else {
            btnSign.setOnClickListener(signUpListener);
        }

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Acts only on the toolbar home item: logs the tap, calls the activity's onBackPressed and
     * returns true. Any other item returns false, so other handlers can take it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Analytics.with(getContext()).track("Tapped Back Arrow from Cash Services", new Properties().putValue("category", "Navigation"));
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Stops the background's sensor updates while the fragment is paused. onResume registers them
     * again, so the two calls stay paired.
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
     * Both the analytics event and the sign-up navigation sit inside the BaseActivity check, so
     * with any other context a tap does nothing.
     */
    private View.OnClickListener signUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() instanceof BaseActivity) {
                Analytics.with(getContext()).track("Tapped Sign Up Bot from Cash Services", new Properties().putValue("category", "Navigation"));

                ((BaseActivity) getContext()).navigateToSignUp();
            }
        }
    };


    /**
     * Tracks the tap before the BaseActivity check, so the event is recorded even when no
     * navigation to the start screen follows.
     */
    private View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.with(getContext()).track("Tapped Sign In Bot from Cash Services", new Properties().putValue("category", "Navigation"));

            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).navigateToStartScreen();
            }
        }
    };


}
