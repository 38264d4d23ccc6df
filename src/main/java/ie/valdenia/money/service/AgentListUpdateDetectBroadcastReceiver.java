/*
 * Starts AgentListUpdateService on any broadcast it receives, without checking the intent's
 * action.
 */
package ie.valdenia.money.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AgentListUpdateDetectBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Calling startService on a service that is already running delivers another
        // onStartCommand, which replaces that service's timer.
        context.startService(new Intent(context, AgentListUpdateService.class));
        Log.d("AgentListUpdateService", "Restarted Service.");
    }
}
