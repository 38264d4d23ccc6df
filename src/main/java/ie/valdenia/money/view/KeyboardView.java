/*
 * Custom numeric keypad inflated from custom_keyboard, working in one of three modes read from a
 * styled attribute. In "password" mode a PIN row and a confirmation row of single-character boxes
 * are filled. In "code" mode an activation-code row is filled. Any other mode edits a mobile
 * number next to a country code picker. Every key press goes to onClick, which fills the next
 * empty box, clears the last filled one or edits the mobile field; it then recomputes the filled
 * flags from each row's last box and notifies the password or activation-code listener. During
 * setup, country codes are fetched from MoneySdk behind a progress dialog, and the Next button is
 * enabled only while both the country code and the mobile number are non-empty.
 */
package ie.valdenia.money.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.CountryCodePicker;
import ie.valdenia.money.support.LeadingZeroRemover;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CountryCode;
import ie.valdenia.moneysdk.model.ErrorResponse;

import java.util.List;

public class KeyboardView extends FrameLayout implements View.OnClickListener {
    private TextView mobileErrorView;
    private TextView pinErrorView;

    private Button nextButton;
    private CountryCodePicker countryCodeSelector;
    private EditText countryCodeField;
    private EditText mobileField;
    private LinearLayout passwordLayout;
    private LinearLayout confirmPasswordLayout;
    private LinearLayout codeLayout;

    private PasswordListener passwordListener;
    private ActivationCodeListener activationCodeListener;
    private ProgressDialog progressDialog;

    /**
     * Each flag mirrors whether the last box of its row currently holds a character. They are
     * recomputed after each key press rather than counted.
     */
    private boolean passwordFilled = false;
    private boolean confirmFilled = false;
    private boolean codeFilled = false;

    /**
     * "password" and "code" select those modes; anything else, including a missing attribute,
     * selects mobile entry.
     */
    private String mode;
    private String label;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute index 0 supplies the mode and index 1 the label; the array is recycled in
        // finally even if reading fails.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ie.valdenia.money.R.styleable.KeyboardView, 0, 0);
        try {
            mode = typedArray.getString(0);
            // Mapping null to "" lets every later mode.equals call run without a null check and
            // falls through to the mobile layout.
            if (mode == null) {
                mode = "";
            }
            label = typedArray.getString(1);
        } finally {
            typedArray.recycle();
        }

