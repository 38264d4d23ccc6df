/*
 * Provides one process-wide Otto bus, created on the first getBus call and accepting posts from
 * any thread, plus a nested pause counter.
 */
package ie.valdenia.moneysdk.notification;

import com.squareup.otto.ThreadEnforcer;

public class NotificationBusHolder {

    private static boolean paused;
    private static int pauseCount;

    private static com.squareup.otto.Bus bus;

    public static com.squareup.otto.Bus getBus() {
        if (bus == null) {
            bus = new com.squareup.otto.Bus(ThreadEnforcer.ANY);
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

    public static boolean isPaused() {
        // Reports paused while pause calls outnumber resume calls, so two pauses followed by one
        // resume still count as paused.
        return pauseCount > 0;
    }
}
