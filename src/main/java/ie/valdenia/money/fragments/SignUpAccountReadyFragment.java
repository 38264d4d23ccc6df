/*
 * Shows the last sign-up screen, greeting the new user by last name from the RegistrationView
 * host. Its button logs an analytics event and starts HomeActivity in a fresh task. A screen and a
 * finish event are recorded each time the view is created. The parallax background follows the
 * same register-on-resume, unregister-on-pause pairing as the other sign-up screens.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.moneysdk.MoneySdk;

public class SignUpAccountReadyFragment extends BaseFragment {

  // View elements
  private ParallaxImageView parallaxBackground;

  /**
   * Set in onAttach only for RegistrationView contexts; onCreateView calls it without a check.
   */
  private RegistrationView host = null;

  /**
   * Factory method to initialise the sign up fragment
   */
  public static SignUpAccountReadyFragment newInstance() {
    // No arguments are set; all content comes from the host activity.
    SignUpAccountReadyFragment f = new SignUpAccountReadyFragment();

    return f;
  }

  private void goToHome() {
    Analytics.with(getContext())
        .track("Tapped to exit sign up after completion", new Properties()
            .putValue("category", "Sign Up"));

    Intent i = new Intent(getContext(), HomeActivity.class);
    // NEW_TASK with CLEAR_TASK removes the existing task, so Back from home cannot return to the
    // sign-up screens.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(i);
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
    final View v = inflater.inflate(R.layout.fragment_sign_up_account_ready, container, false);

    TextView txtAlmostThere = v.findViewById(R.id.txt_almost_there);
    Button btnGoToHome = v.findViewById(R.id.btn_go_to_home);

    String btnGoToHomeText = getString(R.string.sign_up_find_closest_agent);
    String btnGoToAuthenticateText = getString(R.string.sign_up_proceed_to_ongo_menu);

    // Needs the host and its new user account to be available when the view is created; the last
    // name fills the placeholder in the ready message.
    txtAlmostThere.setText(String.format(getString(R.string.sign_up_ongo_acc_ready),
        host.getNewUserAccount().getLastName()));

    if (MoneySdk.getLanguage2().equals("my")) {
      // For language "my" the greeting view is converted in place, and the button label is
      // replaced by its converted text.
      mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), txtAlmostThere, 0, true, true);
      mm.technomation.mmtext.MyanmarFontConverter.convert(btnGoToHomeText, 0, true, true);
      btnGoToAuthenticateText = mm.technomation.mmtext.MyanmarFontConverter.convert(btnGoToAuthenticateText,
          0, true, true);
    }

    // The button shows the sign_up_proceed_to_ongo_menu text, converted when the language is "my".
    btnGoToHome.setText(btnGoToAuthenticateText);
    btnGoToHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View e) {
        goToHome();
      }
    });

    // Get reference to parallax background view
    parallaxBackground = v.findViewById(R.id.background);
    parallaxBackground.setParallaxIntensity(1.1f);

    Analytics.with(getContext())
        .screen("Admin",
            "Sign Up Funnel 09 \u2013 Account created", new Properties()
                .putValue("Language", MoneySdk.getLanguage2())
                .putValue("UserType",
                    AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"));

    Analytics.with(getContext())
        .track("SignUp09 Finished sign up", new Properties()
            .putValue("category", "Sign Up"));

    return v;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Sensor listening stops while paused and resumes in onResume, so the background only moves
    // while visible.
    parallaxBackground.unregisterSensorManager();
  }

  @Override
  public void onResume() {
    super.onResume();
    parallaxBackground.registerSensorManager();
  }
}
