/*
 * Shows two detected numbers side by side and lets the user continue with either. newInstance
 * keeps the list in a field and copies both numbers' parts into the arguments. onCreateView uses
 * the field when it is set and otherwise rebuilds the list from those arguments. Each button's
 * label is built from its number's two parts and converted with MyanmarFontConverter when the
 * language code is "my"; its click passes those parts to the SignupView host.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.model.FullName;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.SignupView;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.MoneySdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick one of two detected numbers. Each button hands that number's two parts to the
 * host, then shows the PIN step.
 */
public class TwoDetectedNumbersFragment extends BaseFragment {
    /**
     * Null after the system rebuilds the fragment, since only newInstance sets it; onCreateView
     * then fills it from the arguments.
     */
    private List<FullName> phoneNumbers;
    private ParallaxImageView background;
    private SignupView listener = null;

    /**
     * values needs at least two entries, as get(1) throws otherwise; any entries past the second
     * are ignored.
     */
    public static TwoDetectedNumbersFragment newInstance(List<FullName> values) {
        TwoDetectedNumbersFragment fragment = new TwoDetectedNumbersFragment();
        fragment.phoneNumbers = values;
        // The first two numbers also go in the arguments, so a rebuilt fragment shows them again.
        Bundle args = new Bundle();
        // Index 0 of each array belongs to the first number and index 1 to the second, so the two
        // arrays must be read at the same index.
        args.putStringArray("first", new String[] { values.get(0).getFirst(), values.get(1).getFirst() });
        args.putStringArray("second", new String[] { values.get(0).getSecond(), values.get(1).getSecond() });
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof SignupView)
            listener = (SignupView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_login_found_two_sims, container, false);

        // Rebuilds in the stored order, so sim1 stays the first number and keeps the first button
        // after recreation.
        if (phoneNumbers == null) {
            phoneNumbers = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                FullName number = new FullName();
                number.setFirst(getArguments().getStringArray("first")[i]);
                number.setSecond(getArguments().getStringArray("second")[i]);
                phoneNumbers.add(number);
            }
        }
        // final so the click listeners below can capture them.
        final FullName sim1 = phoneNumbers.get(0);
        final FullName sim2 = phoneNumbers.get(1);

        TextView sim1_number = view.findViewById(R.id.txt_sim1_number);
        TextView sim2_number = view.findViewById(R.id.txt_sim2_number);

        sim1_number.setText(sim1.getFullName());
        sim2_number.setText(sim2.getFullName());

        Button btnSim1 = view.findViewById(R.id.btn_continue_ph_1);
        Button btnSim2 = view.findViewById(R.id.btn_continue_ph_2);

        // The format string takes the first part, then the second; Locale.ENGLISH keeps
        // locale-sensitive formatting independent of the device language.
        String sim_cont_txt_a = String.format(Locale.ENGLISH, getString(R.string.sign_up_continue_number), sim1.getFirst(), sim1.getSecond());
        String sim_cont_txt_b = String.format(Locale.ENGLISH, getString(R.string.sign_up_continue_number), sim2.getFirst(), sim2.getSecond());

        // If the language is Burmese, convert both buttons
        if (MoneySdk.getLanguage2().equals("my"))
        {
            // Only the button labels are converted; the number text views set above keep the
            // getFullName text as it is.
            sim_cont_txt_a = mm.technomation.mmtext.MyanmarFontConverter.convert(sim_cont_txt_a, 0, true, true);
            sim_cont_txt_b = mm.technomation.mmtext.MyanmarFontConverter.convert(sim_cont_txt_b, 0, true, true);
        }

        btnSim1.setText(sim_cont_txt_a);
        btnSim2.setText(sim_cont_txt_b);

        btnSim1.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v)
            {
                // Each button passes only its own captured number, so the two listeners differ
                // only in which FullName and which event they use.
                Analytics.with(getContext()).track("Sign In Funnel - 03 – Confirmed 1st detected number",
                        new Properties().putValue("category", "Sign In"));

                listener.setCountryCode(sim1.getFirst());
                listener.setMobile(sim1.getSecond());
                listener.showPasswordEntry(false);
            }
        });

        btnSim2.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.with(getContext()).track("Sign In Funnel - 03 – Confirmed 2nd detected number",
                        new Properties().putValue("category", "Sign In"));

                listener.setCountryCode(sim2.getFirst());
                listener.setMobile(sim2.getSecond());
                listener.showPasswordEntry(false);
            }
        });

        background = view.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        Analytics.with(getContext()).screen("Admin", "Sign In Funnel 03 – Choose btwn 2 detected numbers",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser")
        );

        // Both events fire each time the view is created, so a rebuilt view logs them again.
        Analytics.with(getContext()).track("Sign In Funnel - 03 -– Detected two numbers",
                new Properties().putValue("category", "Sign In"));

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so the parallax sensor is off while the screen
        // is paused.
        background.unregisterSensorManager();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        background.registerSensorManager();
    }
}