        // Must run after mode is read, because setUpViews chooses which section to show from it.
        inflateLayout();
    }

    /**
     * Reads a key's label from a LinearLayout tagged "number_button" whose first child is a
     * RelativeLayout, whose own first child is a TextView. For backspace or any untagged view it
     * returns "X". A tagged view must be a LinearLayout, or the cast throws.
     */
    private String getDigitFromButton(View view) {
        String result = "X";

        if (view.getTag() != null && "number_button".equals(view.getTag())) {
            LinearLayout parentLayout = (LinearLayout) view;
            if (parentLayout.getChildCount() > 0) {
                View child = parentLayout.getChildAt(0);
                if (child instanceof RelativeLayout) {
                    RelativeLayout relativeLayout = (RelativeLayout) child;
                    if (relativeLayout.getChildCount() > 0) {
                        child = relativeLayout.getChildAt(0);
                        if (child instanceof TextView) {
                            result = ((TextView) child).getText().toString();
                        }
                    }
                }
            }
        }

        return result;
    }

    private void inflateLayout() {
        // Attaches the inflated children to this view, so setUpViews can find them by id.
        inflate(getContext(), R.layout.custom_keyboard, this);
        setUpViews();
    }

    private void setUpViews() {
        // The view must be created with a FragmentActivity context; with any other context this
        // cast throws ClassCastException.
        countryCodeSelector = new CountryCodePicker((FragmentActivity) getContext());
        LeadingZeroRemover leadingZeroRemover = new LeadingZeroRemover();

        mobileField = (EditText) findTypedView(R.id.number_field);
        nextButton = (Button) findTypedView(R.id.btnNext);
        passwordLayout = (LinearLayout) findTypedView(R.id.input_password_layout);
        confirmPasswordLayout = (LinearLayout) findTypedView(R.id.input_confirm_password_layout);
        codeLayout = (LinearLayout) findTypedView(R.id.input_code_layout);
        pinErrorView = (TextView) findTypedView(R.id.pin_error);
        mobileErrorView = (TextView) findTypedView(R.id.mobile_error);

        // Exactly one of the three input sections is visible; the others are GONE, so they take no
        // space.
        if (mode.equals("password")) {
            findTypedView(R.id.layout_pin).setVisibility(VISIBLE);
            findTypedView(R.id.layout_mobile).setVisibility(GONE);
            findTypedView(R.id.layout_code).setVisibility(GONE);
        } else if (mode.equals("code")) {
            findTypedView(R.id.layout_pin).setVisibility(GONE);
            findTypedView(R.id.layout_mobile).setVisibility(GONE);
            findTypedView(R.id.layout_code).setVisibility(VISIBLE);
        } else {
            findTypedView(R.id.layout_pin).setVisibility(GONE);
            findTypedView(R.id.layout_mobile).setVisibility(VISIBLE);
            findTypedView(R.id.layout_code).setVisibility(GONE);
        }

        leadingZeroRemover.attachTo(mobileField);

        // All eleven keys share this view as their listener, and onClick dispatches on the view
        // id.
        findTypedView(R.id.t9_key_0).setOnClickListener(this);
        findTypedView(R.id.t9_key_1).setOnClickListener(this);
        findTypedView(R.id.t9_key_2).setOnClickListener(this);
        findTypedView(R.id.t9_key_3).setOnClickListener(this);
        findTypedView(R.id.t9_key_4).setOnClickListener(this);
        findTypedView(R.id.t9_key_5).setOnClickListener(this);
        findTypedView(R.id.t9_key_6).setOnClickListener(this);
        findTypedView(R.id.t9_key_7).setOnClickListener(this);
        findTypedView(R.id.t9_key_8).setOnClickListener(this);
        findTypedView(R.id.t9_key_9).setOnClickListener(this);
        findTypedView(R.id.t9_key_backspace).setOnClickListener(this);

        // Country code
        countryCodeField = (EditText) findTypedView(R.id.join_country_code);
        countryCodeSelector.attach(countryCodeField);
        // The dialog is shown before the request, and each callback outcome dismisses it if it is
        // still showing.
        progressDialog = ProgressDialogHelper.showProgress(getContext(), "", getContext().getString(R.string.app_loading), true);

        MoneySdk.getCountryCodes(new Callback() {
            @Override
            public void onResult(Object object) {
                // The SDK hands the result over as Object; it is cast unchecked to a list of
                // CountryCode.
                onCountryCodes((List<CountryCode>) object);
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

            // This is not a Callback override, only a helper reached from onResult. It fills the
            // picker once the dialog is gone.
            public void onCountryCodes(List<CountryCode> codes) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                countryCodeSelector.setCountries(codes);
            }
        });

        // Re-evaluates the Next button after every edit of the mobile field, whether from the
        // keypad or from elsewhere.
        mobileField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateNextButton();
            }
        });

        // Sets the initial button state. getMobileNumber reads the field's tag, which this class
        // never sets, so the button stays disabled until something sets that tag.
        updateNextButton();
    }

    /**
     * Used after a confirmation mismatch. It hides the confirmation row (INVISIBLE keeps its
     * space) and empties both rows, so the user starts the PIN again.
     */
    private void hideConfirmPassword() {
        confirmPasswordLayout.setVisibility(INVISIBLE);
        clearPasswordFields();
    }

    /**
     * Empties every box in both password rows, restores their white background and resets both
     * filled flags; non-EditText children are skipped.
     */
    private void clearPasswordFields() {
        for (int i = 0; i < passwordLayout.getChildCount(); i++) {
            View inputView = passwordLayout.getChildAt(i);

            if (inputView instanceof EditText) {
                ((EditText) inputView).setText(null);
                inputView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }

        for (int i = 0; i < confirmPasswordLayout.getChildCount(); i++) {
            View inputView = confirmPasswordLayout.getChildAt(i);

            if (inputView instanceof EditText) {
                ((EditText) inputView).setText(null);
                inputView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }

        passwordFilled = false;
        confirmFilled = false;
    }

    /**
     * For example, a country code with an untagged mobile field gives "" for the number, so the
     * button is disabled.
     */
    private void updateNextButton() {
        if (getCountryCode().length() > 0 && getMobileNumber().length() > 0) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    /**
     * Joins the confirmation boxes left to right; empty boxes add nothing, so a partly filled row
     * gives a shorter string.
     */
    private String getConfirmPassword() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        for (int i = 0; i < confirmPasswordLayout.getChildCount(); i++) {
            View inputView = confirmPasswordLayout.getChildAt(i);

            if (inputView instanceof EditText) {
                result.append(((EditText) inputView).getText().toString());
            }
        }
        return result.toString();
    }

    /**
     * The cast is unchecked: the type the caller expects decides T, and a mismatch only fails with
     * ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findTypedView(int id) {
        return (T) super.findViewById(id);
    }

    /**
     * Empty boxes contribute nothing, so the result is shorter than the row until every box is
     * filled.
     */
    public String getActivationCode() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        for (int i = 0; i < codeLayout.getChildCount(); i++) {
            View inputView = codeLayout.getChildAt(i);

            if (inputView instanceof EditText) {
                result.append(((EditText) inputView).getText().toString());
            }
        }
        return result.toString();
    }

    public String getCountryCode() {
        return countryCodeField.getText().toString();
    }

    /**
     * Returns "" when no tag is set, which keeps the Next button disabled.
     */
    public String getMobileNumber() {
        return mobileField.getTag() != null ? mobileField.getTag().toString() : "";
    }

    public String getPassword() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        for (int i = 0; i < passwordLayout.getChildCount(); i++) {
            View inputView = passwordLayout.getChildAt(i);

            if (inputView instanceof EditText) {
                result.append(((EditText) inputView).getText().toString());
            }
        }
        return result.toString();
    }

    @Override
    public void onClick(View v) {
        // Only the mobile branches use this alias.
        EditText editText = mobileField;

        switch (v.getId()) {
            // In password mode, backspace clears the rightmost filled confirmation box first. Only
            // when that row is empty does it clear the rightmost filled password box. Clearing
            // confirmation box 0 also hides the confirmation row.
            case R.id.t9_key_backspace:
                if (mode.equals("password")) {
                    boolean doFill = true;
                    for (int i = confirmPasswordLayout.getChildCount() - 1; i >= 0; i--) {
                        View inputView = confirmPasswordLayout.getChildAt(i);

                        if (inputView instanceof EditText) {
                            EditText editTextChild = (EditText) inputView;

                            if (!org.apache.commons.lang3.StringUtils.isEmpty(editTextChild.getText())) {
                                editTextChild.setText(null);
                                editTextChild.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                doFill = false;

                                if (i == 0) {
                                    confirmPasswordLayout.setVisibility(INVISIBLE);
                                }

                                break;
                            }
                        }
                    }

                    // Still true only when the confirmation scan cleared nothing.
                    if (doFill) {
                        for (int i = passwordLayout.getChildCount() - 1; i >= 0; i--) {
                            View inputView = passwordLayout.getChildAt(i);

                            if (inputView instanceof EditText) {
                                EditText editTextChild = (EditText) inputView;

                                if (!org.apache.commons.lang3.StringUtils.isEmpty(editTextChild.getText())) {
                                    editTextChild.setText(null);
                                    editTextChild.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                    passwordFilled = false;
                                    break;
                                }
                            }
                        }
                    }

                    // Both rows are recomputed from their last child, which is cast to EditText,
                    // so each row's last child must be an EditText.
                    if (org.apache.commons.lang3.StringUtils.isEmpty(((EditText) passwordLayout.getChildAt(passwordLayout.getChildCount() - 1)).getText())) {
                        passwordFilled = false;
                    } else {
                        passwordFilled = true;
                    }

                    if (org.apache.commons.lang3.StringUtils.isEmpty(((EditText) confirmPasswordLayout.getChildAt(confirmPasswordLayout.getChildCount() - 1)).getText())) {
                        confirmFilled = false;
                    } else {
                        confirmFilled = true;
                    }

                    // The confirmation row is shown, and the listener told true, whenever the
                    // password row is complete. Otherwise the listener is told false, but the row
                    // is not hidden here.
                    if (passwordFilled) {
                        confirmPasswordLayout.setVisibility(VISIBLE);
                        if (passwordListener != null) {
                            passwordListener.onConfirmStateChanged(true);
                        }
                    } else {
                        if (passwordListener != null) {
                            passwordListener.onConfirmStateChanged(false);
                        }
                    }
                } else if (mode.equals("code")) {
                    // Clears the rightmost filled activation box and does nothing when all are
                    // empty.
                    for (int i = codeLayout.getChildCount() - 1; i >= 0; i--) {
                        View inputView = codeLayout.getChildAt(i);

                        if (inputView instanceof EditText) {
                            EditText editTextChild = (EditText) inputView;

                            if (!org.apache.commons.lang3.StringUtils.isEmpty(editTextChild.getText())) {
                                editTextChild.setText(null);
                                editTextChild.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                break;
                            }
                        }
                    }
                } else {
                    // Removes the last character of the mobile field; this does nothing on an
                    // empty field, and the text watcher then refreshes Next.
                    Editable editable = editText.getText();
                    int charCount = editable.length();
                    if (charCount > 0) {
                        editable.delete(charCount - 1, charCount);
                    }
                }
                break;
            default:
                // Fills the first empty password box. The confirmation row is only written when
                // passwordFilled was already true before this press. For example, with four boxes
                // per row, the fourth press completes the password and shows the confirmation row,
                // and the fifth press finds no empty password box and goes to confirmation box 1.
                if (mode.equals("password")) {
                    String digit = getDigitFromButton(v);

                    for (int i = 0; i < passwordLayout.getChildCount(); i++) {
                        View inputView = passwordLayout.getChildAt(i);

                        if (inputView instanceof EditText) {
                            if (org.apache.commons.lang3.StringUtils.isEmpty(((EditText) inputView).getText())) {
                                EditText editTextChild = (EditText) inputView;

                                // Each filled PIN box shows '*' in place of its digit. The text
                                // itself keeps the digit, so getPassword still returns the real
                                // digits.
                                editTextChild.setTransformationMethod(new MaskTransformation());
                                editTextChild.setText(digit);
                                // Filled boxes get this colour; every path that empties a box sets
                                // it back to white.
                                editTextChild.setBackgroundColor(Color.parseColor("#FF42FF7E"));
                                break;
                            }
                        }
                    }

                    if (passwordFilled) {
                        confirmPasswordLayout.setVisibility(VISIBLE);
                        for (int i = 0; i < confirmPasswordLayout.getChildCount(); i++) {
                            View inputView = confirmPasswordLayout.getChildAt(i);

                            if (inputView instanceof EditText) {
                                if (org.apache.commons.lang3.StringUtils.isEmpty(((EditText) inputView).getText())) {
                                    EditText editTextChild = (EditText) inputView;

                                    editTextChild.setTransformationMethod(new MaskTransformation());
                                    editTextChild.setText(digit);
                                    editTextChild.setBackgroundColor(Color.parseColor("#FF42FF7E"));
                                    break;
                                }
                            }
                        }
                    }

                    if (org.apache.commons.lang3.StringUtils.isEmpty(((EditText) passwordLayout.getChildAt(passwordLayout.getChildCount() - 1)).getText())) {
                        passwordFilled = false;
                    } else {
                        passwordFilled = true;
                    }

                    if (org.apache.commons.lang3.StringUtils.isEmpty(((EditText) confirmPasswordLayout.getChildAt(confirmPasswordLayout.getChildCount() - 1)).getText())) {
                        confirmFilled = false;
                    } else {
                        confirmFilled = true;
                    }

                    if (passwordFilled) {
                        confirmPasswordLayout.setVisibility(VISIBLE);
                        if (passwordListener != null) {
                            passwordListener.onConfirmStateChanged(true);
                        }
                    } else {
                        if (passwordListener != null) {
                            passwordListener.onConfirmStateChanged(false);
                        }
                    }

                    // Passwords are compared only once the last confirmation box is filled. On a
                    // mismatch, the listener hears onPasswordsMismatch and
                    // onConfirmStateChanged(false) before both rows are cleared.
                    if (confirmFilled) {
                        if (!getPassword().equals(getConfirmPassword())) {
                            if (passwordListener != null) {
                                passwordListener.onPasswordsMismatch();
                                passwordListener.onConfirmStateChanged(false);
                            }

                            hideConfirmPassword();
                        } else {
                            if (passwordListener != null) {
                                passwordListener.onPasswordsMatch();
                            }
                        }
                    }
                } else if (mode.equals("code")) {
                    // Activation boxes are filled left to right like the PIN, but without masking.
                    String digit = getDigitFromButton(v);

                    for (int i = 0; i < codeLayout.getChildCount(); i++) {
                        View inputView = codeLayout.getChildAt(i);

                        if (inputView instanceof EditText) {
                            if (org.apache.commons.lang3.StringUtils.isEmpty(((EditText) inputView).getText())) {
                                EditText editTextChild = (EditText) inputView;

                                editTextChild.setText(digit);
                                editTextChild.setBackgroundColor(Color.parseColor("#FF42FF7E"));
                                break;
                            }
                        }
                    }

                    // The last box decides completion, and the listener fires on every digit press
                    // while it is filled. That includes presses that find no empty box left.
                    if (org.apache.commons.lang3.StringUtils.isEmpty(((EditText) codeLayout.getChildAt(codeLayout.getChildCount() - 1)).getText())) {
                        codeFilled = false;
                    } else {
                        codeFilled = true;
                    }

                    if (codeFilled) {
                        if (activationCodeListener != null) {
                            activationCodeListener.onActivationCodeComplete();
                        }
                    }
                } else {
                    // The tag check keeps the "X" fallback out of the field; only real number keys
                    // append their label.
                    if (v.getTag() != null && "number_button".equals(v.getTag())) {
                        editText.append(getDigitFromButton(v));
                    }
                }
                break;
        }
    }

    /**
     * Sets 6-digit activation code.
     *
     * @param activationCode Activation code.
     */
    public void setActivationCode(String activationCode) {
        // Any length other than 6 is ignored. Characters are taken by child index, so the row's
        // children must be the six EditTexts in order. No background, flag or listener is updated.
        if (activationCode.length() == 6) {
            char[] digits = activationCode.toCharArray();

            for (int i = 0; i < codeLayout.getChildCount(); i++) {
                View inputView = codeLayout.getChildAt(i);

                if (inputView instanceof EditText) {
                    ((EditText) inputView).setText(String.valueOf(digits[i]));
                }
            }
        }
    }

    public void setActivationCodeListener(ActivationCodeListener listener) {
        activationCodeListener = listener;
    }

    public void setCountryCodeSelectorListener(CountryCodePicker.OnPopupOpenListener listener) {
        if (countryCodeSelector != null) {
            countryCodeSelector.setOpenListener(listener);
        }
    }

    /**
     * The same message goes to both the PIN and mobile error views, whichever mode is showing.
     */
    public void setError(String message) {
        pinErrorView.setText(message);
        mobileErrorView.setText(message);
    }

    /**
     * Adds a watcher alongside the internal one that drives the Next button; it does not replace
     * it.
     */
    public void setMobileInputTextChangedListener(TextWatcher watcher) {
        mobileField.addTextChangedListener(watcher);
    }

    public void setOnNextClickListener(OnClickListener listener) {
        nextButton.setOnClickListener(listener);
    }

    public void setPasswordListener(PasswordListener listener) {
        this.passwordListener = listener;
    }

    public interface ActivationCodeListener {
        void onActivationCodeComplete();
    }

    public interface PasswordListener {
        /**
         * visible is true while the password row is complete and the confirmation row should be
         * shown, and false otherwise.
         */
        void onConfirmStateChanged(boolean visible);

        void onPasswordsMatch();

        void onPasswordsMismatch();
    }

    /**
     * Displays every character as '*' while keeping the length. subSequence returns the unmasked
     * slice of the source.
     */
    public class MaskTransformation extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new MaskedCharSequence(source);
        }

        private class MaskedCharSequence implements CharSequence {
            private CharSequence source;

            public MaskedCharSequence(CharSequence source) {
                this.source = source;
            }

            @Override
            public char charAt(int index) {
                return '*';
            }

            @Override
            public int length() {
                return source.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return source.subSequence(start, end);
            }
        }
    }
}
