package mm.technomation.mmtext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Provides utility methods for converting Myanmar text, shifting it into the private use area
 * and applying the bundled Myanmar font ("mymm.ttf") to views.
 */
public class MyanmarFontConverter {

    private static String[] fromSymbols = { "\u1014\u103a\u1094", "\u1014\u1094\u103a", "\u1039", "\u103a", "\u103b", "\u103c",
            "\u103d", "\u105a", "\u1065", "\u1066", "\u1067", "\u1068", "\u1069", "\u106a", "\u106b", "\u106c",
            "\u106d", "\u106e", "\u106f", "\u1070", "\u1071", "\u1072", "\u1073", "\u1074", "\u1075", "\u1076",
            "\u1077", "\u1078", "\u1079", "\u107a", "\u107b", "\u107c", "\u107d", "\u107e", "\u107f", "\u1080",
            "\u1081", "\u1082", "\u1083", "\u1084", "\u1085", "\u1086", "\u1087", "\u1088", "\u1089", "\u108a",
            "\u108b", "\u108c", "\u108d", "\u108e", "\u108f", "\u1091", "\u1092", "\u1094", "\u1095", "\u1096",
            "\u1097", "\u103c\u107d", "\u103d\u107d", "\u1090", "\u106b", "\u1091" };

    private static String[] toSymbols = { "\u1014\u103a\u1037", "\u1014\u1037\u103a", "\u103a", "\u1080", "\u1085", "\u108d",
            "\u1090", "\u102b\u1057", "\u1068", "\u1069", "\u1069", "\u106a", "\u106b", "\u106c", "\u106d", "\u106e",
            "\u1070", "\u100d\u1072", "\u1073\u1072\u1073", "\u1074", "\u1075", "\u1075", "\u1077", "\u1077", "\u1078",
            "\u1079", "\u107a", "\u107b", "\u107c", "\u107d", "\u107e", "\u107f", "\u1080", "\u1084", "\u1085",
            "\u1084", "\u1085", "\u1084", "\u1085", "\u1084", "\u108c", "\u108f", "\u1091", "\u1092",
            "\u1090\u1090\u1034", "\u108e", "\u1065", "\u1066", "\u1067", "\u1035", "\u1059", "\u100f\u1071", "\u1058",
            "\u1094", "\u1095", "\u1076", "\u100b\u106e", "\u1081", "\u1082", "\u101b", "\u100a", "\u100f\u1071" };

