/*
 * Runs a fixed series of profile questions, one fragment at a time, inside profile_container. Each
 * step's fragment reports back through a ProfileHost callback. That callback moves the step
 * indicator and swaps in the next fragment with slide animations. The order is introduction,
 * address, father name, nationality, then NRC or passport, birthday, job and email, and a
 * thank-you page. All steps share one UpdateUserAccount, which is written to the saved state as
 * JSON and read back when the activity is recreated. Back shows an exit confirmation instead of
 * leaving, except on the thank-you page, where it goes home.
 */
package ie.valdenia.money;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.nvanbenschoten.motion.ParallaxImageView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.AddressFragment;
import ie.valdenia.money.fragments.BirthdayFragment;
import ie.valdenia.money.fragments.FatherNameFragment;
import ie.valdenia.money.fragments.GetToKnowFragment;
import ie.valdenia.money.fragments.JobEmailFragment;
import ie.valdenia.money.fragments.NationalityFragment;
import ie.valdenia.money.fragments.NrcFragment;
import ie.valdenia.money.fragments.PassportFragment;
import ie.valdenia.money.fragments.ProfileThankYouFragment;
import ie.valdenia.money.support.ProfileHost;
import ie.valdenia.money.view.SixStepsView;
import ie.valdenia.moneysdk.model.UpdateUserAccount;

import java.util.List;

public class ProfileActivityV2 extends MoneyActivity implements ProfileHost {

    /**
     * Its sensor manager is registered in onResume and unregistered in onPause, so it listens only
     * while this activity is in the foreground.
     */
    private ParallaxImageView backgroundImage;

    /**
     * Shows the current step from 1 to 6; each forward callback sets it before the fragment swap,
     * and onProfileCompleted hides it instead of going past 6.
     */
    private SixStepsView sixStepsView;

    /**
     * Exit confirmation overlay; Continue hides it again, and the back key shows it on any step
     * but the thank-you page.
     */
    private View confirmExitLayout;

    /**
     * One instance for the whole activity. Every step's fragment gets this same object from
     * getProfile(), so answers build up on it across steps.
     */
    private UpdateUserAccount userAccount = new UpdateUserAccount();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_v2);

        sixStepsView = (SixStepsView) findViewById(R.id.six_steps_view);
        confirmExitLayout = findViewById(R.id.confirm_exit_layout);

        backgroundImage = (ParallaxImageView) findViewById(R.id.background);

        // The answers given so far come back with the restored step.
        if (savedInstanceState != null && savedInstanceState.getString("profile") != null) {
            // Gson builds a new object from the JSON written in onSaveInstanceState, and it
            // replaces the empty one made by the field initializer.
            userAccount = new Gson().fromJson(savedInstanceState.getString("profile"), UpdateUserAccount.class);
        }

        // Close exit confirmation
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExitLayout.setVisibility(View.GONE);
            }
        });

        // Return to home
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ProfileActivityV2.this, HomeActivity.class);
                // NEW_TASK with CLEAR_TASK starts Home as the root of a fresh task, so this
                // activity and everything beneath it are removed and back cannot return to the
                // profile.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        // Only on a first start; after recreation the fragment manager has already put back the
        // step that was showing, and adding the introduction again would replace it.
        if (savedInstanceState == null) {
            showHome();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serializes the whole shared profile, so answers entered so far survive rotation and
        // process death; the key must match the one read in onCreate.
        outState.putString("profile", new Gson().toJson(userAccount));
    }

    public void showHome() {
        // Puts the indicator back at 1; this first transaction uses no animations.
        sixStepsView.setStep(1);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.profile_container, GetToKnowFragment.newInstance())
                .commit();
    }

    @Override
    public void onIntroductionDone() {
        sixStepsView.setStep(2);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        // New steps slide in from the right while the old one leaves to the left; every forward
        // step below uses this same set.
        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

            transaction.replace(R.id.profile_container, AddressFragment.newInstance());
            transaction.commit();

    }

    @Override
    public void onAddressEntered() {
        // Closes the keyboard left open by the step just finished before the next one appears.
        hideKeyboard2();
        sixStepsView.setStep(3);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        // replace removes the current step without adding a back stack entry, so the back key
        // never returns to a previous step; onBackPressed takes it instead.
        transaction.replace(R.id.profile_container, FatherNameFragment.newInstance());
        transaction.commit();
    }


    @Override
    public void onFatherNameEntered() {
        hideKeyboard2();
        sixStepsView.setStep(4);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        // The step after this depends on which of the two nationality callbacks follows.
        transaction.replace(R.id.profile_container, NationalityFragment.newInstance());
        transaction.commit();

    }

    /**
     * Step 5 has two alternatives, this one and onOtherNationalitySelected. Both put the indicator at 5, so
     * the indicator cannot tell which one the user took.
     */
    @Override
    public void onMyanmarNationalitySelected() {
        hideKeyboard2();
        sixStepsView.setStep(5);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.profile_container, NrcFragment.newInstance());
        transaction.commit();
    }


    @Override
    public void onOtherNationalitySelected() {
            hideKeyboard2();
            sixStepsView.setStep(5);

            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();

            transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right);

        transaction.replace(R.id.profile_container, PassportFragment.newInstance());
        transaction.commit();
    }

    @Override
    public void onBirthdayEntered() {
        hideKeyboard2();
        sixStepsView.setStep(6);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.profile_container, JobEmailFragment.newInstance());
        transaction.commit();
    }

    @Override
    public void onProfileCompleted() {
        hideKeyboard2();
        // The indicator is hidden rather than advanced, because all six steps are done and the
        // thank-you page has no number.
        sixStepsView.setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.profile_container, ProfileThankYouFragment.newInstance());
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Scans every fragment the manager holds, not only the container's current one; finding
        // any thank-you fragment means the profile is done.
        List<Fragment> fragments = getSupportFragmentManager()
                .getFragments();

        for(Fragment f:fragments) {
            if(f instanceof ProfileThankYouFragment) {

                Intent i = new Intent(ProfileActivityV2.this, HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                return;
            }
        }

        // Back never calls super, so it neither finishes the activity nor pops fragments; it only
        // shows the overlay, whose two buttons then decide.
        confirmExitLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        backgroundImage.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundImage.registerSensorManager();
    }

    @Override
    public void onNationalIdEntered() {
        // Leads to the birthday step. Unlike the other forward steps it leaves the indicator where
        // it is and does not close the keyboard, and showNextStep, which calls it, behaves the
        // same way.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        transaction.replace(R.id.profile_container, BirthdayFragment.newInstance());
        transaction.commit();
    }

    public void hideKeyboard2() {
        // With no focused view it does nothing, since the window token comes from that view.
        if (getCurrentFocus()!=null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
    }

    @Override
    public UpdateUserAccount getProfile() {
        return userAccount;
    }

    @Override
    public UpdateUserAccount getProfileData() {
        return userAccount;
    }

    /**
     * Passport holders go on to the birthday step, as after the NRC.
     */
    @Override
    public void showNextStep() {
        onNationalIdEntered();
    }

    /**
     * The last step submits the profile; the keyboard is closed while the request runs.
     */
    @Override
    public void onProfileSubmitStarted() {
        hideKeyboard2();
    }

    @Override
    public void showError(String message) {
        showErrorSnackbar(message);
    }

}
