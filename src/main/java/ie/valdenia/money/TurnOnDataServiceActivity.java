/*
 * Closes itself from onResume: with RESULT_OK once isNetworkConnected reports a connection, or,
 * for a oneshot caller, without a result once the user has come back from the settings the button
 * opened.
 */
package ie.valdenia.money;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import ie.valdenia.money.consumer.R;

/**
 * Asks the user to turn on mobile data. The button opens the system network settings; the screen
 * closes by itself as soon as a connection is up, or on Back. With the "oneshot" extra it also
 * closes on return from the settings, connected or not, so the caller gets one try.
 */
public class TurnOnDataServiceActivity extends BaseActivity {

    private boolean oneshot;
    /**
     * Set by the button so that the oneshot close waits for a return from the settings instead of
     * firing on the first onResume.
     */
    private boolean settingsOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turn_on_data_service);

        oneshot = getIntent().getBooleanExtra("oneshot", false);

        findViewById(R.id.btnTurnOnData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsOpened = true;
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the screen first appears, so a device that is already connected
        // closes it at once. The oneshot close sets no result, which leaves the caller the default
        // RESULT_CANCELED.
        if (isNetworkConnected()) {
            setResult(RESULT_OK);
            finish();
        } else if (oneshot && settingsOpened) {
            finish();
        }
    }
}
