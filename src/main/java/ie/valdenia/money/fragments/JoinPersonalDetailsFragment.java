/*
 * Runs the personal-details step of account sign-up. It fills the NewUserAccount passed in the
 * arguments under "userAccount" with a preferred language, a security question and answer, a
 * national ID and a birth date. The language and question fields take no typing: gaining focus
 * opens a dropdown PopupWindow, and the birthday field opens a DatePickerDialog. Security
 * questions are fetched once when the view is created and read when the question popup opens. Next
 * sends the national ID for a uniqueness check. On success, saveDetails copies every field into
 * the account and hands it to the NewAccountCallback host.
 */
package ie.valdenia.money.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.DateUtils;
import ie.valdenia.money.support.NewAccountCallback;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.NewUserAccount;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class JoinPersonalDetailsFragment extends BaseFragment {

    /**
     * Host activity, set in onAttach only if it implements NewAccountCallback and cleared in
     * onDetach. Every use checks for null, so SDK results that arrive after detach show nothing.
     */
    private NewAccountCallback listener = null;
    /**
     * Shared by the security-question fetch and the national ID check; each show replaces the
     * reference, and the callbacks dismiss whichever dialog was shown last.
     */
    private ProgressDialog progressDialog;

    private Button nextButton = null;

    private EditText languageInput = null;
    private EditText securityQuestionInput = null;
    private EditText nationalIdInput = null;
    private EditText birthdayInput = null;
    private TextInputLayout nationalIdWrapper = null;
    private EditText answerInput = null;

    /**
     * Mirrors the button's enabled state so updateNextButton calls setEnabled only when the state
     * actually changes.
     */
    private boolean nextEnabled = false;
    /**
     * The language and encoding values are set only by selectLanguage ("my" with 1 or 0, "en" with
     * -1). If no language was picked, saveDetails writes the defaults "" and -1.
     */
    private String language = "";
    private int encoding = -1;

    private NewUserAccount userAccount = null;

    private PopupWindow languagePopup = null;
    private PopupWindow questionPopup = null;

    /**
     * Holds {year, month starting at 1, day}, or null until a date has been picked in the date
     * dialog.
     */
    private int[] birthDate = null;

    /**
     * Replaced by the list from getSecurityQuestions; each row's position in it is stored as that
     * row's tag in the question popup.
     */
    private List<String> securityQuestions = new ArrayList<>();

    /**
     * Attached only to the national ID and answer inputs, so typing in either one re-evaluates the
     * Next button.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            updateNextButton();
        }
    };

    /**
     * Shared by both popups. Clearing focus on dismiss means the next tap on the same field gains
     * focus again, so onFocusChange runs with hasFocus true and rebuilds the popup.
     */
    PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
    };

    /**
     * Selections 0, 1 and 2 match the three popup rows, and any other value falls through the
     * default to English. For the two Burmese choices the label is converted with the same
     * encoding that is stored: 1 for Unicode, 0 for ZawGyi.
     */
    private void selectLanguage(final int selection) {
        switch (selection) {
            case 0:
                // Burmese Unicode
                languageInput.setText(R.string.language_burmese_unicode);
                MyanmarFontConverter.applyToView(getActivity(), languageInput, 1,
                        true, true);
                language = "my";
                encoding = 1;
                break;
            case 1:
                // Burmese ZawGyi
                languageInput.setText(R.string.language_burmese_zwagyi);
                MyanmarFontConverter.applyToView(getActivity(), languageInput, 0,
                        true, true);
                language = "my";
                encoding = 0;
                break;
            default:
            case 2:
                // English
                languageInput.setText(R.string.language_english);
                language = "en";
                encoding = -1;
                break;
        }
        // check global setting of Burmese as encoding
        String globalLanguage = MoneySdk.getLanguage2();
        if (globalLanguage.length() > 0 && globalLanguage.equals("my")) {
            MyanmarFontConverter.applyToView(getActivity(), languageInput, 0,
                    true, true);
        }
        updateNextButton();

        if (languagePopup != null) {
            languagePopup.dismiss();
        }
    }

    /**
     * The selection is the row's tag, which indexes the same securityQuestions list the popup rows
     * were built from.
     */
    private void selectSecurityQuestion(final int selection) {
        String question = securityQuestions.get(selection);

        securityQuestionInput.setText(question);
        MyanmarFontConverter.applyToView(getActivity(), securityQuestionInput, 0,
                true, true);
        updateNextButton();

        if (questionPopup != null) {
            questionPopup.dismiss();
        }
    }

    /**
     * Next needs a non-empty national ID, a non-empty answer and a picked birth date; the language
     * and question are not required. For example, ID "12" plus answer "x" with no date keeps the
     * button disabled. The date listener does not call this method, so the button updates on the
     * next text change or popup selection after a date is picked.
     */
    private void updateNextButton() {
        if (nationalIdInput.getText().length() > 0
                && answerInput.getText().length() > 0
                && birthDate != null && birthDate.length > 2) {
            if (nextEnabled) {
                return;
            }
            nextButton.setEnabled(true);
            nextEnabled = true;
        } else {
            if (!nextEnabled) {
                return;
            }
            nextButton.setEnabled(false);
            nextEnabled = false;
        }
    }

    /**
     * The uniqueness result decides the outcome: success continues to onNationalIdVerified,
     * DUPLICATE puts an inline error under the ID field, and any other error or a timeout shows a
     * snackbar through the host.
     */
    private void submitNationalId() {
        progressDialog = ProgressDialogHelper
                .showProgress(getActivity(), "", getString(ie.valdenia.money.consumer.R.string.app_loading),
                        true);


        MoneySdk.checkUniqueNationalId(nationalIdInput.getText().toString(), new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                onNationalIdVerified();
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                switch (error) {
                    case DUPLICATE:
                        nationalIdWrapper.setError(getString(R.string.app_error_national_id_exists));
                        break;
                    default:
                        if (listener != null) {
                            listener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                        }
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * saveDetails runs before onAccountCreated so the host receives the account with every field
     * filled in.
     */
    private void onNationalIdVerified() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        saveDetails();

        if (listener != null) {
            listener.onAccountCreated(userAccount);
        }
    }

    /**
     * The null check covers calls made before onCreateView has bound the views, such as
     * onSaveInstanceState. The fields are written into the userAccount object taken from the
     * arguments.
     */
    private void saveDetails() {
        if (nationalIdInput == null) {
            return;
        }
        userAccount.setLanguage(language);
        userAccount.setNationalId(nationalIdInput.getText().toString());
        // The date is written only once it has been picked. birthDate already holds a month
        // starting at 1, so March goes out as 3.
        if (birthDate != null) {
            userAccount.setDateOfBirth(birthDate[0], birthDate[1], birthDate[2]);
        }
        userAccount.setSecurityQuestion(securityQuestionInput.getText().toString());
        userAccount.setSecurityAnswer(answerInput.getText().toString());
        userAccount.setEncoding(encoding);
    }

    /**
     * DatePicker and GregorianCalendar both count months from 0, so the calendar takes the picker
     * values as given, and only the stored array adds 1. Picking 5 March 1990 arrives as (1990, 2,
     * 5), shows that date and stores {1990, 3, 5}.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            GregorianCalendar c = new GregorianCalendar(year, month, dayOfMonth);
            birthdayInput.setText(DateUtils.formatDate(c.getTime()));
            birthDate = new int[]{year, month + 1, dayOfMonth};
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
    };

    /**
     * The picker opens on the date currently shown in the field, or on today when the field is
     * empty. If the text cannot be parsed, the stack trace is printed and the picker opens on
     * today.
     */
    private void showBirthdayPicker() {
        // show date picker
        Calendar calendar = Calendar.getInstance();
        if (!birthdayInput.getText().toString().equals("")) {
            try {
                calendar.setTime(DateUtils.parseDate(birthdayInput.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // The max date is one hour past now, which keeps today selectable.
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.HOUR_OF_DAY, 1);
        datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        // Clearing focus after the dialog closes lets the next tap on the birthday field gain
        // focus and reopen the picker.
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                View currentFocus = getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
            }
        });
        // The back button and outside taps cannot close the dialog; it closes only through its own
        // buttons.
        datePickerDialog.setCancelable(false);
        datePickerDialog.show();
    }

    /**
     * Returns true if the language, national ID, answer or birthday field holds any text. The
     * security question field is not counted.
     */
    public boolean hasEnteredData() {
        return languageInput.length() > 0 || nationalIdInput.length() > 0 || answerInput.length() > 0 || birthdayInput.length() > 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NewAccountCallback) {
            listener = (NewAccountCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must carry a NewUserAccount under "userAccount"; this object is the one
        // saveDetails fills in.
        this.userAccount = getArguments().getParcelable("userAccount");

        View rootView = inflater.inflate(R.layout.fragment_join_personal_details,
                container, false);

        languageInput = rootView.findViewById(R.id.join_input_preferred_language);
        // TYPE_NULL suppresses the soft keyboard, so the field works only as a trigger for the
        // language popup.
        languageInput.setInputType(InputType.TYPE_NULL);
        languageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {

                        // The popup view is inflated again on every focus gain, and the new popup
                        // replaces the languagePopup reference.
                        View languagePopupView = getActivity().getLayoutInflater().inflate(
                                R.layout.popup_window_languages,
                                null,
                                false
                        );

                        languagePopupView.findViewById(R.id.language_burmese_unicode).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectLanguage(0);
                                    }
                                }
                        );
                        // Each Burmese row is converted with the encoding its choice stores in
                        // selectLanguage: 1 for Unicode, 0 for ZawGyi.
                        MyanmarFontConverter.applyToView(getActivity(), (View) languagePopupView.findViewById(R.id.language_burmese_unicode),
                                1, true, true);

                        languagePopupView.findViewById(R.id.language_burmese_zawgyi).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectLanguage(1);
                                    }
                                }
                        );
                        MyanmarFontConverter.applyToView(getActivity(), (View) languagePopupView.findViewById(R.id.language_burmese_zawgyi),
                                0, true, true);


                        languagePopupView.findViewById(R.id.language_english).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        selectLanguage(2);
                                    }
                                }
                        );


                        // Initialize a new instance of popup window
                        languagePopup = new PopupWindow(
                                languagePopupView,
                                v.getWidth(), // int width,
                                ViewGroup.LayoutParams.WRAP_CONTENT, // int height,
                                true
                        );

                        // The popup matches the field's width and is focusable. The transparent
                        // background and outside touch let a tap outside close it, and closing it
                        // runs dismissListener to clear the field's focus.
                        languagePopup.setBackgroundDrawable(
                                new ColorDrawable(
                                        getActivity().getResources().getColor(android.R.color.transparent)
                                )
                        );
                        languagePopup.setOutsideTouchable(true);
                        languagePopup.setOnDismissListener(dismissListener);
                        languagePopup.showAsDropDown(v);
                    } else {
                        // Losing focus any other way also closes an open popup.
                        if (languagePopup != null) {
                            languagePopup.dismiss();
                        }
                    }
                }
            }
        );
        securityQuestionInput = rootView.findViewById(R.id.join_input_security_question);
        securityQuestionInput.setInputType(InputType.TYPE_NULL);
        securityQuestionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The rows are built from securityQuestions as it is at this moment. If the
                    // fetch has not finished or has failed, the list is empty and the popup has no
                    // rows.
                    View questionPopupView = getActivity().getLayoutInflater().inflate(
                            R.layout.popup_window_security_questions,
                            null,
                            false
                    );

                    LinearLayout layout = questionPopupView.findViewById(R.id.security_questions_list);

                    int selector = 0;
                    for (String question: securityQuestions) {
                        View viewQuestion = getActivity().getLayoutInflater().inflate(R.layout.card_security_question, null);

                        TextView questionView = viewQuestion.findViewById(R.id.security_question);
                        questionView.setText(question);

                        viewQuestion.setClickable(true);
                        // The row index is kept in the tag and read back on click, so each
                        // listener resolves its own question rather than the loop counter's final
                        // value.
                        viewQuestion.setTag(selector);
                        viewQuestion.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        int selector = (Integer)view.getTag();
                                        selectSecurityQuestion(selector);
                                    }
                                }
                        );

                        layout.addView(viewQuestion);

                        selector++;
                    }

                    // check global setting of Burmese as encoding
                    String language = MoneySdk.getLanguage2();
                    // The whole question popup is converted with encoding 0 only when the app
                    // language is "my".
                    if (language.length() > 0 && language.equals("my")
                            && questionPopupView instanceof ViewGroup) {
                        MyanmarFontConverter.applyToViewGroup(getActivity(), (ViewGroup)questionPopupView,
                                0, true, true);
                    }

                    // Initialize a new instance of popup window
                    questionPopup = new PopupWindow(
                            questionPopupView,
                            v.getWidth(), // int width,
                            ViewGroup.LayoutParams.WRAP_CONTENT, // int height,
                            true
                    );

                    questionPopup.setBackgroundDrawable(
                            new ColorDrawable(
                                    getActivity().getResources().getColor(android.R.color.transparent)
                            )
                    );
                    questionPopup.setOutsideTouchable(true);
                    questionPopup.setOnDismissListener(dismissListener);
                    questionPopup.showAsDropDown(v);
                } else {
                    if (questionPopup != null) {
                        questionPopup.dismiss();
                    }
                }
            }
        });
        nationalIdInput = rootView.findViewById(R.id.join_input_nationalid);
        nationalIdWrapper = rootView.findViewById(R.id.join_input_nationalid_wrapper);
        nationalIdInput.addTextChangedListener(textWatcher);
        birthdayInput = rootView.findViewById(R.id.join_input_birthday);
        // Like the other selector fields, the birthday field takes no typing; focus opens the date
        // picker instead.
        birthdayInput.setInputType(InputType.TYPE_NULL);
        birthdayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showBirthdayPicker();
                }
            }
        });
        answerInput = rootView.findViewById(R.id.join_input_answer);
        answerInput.addTextChangedListener(textWatcher);

        nextButton = rootView.findViewById(R.id.join_button_personaldetails_next);
        // Next is clickable only when updateNextButton has enabled it, and it starts the national
        // ID check.
        nextButton.findViewById(R.id.join_button_personaldetails_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitNationalId();
            }
        });

        // fetch security questions
        progressDialog = ProgressDialogHelper
                .showProgress(getActivity(), "", getString(ie.valdenia.money.consumer.R.string.app_loading),
                        true);
        // Every outcome dismisses the progress dialog. An error and a timeout both show the
        // connection message, and the question list stays empty in either case.
        MoneySdk.getSecurityQuestions(new Callback<List<String>>() {
            @Override
            public void onResult(List<String> questions) {
                securityQuestions = questions;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.showErrorSnackbar(getString(R.string.app_error_connection));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host here stops late SDK callbacks from reaching a detached activity.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveDetails copies the current field values into the account first, so the bundle
        // receives the latest entries under "USER_LOCAL".
        saveDetails();

        outState.putParcelable("USER_LOCAL", userAccount);
    }
}
