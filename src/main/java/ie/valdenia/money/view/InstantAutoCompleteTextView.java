/*
 * Overrides two hooks of AutoCompleteTextView: the threshold check, and the focus change, which
 * starts a filtering pass on its own.
 */
package ie.valdenia.money.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that offers its suggestions as soon as it gains focus, also while the
 * field is still empty.
 */
public class InstantAutoCompleteTextView extends AutoCompleteTextView {

    public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any text, including none, is enough to filter, so the threshold never hides the list.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * Filtering with the current text on focus shows the drop-down once the results arrive.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // performFiltering runs through the adapter's filter, so with no adapter there is nothing
        // to filter with. Losing focus adds nothing. The 0 is the key code argument.
        if (focused && getAdapter() != null) {
            performFiltering(getText(), 0);
        }
    }
}
