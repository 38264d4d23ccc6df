/*
 * Row of single-character EditTexts that callers fill one character at a time. setDigit writes to
 * the first empty box and clearLastDigit empties the rightmost filled one, so while only these
 * methods edit the row, the filled boxes form a left-aligned run. getDigitsString joins the boxes
 * in order, and the listener hears onSixDigitsComplete whenever a digit is placed while the last
 * box holds text. In "password" mode every box shows '*' in place of its character.
 */
package ie.valdenia.money.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ie.valdenia.money.consumer.R;

public class MoneySixDigitView extends FrameLayout {
    private LinearLayout inputLayout;

    private SixDigitListener listener;

    private String mode;

    public MoneySixDigitView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // mode stays null when the attribute is absent; "password".equals below copes with that.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ie.valdenia.money.R.styleable.SixDigitView, 0, 0);
        try {
            mode = typedArray.getString(0);
        } finally {
            typedArray.recycle();
        }

        setUpInputs();
    }

    private void setUpInputs() {
        inflate(getContext(), R.layout.money_six_digit_view, this);

        inputLayout = (LinearLayout) findTypedView(R.id.input_layout);

        if ("password".equals(mode)) {
            for (int i = 0; i < inputLayout.getChildCount(); i++) {
                if (inputLayout.getChildAt(i) instanceof EditText) {
                    EditText editText = (EditText) inputLayout.getChildAt(i);
                    editText.setInputType(16);
                    editText.setTransformationMethod(new SixDigitMaskTransformation());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findTypedView(int id) {
        return (T) super.findViewById(id);
    }

    /**
     * Scans from the right and empties only the first filled box it meets, restoring the white
     * background. Nothing happens on an empty row.
     */
    public void clearLastDigit() {
        for (int i = inputLayout.getChildCount() - 1; i >= 0; i--) {
            View inputView = inputLayout.getChildAt(i);

            if (inputView instanceof EditText) {
                EditText editTextChild = (EditText) inputView;

                if (!org.apache.commons.lang3.StringUtils.isEmpty(editTextChild.getText())) {
                    editTextChild.setText(null);
                    editTextChild.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    break;
                }
            }
        }
    }

    /**
     * Empties every box regardless of content; no listener is notified.
     */
    public void clearAllDigits() {
        for (int i = inputLayout.getChildCount() - 1; i >= 0; i--) {
            View inputView = inputLayout.getChildAt(i);

            if (inputView instanceof EditText) {
                EditText editTextChild = (EditText) inputView;
                editTextChild.setText(null);
                editTextChild.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }
    }

    /**
     * Empty boxes contribute nothing, so a partly filled row gives fewer characters than it has
     * boxes.
     */
    public String getDigitsString() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        for (int i = 0; i < inputLayout.getChildCount(); i++) {
            View inputView = inputLayout.getChildAt(i);

            if (inputView instanceof EditText) {
                result.append(((EditText) inputView).getText().toString());
            }
        }
        return result.toString();
    }

    /**
     * Fills the leftmost empty box and then checks the row's last child, which must be an
     * EditText. For example, with six boxes, the sixth call fires onSixDigitsComplete, and a
     * seventh call finds no empty box and does nothing.
     */
    public void setDigit(Character digit) {
        for (int i = 0; i < inputLayout.getChildCount(); i++) {
            View inputView = inputLayout.getChildAt(i);

            if (inputView instanceof EditText) {
                if (org.apache.commons.lang3.StringUtils.isEmpty(((EditText) inputView).getText())) {
                    EditText editTextChild = (EditText) inputView;

                    editTextChild.setText(String.valueOf(digit));
                    editTextChild.setBackgroundColor(Color.parseColor("#FF42FF7E"));

                    if (!org.apache.commons.lang3.StringUtils.isEmpty(((EditText) inputLayout.getChildAt(inputLayout.getChildCount() - 1)).getText())) {
                        if (listener != null) {
                            listener.onSixDigitsComplete();
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Appends after whatever is already entered rather than replacing it. Characters beyond the
     * free boxes are dropped, and the listener can fire during the loop.
     */
    public void setDigits(String digits) {
        char[] digitArray = digits.toCharArray();

        for (char digit : digitArray) {
            setDigit(digit);
        }
    }

    public void setSixDigitViewListener(SixDigitListener listener) {
        this.listener = listener;
    }

    /**
     * Shows each character as '*' with the same length; subSequence returns the unmasked slice of
     * the source.
     */
    private class SixDigitMaskTransformation extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new DigitMaskedCharSequence(source);
        }

        private class DigitMaskedCharSequence implements CharSequence {
            private CharSequence source;

            public DigitMaskedCharSequence(CharSequence source) {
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

    public interface SixDigitListener {
        void onSixDigitsComplete();
    }
}
