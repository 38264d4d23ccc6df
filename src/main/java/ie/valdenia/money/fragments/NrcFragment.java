/*
 * Takes a national ID through a NationalIdEditText and asks the server whether it is unique before
 * storing it in the host's profile. The value checked and stored is the input's tag rather than
 * its visible text, and the next button is enabled only while that tag is non-empty; a shared text
 * watcher re-runs this test on each edit. A progress dialog covers the network call, and a failed
 * check shows an error on the wrapping MoneyTextInputLayout instead of advancing.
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

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ProfileHost;
import ie.valdenia.money.view.MoneyTextInputLayout;
import ie.valdenia.money.view.NationalIdEditText;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;

/**
 * NRC step. It checks the national ID with checkUniqueNationalId before saving it to the profile
 * and moving on.
 */
public class NrcFragment extends BaseFragment {

    private Button nextButton;
    private MoneyTextInputLayout nrcWrapper;
    /**
     * Its tag holds the value used for validation and saving; the visible text is used only as a
     * fallback when storing.
     */
    private NationalIdEditText nrcInput;
    /**
     * Set in onAttach only when the activity implements ProfileHost.
     */
    private ProfileHost host;
    private ProgressDialog progressDialog;

    public NrcFragment() {
    }

    public static NrcFragment newInstance() {
        NrcFragment fragment = new NrcFragment();
        return fragment;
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

        final View parent = inflater.inflate(R.layout.fragment_profile_nrc, container, false);

        this.nrcWrapper = (MoneyTextInputLayout) parent.findViewById(R.id.profile_input_national_id_wrapper);
        this.nrcInput = (NationalIdEditText) parent.findViewById(R.id.txt_nrc);
        this.nrcInput.addTextChangedListener(textWatcher);

        this.nextButton = (Button) parent.findViewById(R.id.btn_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Validate personal data
                if (nrcInput.getTag() != null) {

                    // Clear the NRC error
                    nrcWrapper.setError(null);

                    // Reached only when the tag is non-null; with a null tag the click sends no
                    // request and shows no error, and any earlier error is cleared just above.
                    progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);

                    // The tag is read here at click time and read again on success, so an edit
                    // made during the request changes what gets saved.
                    MoneySdk.checkUniqueNationalId(nrcInput.getTag().toString(), new Callback<Void>() {
                        @Override
                        public void onResult(Void aVoid) {
                            // Only the dismissal is guarded by isAdded; saving the ID and calling
                            // onNationalIdEntered below run either way.
                            if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                                progressDialog.dismiss();
                            }

                            // Save the NRC in the profile before moving to the next step
                            host.getProfile().setNationalId((nrcInput.getTag() != null ? nrcInput.getTag() : nrcInput.getText()).toString());

                            // Show the next screen
                            host.onNationalIdEntered();
                        }

                        @Override
                        public void onError(Error error, ErrorResponse errorResponse) {
                            if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                                progressDialog.dismiss();
                            }

                            // Show the error
                            if (isAdded()) {
                                // The error details are not shown; any error from the check is
                                // displayed as the must-be-unique message.
                                nrcWrapper.setError(getString(R.string.profile_step_nrc_must_be_unique));
                            }
                        }

                        @Override
                        public void onTimeout() {
                            // On timeout only the dialog is closed; the field shows no error and
                            // the button stays enabled.
                            if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }


        });

        // Initial state: a new input with no tag leaves the button disabled.
        refreshNextButton();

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
            refreshNextButton();
        }
    };

    private void refreshNextButton() {
        // Example: a null tag or a tag of "" disables the button; any non-empty tag enables it,
        // whatever the visible text shows.
        if(nrcInput.getTag() != null && nrcInput.getTag().toString().length() > 0) {
            this.nextButton.setEnabled(true);
        } else {
            this.nextButton.setEnabled(false);
        }
    }

}
