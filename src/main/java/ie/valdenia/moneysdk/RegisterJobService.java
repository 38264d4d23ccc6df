/*
 * A job that fetches the Firebase instance token in the background and spreads it across the SDK.
 * When the token arrives it is stored in the Session, registered with Facebook app events and
 * posted on the notification bus as a PushNotificationEvent. On success or failure the job reports
 * itself finished without asking to be rescheduled.
 */
package ie.valdenia.moneysdk;

import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import ie.valdenia.moneysdk.model.PushNotificationEvent;
import ie.valdenia.moneysdk.notification.NotificationBusHolder;

public class RegisterJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters job) {
        // The token arrives later on a Task, so the job is finished from its listeners rather than
        // here.
        Task<InstanceIdResult> instanceId = FirebaseInstanceId.getInstance().getInstanceId();
        instanceId.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String pushId = instanceIdResult.getToken();
                Session.getInstance().setPushId(pushId);
                AppEventsLogger.setPushNotificationsRegistrationId(pushId);
                NotificationBusHolder.getBus().post(new PushNotificationEvent(pushId));
                // False means the job does not need rescheduling; a failure is only logged.
                jobFinished(job, false);
            }
        });
        instanceId.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("RegisterJobService", "fcm error " + e.toString());
                jobFinished(job, false);
            }
        });
        // True tells the dispatcher the work continues after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // True asks the dispatcher to retry the job if it is stopped before finishing.
        return true;
    }
}
