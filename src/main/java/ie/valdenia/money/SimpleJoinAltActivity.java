package ie.valdenia.money;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.JoinAddressFragment;
import ie.valdenia.money.fragments.JoinBasicInfoFragment;
import ie.valdenia.money.fragments.JoinPersonalDetailsFragment;
import ie.valdenia.money.fragments.JoinPinFragment;
import ie.valdenia.money.fragments.JoinThankFragment;
import ie.valdenia.money.support.NewAccountCallback;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.NewUserAccount;

/**
 * Step-by-step registration: hosts the Join* fragments, each of which reports its step done with
 * onAccountCreated. Basic info, personal details and address (which creates the account) pass the
 * account on under "userAccount"; the PIN step confirms the code sent by SMS, and the thank-you
 * step leads to Home. The navigation callbacks come from BaseActivity.
 */
public class SimpleJoinAltActivity extends BaseActivity implements NewAccountCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_steps);

        if (savedInstanceState == null) {
            showStep(new JoinBasicInfoFragment(), new NewUserAccount());
        }
    }

    private void showStep(Fragment step, NewUserAccount account) {
        Bundle args = new Bundle();
        args.putParcelable("userAccount", account);
        step.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.join_container, step)
                .commitAllowingStateLoss();
    }

    /**
     * The step shown decides the next one.
     */
    @Override
    public void onAccountCreated(final NewUserAccount account) {
        Fragment step = getSupportFragmentManager().findFragmentById(R.id.join_container);
        if (step instanceof JoinBasicInfoFragment) {
            showStep(new JoinPersonalDetailsFragment(), account);
        } else if (step instanceof JoinPersonalDetailsFragment) {
            showStep(new JoinAddressFragment(), account);
        } else if (step instanceof JoinAddressFragment) {
            // Creating the account leaves its session OPENING; the PIN step needs it open.
            Session.getInstance().reopenSession(new Callback<Void>() {
                @Override
                public void onResult(Void result) {
                    showStep(new JoinPinFragment(), account);
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    showStep(new JoinPinFragment(), account);
                }

                @Override
                public void onTimeout() {
                    showStep(new JoinPinFragment(), account);
                }
            });
        } else if (step instanceof JoinPinFragment) {
            showStep(new JoinThankFragment(), account);
        } else {
            // As at the end of sign-up, Home becomes the task's root.
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * "Log in with an existing ID": the sign-in screen, as from the one-form join.
     */
    @Override
    public void onDone() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onSignOut(View v) {
        Session.getInstance().closeSession();
        navigateToStartScreen();
    }
}
