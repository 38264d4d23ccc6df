/*
 * Collects a date of birth for the profile flow. The text field takes no typing and opens a
 * DatePickerDialog whenever it gains focus. The chosen date is kept in selectedDate and shown as
 * text in US-English form. The Next button is enabled only while the field holds text; it writes
 * year, month and day to the host's profile and then tells the host the birthday is entered.
 * selectedDate survives recreation as epoch milliseconds in the saved state.
 */
package ie.valdenia.money.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.Nullable;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ProfileHost;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BirthdayFragment extends BaseFragment {

    private EditText birthdayInput;
    private Button nextButton;
    /**
     * Stays null until the picker first opens or a saved value is restored.
     */
    private Calendar selectedDate = null;
    private ProfileHost profileHost;
    /**
     * Bundle key holding selectedDate as epoch milliseconds.
     */
    private static final String STATE_SELECTED_DATE = "selected_date";

    public static BirthdayFragment newInstance() {
        return new BirthdayFragment();
    }

    /**
     * Opens the picker on selectedDate, or on today when no date has been chosen yet. Today's date
     * is then kept in selectedDate even if the dialog is cancelled. Dates after now cannot be
     * picked.
     */
    private void showDatePicker() {

        // show DatePickerDialog
        if(selectedDate == null) {
            selectedDate = Calendar.getInstance();
        }

        int year = selectedDate.get(Calendar.YEAR);
        int month = selectedDate.get(Calendar.MONTH);
        int day = selectedDate.get(Calendar.DATE);

        Date now = new Date();

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // set selected date into text edit view
                selectedDate.set(year, month, dayOfMonth, 0, 0);
                String selectedDateInViewFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US).
                        format(selectedDate.getTime());
                birthdayInput.setText(selectedDateInViewFormat);
                // Clearing focus lets the next tap gain focus again, which is what opens the
                // picker.
                birthdayInput.clearFocus();
            }
        }, year, month, day);
        datePickerDialog.getDatePicker().setMaxDate(now.getTime());
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancelling the dialog also clears focus, so the field can reopen the picker.
                birthdayInput.clearFocus();
            }
        });
        datePickerDialog.show();
    }

    private TextWatcher birthdayWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateNextButton();
        }
    };

    /**
     * Enabled only while the field has text, which is set only through onDateSet.
     */
    private void updateNextButton() {
        nextButton.setEnabled(birthdayInput.getText().length() > 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ProfileHost) {
            profileHost = (ProfileHost) context;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_profile_birthday, container, false);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_DATE)) {
            selectedDate = Calendar.getInstance();
            selectedDate.setTimeInMillis(savedInstanceState.getLong(STATE_SELECTED_DATE));
        }

        birthdayInput = (EditText) v.findViewById(R.id.txt_birthday);
        // TYPE_NULL stops typed input, so the field changes only through the picker.
        birthdayInput.setInputType(InputType.TYPE_NULL);
        birthdayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    showDatePicker();
                }
            }
        });
        birthdayInput.addTextChangedListener(birthdayWatcher);

        nextButton = (Button) v.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = selectedDate.get(Calendar.YEAR);
                int month = selectedDate.get(Calendar.MONTH) + 1; // Calendar.JANUARY has value of 0
                int day = selectedDate.get(Calendar.DATE);

                // The date is stored on the profile before the host is told, so the host's next
                // step can read it.
                profileHost.getProfile().setDateOfBirth(year, month, day);

                profileHost.onBirthdayEntered();

            }
        });

        // Sets the starting state of Next, for example disabled while the field is empty.
        updateNextButton();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no date was chosen, so onCreateView restores only a real
        // selection.
        if (selectedDate != null) {
            outState.putLong(STATE_SELECTED_DATE, selectedDate.getTimeInMillis());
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
