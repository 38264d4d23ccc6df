/*
 * Shows the account-not-found screen. When the view is created it inflates the layout, wires the
 * retrieve and create-new buttons, and records a screen event and a funnel-start event with
 * Segment Analytics. The host activity supplies navigation, as a SignupView for retrieval and as a
 * BaseActivity for sign-up. The parallax background listens to sensors only between onResume and
 * onPause.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.BaseActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.SignupView;
import ie.valdenia.moneysdk.MoneySdk;

/**
 * Screen shown when no account is found. Retrieve moves on through listener.showRetrieveAccount, and
 * create-new leaves for sign-up.
 */
public class AccountNotFoundFragment extends BaseFragment {
    /**
     * Set in onAttach only when the host implements SignupView; otherwise it stays null.
     */
    private SignupView listener;
    /**
     * Assigned in onCreateView, which runs before onResume and onPause use it.
     */
    private ParallaxImageView background;

    public static AccountNotFoundFragment newInstance() {
        AccountNotFoundFragment fragment = new AccountNotFoundFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SignupView)
            listener = (SignupView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_no_user_acc_found, container, false);

        background = view.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        view.findViewById(R.id.btn_retrieve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("Sign In Funnel - 01 – Started account retrieval", new Properties().putValue("category", "Sign In"));

                listener.showRetrieveAccount();
            }
        });

        view.findViewById(R.id.btn_create_new_acc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("Sign In Funnel - 09 – Exited to account creation", new Properties().putValue("category", "Sign In"));

                // A host that is not a BaseActivity gets only the analytics event from this
                // button, with no navigation.
                if (getContext() instanceof BaseActivity)
                    ((BaseActivity) getContext()).navigateToSignUp();
            }
        });


        // UserType is NewUser or ReturningUser depending on AppUtils.isFirstLaunch. Both events
        // here fire each time the view is created, so they repeat if the view is rebuilt.
        Analytics.with(getContext()).screen("Admin", "Sign In Funnel 01 – Account not found",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser")
        );

        Analytics.with(getContext()).track("Sign In Funnel - 00 –- Started process", new Properties().putValue("category", "Sign In"));


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerSensorManager in onResume, so the tilt sensor is not read while the
        // screen is paused.
        background.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        background.registerSensorManager();
    }
}
