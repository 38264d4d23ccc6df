/*
 * Runs scheduled jobs that report a saved location to the core tracker. Each job first initializes
 * the singleton core. For job id 2 it rebuilds a Location from the job extras, passes it to
 * onLocation, and finishes the job ten seconds later. Other ids do no work and never call
 * jobFinished.
 */
package com.taltero.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.PersistableBundle;

/**
 * _RadarJobService
 */
public final class _RadarJobService extends JobService {

    private Handler handler;

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();

        RadarCore.getInstance().initialize(context, null);

        // The no-argument Handler binds to the calling thread's looper, so the delayed finish runs
        // on that thread.
        if (handler == null) {
            handler = new Handler();
        }

        if (params.getJobId() == 2) {
            // job extras carry the location to report
            PersistableBundle extras = params.getExtras();
            double latitude = extras.getDouble("latitude");
            double longitude = extras.getDouble("longitude");
            // Accuracy is stored as a double and narrowed to float; a missing key reads as 0.
            float accuracy = (float) extras.getDouble("accuracy");
            boolean foreground = extras.getBoolean("foreground");
            boolean stopped = extras.getBoolean("stopped");

            Location location = new Location("radar");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);

            RadarCore.getInstance().onLocation(location, foreground, stopped, null);

            // finish the job after a delay
            final _RadarJobService service = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    service.getApplicationContext();
                    // false asks the system not to reschedule the finished job.
                    service.jobFinished(params, false);
                }
            }, 10000);
        }

        // true keeps the job counted as running after return, until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Context context = getApplicationContext();
        boolean reschedule = false;

        // A job the system stops early is not retried.
        return reschedule;
    }
}
