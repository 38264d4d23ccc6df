/*
 * Runs the SDK's Session against a MoneyServer that is started fresh for each test and stopped
 * after it. setUp points MoneySdk at the server's base URL. signIn signs in through AppDriver,
 * then reopens the session and requires it to be OPEN. The test does a verify-then-transfer and
 * compares balances on both sides. await turns each callback-style SDK call into a blocking one by
 * pumping the main looper until a callback arrives.
 */
package ie.valdenia.moneysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ie.valdenia.money.AppDriver;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.Transfer;
import ie.valdenia.stubserver.MoneyServer;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK's Session against the backend replacement: sign-in with device activation, balance,
 * and a peer transfer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionServerTest {

    /**
     * Started in setUp before MoneySdk is initialized, since the SDK is given its base URL.
     */
    private MoneyServer server;

    /** What a callback received: a result, or an error. */
    static class Outcome<T> {
        T result;
        Error error;
        boolean done;
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and then idling the main looper, about 5 s in all;
     * sleeping lets background work progress, and idling runs what it has posted to the main
     * thread.
     */
    static <T> Outcome<T> await(Consumer<Callback<T>> call) throws InterruptedException {
        Outcome<T> outcome = new Outcome<>();
        call.accept(new Callback<T>() {
            @Override
            public void onResult(T result) {
                outcome.result = result;
                outcome.done = true;
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                outcome.error = error;
                outcome.done = true;
            }

            @Override
            public void onTimeout() {
                // A timeout is folded into Error.UNEXPECTED, so callers that assert a null error
                // treat it as a failure.
                outcome.error = Error.UNEXPECTED;
                outcome.done = true;
            }
        });
        for (int i = 0; i < 500 && !outcome.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Boxed booleans are the cached Boolean.TRUE and Boolean.FALSE, so assertSame compares
        // them as values here; after about 5 s without a callback the test fails.
        assertSame("callback ran", true, outcome.done);
        return outcome;
    }

    @Before
    public void setUp() throws Exception {
        server = MoneyServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        MoneySdk.initialize(app, Session.AppContext.CONSUMER, server.baseUrl(), "test-agent",
                app.getString(R.string.app_key), new HashMap<>(), 63, "1.56.2-consumer");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String mobile, String pin) throws InterruptedException {
        AppDriver.signIn(server, "+95", mobile, pin);
        // reopenSession must succeed with no error and leave the session OPEN, or the test stops
        // here.
        Outcome<Void> opened = await(cb -> Session.getInstance().reopenSession(cb));
        assertEquals(null, opened.error);
        assertEquals(Session.State.OPEN, Session.getInstance().getState());
    }

    @Test
    public void seededUserSignsInSeesBalanceAndSendsMoney() throws Exception {
        signIn("9770000001", "135790");
        Session session = Session.getInstance();
        // compareTo ignores scale where equals does not: 100000 and 100000.00 compare as 0 but are
        // not equal.
        assertEquals(0, new BigDecimal("100000").compareTo(session.getUserData().getBalance()));

        // Read before the transfer, so the recipient's gain is checked against the server whatever
        // its seeded balance.
        BigDecimal before = server.balance("+95", "9770000002");
        Outcome<Transfer.Verify> verify = await(cb -> session.verifyTransfer("+95", "9770000002", "lunch",
                new BigDecimal("5000"), null, cb));
        assertEquals(null, verify.error);
        Outcome<Transfer> transfer = await(cb -> session.transfer("+95", "9770000002", "lunch",
                new BigDecimal("5000"), null, null, null, cb));
        assertEquals(null, transfer.error);

        // Recipient gains exactly the 5000 sent; any fee is not taken from the recipient's side.
        assertEquals(0, before.add(new BigDecimal("5000")).compareTo(server.balance("+95", "9770000002")));
        // The balance held by the session must match the server's record after the transfer.
        assertEquals(0, server.balance("+95", "9770000001").compareTo(session.getUserData().getBalance()));
        assertEquals("Hla Hla", verify.result.getRecipientFormattedName());
        // Sender starts at 100000 and sends 5000, so with a fee f from the verify step the session
        // should show 95000 - f; f = 50 gives 94950.
        BigDecimal expected = new BigDecimal("95000").subtract(verify.result.getFee());
        assertEquals(0, expected.compareTo(session.getUserData().getBalance()));
    }
}
