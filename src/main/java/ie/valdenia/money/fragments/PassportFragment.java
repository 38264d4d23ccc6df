/*
 * Collects a passport number and a future expiration date for one step of a profile flow, checks
 * through MoneySdk that the number is not already in use, and on success writes both values into
 * the host's profile data before asking the host for the next step. One text watcher on both
 * inputs keeps Next enabled only while both fields hold text. The expiration field takes no
 * typing; focusing it opens a date picker that stores the choice in the shared calendar field and
 * writes a formatted date into the field. The Next callback later reads the date back from that
 * calendar. This works because Next can only be enabled once the expiration field has text, and
 * only the picker's date callback writes that text.
 */
package ie.valdenia.money.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.NonNull;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ProfileHost;
import ie.valdenia.money.view.MoneyTextInputLayout;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment for Profile->Passport
 *
 */
public class PassportFragment extends BaseFragment {
    private EditText expirationInput;
    private EditText passportInput;
    private MoneyTextInputLayout passportWrapper;
    /**
     * Null unless the attaching context implements ProfileHost.
     */
    private ProfileHost host;
    private Button nextButton;
    /**
     * Stays null until the date picker first opens. After that it holds the chosen expiration date
     * at midnight, and the Next callback reads it back as year, month and day.
     */
    private Calendar calendar = null;
    private ProgressDialog progressDialog;

    public static PassportFragment newInstance() {
        PassportFragment fragment = new PassportFragment();
        return fragment;
    }

    /**
     * Shared by both inputs, so an edit to either one re-evaluates whether Next can be enabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(@NonNull Editable editable) {
            updateNextButton();
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ProfileHost) {
            this.host = (ProfileHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pans the window instead of resizing it when the soft keyboard appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View view = inflater.inflate(R.layout.fragment_profile_passport, container, false);

        expirationInput = view.findViewById(R.id.txt_expiration);
        passportInput = view.findViewById(R.id.txt_passport);
        passportWrapper = view.findViewById(R.id.txt_passport_wrapper);

        expirationInput.addTextChangedListener(textWatcher);
        passportInput.addTextChangedListener(textWatcher);

        nextButton = view.findViewById(R.id.btn_next);

        // TYPE_NULL keeps the soft keyboard away, so this field's value only ever comes from the
        // date picker.
        expirationInput.setInputType(InputType.TYPE_NULL);
        expirationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The picker clears focus both when a date is set and when it is dismissed, so the
                // next tap on the field gains focus again and reopens it.
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any uniqueness error left by an earlier attempt before the new check
                // starts.
                passportWrapper.setError(null);
                progressDialog = ProgressDialogHelper.showProgress(
                    getActivity(), "", getString(R.string.app_loading), true
                );
                // Captured before the asynchronous call, so the success callback stores exactly
                // the number that was checked, even if the field is edited in the meantime.
                final String nationalId = passportInput.getText().toString();
                MoneySdk.checkUniqueNationalId(nationalId, new Callback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // The dialog is dismissed only while the fragment is still attached.
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                        }
                        host.getProfileData().setNationalId(nationalId);
                        int year = calendar.get(Calendar.YEAR);
                        // Calendar.MONTH is zero-based, so a March date gives 2, and adding 1
                        // stores 3.
                        int month = calendar.get(Calendar.MONTH) + 1;
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        host.getProfileData().setPassportExpirationDate(year, month, day);
                        host.showNextStep();
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            progressDialog.dismiss();
                        }
                        // getString needs an attached fragment, so the error is shown only while
                        // isAdded holds.
                        if (isAdded()) {
                            passportWrapper.setError(getString(R.string.profile_step_passport_must_be_unique));
                        }
                    }
                });
            }
        });
        // Sets the starting enabled state from whatever text the fields hold when the view is
        // created.
        updateNextButton();
        return view;
    }

    /**
     * Display a date picker.
     */
    private void showDatePicker() {
        // On first use the picker opens on the current date. Later opens start from the last
        // chosen date, because the same calendar is reused.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        Date now = new Date();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Sets hour and minute to zero; the seconds already in the calendar are left as
                // they are.
                calendar.set(year, month, dayOfMonth, 0, 0);
                // The fixed US locale gives English month names on every device, so a date of 5
                // March 2030 shows as "March 5, 2030".
                SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                String tempEndDateStr = format.format(calendar.getTime());
                expirationInput.setText(tempEndDateStr);
                expirationInput.clearFocus();
            }
        }, year, month, day);

        // The minimum is the current moment, so only today or a later date can be chosen.
        datePickerDialog.getDatePicker().setMinDate(now.getTime());
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears focus after a cancel as well, so tapping the field again fires a focus
                // change and reopens the picker.
                expirationInput.clearFocus();
            }
        });
        datePickerDialog.show();
    }

    private void updateNextButton() {
        // Both fields need at least one character; whitespace counts as text.
        if (passportInput.getText().length() > 0 && expirationInput.getText().length() > 0) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
