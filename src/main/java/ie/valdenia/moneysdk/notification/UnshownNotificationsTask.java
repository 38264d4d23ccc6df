/*
 * Queries stored notifications whose shown flag is zero on a background thread, then hands the
 * resulting list to the callback once the query completes.
 */
package ie.valdenia.moneysdk.notification;

import android.os.AsyncTask;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.storage.Notification;

import java.util.List;

public class UnshownNotificationsTask extends AsyncTask<Void, Boolean, List<Notification>> {

    private Callback<List<Notification>> callback;

    public UnshownNotificationsTask(Callback<List<Notification>> callback) {
        super();
        this.callback = callback;
    }

    protected List<Notification> loadUnshown(Void... str) {
        return Notification.getAll("_shown=0", null);
    }

    /**
     * Runs from onPostExecute, so the callback executes on the thread AsyncTask posts results to,
     * normally the main thread.
     */
    protected void deliverResult(List<Notification> result) {
        callback.onResult(result);
    }

    @Override
    protected List<Notification> doInBackground(Void... str) {
        return this.loadUnshown(str);
    }

    @Override
    protected void onPostExecute(List<Notification> result) {
        this.deliverResult(result);
    }
}
