/*
 * Shows signed-out users a preview of bill payment with one call-to-action button. If the host
 * reports an account, or the saved login count in the "money.general" preferences is above 0, the
 * button is relabelled and leads to sign-in; otherwise it keeps its layout label and leads to
 * sign-up. Opening the view logs an analytics screen that marks the user as new or returning from
 * the same login count. The parallax background follows the device sensors only between onResume
 * and onPause.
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

public class PayBillsFragment extends BaseFragment {

    /**
     * Set in onAttach only when the context implements BillHostCallbacks; onCreateView calls
     * host.hasAccount(), so the hosting activity must implement it.
     */
    private BillHostCallbacks host;
    private ParallaxImageView backgroundImage;

    public static PayBillsFragment newInstance() {
        return new PayBillsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BillHostCallbacks) {
            host = (BillHostCallbacks) context;
        }
    }

    private View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Tracked before the type check, so the event is logged even when the context is not a
            // BaseActivity and no navigation follows.
            Analytics.with(getContext()).track("Tapped Sign In Bot from Pay Bills",
                    new Properties().putValue("category", "Navigation"));

            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).navigateToStartScreen();
            }
        }
    };

    private View.OnClickListener signUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Here the event is logged only inside the check, so a context that is not a
            // BaseActivity neither navigates nor tracks.
            if (getContext() instanceof BaseActivity) {

                Analytics.with(getContext()).track("Tapped Sign Up Bot from Pay Bills",
                        new Properties().putValue("category", "Navigation"));

                ((BaseActivity) getContext()).navigateToSignUp();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // UserType is NewUser only for a login count of 0, which is also the default when the key
        // is missing, and ReturningUser for any larger count.
        Analytics.with(getContext()).screen("Action", "Pay Bills Unsigned", new Properties()
                .putValue("Language", MoneySdk.getLanguage2())
                .putValue("UserType", getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE).getInt("loginCount", 0) == 0 ?
                        "NewUser" : "ReturningUser"));


        View view = inflater.inflate(R.layout.fragment_unsigned_bill_payment, container, false);

        backgroundImage = view.findViewById(R.id.background);
        backgroundImage.setParallaxIntensity(1.1f);

        Button signInBtn = view.findViewById(R.id.btnSign);

        String loginText = getString(R.string.preview_home_return_pay_bill_btn_text);

        // For language "my", the label is passed through MyanmarFontConverter.convert. Other languages use the string as
        // is.
        if (MoneySdk.getLanguage2().equals("my")) {
            loginText = MyanmarFontConverter.convert(getString(R.string.preview_home_return_pay_bill_btn_text),
                    0, true, true);
        }

        SharedPreferences prefs = getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE);

        View.OnClickListener clickListener;
        // Example: with no account and a login count of 0, sign-up is chosen and the label stays
        // as in the layout; a login count of 2 chooses sign-in with loginText even without an
        // account.
        if (host.hasAccount() || prefs.getInt("loginCount", 0) > 0) {
            signInBtn.setText(loginText);
            clickListener = signInListener;
        } else {
            clickListener = signUpListener;
        }

        signInBtn.setOnClickListener(clickListener);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                Analytics.with(getContext()).track("Tapped Back Arrow from Pay Bills",
                        new Properties().putValue("category", "Navigation"));

                getActivity().onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so sensor updates stop while the screen is not in the foreground.
        backgroundImage.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundImage.registerSensorManager();
    }
}
