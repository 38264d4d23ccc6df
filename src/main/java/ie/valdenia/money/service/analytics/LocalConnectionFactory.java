/*
 * Overrides the one method through which the Segment client opens its HTTP connections, and moves
 * each request onto the configured base.
 */
package ie.valdenia.money.service.analytics;

import com.segment.analytics.ConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the analytics client's settings, upload and attribution requests to the given base URL,
 * keeping the path of each request.
 */
public class LocalConnectionFactory extends ConnectionFactory {

    private final String baseUrl;

    public LocalConnectionFactory(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    protected HttpURLConnection openConnection(String url) throws IOException {
        return super.openConnection(baseUrl + new URL(url).getFile());
    }
}
