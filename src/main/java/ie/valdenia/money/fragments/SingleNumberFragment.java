/*
 * Shows the single value found for the user and lets them confirm it to continue to password
 * entry, or switch to typing a number by hand. newInstance packs the value's three parts into the
 * fragment arguments, and onCreateView reads them back to fill the title and message. The confirm
 * button writes the first and second parts to the hosting SignupView before asking it for the next
 * step. The parallax background listens to sensors only between onResume and onPause.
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
import ie.valdenia.money.model.FullName;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.SignupView;
import ie.valdenia.moneysdk.MoneySdk;
import mm.technomation.mmtext.MyanmarFontConverter;

/**
 * The fragment that shows the one detected number and lets the user confirm it or enter one manually.
 */

public class SingleNumberFragment extends BaseFragment {

    /**
     * Null unless the host implements SignupView; both button handlers call into it without a
     * check, so the fragment needs such a host.
     */
    private SignupView listener = null;
    private ParallaxImageView background;

    /**
     * phoneInfo's values are copied into the arguments without a null check, so it must not be
     * null.
     */
    public static SingleNumberFragment newInstance(FullName phoneInfo) {
        // Values go into the arguments Bundle rather than fields because Android keeps fragment
        // arguments when it recreates the fragment.
        SingleNumberFragment fragment = new SingleNumberFragment();
        Bundle args = new Bundle();
        args.putString("first", phoneInfo.getFirst());
        args.putString("second", phoneInfo.getSecond());
        args.putString("fullName", phoneInfo.getFullName());
        fragment.setArguments(args);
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
        View view = inflater.inflate(R.layout.fragment_login_found_one_sim, container, false);

        TextView title = (TextView) view.findViewById(R.id.txt_phone_num_title);
        TextView foundOneSimText = (TextView) view.findViewById(R.id.txt_ph_num_found);

        // Read back under the same keys newInstance wrote; getArguments is non-null only for
        // instances built through newInstance.
        final String first = getArguments().getString("first");
        final String second = getArguments().getString("second");
        final String name = getArguments().getString("fullName");

        view.findViewById(R.id.btnContinuePh1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("Sign In Funnel - 03 – Confirmed detected number",
                        new Properties().putValue("category", "Sign In"));

                // Confirming passes the first and second values to the listener, then shows the
                // PIN step.
                listener.setCountryCode(first);
                listener.setMobile(second);
                listener.showPasswordEntry(false);
            }
        });

        // Leaving for manual entry does not touch the listener's country code or mobile; it only
        // logs the tap and switches the step.
        view.findViewById(R.id.btnEnterManually).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.with(getContext()).track("Tapped to enter number manually",
                        new Properties()
                                .putValue("category", "Sign In")
                );

                listener.showManualPhoneEntry(false);
            }
        });

        // The fullName value is used twice: as the title text as-is, and formatted into the
        // sign_up_found_one_sim message.
        title.setText(name);
        foundOneSimText.setText(String.format(getString(R.string.sign_up_found_one_sim), name));

        // Only the message text goes through MyanmarFontConverter when the language code is "my";
        // the title is left as set.
        if (MoneySdk.getLanguage2().equals("my")) {
            MyanmarFontConverter.applyToView(getContext(), foundOneSimText, 0, true, true);
        }

        background = (ParallaxImageView) view.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        // Both the screen view and the detection event below fire on every view creation, so
        // returning to a recreated view reports them again.
        Analytics.with(getContext()).screen("Admin", "Sign In Funnel 03 – Confirm detected number",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

        Analytics.with(getContext()).track("Sign In Funnel - 03 -– Detected one number",
                new Properties().putValue("category", "Sign In"));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with background.registerSensorManager() in onResume; background is assigned in onCreateView, so both
        // calls rely on the view existing.
        background.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterSensorManager in onPause, which keeps sensor listening limited to
        // the resumed state.
        background.registerSensorManager();
    }

}
