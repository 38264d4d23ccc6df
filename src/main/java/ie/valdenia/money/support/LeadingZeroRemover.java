/*
 * TextWatcher that, once attached, rewrites the tag of one EditText after each edit and leaves the
 * visible text as typed.
 */
package ie.valdenia.money.support;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

// Keeps the entered text, without one leading zero, in the EditText's tag
public class LeadingZeroRemover implements TextWatcher {
    private EditText editText;

    /**
     * Must run before any edits happen, since afterTextChanged writes through this field.
     */
    public void attachTo(EditText editText) {
        this.editText = editText;
        this.editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only one zero is dropped, and only when more text follows: "0" stays "0", "09" becomes
        // "9", and "007" becomes "07".
        if(editable.toString().startsWith("0") && editable.length() > 1) {
            editText.setTag(editable.toString().substring(1));
        } else {
            editText.setTag(editable.toString());
        }
    }
}
