/*
 * An Android input filter that removes every character except letters, digits and underscores from
 * text being typed or pasted into a field. It keeps the source's spans when the source carries
 * them.
 */
package ie.valdenia.money.support;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class AlphanumericInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Sized to the inserted range, since the output can only be the same length or shorter.
        StringBuilder builder = new StringBuilder(end - start);
        boolean allowEverything = true;

        for(int i = start; i < end; i++) {

            char c = source.charAt(i);

            // isLetterOrDigit accepts Unicode letters and digits, not only ASCII; for example, an
            // inserted "ab-c" becomes "abc".
            if(Character.isLetterOrDigit(c) || c == '_')
                builder.append(c);
            else
                allowEverything = false;
        }

        // null keeps the input unchanged
        if (allowEverything)
            return null;

        // Spanned input gets a SpannableString back so styling on the kept text is not silently
        // lost.
        if (source instanceof Spanned) {

            SpannableString sp = new SpannableString(builder);
            TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
            return sp;

        } else {

            return builder;
        }
    }

}
