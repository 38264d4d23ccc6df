/*
 * Shows the locked-account step of sign-in and offers two ways out: a button that opens the phone
 * dialer on the support number, and a button that asks the hosting activity to switch to manual
 * phone entry. The host is reached only through the SignupView captured in onAttach. onCreateView
 * wires both buttons, sets up the parallax background, and reports a screen view and a lockout
 * event to Analytics. onResume and onPause then start and stop the background's sensor listening.
 */
package ie.valdenia.money.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.SignupView;
import ie.valdenia.moneysdk.MoneySdk;

/**
 * The fragment that notifies who to get help.
 */

public class AccountLockedFragment extends BaseFragment {

    /**
     * Null unless the host activity implements SignupView; the manual-entry button calls it
     * directly, so that button needs such a host.
     */
    private SignupView listener;
    /**
     * Assigned in onCreateView and used afterwards only by the onResume/onPause sensor pair.
     */
    private ParallaxImageView background;

    public static AccountLockedFragment newInstance() {
        return new AccountLockedFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SignupView)
            listener = (SignupView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_account_locked, container, false);

        // ACTION_DIAL with a tel: URI only opens the dialer with the number filled in; the user
        // still has to place the call.
        view.findViewById(R.id.btn_contact_ongo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("Sign In Funnel - 04 – Requested password help (attempt 3)",
                        new Properties().putValue("category", "Sign In"));

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                // startActivity throws ActivityNotFoundException when no app can handle dialing;
                // catching it means the tap prints a stack trace instead of crashing.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.btn_enter_code_manually).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("Sign In Funnel - 09 – Exited to different number",
                        new Properties().putValue("category", "Sign In"));

                // The false flag is passed straight through; its effect is decided by the
                // SignupView implementation.
                listener.showManualPhoneEntry(false);
            }
        });

        background = (ParallaxImageView) view.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        // UserType is "NewUser" when AppUtils.isFirstLaunch is true and "ReturningUser" otherwise;
        // this screen event and the track call below fire on every view creation, so a recreated
        // view reports them again.
        Analytics.with(getContext()).screen("Admin", "Sign In Funnel 04 – Account locked",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

        Analytics.with(getContext()).track("Sign In Funnel - 09 – Locked out of account",
                new Properties().putValue("category", "Sign In"));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with background.registerSensorManager() in onResume; background is assigned in onCreateView, so both
        // calls rely on the view having been created first.
        background.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        background.registerSensorManager();
    }

}
