/*
 * Each onResume checks isLocationEnabled, so the check runs both on first display and again on
 * return from the settings the button opens.
 */
package ie.valdenia.money;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import ie.valdenia.money.consumer.R;

/**
 * Asks the user to turn on location services. The button opens the system location settings; the
 * screen closes by itself as soon as location is on, or on Back.
 */
public class TurnOnLocationServiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turn_on_location_service);

        findViewById(R.id.btnTurnOnLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaving with Back sets no result, so the caller gets the default RESULT_CANCELED.
        if (isLocationEnabled()) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
