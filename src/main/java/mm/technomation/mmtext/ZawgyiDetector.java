/*
 * Wraps one shared detector from Google's myanmar-tools and turns its probability into a yes or a
 * no.
 */
package mm.technomation.mmtext;

/**
 * Tells Zawgyi-encoded Myanmar text from Unicode text.
 */
public final class ZawgyiDetector {

    /**
     * Probability above which text is taken as Zawgyi.
     */
    private static final double ZAWGYI_THRESHOLD = 0.95;

    private static final com.google.myanmartools.ZawgyiDetector DETECTOR =
            new com.google.myanmartools.ZawgyiDetector();

    public static boolean detect(String input) {
        // The comparison is strict, so a probability of exactly 0.95 counts as Unicode.
        return DETECTOR.getZawgyiProbability(input) > ZAWGYI_THRESHOLD;
    }
}
