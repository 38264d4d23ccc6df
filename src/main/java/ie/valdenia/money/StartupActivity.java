/*
 * Forwards each launch to LaunchActivity with any extras from the incoming intent. While started,
 * it listens on the notification bus and sends the push token to analytics.
 */
package ie.valdenia.money;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;
import com.squareup.otto.Subscribe;

import ie.valdenia.moneysdk.model.PushNotificationEvent;
import ie.valdenia.moneysdk.notification.NotificationBusHolder;

public class StartupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent i = new Intent(this, LaunchActivity.class);
        // Extras are copied only when present, so a plain launch passes none.
        if (getIntent() != null && getIntent().getExtras() != null) {
            i.putExtras(getIntent().getExtras());
        }

        // LaunchActivity starts as the root of a new, cleared task, with action MAIN.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.setAction(Intent.ACTION_MAIN);

        startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart pairs with unregistering in onStop, so events are handled only
        // while this activity is started.
        NotificationBusHolder.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NotificationBusHolder.getBus().unregister(this);
    }

    @Subscribe
    public void onPushNotificationEvent(final PushNotificationEvent pushNotificationEvent) {
        // The identify call is posted to the UI thread, whatever thread delivered the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Analytics.with(StartupActivity.this).identify(new Traits().putValue("userPushToken", pushNotificationEvent.getPushToken()));
            }
        });
    }
}
