/*
 * Reads the status and the message out of the broadcast's extras and posts a CodeFinder holding
 * the whole message to the shared EventBus. Nothing is parsed here.
 */
package ie.valdenia.money.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import ie.valdenia.money.model.CodeFinder;

/**
 * Receives the message the SMS Retriever started by the activation screens has caught, and hands
 * it on through EventBus, where those screens look for the six-digit code in it.
 */
public class SmsRetrieverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A broadcast without extras carries neither a status nor a message.
        if (extras == null)
            return;

        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        // Any other status posts nothing, for example the timeout the retriever reports when no
        // message came. A missing message also posts nothing.
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS && message != null) {
            EventBus.getInstance().broadcast(new CodeFinder(message));
        }
    }
}
