/*
 * Runs the sign-in flow in Robolectric against a MoneyServer stub on port 18080. The stub issues
 * activation codes and lets the test read the last one per device. The helper signs in up to the
 * code prompt. Each test then delivers the code by SMS, either through the retriever broadcast or
 * through a raw SMS_RECEIVED broadcast, and expects Home to follow.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.EventBus;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.stubserver.MoneyServer;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device activation by the code the server sent, on the sign-in screens. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private MoneyServer server;

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
        // Screens of earlier tests in this process, never paused, would still observe the bus.
        EventBus.getInstance().deleteObservers();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in Aung Min by number and PIN up to the activation code screen. */
    private static LoginActivityV2 upToTheCodeScreen() throws Exception {
        LoginActivityV2 login = SignInTest.openSignIn();
        SignInTest.enterNumber(login, "9770000001");
        AppDriver.press(SignInTest.screen(login).findViewById(R.id.money_keyboard), "135790");
        // Gives the sign-in requests to the stub time to finish before the screen is checked.
        AppDriver.settle(1000);
        assertTrue(AppDriver.visibleTexts(login).toString(), AppDriver.visibleTexts(login).contains("Enter the 6-digit code we sent you by SMS"));
        return login;
    }

    @Test
    public void theSmsRetrieverHandsTheCodeToTheScreen() throws Exception {
        LoginActivityV2 login = upToTheCodeScreen();

        // What Play services broadcast once the SMS for this app has arrived.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        // Shaped like a retriever message: the prefix, the code the server last issued for this
        // device, and a hash line of its own.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your activation code: "
                        + server.lastDeviceCode(SignInTest.deviceUuid()) + "\nFA+9qCX9VSu"));
        AppDriver.settle(1000);

        // follow(login, 1) returns the activity the sign-in screen started. Finding Home there
        // means the code was accepted.
        assertEquals(HomeActivity.class, AppDriver.follow(login, 1).getClass());
    }

    @Test
    public void aWrongCodeIsRefusedAndTheResentCodeArrivesBySms() throws Exception {
        LoginActivityV2 login = upToTheCodeScreen();
        String first = server.lastDeviceCode(SignInTest.deviceUuid());

        // The wrong code is picked to differ from the real one: "000000", unless that is the real
        // code, in which case "111111".
        AppDriver.press(SignInTest.screen(login).findViewById(R.id.moneyKeyboard), first.equals("000000") ? "111111" : "000000");
        AppDriver.settle(500);
        assertTrue(AppDriver.visibleTexts(login).toString(),
                AppDriver.visibleTexts(login).contains("That code is incorrect. Try again or ask for a new code."));
        // The session is still OPENING after the wrong code, waiting for a correct one.
        assertEquals(Session.State.OPENING, Session.getInstance().getState());

        login.findViewById(R.id.btn_send_new_code).performClick();
        AppDriver.settle(500);
        assertTrue(AppDriver.visibleTexts(login).toString(), AppDriver.visibleTexts(login).contains("A new code has been sent."));
        String second = server.lastDeviceCode(SignInTest.deviceUuid());
        // The resent code must differ, so that the first code could not pass for the second.
        assertNotEquals(first, second);

        // The new code arrives as an SMS, which SmsReceiver reads.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        // These are the standard SMS_RECEIVED extras: an array of raw PDUs and their format, where
        // 3gpp is the GSM-style PDU.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("+9512345", "Your activation code: " + second)})
                .putExtra("format", "3gpp"));
        AppDriver.settle(1000);

        assertEquals(HomeActivity.class, AppDriver.follow(login, 1).getClass());
    }

    /** An SMS as the phone network delivers it (SMS-DELIVER, 7-bit alphabet). */
    static byte[] smsPdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                         // no service centre address
        out.write(0x04);                         // SMS-DELIVER
        String digits = from.replace("+", "");
        // The address length counts digits, not octets, so "+9512345" gives 7.
        out.write(digits.length());
        out.write(0x91);                         // international number
        // Digits go in pairs with the second digit in the high nibble, and an odd last digit is
        // padded with F. For example, "9512345" becomes 0x59 0x21 0x43 0xF5.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | low);
        }
        out.write(0x00);                         // protocol
        out.write(0x00);                         // 7-bit alphabet
        // The service-centre timestamp field: seven octets, the same in every message built here.
        out.write(new byte[]{0x52, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The user data length counts characters (septets), not octets.
        out.write(body.length());
        int bits = 0;
        int pending = 0;
        // Each character adds 7 bits above those already pending, low bits first, and each octet
        // is written as soon as it fills. For example, "Yo" (0x59, 0x6F) packs to 0xD9 and then
        // 0x37.
        for (char c : body.toCharArray()) {       // letters, digits, space and ':' are ASCII in GSM 7-bit
            pending |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(pending & 0xFF);
                pending >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits form one last octet padded with zeros.
        if (bits > 0) {
            out.write(pending & 0xFF);
        }
        return out.toByteArray();
    }
}
