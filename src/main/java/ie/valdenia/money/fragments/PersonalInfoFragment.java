/*
 * Shows the signed-in account's personal details as display-only fields filled from Session user
 * data, with a button that opens the phone dialer on the contact number so the user can ask for
 * changes. The nationality value decides the label of the ID field and whether the passport
 * expiration row appears. Once the activity is created, the fragment refreshes the account behind
 * a progress dialog and disables the national ID input if the account is verified. This depends on
 * onCreateView having run first, because onActivityCreated comes after it in the fragment
 * lifecycle and uses the inputs it assigns.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.DateUtils;
import ie.valdenia.money.support.ScreenCallbacks;
import ie.valdenia.money.view.NationalIdEditText;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;

/**
 * Fragment for Profile->PersonalInfo
 *
 */
public class PersonalInfoFragment extends BaseFragment {
    private EditText birthdayInput;
    private EditText nationalityInput;
    private NationalIdEditText nationalIdInput;
    private EditText passportExpirationInput;
    private EditText addressInput;
    private EditText townshipInput;
    private EditText cityInput;
    private EditText occupationInput;
    private View passportLayout;
    private EditText emailInput;
    private EditText fatherNameInput;

    private ScreenCallbacks host = null;
    /**
     * Starts as BURMESE and is switched to OTHER only when the account's nationality is OTHER.
     */
    private String nationalityCode = "BURMESE";
    /**
     * Set from the account's national ID during view creation.
     */
    private String originalNationalId = "";
    private TextInputLayout nationalIdWrapper = null;
    private Button contactButton = null;
    private boolean contactVerified = false;
    private boolean nationalIdLocked = false;
    private ProgressDialog progressDialog;

    private int[] savedSelection = null;

    public boolean isNationalIdLocked() {
        return nationalIdLocked;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ScreenCallbacks) {
            this.host = (ScreenCallbacks)context;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shown before the refresh starts and dismissed on the result, timeout and error paths
        // alike.
        progressDialog = ProgressDialogHelper.showProgress(
            getActivity(), "", getString(R.string.app_loading), true
        );
        // Captured before the refresh starts. The result callback reads the verification status
        // from this reference.
        final AccountData accountData = Session.getInstance().getUserData();
        Session.getInstance().refreshUserAccount(new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A verified account's national ID input is disabled. On an unverified account, or
                // after a timeout or error, it is left as it is.
                if (accountData.isVerified()) {
                    nationalIdInput.setEnabled(false);
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View view = inflater.inflate(R.layout.fragment_profile_personal_info, container, false);
        AccountData account = Session.getInstance().getUserData();

        nationalIdInput = view.findViewById(R.id.profile_input_national_id);
        fatherNameInput = view.findViewById(R.id.profile_input_father_name);
        emailInput = view.findViewById(R.id.profile_input_email);

        passportLayout = view.findViewById(R.id.profile_passport_expiration_layout);
        passportExpirationInput = view.findViewById(R.id.profile_passport_expiration);
        nationalIdWrapper = view.findViewById(R.id.profile_input_national_id_wrapper);

        fatherNameInput.setText(account.getFatherName());
        emailInput.setText(account.getEmail());
        // The national ID is written through the Burmese formatting setter, and the raw value is
        // also kept as the view's tag.
        nationalIdInput.setBurmeseNationalIdText(account.getNationalId());
        nationalIdInput.setTag(account.getNationalId());
        nationalIdInput.setAsNormalEditText(true);

        nationalityInput = view.findViewById(R.id.profile_input_nationality);
        addressInput = view.findViewById(R.id.profile_input_address);

        // Each optional field is filled only when the account has a value for it, so a missing
        // value leaves the layout's own text in place.
        if (account.getStreet() != null) {
             addressInput.setText(account.getStreet());
        }

        cityInput = view.findViewById(R.id.profile_input_city);
        if (account.getCity() != null) {
            cityInput.setText(account.getCity());
        }

        occupationInput = view.findViewById(R.id.profile_input_occupation);
        if (account.getOccupation() != null) {
            occupationInput.setText(account.getOccupation());
        }

        if (account.getNationality() != null) {
            // BURMESE hides the passport row. OTHER relabels the ID field as the passport number
            // and shows the expiration row only when the account has an expiration date. Any other
            // value leaves the label, the row's layout visibility and nationalityCode unchanged.
            if (account.getNationality().equals("BURMESE")) {
                nationalityInput.setText(R.string.profile_nationality_burmese);
                passportLayout.setVisibility(View.GONE);
            } else if (account.getNationality().equals("OTHER")) {
                nationalityInput.setText(R.string.profile_nationality_other);
                nationalityCode = "OTHER";
                nationalIdWrapper.setHint(getString(R.string.profile_step_passport_number));

                if (account.getPassportExpiration() != null) {
                    passportLayout.setVisibility(View.VISIBLE);
                    passportExpirationInput.setText(DateUtils.formatDate(account.getPassportExpiration()));
                } else {
                    passportLayout.setVisibility(View.GONE);
                }
            }
        }

        originalNationalId = account.getNationalId();
        birthdayInput = view.findViewById(R.id.profile_input_birthday);
        birthdayInput.setText(DateUtils.formatDate(account.getDateOfBirth()));
        contactButton = view.findViewById(R.id.profile_button_contact_make_changes);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call
                // itself, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        townshipInput = view.findViewById(R.id.profile_input_township);
        if (account.getPostalCode() != null) {
            townshipInput.setText(account.getPostalCode());
        }

        // Needed so that onOptionsItemSelected receives the toolbar home item.
        setHasOptionsMenu(true);
        if (host != null) {
            host.selectTab(R.string.profile_personal_info);
        }

        // The screen-view event is sent only in the CONSUMER app context.
        if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER) {
            Analytics.with(getContext()).screen("Admin", "Personal Info Screen",
                new Properties().putValue("Language", MoneySdk.getLanguage2()));
        }

        // Every field gets TYPE_NULL, so none of them brings up a keyboard and the screen stays
        // display-only.
        birthdayInput.setInputType(InputType.TYPE_NULL);
        nationalityInput.setInputType(InputType.TYPE_NULL);
        nationalIdInput.setInputType(InputType.TYPE_NULL);
        addressInput.setInputType(InputType.TYPE_NULL);
        townshipInput.setInputType(InputType.TYPE_NULL);
        cityInput.setInputType(InputType.TYPE_NULL);
        occupationInput.setInputType(InputType.TYPE_NULL);
        passportExpirationInput.setInputType(InputType.TYPE_NULL);
        fatherNameInput.setInputType(InputType.TYPE_NULL);
        emailInput.setInputType(InputType.TYPE_NULL);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // The home (up) item acts as back. Every other item returns false and is left for others
        // to handle.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }
}
