/*
 * Sets up app-wide services once, before any activity runs: crash reporting, the analytics
 * singleton, icon fonts, the map SDK, the money SDK and the Places client. The money SDK is given
 * a certificate-pin map built from resources, which stays empty when no pin hashes are configured
 * or the base URL cannot be parsed. The currency formatter is set as its provider only after
 * initialization.
 */
package ie.valdenia.money;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.libraries.places.api.Places;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.mapbox.mapboxsdk.Mapbox;
import com.taltero.sdk.Radar;
import com.segment.analytics.Analytics;
import com.segment.analytics.android.integrations.firebase.FirebaseIntegration;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.service.analytics.AnalyticsIntegration;
import ie.valdenia.money.service.analytics.LocalConnectionFactory;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.moneysdk.MoneySdk;

import io.fabric.sdk.android.Fabric;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MoneyApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // Segment analytics
        String segmentSecret = getString("release".equals("release")
                ? R.string.segment_key
                : R.string.segment_key_testing);

        // Registering this instance as the singleton makes every later Analytics.with call use
        // this configuration. That includes its custom integration and the connection factory that
        // sends events to segment_api_url.
        Analytics customAnalytics = new Analytics.Builder(this, segmentSecret)
                .use(AnalyticsIntegration.FACTORY)
                .use(FirebaseIntegration.FACTORY)
                .trackApplicationLifecycleEvents()
                .connectionFactory(new LocalConnectionFactory(getString(R.string.segment_api_url)))
                .build();

        Analytics.setSingletonInstance(customAnalytics);

        String apiBaseUrl = getString(R.string.api_base_url);
        String[] publicKeys = getResources().getStringArray(R.array.pin_hashes);

        Map<String, String[]> certPinList = new HashMap<>();

        // Hook in certificate pin validation when configured
        if (publicKeys.length > 0) {
            try {
                URL baseUrl = new URL(apiBaseUrl);
                // Pins are keyed by host only, so every path and port under the API base URL
                // shares the same hashes.
                certPinList.put(baseUrl.getHost(), publicKeys);
            } catch (MalformedURLException e) {
                Log.e("CERT_PIN", "Attempted certificate pinning but invalid baseurl");
                e.printStackTrace();
            }
        } else {
            Log.d("CERT_PIN", "Certificate pinning not enabled");
        }

        // Fonts
        Iconify.with(new FontAwesomeModule());

        // Initialize Mapbox
        Mapbox.getInstance(
                getApplicationContext(),
                getString(R.string.mapbox_access_token));

        MoneySdk.initialize(this, AppConfig.appContext,
                apiBaseUrl,
                getString(R.string.user_agent),
                getString(R.string.app_key),
                certPinList,
                63,
                "1.56.2-consumer"
        );
        MoneySdk.setProvider(CurrencyFormatter.getInstance());

        Radar.initialize(this);

        // Initialize Places Client
        Places.initialize(this, getString(R.string.app_google_places_api_key));
    }
}
