/*
 * Copies the input one character at a time into a builder sized to it, skips any mark equal to the
 * character just kept, and then composes the result with NFC.
 */
package mm.technomation.mmtext;

import java.text.Normalizer;

/**
 * Normalises Myanmar text after conversion: a mark repeated in a row is kept once, and the
 * result is in composed form.
 */
public final class TextNormalizer {

    /**
     * Null input throws on input.length(). Empty input returns an empty string.
     */
    public static String normalize(String input) {
        StringBuilder output = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            int last = output.length() - 1;
            if (isMark(c) && last >= 0 && output.charAt(last) == c) {
                continue;
            }
            output.append(c);
        }
        return Normalizer.normalize(output, Normalizer.Form.NFC);
    }

    /**
     * Vowel signs, tone marks, medials and the asat of the Myanmar block.
     */
    private static boolean isMark(char c) {
        return (c >= '\u102B' && c <= '\u103E') || (c >= '\u1056' && c <= '\u1059');
    }
}
