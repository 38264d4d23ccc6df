/*
 * Handles each SMS broadcast by rebuilding every message from the "pdus" extra, logging the
 * sender, and testing the whole body against OTP_PATTERN. A hit is posted as a CodeFinder and sent
 * as an Intent with action ie.valdenia.money.consumer.
 */
package ie.valdenia.money.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import ie.valdenia.money.model.CodeFinder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads incoming SMS, posts a six-digit activation code on EventBus and rebroadcasts it only to
 * this app's own package.
 */
public class SmsReceiver extends BroadcastReceiver {

    // Matches texts such as "Activation code: 123456"
    public static final Pattern OTP_PATTERN = Pattern.compile("[\\w\\s]+: (\\d{6})");

    @Override
    public void onReceive(Context context, Intent intent) {

       Bundle extras = intent.getExtras();
       // Missing extras or PDUs end handling without any error.
       if(extras == null)
           return;

       Object[] pdus = (Object[]) extras.get("pdus");
       if(pdus == null)
           return;

       // Each PDU is handled on its own, so a code split across the parts of a long message is not
       // found.
       for(int index = 0; index < pdus.length; index++){

           SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[index]);
           String senderNumber = message.getOriginatingAddress();
           String body = message.getMessageBody();

           // Only the sender is logged, never the body or the code.
           Log.i("OngoSMSReceived", String.format("From: %1$s", senderNumber));

           if(body != null) {

               Matcher matcher = OTP_PATTERN.matcher(body);
               // The entire body must fit: a label of letters, digits, underscores or spaces, a
               // colon, one space and exactly six digits; for example, "Your code: 123456." fails
               // because of the trailing dot.
               if(matcher.matches()){

                   String otp = matcher.group(1);
                   // Screens waiting for a code observe EventBus.
                   EventBus.getInstance().broadcast(new CodeFinder(otp));
                   // Receivers read the code from the valdenia.sms.activation.code extra.
                   context.sendBroadcast(new Intent("ie.valdenia.money.consumer")
                                             .setPackage(context.getPackageName())
                                             .putExtra("valdenia.sms.activation.code", otp));
               }
           }
       }
    }

}
