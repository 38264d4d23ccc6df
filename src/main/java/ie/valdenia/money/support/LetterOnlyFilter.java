/*
 * Passes through letters and spaces only. When typed or pasted text holds any other character, it
 * is rebuilt from the kept characters and returned in place of the input. When nothing is dropped,
 * the input is accepted as it is.
 */
package ie.valdenia.money.support;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class LetterOnlyFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder modified = new StringBuilder(end - start);
        // Starts true and is cleared by the first rejected character, so it stays true only when
        // every character of the input was kept.
        boolean containsInvalidChar = true;

        for (int i = start; i < end; i++) {
            char current = source.charAt(i);
            if (Character.isLetter(current) || current == ' ') {
                modified.append(current);
            } else {
                containsInvalidChar = false;
            }
        }

        // Returning null tells the framework to accept the input unchanged; for example, "ab c"
        // ends here, while "a1b" becomes "ab".
        if (containsInvalidChar) {
            return null; // keep original
        } else {
            if (source instanceof Spanned) {
                SpannableString sp = new SpannableString(modified);
                TextUtils.copySpansFrom((Spanned) source, start, modified.length(), null, sp, 0);
                return sp;
            } else {
                return modified;
            }
        }
    }
}
