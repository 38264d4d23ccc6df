/*
 * Tells the user that an account already exists for the entered number and offers two ways on. The
 * login button starts LoginActivityV2 with the country code and mobile number as extras. The other
 * button asks the RegistrationView host for manual phone entry. onCreateView reads the arguments
 * into fields and finds messageView, and onViewCreated, which runs afterwards, formats the message
 * from them. The parallax background listens to sensors only between onResume and onPause, and
 * analytics records a screen and an event each time the view is created.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.LoginActivityV2;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.MoneySdk;

import java.util.Locale;

public class SignUpAccountExistsFragment extends BaseFragment {

  // View elements
  private TextView messageView;
  /**
   * Assigned in onCreateView and used by onPause and onResume to stop and start sensor input.
   */
  private ParallaxImageView parallaxBackground;

  // Arguments passed to the factory method
  private String countryCode;
  /**
   * These are kept in the arguments and read back into the fields when the view is created.
   */
  private String mobile;

  /**
   * Set in onAttach only when the context implements RegistrationView; the manual-entry button
   * calls it without a null check.
   */
  private RegistrationView host = null;

  /**
   * Factory method to initialise the sign up fragment
   */
  public static SignUpAccountExistsFragment newInstance(String countryCode, String mobile) {
    SignUpAccountExistsFragment f = new SignUpAccountExistsFragment();

    Bundle args = new Bundle();
    args.putString("countryCode", countryCode);
    args.putString("mobile", mobile);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (context instanceof RegistrationView) {
      this.host = (RegistrationView) context;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.fragment_sign_up_acc_exist_ok, container, false);

    if (getArguments() != null) {
      // Values are read again on every view creation, so the fields always match the current
      // arguments.
      countryCode = getArguments().getString("countryCode");
      mobile = getArguments().getString("mobile");
    }

    messageView = v.findViewById(R.id.txt_acc_already_exists_msg);

    v.findViewById(R.id.btn_enter_password_to_login).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View e) {
        Analytics.with(getContext())
            .track("Tapped to login", new Properties()
                .putValue("category", "Sign Up"));

        // The same extra keys as the arguments are used, carrying the number straight into the
        // login screen.
        Intent intent = new Intent(getContext(), LoginActivityV2.class);
        intent.putExtra("countryCode", countryCode);
        intent.putExtra("mobile", mobile);
        startActivity(intent);
      }
    });

    v.findViewById(R.id.btn_enter_ph_manually)
        .setOnClickListener(new ThrottledClickListener() {
          @Override
          public void onThrottledClick(View e) {
            host.showManualPhoneEntry(false);
          }
        });

    // Get reference to parallax background view
    parallaxBackground = v.findViewById(R.id.background);
    // Parallax intensity is fixed at 1.1 on each view creation.
    parallaxBackground.setParallaxIntensity(1.1f);

    Analytics.with(getContext())
        .screen("Admin",
            "Sign Up Funnel 09 \u2013 Account exists on this device", new Properties()
                .putValue("Language", MoneySdk.getLanguage2())
                .putValue("UserType",
                    AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

    Analytics.with(getContext())
        .track("SignUp09 Account exists on this device", new Properties()
            .putValue("category", "Sign Up"));

    return v;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregistering on pause stops sensor callbacks while the screen is hidden; onResume registers
    // again.
    parallaxBackground.unregisterSensorManager();
  }

  @Override
  public void onResume() {
    super.onResume();
    parallaxBackground.registerSensorManager();
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    // For language "my", the formatted string goes through mm.technomation.mmtext.MyanmarFontConverter.convert before
    // HTML parsing.
    if (MoneySdk.getLanguage2().equals("my")) {
      // Country code and mobile fill the string's two format arguments in that order, and
      // Html.fromHtml then turns its markup into styled text.
      messageView.setText(Html.fromHtml(mm.technomation.mmtext.MyanmarFontConverter.convert(String.format(Locale.ENGLISH,
          getString(R.string.sign_up_acc_already_exists_ok), countryCode, mobile), 0, true, true)));
    } else {
      messageView.setText(Html.fromHtml(String.format(Locale.ENGLISH,
          getString(R.string.sign_up_acc_already_exists_ok), countryCode, mobile)));
    }
  }
}
