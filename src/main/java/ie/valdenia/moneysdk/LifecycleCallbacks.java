/*
 * Listens to every activity of the application but acts on one event only: each resume asks the
 * Session singleton to schedule its automatic logout again. Creation, start, pause, stop, state
 * saving and destruction are left empty.
 */
package ie.valdenia.moneysdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by MoneySdk.initialize. Each activity coming to the foreground restarts the session's
 * inactivity timer, so an open session is closed after the delay even when the user never touches
 * the screen. Outside OPEN scheduleAutoLogout schedules nothing.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public LifecycleCallbacks() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume is reached when an activity first shows and on every return to it, so each return
        // restarts the timer.
        Session.getInstance().scheduleAutoLogout();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
