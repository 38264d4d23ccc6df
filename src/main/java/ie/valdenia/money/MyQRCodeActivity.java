/*
 * Shows the signed-in user's mobile number and a QR code built from their country code and mobile,
 * and polls the session for notifications while the screen is visible. onResume starts a poll
 * through showHistory. The result fills notifications, and showHome passes them one at a time to
 * handleNotification; the listener's confirm and cancel both call showHome again for the next one.
 * When the list is empty, another poll is posted ten seconds later. pollInFlight allows one poll
 * at a time, and paused with heldNotifications keeps any result that arrives after onPause for the
 * next onResume.
 */
package ie.valdenia.money;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ConfirmListener;
import ie.valdenia.money.support.LocationTracker;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.notification.MoneyNotification;
import ie.valdenia.moneysdk.qrcode.QRCodeEncoder;

import java.util.List;

public class MyQRCodeActivity extends MoneyActivity {

    private Toolbar toolbar = null;

    private List<MoneyNotification> notifications;
    /**
     * Both outcomes return to showHome, so each handled notification leads to the next one, or to
     * a scheduled poll once the list is empty.
     */
    private ConfirmListener notificationListener = new ConfirmListener() {
        @Override
        public void onConfirm() {
            showHome();
        }

        @Override
        public void onCancel() {
            showHome();
        }
    };

    /**
     * notifications is set before every call: by onResult, or from heldNotifications in onResume.
     * Removing the head before handling keeps a notification from being shown twice when the
     * listener calls back in.
     */
    private void showHome() {
        if(isFinishing())
            return;

        if(notifications.size() > 0) {
            MoneyNotification n = notifications.get(0);
            notifications.remove(0);

            handleNotification(n, notificationListener);
        } else {
            // poll again in ten seconds
            handler.postDelayed(pollTask, 10000);
        }
    }

    private Handler handler = new Handler();
    private boolean pollInFlight = false;
    private boolean paused = false;
    private List<MoneyNotification> heldNotifications = null;
    /**
     * The same instance is posted and later passed to removeCallbacks in onPause, which is what
     * lets onPause cancel a waiting poll.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            showHistory();
        }
    };

    private void showHistory() {
        // One poll at a time, so a resume while a poll is on its way starts no second chain.
        if(pollInFlight)
            return;
        pollInFlight = true;
        // refresh with notifications
        Session.getInstance().pollNotifications(new Callback<List<MoneyNotification>>() {
            @Override
            public void onResult(List<MoneyNotification> result) {
                pollInFlight = false;
                // A poll returns each notification once, so a result that comes while paused is
                // kept for onResume.
                if(paused) {
                    // A second result that arrives while still paused is appended to the first, so
                    // nothing received during the pause is dropped.
                    if(heldNotifications == null)
                        heldNotifications = result;
                    else
                        heldNotifications.addAll(result);
                    return;
                }
                notifications = result;
                showHome();
            }

            @Override
            public void onTimeout() {
                // A timeout or error clears the flag but posts no retry, so polling stops until
                // the next onResume calls showHistory.
                pollInFlight = false;
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                pollInFlight = false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);

        toolbar = (Toolbar) findViewById(R.id.my_qr_code_toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar, R.string.app_my_qr_code);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AccountData a = Session.getInstance().getUserData();

        String mobile = String.format("%s %s", a.getCountryCode(), a.getMobile());

        TextView mobileText = (TextView)findViewById(R.id.my_qr_mobile_number);
        mobileText.setText(mobile);

        // The QR payload uses the same country code and mobile as the text above it. If
        // encodeToBitmap returns null, the image view keeps whatever the layout gives it.
        String code = QRCodes.codeLink(a.getCountryCode(), a.getMobile());
        Bitmap qr = QRCodeEncoder.encodeToBitmap(code);
        if(qr != null) {
            ((ImageView)findViewById(R.id.my_qr_code)).setImageBitmap(qr);
        }

        // Screen analytics and location tracking run only in the consumer app context.
        if(Session.getInstance().getAppContext() == Session.AppContext.CONSUMER) {
            Analytics.with(this).screen("Action", "QR Code Screen", new Properties().putValue("Language", MoneySdk.getLanguage2()));

            LocationTracker.create(MyQRCodeActivity.this).trackNamedLoginLocation("Displayed QR Code from Location");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts as back and is tracked. super still runs, and its value is the
        // one returned.
        if(item.getItemId() == android.R.id.home) {
            Analytics.with(this).track("Tapped Menu Back", new Properties().putValue("category", "Navigation"));
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a scheduled poll; a poll result still in flight is held. onResume shows it or
        // starts a fresh fetch, so polling resumes when the screen returns.
        paused = true;
        handler.removeCallbacks(pollTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is cleared before showHome or showHistory runs, so a new result is shown at once
        // rather than held.
        paused = false;
        if(heldNotifications != null) {
            notifications = heldNotifications;
            heldNotifications = null;
            showHome();
        } else {
            showHistory();
        }
    }

}
