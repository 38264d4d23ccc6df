/*
 * Final profile step: it collects a job title and an optional email, writes both into the host's
 * profile and sends the whole profile through Session.updateAccount. A shared text watcher re-runs
 * refreshDoneButton on each edit, so the done button is enabled only when a job title is present
 * and any email entered passes AppUtils.isValidEmail. A progress dialog covers the upload, and the
 * callbacks report success, a generic error or a connection error back to the host. The host comes
 * from the activity in onAttach and must be a ProfileHost.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.ProfileHost;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;

public class JobEmailFragment extends BaseFragment {

    private ProfileHost host;
    /**
     * Created for each submission and read by the callbacks to decide whether a dialog is still on
     * screen to dismiss.
     */
    private ProgressDialog progressDialog;
    private Button doneButton;
    private EditText emailInput;
    private EditText jobTitleInput;

    public JobEmailFragment() {
    }

    public static JobEmailFragment newInstance() {
        JobEmailFragment fragment = new JobEmailFragment();
        return fragment;
    }

    private void submitProfile() {

        // The host is told before the dialog appears and before the request starts.
        host.onProfileSubmitStarted();

        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);

        // The profile sent here carries the two values set by the click handler together with
        // whatever earlier steps stored in it.
        Session.getInstance().updateAccount(host.getProfile(), new Callback<Void>() {
            @Override
            public void onResult(Void aVoid) {
                // Completion is reported only inside this check, so if the fragment is no longer
                // added or the dialog is gone, onProfileCompleted is not called.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    host.onProfileCompleted();
                }
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                // Dismissal and the error message are guarded separately, so the message still
                // appears when the dialog had already closed, provided the host exists and the
                // fragment is added.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
                if (host != null && isAdded()) {
                    host.showError(getString(R.string.app_error_unexpected));
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                }
                if (host != null && isAdded()) {
                    host.showError(getString(R.string.app_error_connection));
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ProfileHost) {
            this.host = (ProfileHost) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        final View parent = inflater.inflate(R.layout.fragment_profile_job_email, container, false);

        jobTitleInput = (EditText) parent.findViewById(R.id.txt_job_title);
        emailInput = (EditText) parent.findViewById(R.id.txt_email);

        jobTitleInput.addTextChangedListener(textWatcher);
        emailInput.addTextChangedListener(textWatcher);

        this.doneButton = (Button) parent.findViewById(R.id.btn_done);
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both values are copied at click time, and the button can only be enabled once
                // the title check passes.
                host.getProfile().setOccupation(jobTitleInput.getText().toString());
                host.getProfile().setEmail(emailInput.getText().toString());

                submitProfile();
            }
        });

        // Sets the starting state: with both fields empty the title check fails and the button
        // begins disabled.
        refreshDoneButton();

        return parent;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            refreshDoneButton();
        }
    };

    private void refreshDoneButton() {
        //Check whether the input is valid
        // if the necessary inputs are filled

        boolean jobFilled = jobTitleInput.getText().length() > 0;
        boolean emailFilled = emailInput.getText().length() > 0;

        // Email is optional but must be valid if entered
        if(jobFilled && (!emailFilled || (AppUtils.isValidEmail(emailInput.getText().toString())))) {
            this.doneButton.setEnabled(true);
        } else {
            this.doneButton.setEnabled(false);
        }
    }
}
