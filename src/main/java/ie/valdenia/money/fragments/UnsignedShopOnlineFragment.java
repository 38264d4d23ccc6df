/*
 * Shows a shop-online screen whose single button leads either to the start screen or to sign-up.
 * onAttach stores the host as BillHostCallbacks. onCreateView then logs a screen event with
 * language and user type, inflates the layout, and wires the button from the host's login state
 * and the "loginCount" preference. The parallax background's sensors run only between onResume and
 * onPause, and the home item logs a tap before the activity's back handling.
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

public class UnsignedShopOnlineFragment extends BaseFragment {
    private ParallaxImageView backgroundView;
    /**
     * Stays null when the host does not implement BillHostCallbacks. onCreateView calls isLoggedIn
     * on it without checking, so the host must implement the interface.
     */
    private BillHostCallbacks sessionProvider;

    public UnsignedShopOnlineFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with no arguments. Everything the screen uses is read when its view is
     * created.
     */
    public static UnsignedShopOnlineFragment newInstance() {
        return new UnsignedShopOnlineFragment();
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
        // Worked case: "loginCount" 0 or absent gives "NewUser", and 5 gives "ReturningUser".
        // isLoggedIn is not consulted, so this can differ from the branch chosen for the button.
        Properties props = new Properties().putValue("Language", MoneySdk.getLanguage2()).putValue("UserType", getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE).getInt("loginCount", 0) == 0 ? "NewUser" : "ReturningUser");
        Analytics.with(getContext()).screen("Action", "Shop Online Unsigned", props);

        View view = inflater.inflate(R.layout.fragment_unsigned_shop_online, container, false);
        backgroundView = (ParallaxImageView) view.findViewById(R.id.background);
        backgroundView.setParallaxIntensity(1.1f);
        Button btnSign = (Button) view.findViewById(R.id.btnSign);
        // Used only when the sign-in branch is taken. The sign-up branch leaves the layout's
        // button text unchanged.
        String returnShopOnline = getString(R.string.preview_home_return_shop_online_btn_text);

        // For "my" the label goes through MyanmarFontConverter.convert. The default string is used otherwise.
        if (MoneySdk.getLanguage2().equals("my")) {
            returnShopOnline = MyanmarFontConverter.convert(getString(R.string.preview_home_return_shop_online_btn_text), 0, true, true);
        }
        // Same "money.general" store already read for the analytics property.
        SharedPreferences general = getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE);

        // Returning users are offered sign-in, new users sign-up
        if (sessionProvider.isLoggedIn() || general.getInt("loginCount", 0) > 0) {
            btnSign.setText(returnShopOnline);
            btnSign.setOnClickListener(signInListener);
        } else {
            btnSign.setOnClickListener(signUpListener);
        }

        // Lets the home item be delivered to onOptionsItemSelected.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Only the home item is handled: it is tracked, onBackPressed is called, and true is returned.
     * Other items get false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Analytics.with(getContext()).track("Tapped Back Arrow from Shop Online", new Properties().putValue("category", "Navigation"));
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Unregisters the background's sensors while paused. onResume registers them again.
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
     * Logging and sign-up navigation both need a BaseActivity context. A tap from any other host
     * does nothing.
     */
    private View.OnClickListener signUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() instanceof BaseActivity) {
                Analytics.with(getContext()).track("Tapped Sign Up Bot from Shop Online", new Properties().putValue("category", "Navigation"));

                ((BaseActivity) getContext()).navigateToSignUp();
            }
        }
    };


    /**
     * The sign-in event is tracked unconditionally. Navigation to the start screen depends on the
     * BaseActivity check that follows.
     */
    private View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.with(getContext()).track("Tapped Sign In Bot from Shop Online", new Properties().putValue("category", "Navigation"));


            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).navigateToStartScreen();
            }
        }
    };


}
