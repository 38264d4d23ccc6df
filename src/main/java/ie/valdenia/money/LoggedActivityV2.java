/*
 * Hosts the sign-in flow as a series of fragments in logged_container and serves as their
 * SignupView, holding the country code, mobile number and password they read and write. onCreate
 * seeds the number from the Session. On a fresh start it then shows the password fragment; on
 * recreation it restores the number saved by onSaveInstanceState. The fragments move the flow on
 * by calling the show methods, each of which replaces the container's current fragment, and only
 * the password entry appears without slide animations.
 */
package ie.valdenia.money;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.ActivationCodeFragment2;
import ie.valdenia.money.fragments.AccountLockedFragment;
import ie.valdenia.money.fragments.ManualPhoneEntryFragment;
import ie.valdenia.money.fragments.PasswordFragment2;
import ie.valdenia.money.fragments.RetrieveAccountFragment;
import ie.valdenia.money.fragments.SingleNumberFragment;
import ie.valdenia.money.fragments.TwoDetectedNumbersFragment;
import ie.valdenia.money.model.FullName;
import ie.valdenia.money.support.SignupView;
import ie.valdenia.moneysdk.Session;

import java.util.List;

public class LoggedActivityV2 extends BaseActivity implements SignupView {
    /**
     * Returned by getCountryCode. onCreate seeds it from Session and setCountryCode overwrites it.
     */
    private String countryCode;
    /**
     * Returned by getMobile. onCreate seeds it from Session and setMobile overwrites it.
     */
    private String mobileNumber;
    /**
     * Returned by getPassword and set only by setPassword, so it stays null until setPassword is
     * called.
     */
    private String password;

    @Override
    public String getCountryCode() {
        return this.countryCode;
    }

    @Override
    public String getMobile() {
        return this.mobileNumber;
    }

    /**
     * Read from the Session on each call; this activity keeps no name of its own.
     */
    @Override
    public String getName() {
        return Session.getInstance().getUserName();
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public void showActivationCode() {
        // The new fragment slides in from the right and the old one out to the left. The pop pair
        // applies only when a back stack is popped, and no show method here adds one, so each
        // replace discards the previous fragment.
        ActivationCodeFragment2 fragment = ActivationCodeFragment2.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter_from_right,  // enter
                R.anim.exit_to_left,  // exit
                R.anim.enter_from_left,   // popEnter
                R.anim.exit_to_right  // popExit
        );
        transaction.replace(R.id.logged_container, fragment);
        transaction.commit();
    }

    @Override
    public void showAccountLocked() {
        // Same transaction shape as showActivationCode, carrying the locked-account fragment.
        AccountLockedFragment fragment = AccountLockedFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter_from_right,  // enter
                R.anim.exit_to_left,  // exit
                R.anim.enter_from_left,   // popEnter
                R.anim.exit_to_right  // popExit
        );
        transaction.replace(R.id.logged_container, fragment);
        transaction.commit();
    }

    @Override
    public void showRetrieveAccount() {
        // Same transaction shape as showActivationCode, carrying the retrieve-account fragment.
        RetrieveAccountFragment fragment = RetrieveAccountFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter_from_right,  // enter
                R.anim.exit_to_left,  // exit
                R.anim.enter_from_left,   // popEnter
                R.anim.exit_to_right  // popExit
        );
        transaction.replace(R.id.logged_container, fragment);
        transaction.commit();
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setMobile(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void showManualPhoneEntry(boolean enabled) {
        // The enabled flag is passed unchanged to the fragment's factory.
        ManualPhoneEntryFragment fragment = ManualPhoneEntryFragment.newInstance(enabled);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter_from_right,  // enter
                R.anim.exit_to_left,  // exit
                R.anim.enter_from_left,   // popEnter
                R.anim.exit_to_right  // popExit
        );
        transaction.replace(R.id.logged_container, fragment);
        transaction.commit();
    }

    @Override
    public void showPasswordEntry(boolean withUsername) {
        // With no custom animations, this fragment appears without a slide, including the first
        // time onCreate shows it.
        PasswordFragment2 fragment = PasswordFragment2.newInstance(withUsername);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.logged_container, fragment);
        transaction.commit();
    }

    @Override
    public void showTwoNumbers(List<FullName> countries) {
        // The list goes to the fragment factory as given; its size is not checked here.
        TwoDetectedNumbersFragment fragment = TwoDetectedNumbersFragment.newInstance(countries);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter_from_right,  // enter
                R.anim.exit_to_left,  // exit
                R.anim.enter_from_left,   // popEnter
                R.anim.exit_to_right  // popExit
        );
        transaction.replace(R.id.logged_container, fragment);
        transaction.commit();    }

    @Override
    public void showSingleNumber(FullName contact) {
        // The single contact goes to the fragment factory as given, with the same slide animations
        // as the other steps.
        SingleNumberFragment fragment = SingleNumberFragment.newInstance(contact);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter_from_right,  // enter
                R.anim.exit_to_left,  // exit
                R.anim.enter_from_left,   // popEnter
                R.anim.exit_to_right  // popExit
        );
        transaction.replace(R.id.logged_container, fragment);
        transaction.commit();    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged_v2);
        // Keeps the soft keyboard hidden when the window gains focus, including for the first
        // fragment.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Seeded before any fragment is shown, so getCountryCode and getMobile return the Session
        // values from the start.
        countryCode = Session.getInstance().getCountryCode();
        mobileNumber = Session.getInstance().getMobileNumber();

        // This runs only on the first onCreate; on recreation the restored fragment is kept, with
        // the number chosen before.
        if (savedInstanceState == null) {
            showPasswordEntry(true);
        } else {
            // Saved values overwrite the Session seed, so a number chosen in an earlier fragment
            // survives recreation. The password is not saved and stays null until setPassword is
            // called again.
            setCountryCode(savedInstanceState.getString("countryCode"));
            setMobile(savedInstanceState.getString("mobileNumber"));
        }

        boolean expiredLink = getIntent().getBooleanExtra("expiredLink", false);
        if (expiredLink) {
            // Only the expiredLink extra is checked here, and it shows as a snackbar rather than
            // inline text.
            showErrorSnackbar(getString(R.string.forgot_password_expired_link));
        }

        boolean tappedNotification = getIntent().getBooleanExtra("tappedNotification", false);
        if (tappedNotification) {
            // Sends this named in-app messaging event when the activity was opened by tapping a
            // push notification.
            FirebaseInAppMessaging.getInstance().triggerEvent("tapped_push_notification");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the number is saved, under the same keys onCreate reads back.
        outState.putString("countryCode", countryCode);
        outState.putString("mobileNumber", mobileNumber);
    }
}
