/*
 * An editor-action listener for an EditText. On any action other than Done it drops focus from the
 * edited view and hides the soft keyboard. bindEditText attaches it to a field.
 */
package ie.valdenia.money.support;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class EditorActionHandler implements TextView.OnEditorActionListener {

    /**
     * Used only to look up the input method service.
     */
    private Context context;
    /**
     * Kept after binding, but onEditorAction works on the view it is handed, not on this field.
     */
    private EditText editText;

    public EditorActionHandler(Context context){

        this.context = context;
    }

    public void bindEditText(EditText editText){

        this.editText = editText;
        this.editText.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every action except Done clears focus and hides the keyboard; the event is never consumed
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return false;
        }

        // A null view has no window token to hide the keyboard with, so nothing is done.
        if (v == null)
            return false;

        v.clearFocus();

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null; focus is still cleared, but the keyboard is left as it
        // is.
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        return false;
    }

}
