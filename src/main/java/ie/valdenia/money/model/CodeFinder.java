/*
 * Holds a text and returns its first run of six consecutive digits, or null when there is none.
 */
package ie.valdenia.money.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeFinder {
    private String text;

    public CodeFinder(String text) {
        this.text = text;
    }

    public String findSixDigitCode() {
        Pattern p = Pattern.compile("\\d{6}");
        Matcher m = p.matcher(text);
        // find scans without anchors, so in "ab1234567" the result is "123456", the first six of
        // the seven digits.
        if (m.find()) {
            return m.group(0);
        } else {
            return null;
        }
    }
}
