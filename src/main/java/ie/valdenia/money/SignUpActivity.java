/*
 * Hosts the sign-up flow as a series of fragments in home_container, driven by RegistrationView
 * callbacks from those fragments. Each callback either records a field on the pending
 * NewUserAccount or replaces the current screen with the next one, sliding in from the right. The
 * account is the only shared state; it is kept as a Parcelable across recreation, and fragments
 * read it through getNewUserAccount. The flow starts at name entry, then number detection. From
 * there the callbacks lead to account choice, manual entry, activation, password tips, PIN entry
 * and the account-ready screen.
 */
package ie.valdenia.money;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.segment.analytics.Analytics;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.AlmostThereFragment;
import ie.valdenia.money.fragments.ActivationCodeFragment;
import ie.valdenia.money.fragments.ChooseNumberFragment;
import ie.valdenia.money.fragments.EnterPasswordFragment;
import ie.valdenia.money.fragments.FoundOneSimFragment;
import ie.valdenia.money.fragments.ManualPhoneEntryFragment2;
import ie.valdenia.money.fragments.NameEntryFragment;
import ie.valdenia.money.fragments.NumberDetectionFragment;
import ie.valdenia.money.fragments.PasswordTipsFragment;
import ie.valdenia.money.fragments.SignUpAccountExistsFragment;
import ie.valdenia.money.fragments.SignUpAccountReadyFragment;
import ie.valdenia.money.model.FullName;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.NewUserAccount;

import java.util.List;

public class SignUpActivity extends BaseActivity implements RegistrationView {

    /**
     * Pending registration; it is null until onCreate assigns it, so the setter callbacks work
     * only after onCreate.
     */
    private NewUserAccount newUserAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        if (savedInstanceState != null) {
            // The fragment manager restores the current step; the answers come back with it.
            newUserAccount = savedInstanceState.getParcelable("newUserAccount");
            // Returning here skips the language refresh and startSignUp, so the restored step and
            // the saved account, language included, stay as they were.
            return;
        }
        // A fresh account gets the SDK's current language before the first step is shown.
        newUserAccount = new NewUserAccount();
        applyLanguage(MoneySdk.getLanguage2());

        startSignUp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Must use the same key that onCreate reads; the account has to be Parcelable for this.
        outState.putParcelable("newUserAccount", newUserAccount);
    }

    public void applyLanguage(String language) {
        // Needs newUserAccount to be set already; it only stores the language on the account and
        // changes nothing on screen.
        newUserAccount.setLanguage(language);
    }

    @Override
    public void showAccounts(List<FullName> accounts) {
        ChooseNumberFragment fragment = ChooseNumberFragment
                .newInstance(accounts);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.home_container, fragment);
        // commitAllowingStateLoss lets this run even after the state has been saved, for example
        // when a result arrives while the activity is in the background, but the swap can then be
        // lost on recreation. The steps that use plain commit throw in that situation instead.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void showAccount(FullName fullName) {
        // A single found account gets its own screen, while showAccounts takes a list.
        FoundOneSimFragment fragment = FoundOneSimFragment.newInstance(fullName);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);
        transaction.replace(R.id.home_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void navigateNext() {
        SignUpAccountReadyFragment fragment = SignUpAccountReadyFragment
                .newInstance();

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);
        transaction.replace(R.id.home_container, fragment);
        transaction.commitAllowingStateLoss();

        // Tracked after the commit, once the ready screen has been queued.
        Analytics.with(this).track("Finished sign up process");
    }

    @Override
    public void showRetry() {
        AlmostThereFragment fragment = AlmostThereFragment
                .newInstance();

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.home_container, fragment);
        transaction.commit();
    }

    @Override
    public void showSuccess() {
        // Opens PIN entry; onPasswordTipsRead also leads here.
        EnterPasswordFragment fragment = EnterPasswordFragment
                .newInstance();

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.home_container, fragment);
        transaction.commit();
    }

    @Override
    public void hideProgress() {
        // Moves on to the password tips screen; onPasswordTipsRead then leads to PIN entry.
        PasswordTipsFragment fragment = PasswordTipsFragment
                .newInstance();

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.home_container, fragment);
        transaction.commit();
    }

    @Override
    public void showLocationServicesDialog() {
        // Opens number detection, the step onNameEntered leads to.
        NumberDetectionFragment fragment = NumberDetectionFragment
                .newInstance();

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.home_container, fragment);
        transaction.commit();
    }

    @Override
    public void setMobile(String mobile) {
        newUserAccount.setMobile(mobile);
    }

    @Override
    public void setName(String name) {
        // The one name field is stored as the last name; no first name is set here.
        newUserAccount.setLastName(name);
    }

    @Override
    public void setCountryCode(String countryCode) {
        newUserAccount.setCountryCode(countryCode);
    }

    @Override
    public NewUserAccount getNewUserAccount() {
        return newUserAccount;
    }

    @Override
    public void setPin(String pin) {
        // The PIN is stored as the account password.
        newUserAccount.setPassword(pin);
    }

    @Override
    public void showActivationCode(boolean unableAccessVisible) {
        // The flag goes to the activation code screen unchanged.
        ActivationCodeFragment fragment = ActivationCodeFragment
                .newInstance(unableAccessVisible);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.home_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void showTitledMessage(String title, String message) {
        // Shows the account-exists screen with whatever title and message the caller gives.
        SignUpAccountExistsFragment fragment = SignUpAccountExistsFragment
                .newInstance(title, message);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.home_container, fragment);
        transaction.commit();
    }

    @Override
    public void showManualPhoneEntry(Boolean undetected) {
        // undetected is a boxed Boolean and is passed on as it is.
        ManualPhoneEntryFragment2 fragment = ManualPhoneEntryFragment2
                .newInstance(undetected);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.home_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Starts a fresh pending account, with the current language.
     */
    @Override
    public void startNewAccount() {
        // Any reference that getNewUserAccount handed out before this still points at the old
        // account, so steps must fetch it again afterwards.
        newUserAccount = new NewUserAccount();
        applyLanguage(MoneySdk.getLanguage2());
    }

    /**
     * After the name comes number detection.
     */
    @Override
    public void onNameEntered() {
        showLocationServicesDialog();
    }

    /**
     * After the password tips comes the PIN entry.
     */
    @Override
    public void onPasswordTipsRead() {
        showSuccess();
    }

    public void startSignUp() {
        NameEntryFragment fragment = NameEntryFragment.newInstance();

        // The first step is added without animations and with a plain commit, which works here
        // because onCreate runs before any state is saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.home_container, fragment)
                .commit();

        // Sent only on a first start, since a restored activity returns before startSignUp.
        Analytics.with(this).track("Started sign up process");
    }
}
