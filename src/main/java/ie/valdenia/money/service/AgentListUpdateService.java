/*
 * Periodically fetches agent locations changed since the last check and syncs them into local
 * storage. onStartCommand schedules a timer task that fires at once and then hourly, and each
 * firing posts work to a Handler. That work compares now with the last-check time stored in
 * SessionPrefs and returns early until the interval has passed. Otherwise it asks the SDK session
 * for locations since that time, formatted as an HTTP date, and passes a 200 response to
 * CashAgent.syncAll. Errors and timeouts leave the stored time unchanged, so the next hourly tick
 * retries.
 */
package ie.valdenia.money.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import ie.valdenia.money.support.SessionPrefs;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.storage.CashAgent;
import ie.valdenia.moneysdk.model.AgentLocationResponse;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sticky service that checks for agent list changes; an hourly timer posts each check to the
 * handler.
 */
public class AgentListUpdateService extends Service {

    /**
     * Created without a Looper argument in onStartCommand, so it runs posted work on the main
     * thread instead of the timer thread.
     */
    private Handler handler;

    private Timer timer;

    private final String tag = "AgentListUpdateService";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic.
     */
    private final int refreshIntervalHours = 24;

    /**
     * Nulling the field lets onStartCommand and onDestroy both call this safely in any order.
     */
    private void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private void runOnHandler(Runnable callback) {
        handler.post(callback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Binding not supported.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends the service's own action name; AgentListUpdateDetectBroadcastReceiver starts the
        // service on any broadcast it gets.
        sendBroadcast(new Intent("ie.valdenia.money.AgentListUpdateService"));
        this.cancelTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler = new Handler();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnHandler(new Runnable() {

                    @Override
                    public void run() {

                        // Check for updates at most once every 24 hours.
                        Date now = new Date();
                        // Example: last check yesterday at 10:00 and now 09:00 gives 23 hours,
                        // below the interval, so this tick returns without a request.
                        long diffMillis = now.getTime() - SessionPrefs.getAgentListCheckedTime(getApplicationContext());
                        if (diffMillis < (refreshIntervalHours * 60 * 60 * 1000)) {
                            return;
                        }
                        final String since = SessionPrefs.formatHttpDate(new Date(SessionPrefs.getAgentListCheckedTime(getApplicationContext())));
                        Session.getInstance().getAgentLocations(since, new Callback() {

                            public void handleLocations(AgentLocationResponse data) {
                                if (data.getStatusCode() == 200) {
                                    CashAgent.syncAll(data.getAgentLocations(), new CashAgent.SyncListener() {

                                        @Override
                                        public void onSyncComplete() {
                                            Log.d(tag, "Updated agent list.");
                                        }
                                    });
                                }
                                // Runs for every response reaching onResult, including non-200
                                // ones, so the next request waits a full interval.
                                SessionPrefs.markAgentListChecked(getApplicationContext());
                            }

                            @Override
                            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse data) {
                                Log.e(tag, data.getError());
                            }

                            @Override
                            public void onResult(Object body) {
                                handleLocations((AgentLocationResponse) body);
                            }

                            @Override
                            public void onTimeout() {
                                Log.e(tag, "Timeout");
                            }
                        });
                    }
                });
            }
        };

        // Cancels a timer from an earlier start so repeated start commands do not stack hourly
        // tasks.
        this.cancelTimer();
        this.timer = new Timer();
        // First run is immediate, then every hour; the elapsed-time check above limits checks to
        // one per interval.
        this.timer.scheduleAtFixedRate(timerTask, 0, 60 * 60 * 1000);
        // The system recreates a sticky service after killing it and calls onStartCommand again,
        // possibly with a null intent, which is unused here.
        return START_STICKY;
    }
}