    /**
     * Get the text from a view, shifting private-use characters back to the Myanmar block
     *
     * @param view The view to query text from
     * @return The converted text if view is a TextView; otherwise null
     */
    public static CharSequence getConvertedText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            String viewText = ((TextView) view).getText().toString();
            for (int i = 0; i < viewText.length(); i++) {
                // Each character in U+E000..U+E09F is shifted down by 0xD000, so U+E040 becomes
                // U+1040 and U+E09F becomes U+109F. Other characters pass unchanged, including
                // ones that were already in this range before toPrivateUseChars ran.
                text.append((char) (viewText.charAt(i) >= 0xE000 && viewText.charAt(i) <= 0xE09F ? viewText.charAt(i) - 0xD000 : viewText.charAt(i)));
            }
            return text.toString();
        }
        // Views that are not TextViews yield null, not an empty string.
        return null;
    }

    /**
     * Convert text with the chosen method.
     *
     * Conversion and normalization only affect text content, not fonts.
     *
     * @param input input text
     * @param from 0 for the table method, 1 for the logic method; any other value leaves the text unchanged
     * @param avoidFonts if true, automatically convert output into Unicode PUA
     * @param normalize if true, normalize output with {@link TextNormalizer}
     * @return converted text
     */
    public static String convert(String input, int from, boolean avoidFonts, boolean normalize) {
        String output = input;
        // Only 0 and 1 select a converter. Any other value skips conversion, but normalize and
        // avoidFonts still apply.
        switch (from) {
            case 0:
                output = replaceFromTable(output);
                break;
            case 1:
                output = normalizeZawgyi(output);
                break;
            default:
                break;
        }

        if (normalize) {
            output = TextNormalizer.normalize(output);
        }

        // The shift runs last so that conversion and normalization both see characters in the
        // Myanmar block rather than their private-use copies.
        if (avoidFonts) {
            output = toPrivateUseChars(output);
        }

        return output;
    }

    /**
     * Applies the Myanmar font to the given Activity and converts its text synchronously.
     *
     * @param activity    The Activity whose views are being modified.
     * @param from        The conversion method (0 for table, 1 for logic).
     * @param avoidFonts  Whether to convert text to Unicode Private Use Area range.
     * @param normalize   Whether to normalize the converted text.
     */
    public static void applyToActivity(Activity activity, int from, boolean avoidFonts, boolean normalize) {
        // This cast assumes the window's root view is a ViewGroup. Any other root view throws
        // ClassCastException.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        applyToChildren(activity, root, from, avoidFonts, normalize);
    }

    /**
     * Apply Myanmar font to a single TextView and convert its text.
     *
     * @param context    Context
     * @param view       The TextView view
     * @param from        The conversion method (0 for table, 1 for logic).
     * @param avoidFonts  Whether to convert text to Unicode Private Use Area range.
     * @param normalize   Whether to normalize the converted text.
     */
    public static void applyToView(Context context, View view, int from, boolean avoidFonts, boolean normalize) {
        // The font is loaded again from assets on every call, and the call fails if "mymm.ttf" is
        // not bundled.
        Typeface mm = Typeface.createFromAsset(context.getAssets(), "mymm.ttf");

        if (view instanceof TextView) {
            TextView txt = (TextView) view;
            // The current style, such as bold or italic, is passed along so the new font keeps it.
            if (txt.getTypeface() != null)
                txt.setTypeface(mm, txt.getTypeface().getStyle());
            else
                txt.setTypeface(mm);
            txt.setText(convert(txt.getText().toString(), from, avoidFonts, normalize));
        }
    }

    /**
     * Apply Myanmar font to all children of the given ViewGroup
     *
     * @param context The context
     * @param root    Root ViewGroup
     * @param from    Conversion type
     * @param avoidFonts avoid font mapping
     * @param normalize normalize text
     */
    public static void applyToViewGroup(Context context, ViewGroup root, int from, boolean avoidFonts, boolean normalize) {
        applyToChildren(context, root, from, avoidFonts, normalize);
    }

    /**
     * Check whether input is Zawgyi text
     *
     * @param input  input text
     * @return true if the detector reports the text as Zawgyi
     */
    public static boolean isZawgyiText(String input) {
        return ZawgyiDetector.detect(input);
    }

    /**
     * Shifts characters of the Myanmar block (U+1000 to U+109F)
     * into the Unicode private use range (U+E000 to U+E09F).
     *
     * @param input  Unicode text
     * @return converted Unicode text in private area
     */
    public static String toPrivateUseChars(String input) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            // The shift adds 0xD000, so U+1000 becomes U+E000 and U+109F becomes U+E09F. The
            // result always fits in a char.
            output.append((char) (input.charAt(i) >= 0x1000 && input.charAt(i) <= 0x109F ? input.charAt(i) + 0xD000 : input.charAt(i)));
        }
        return output.toString();
    }

    private static boolean containsChar(char[] chars, char ch) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ch) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recursively applies Myanmar font and converts text of all TextViews in the given ViewGroup.
     *
     * @param context     Context used to load the typeface.
     * @param viewGroup   The parent container whose children will be processed.
     * @param from        Conversion method.
     * @param avoidFonts  Whether to enforce Private Use mapping.
     * @param normalize   Whether to apply text normalization.
     */
    public static void applyToChildren(Context context, ViewGroup viewGroup, int from, boolean avoidFonts, boolean normalize) {
        // This runs before the null check, and again on every recursive call, once per nested
        // ViewGroup.
        final Typeface mm = Typeface.createFromAsset(context.getAssets(), "mymm.ttf");

        if (viewGroup == null) return;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            // An EditText is a TextView and is handled here. A TextInputLayout is caught by the
            // next branch before the ViewGroup branch, which also visits its own children,
            // including its EditText.
            if (child instanceof TextView) {
                TextView txt = (TextView) child;
                if (txt.getTypeface() != null)
                    txt.setTypeface(mm, txt.getTypeface().getStyle());
                else
                    txt.setTypeface(mm);
                txt.setText(convert(txt.getText().toString(), from, avoidFonts, normalize));
                CharSequence hint = txt.getHint();
                // Null or empty hints are left as they are.
                if (hint != null && hint.length() > 0) {
                    txt.setHint(convert(hint.toString(), from, avoidFonts, normalize));
                }
            } else if (child instanceof TextInputLayout) {
                TextInputLayout txt = (TextInputLayout) child;
                txt.setTypeface(mm);
                if(txt.getHint() != null){
                    txt.setHint(convert(txt.getHint().toString(), from, avoidFonts, normalize));
                }
                applyToChildren(context, txt, from, avoidFonts, normalize);
            } else if (child instanceof ViewGroup) {
                applyToChildren(context, (ViewGroup) child, from, avoidFonts, normalize);
            }
        }
    }

    /**
     * Converts text by replacing symbols from a fixed table, last entry first.
     *
     * @param input input text.
     * @return converted text.
     */
    public static String replaceFromTable(String input) {
        String output = input;
        // The two tables are paired by index and must stay the same length, because
        // toSymbols.length bounds the walk over fromSymbols. Later entries run first, so an
        // earlier entry sees their output. For example, entry 3 turns U+103A into U+1080 before
        // entry 2 turns U+1039 into U+103A, so the U+103A produced from U+1039 is kept.
        for (int i = toSymbols.length - 1; i >= 0; i--) {
            output = output.replace(fromSymbols[i], toSymbols[i]);
        }

        return output;
    }

    /**
     * Converts text with hand-made logic: stacked sequences are replaced by single code points,
     * U+1031 and U+103C/U+1084 are moved in front of their consonant, U+1064 is moved behind
     * the next consonant, and several marks are swapped for alternative forms depending on
     * the letters around them.
     *
     * @param input input text
     * @return converted text
     */
    public static String normalizeZawgyi(String input) {
        String output = input;

        // This runs first, so the U+1039 in this sequence is consumed before the single-virama
        // rules below can match it.
        output = output.replace("\u1004\u103a\u1039", "\u1064");
        output = output.replace("\u1039\u1000", "\u1060");
        output = output.replace("\u1039\u1001", "\u1061");
        output = output.replace("\u1039\u1002", "\u1062");
        output = output.replace("\u1039\u1003", "\u1063");
        output = output.replace("\u1039\u1005", "\u1068");
        output = output.replace("\u1039\u1006", "\u1069");
        output = output.replace("\u1039\u1007", "\u106a");
        output = output.replace("\u1039\u1008", "\u106b");
        output = output.replace("\u1039\u100f", "\u1074");
        output = output.replace("\u1039\u1010", "\u1075");
        output = output.replace("\u1039\u1011", "\u1077");
        output = output.replace("\u1039\u1012", "\u1078");
        output = output.replace("\u1039\u1013", "\u1079");
        output = output.replace("\u1039\u1014", "\u107a");
        output = output.replace("\u1039\u1015", "\u107b");
        output = output.replace("\u1039\u1016", "\u107c");
        output = output.replace("\u1039\u1017", "\u107d");
        output = output.replace("\u1039\u1018", "\u107e");
        output = output.replace("\u1039\u1019", "\u107f");
        output = output.replace("\u103b\u103d\u103e", "\u1083");
        output = output.replace("\u103c\u103d\u103e", "\u1085x\u108e");
        output = output.replace("\u103b\u103d", "\u1081");
        output = output.replace("\u103c\u103d", "\u1085x\u108d");
        output = output.replace("\u103b\u103e", "\u1082");
        output = output.replace("\u103c\u103e", "\u1085x\u1091");
        output = output.replace("\u103d\u103e", "\u108e");
        // The three-character sequences must be replaced before the shorter U+1039 pairs further
        // down, which would otherwise consume their tails.
        output = output.replace("\u100c\u1039\u100c", "\u1058");
        output = output.replace("\u100f\u1039\u100d", "\u100f\u200b\u1071");
        output = output.replace("\u100f\u1039\u100b", "\u100f\u200b\u106e");
        output = output.replace("\u100f\u1039\u100c", "\u100f\u200b\u1070");
        output = output.replace("\u100f\u1039\u100f", "\u100f\u1074\u200b");
        output = output.replace("\u100f\u1039\u100e", "\u100f\u200b\u1073");
        output = output.replace("\u100d\u1039\u100e", "\u100e\u200b\u1072");
        output = output.replace("\u100d\u1039\u100d", "\u100d\u200b\u106e");
        output = output.replace("\u100b\u1039\u100b", "\u100b\u200b\u106e");
        output = output.replace("\u1007\u1039\u1009", "\u1025\u200b\u107c");
        // U+1007 U+1039 U+1009 was already rewritten just above. Every remaining U+1039 U+1009 is
        // removed.
        output = output.replace("\u1039\u1009", "");
        output = output.replace("\u1039\u100b", "\u106e");
        output = output.replace("\u1039\u100c", "\u1070");
        output = output.replace("\u1039\u100d", "\u1071");
        output = output.replace("\u1039\u103e", "\u1073");
        output = output.replace("\u1039\u100f", "\u1074");
        output = output.replace("\u102b\u103a", "\u102b\u1057");
        output = output.replace("\u1009\u103a", "\u1025\u200b\u103a");

        // use U+1033/U+1034 for U+102F/U+1030 after these letters or a stacked consonant
        char[] letters = { 0x1025, 0x100A, 0x103B, 0x103C, 0x103D, 0x103E, 0x1039 };
        StringBuilder replace = new StringBuilder();
        // The states are 0 for outside, 1 for active, where U+102F/U+1030 are swapped, and 2 for
        // just after a virama.
        int viramaMode = 0;
        for (int i = 0; i < output.length(); i++) {
            char cc = output.charAt(i);
            // a consonant ends the mode unless it follows a virama
            if (cc >= 0x1000 && cc <= 0x1021) {
                if (viramaMode == 2) {
                    viramaMode = 1;
                } else {
                    viramaMode = 0;
                }
            }
            if (cc == 0x1039) {
                viramaMode = 2;
            }
            if (containsChar(letters, cc)) {
                viramaMode = 1;
            }
            if (viramaMode == 1 && cc == 0x102F) {
                cc = 0x1033;
            }
            if (viramaMode == 1 && cc == 0x1030) {
                cc = 0x1034;
            }
            replace.append(cc);
        }
        output = replace.toString();

        // use U+1094 for U+1037 after na or one of these marks
        char[] yayitx = { 0x1080, 0x108D, 0x1090, 0x102F, 0x1030, 0x1014, 0x1085 };
        replace = new StringBuilder();
        boolean yayitaMode = false;
        for (int i = 0; i < output.length(); i++) {
            char cc = output.charAt(i);
            // Na turns the mode on and any other consonant turns it off. A mark from yayitx turns
            // it on until the next consonant.
            if (cc >= 0x1000 && cc <= 0x1021) {
                if (cc == 0x1014) {
                    yayitaMode = true;
                } else {
                    yayitaMode = false;
                }
            }
            if (containsChar(yayitx, cc)) {
                yayitaMode = true;
            }
            if (cc == 0x1037 && yayitaMode == true) {
                cc = 0x1094;
            }
            replace.append(cc);
        }
        output = replace.toString();

        // move U+1031 in front of its consonant
        viramaMode = 0;
        // Each input character adds exactly one character to replace, so index i of the input is
        // also a valid position in replace. Before any consonant is seen, lastPos stays 0.
        int lastPos = 0;
        replace = new StringBuilder();
        for (int i = 0; i < output.length(); i++) {
            char cc = output.charAt(i);
            // a consonant after a virama belongs to the same cluster
            if (cc >= 0x1000 && cc <= 0x1021) {
                // A consonant that follows U+1039 keeps the earlier cluster start. For example,
                // U+1000 U+1039 U+1001 U+1031 becomes U+1031 U+1000 U+1039 U+1001.
                if (viramaMode != 2) {
                    lastPos = i;
                }
                viramaMode = 0;
            }
            if (cc == 0x1039) {
                viramaMode = 2;
            }
            if (cc == 0x1031) {
                // Inserting at the cluster start shifts the consonant right. For example, U+1000
                // U+1031 becomes U+1031 U+1000.
                replace.insert(lastPos, cc);
            } else {
                replace.append(cc);
            }
        }
        output = replace.toString();

        // use U+1084 for U+103C after these consonants
        char[] letters2 = { 0x1000, 0x1003, 0x1006, 0x100F, 0x1010, 0x1011, 0x1018, 0x101C, 0x101E, 0x101F };
        replace = new StringBuilder();
        boolean yMode = false;
        for (int i = 0; i < output.length(); i++) {
            char cc = output.charAt(i);
            // The listed consonants are checked first because they also fall in the consonant
            // range. yMode stays set until a different consonant appears.
            if (containsChar(letters2, cc)) {
                yMode = true;
            } else if (cc >= 0x1000 && cc <= 0x1021) {
                yMode = false;
            }
            if (yMode == true && cc == 0x103C) {
                cc = 0x1084;
            }
            replace.append(cc);
        }
        output = replace.toString();

        // move U+103C and U+1084 in front of their consonant
        viramaMode = 0;
        lastPos = 0;
        replace = new StringBuilder();
        for (int i = 0; i < output.length(); i++) {
            char cc = output.charAt(i);
            // a consonant after a virama belongs to the same cluster
            if (cc >= 0x1000 && cc <= 0x1021) {
                if (viramaMode != 2) {
                    lastPos = i;
                }
                viramaMode = 0;
            }
            if (cc == 0x1039) {
                viramaMode = 2;
            }
            // Both forms are moved by the same rule, so the U+1084 chosen above ends up in front
            // of its cluster just like U+103C.
            if (cc == 0x103C) {
                replace.insert(lastPos, cc);
            } else if (cc == 0x1084) {
                replace.insert(lastPos, (char) 0x1084);
            } else {
                replace.append(cc);
            }
        }
        output = replace.toString();

        // move U+1064 behind the next consonant
        boolean jumpMode = false;
        replace = new StringBuilder();
        for (int i = 0; i < output.length(); i++) {
            char cc = output.charAt(i);

            // U+1064 is held back and appended after the next consonant, so U+1064 U+1000 becomes
            // U+1000 U+1064. Several U+1064 before one consonant come out as a single one, and one
            // with no later consonant is dropped.
            if (cc == 0x1064) {
                jumpMode = true;
            } else {
                replace.append(cc);
            }

            if (jumpMode == true && cc >= 0x1000 && cc <= 0x1021) {
                replace.append((char) 0x1064);
                jumpMode = false;
            }
        }
        output = replace.toString();
        // These merges depend on U+1064 having already been moved next to the following vowel
        // sign, so they must stay after the loop above.
        output = output.replace("\u1064\u102d", "\u1065");
        output = output.replace("\u1064\u102e", "\u1066");
        output = output.replace("\u1064\u1036", "\u1067");
        output = output.replace("\u102d\u1036", "\u1035");

        // use U+1059 for na after U+103C/U+1084, or when one of these marks follows it
        char[] letters4 = { 0x102F, 0x1030, 0x103B, 0x1081, 0x1083, 0x1082, 0x103D, 0x108E, 0x103E  };
        replace = new StringBuilder();
        boolean yHMode = false;
        // yHPos holds the index of a na that may still be rewritten. setCharAt can reach back
        // because replace grows one character per input character, and a new consonant discards
        // the pending position.
        int yHPos = -1;
        for (int i = 0; i < output.length(); i++) {
            char cc = output.charAt(i);
            if (cc >= 0x1000 && cc <= 0x1021) {
                yHMode = false;
                yHPos = -1;
            }
            if (cc == 0x1084 || cc == 0x103C) {
                yHMode = true;
            }
            if (cc == 0x1014) {
                if (yHMode == true) {
                    cc = 0x1059;
                } else {
                    yHPos = i;
                }
            }
            if (containsChar(letters4, cc) && yHPos != -1) {
                replace.setCharAt(yHPos, (char)0x1059);
                yHPos = -1;
            }
            replace.append(cc);
        }
        output = replace.toString();

        return output;
    }

}
