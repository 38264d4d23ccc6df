/*
 * Runs a fragment-based login flow where each step replaces the previous one inside
 * login_container. Fragments drive it through the SignupView methods: show* calls move to another
 * step, and the setters and getters share what the user entered. onCreate picks the first step:
 * after recreation the fragment manager keeps the current one, intent extras holding both country
 * code and mobile jump straight to password entry, and otherwise the account-not-found step opens.
 * Only country code and mobile survive recreation through the saved state.
 */
package ie.valdenia.money;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import ie.valdenia.money.fragments.AccountLockedFragment;
import ie.valdenia.money.fragments.AccountNotFoundFragment;
import ie.valdenia.money.fragments.ActivationCodeFragment2;
import ie.valdenia.money.fragments.ManualPhoneEntryFragment;
import ie.valdenia.money.fragments.PasswordFragment2;
import ie.valdenia.money.fragments.RetrieveAccountFragment;
import ie.valdenia.money.fragments.SingleNumberFragment;
import ie.valdenia.money.fragments.TwoDetectedNumbersFragment;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.model.FullName;
import ie.valdenia.money.support.SignupView;
import ie.valdenia.moneysdk.Session;

import java.util.List;

/**
 * Login flow made of fragments that are swapped into login_container. The entered details are held
 * here: setCountryCode stores the country code, setMobile the mobile and setPassword the password.
 * They are read back through getCountryCode, getMobile and getPassword.
 */
public class LoginActivityV2 extends BaseActivity implements SignupView {

    private String countryCode;
    private String mobile;
    /**
     * Kept only in memory; onSaveInstanceState does not write it, so it is null after the activity
     * is recreated.
     */
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_v2);
        // Keeps the soft keyboard hidden when the window gains focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String country = getIntent().getStringExtra("countryCode");
        // This local shadows the mobile field; only setMobile stores the value.
        String mobile = getIntent().getStringExtra("mobile");
        if (savedInstanceState != null) {
            // The fragment manager restores the current step; only the stored details are read back.
            setCountryCode(savedInstanceState.getString("countryCode"));
            setMobile(savedInstanceState.getString("mobile"));
        } else if (!org.apache.commons.lang3.StringUtils.isEmpty(country) && !org.apache.commons.lang3.StringUtils.isEmpty(mobile)) {
            setCountryCode(country);
            setMobile(mobile);
            showPasswordEntry(false);
        } else {
            showInitialFragment();
        }

        // Checked on every onCreate, recreation included, because the activity keeps the same
        // intent and its extras.
        if (getIntent().getBooleanExtra("expiredLink", false)) {
            showErrorSnackbar(getString(R.string.forgot_password_expired_link));
        }

        if (getIntent().getBooleanExtra("tappedNotification", false)) {
            // Fires a Firebase In-App Messaging trigger, letting campaigns set up for
            // "tapped_push_notification" display.
            FirebaseInAppMessaging.getInstance().triggerEvent("tapped_push_notification");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The password is not written here, unlike these two values.
        outState.putString("countryCode", countryCode);
        outState.putString("mobile", mobile);
    }

    /**
     * Plain replace with no animations, used as the starting step.
     */
    public void showInitialFragment() {
        AccountNotFoundFragment fragment = AccountNotFoundFragment.newInstance();
        getSupportFragmentManager().beginTransaction().
                replace(R.id.login_container, fragment).commit();
    }

    @Override
    public void showSingleNumber(FullName detectedContact) {
        // if found 1 contact
        SingleNumberFragment fragment = SingleNumberFragment.newInstance(detectedContact);
        // Like every step change in this class, replace runs without addToBackStack, so Back
        // leaves the activity instead of returning to the previous fragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // The first two animations run on this replace; the last two apply only when a transaction
        // is popped.
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.login_container, fragment);
        // commit schedules the change to run later on the main thread, not immediately.
        fragmentTransaction.commit();
    }

    @Override
    public void showTwoNumbers(List<FullName> contacts) {

        TwoDetectedNumbersFragment fragment = TwoDetectedNumbersFragment.newInstance(contacts);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.login_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getMobile() {
        return mobile;
    }

    @Override
    public String getName() {
        // The name comes from the Session, not from anything set through this activity.
        return Session.getInstance().getUserName();
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }


    @Override
    public void showPasswordEntry(boolean withUsername) {
        // Shows PasswordFragment2 and passes the flag to it.
        PasswordFragment2 fragment = PasswordFragment2.newInstance(withUsername);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.login_container, fragment);
        fragmentTransaction.commit();
    }


    @Override
    public void showManualPhoneEntry(boolean enabled) {
        ManualPhoneEntryFragment fragment = ManualPhoneEntryFragment.newInstance(enabled);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.login_container, fragment);
        // commitAllowingStateLoss does not throw the IllegalStateException that commit would after
        // state has been saved, but that change can then be lost if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showRetrieveAccount() {
        RetrieveAccountFragment fragment = RetrieveAccountFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.login_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void showAccountLocked() {
        AccountLockedFragment fragment = AccountLockedFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.login_container, fragment);
        fragmentTransaction.commit();
    }


    @Override
    public void showActivationCode() {
        ActivationCodeFragment2 fragment = ActivationCodeFragment2.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.login_container, fragment);
        fragmentTransaction.commit();
    }

}
