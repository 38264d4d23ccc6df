// Stand-in for Firebase JobDispatcher's driver (not served by the registry): instead of handing the
// job to Google Play services, it starts the job's service at once with the dispatcher's action.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public void schedule(Job job) {
        context.startService(new Intent(JobService.ACTION_EXECUTE)
                .setClass(context, job.getService())
                .putExtra(JobService.EXTRA_TAG, job.getTag()));
    }
}
