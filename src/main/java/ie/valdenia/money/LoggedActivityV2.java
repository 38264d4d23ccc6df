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

/**
 * Implements SignupView, but most of its methods either show a fragment in logged_container or
 * store a string. The getters return whatever the matching setters last stored.
 */
public class LoggedActivityV2 extends BaseActivity implements SignupView {
    /**
     * Returned by getEmail. onCreate seeds it from Session and showMessage overwrites it.
     */
    private String countryCode;
    /**
     * Returned by getPhone. onCreate seeds it from Session and setHint overwrites it.
     */
    private String mobileNumber;
    /**
     * Returned by getAddress and set only by setSubtitle, so it stays null until setSubtitle is
     * called.
     */
    private String email;

    @Override
    public String getEmail() {
        return this.countryCode;
    }

    @Override
    public String getPhone() {
        return this.mobileNumber;
    }

    @Override
    public String getName() {
        return Session.getInstance().getUserName();
    }

    @Override
    public String getAddress() {
        return this.email;
    }

    @Override
    public void finishView() {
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
    public void showLocationServicesDialog() {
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
    public void showProgress() {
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
    public void setSubtitle(String subtitle) {
        this.email = subtitle;
    }

    @Override
    public void setHint(String hint) {
        this.mobileNumber = hint;
    }

    @Override
    public void showMessage(String message) {
        this.countryCode = message;
    }

    @Override
    public void setButtonEnabled(boolean enabled) {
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
    public void setLoading(boolean loading) {
        // Unlike the other fragment methods, no animations are set here, so the password fragment
        // appears without the slide transition.
        PasswordFragment2 fragment = PasswordFragment2.newInstance(loading);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.logged_container, fragment);
        transaction.commit();
    }

    @Override
    public void showCountries(List<FullName> countries) {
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
    public void showContact(FullName contact) {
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
        // The keyboard stays hidden when the screen opens, even if a fragment's field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Seeded before any fragment is shown, so getEmail and getPhone return the Session values
        // from the start.
        countryCode = Session.getInstance().getCountryCode();
        mobileNumber = Session.getInstance().getMobileNumber();

        // This runs only on the first onCreate; on recreation the restored fragment is kept, with
        // the number chosen before.
        if (savedInstanceState == null) {
            setLoading(true);
        } else {
            showMessage(savedInstanceState.getString("countryCode"));
            setHint(savedInstanceState.getString("mobileNumber"));
        }

        boolean expiredLink = getIntent().getBooleanExtra("expiredLink", false);
        if (expiredLink) {
            // Here the expired-link message is shown as a snackbar rather than as an inline error.
            showErrorSnackbar(getString(R.string.forgot_password_expired_link));
        }

        boolean tappedNotification = getIntent().getBooleanExtra("tappedNotification", false);
        if (tappedNotification) {
            FirebaseInAppMessaging.getInstance().triggerEvent("tapped_push_notification");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("countryCode", countryCode);
        outState.putString("mobileNumber", mobileNumber);
    }
}
