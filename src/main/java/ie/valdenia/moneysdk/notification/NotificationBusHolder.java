package ie.valdenia.moneysdk.notification;

import com.squareup.a.i;

/**
 * Process-wide bus, created on first getBus call, with a nesting pause count.
 */
public class NotificationBusHolder {

    private static boolean paused;
    private static int pauseCount;

    private static com.squareup.a.b_2 bus;

    public static com.squareup.a.b_2 getBus() {
        if (bus == null) {
            bus = new com.squareup.a.b_2(i.a);
        }
        return bus;
    }

    public synchronized static void pause() {
        paused = true;
        pauseCount++;
    }

    public synchronized static void resume() {
        paused = false;
        pauseCount--;
    }

    /**
     * Pausing nests: isPaused stays true until every pause() has been matched by a resume().
     */
    public static boolean isPaused() {
        return pauseCount > 0;
    }
}
