/*
 * Shows a help screen with three actions: dial the support number, open a messaging link from
 * resources, and open the app's store page. It logs a screen view and each tap to analytics and
 * handles the toolbar Up button by going back. It also enlarges the word "ongo" in the three
 * button labels and runs a parallax background only between onResume and onPause.
 */
package ie.valdenia.money.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.moneysdk.MoneySdk;

public class HelpFragment extends BaseFragment {

    private ParallaxImageView parallaxView;

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // UserType is NewUser when the loginCount stored in the "money.general" preferences is 0
        // or absent, and ReturningUser otherwise.
        Analytics.with(getContext()).screen(
                "Action", "Help Unsigned",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", (getContext().getSharedPreferences("money.general", 0).getInt("loginCount", 0) == 0) ? "NewUser" : "ReturningUser")
        );

        View mainView = inflater.inflate(R.layout.fragment_get_help, container, false);

        parallaxView = (ParallaxImageView) mainView.findViewById(R.id.background);
        parallaxView.setParallaxIntensity(1.1f);

        mainView.findViewById(R.id.btnCallOngo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View returnButton) {
                Analytics.with(getContext()).track("Called Helpline",
                        new Properties().putValue("category", "Support"));

                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call. If no app handles it, the exception is printed and nothing else happens.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        mainView.findViewById(R.id.btnSendMsg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View returnButton) {
                try {
                    Analytics.with(getContext()).track("Started Sending Message",
                            new Properties().putValue("category", "Support"));

                    // The target URI comes from a string resource; if no app can open it, the
                    // exception is only printed.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_message_ongo))));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        mainView.findViewById(R.id.btnRateReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View returnButton) {

                Analytics.with(getContext()).track("Started Reviewing Ongo",
                        new Properties().putValue("category", "Support"));

                // Tries the market scheme first and falls back to the web store address when no
                // app handles it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "ie.valdenia.money.consumer")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "ie.valdenia.money.consumer")));
                }
            }
        });

        // Needed so that the host calls onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);
        return mainView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                Analytics.with(getContext()).track("Tapped Back Arrow from Help",
                        new Properties().putValue("category", "Navigation"));

                getActivity().onBackPressed();

                return true;

        }
        // Returning false for any other item leaves it to other handlers.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sensor listening stops when the screen leaves the foreground and starts again in
        // onResume.
        parallaxView.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        parallaxView.registerSensorManager();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The three labels get their "ongo" text enlarged by 1.4 for the language code "my" and by
        // 1.3 for every other language.
        boolean isBurmese = MoneySdk.getLanguage2().equals("my");

        TextView callOngoBtn = (TextView) view.findViewById(R.id.txt_call_ongo);
        TextView sendMsgBtn = (TextView) view.findViewById(R.id.txt_send_msg_ongo);
        TextView rateReviewBtn = (TextView) view.findViewById(R.id.txt_rate_review_ongo);
        AppUtils.highlightText(callOngoBtn, "ongo", isBurmese ? 1.4f : 1.3f);
        AppUtils.highlightText(sendMsgBtn, "ongo", isBurmese ? 1.4f : 1.3f);
        AppUtils.highlightText(rateReviewBtn, "ongo", isBurmese ? 1.4f : 1.3f);
    }
}
