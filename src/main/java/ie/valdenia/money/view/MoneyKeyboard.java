/*
 * Numeric keypad that inflates money_keyboard and sends all eleven keys to its own onClick. Each
 * press is forwarded to a single MoneyKeyboardListener: backspace as onBackspace, and any other
 * key as the first character of its label. The class holds no input state of its own, so presses
 * made before a listener is set are dropped.
 */
package ie.valdenia.money.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ie.valdenia.money.consumer.R;

public class MoneyKeyboard extends FrameLayout implements View.OnClickListener {

    MoneyKeyboardListener listener = null;

    public MoneyKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styled attributes are obtained and recycled without any value being read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ie.valdenia.money.R.styleable.KeyboardView, 0, 0);
        try {
        } finally {
            typedArray.recycle();
        }

        initButtons();
    }

    /**
     * A key counts as a digit only when it is a LinearLayout tagged "number_button" whose first
     * child is a RelativeLayout holding a TextView first. Anything else yields "X".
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

    private void initButtons() {
        inflate(getContext(), R.layout.money_keyboard, this);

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
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findTypedView(int id) {
        return (T) super.findViewById(id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.t9_key_backspace:
                if (listener != null) {
                    listener.onBackspace();
                }
                break;
            default:
                // Only the first character of the label is sent, so a tagged key must have a
                // non-empty label. An untagged key sends 'X'.
                String digit = getDigitFromButton(v);
                if (listener != null) {
                    listener.onDigitPressed(digit.charAt(0));
                }
                break;
        }
    }
    
    /**
     * Replaces any earlier listener; passing null stops all forwarding.
     */
    public void setMoneyKeyboardListener(MoneyKeyboardListener listener) {
        this.listener = listener;
    }

    public interface MoneyKeyboardListener {
        void onDigitPressed(Character digit);
        void onBackspace();
    }
}
