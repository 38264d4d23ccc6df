// Stand-in for the Google Places SDK (a Google server service that cannot be reached here): only the
// members the app calls. It asks the backend replacement (the app's places_api_url) for autocomplete
// predictions and place details.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Places {

    /** Status code of a failed task when the server knows no such place (it answered 404). */
    private static final int NOT_FOUND = 404;

    private static final Gson GSON = new Gson();

    /** Requests run here, off the caller's thread; their tasks' listeners run on the main thread. */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "places");
        t.setDaemon(true);
        return t;
    });

    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        // Only stores the key, which no request sends; createClient works without this call,
        // unlike the library, which throws IllegalStateException.
        apiKey = key;
    }

    /** A client asking the server named by the app's places_api_url string resource. */
    public static PlacesClient createClient(Context context) {
        int id = context.getResources().getIdentifier("places_api_url", "string", context.getPackageName());
        final String base = id == 0 ? null : context.getString(id).replaceAll("/+$", "");
        return new PlacesClient() {
            @Override
            public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
                return Tasks.call(EXECUTOR, () -> {
                    // The requested field list is ignored and only the position is read, whereas
                    // the library returns exactly the requested fields.
                    PlaceJson json = get(base, "/" + encode(request.getPlaceId()).replace("+", "%20"), PlaceJson.class);
                    final LatLng latLng = json.latLng == null ? null
                            : new LatLng(json.latLng.latitude, json.latLng.longitude);
                    final Place place = new Place() {
                        @Override
                        public LatLng getLatLng() {
                            return latLng;
                        }
                    };
                    return new FetchPlaceResponse() {
                        @Override
                        public Place getPlace() {
                            return place;
                        }
                    };
                });
            }

            @Override
            public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
                return Tasks.call(EXECUTOR, () -> {
                    // Only the query and country reach the server; location bias, type filter and
                    // session token are dropped, though the library applies them.
                    String query = "/autocomplete?input=" + encode(request.getQuery());
                    if (request.getCountry() != null) {
                        query += "&country=" + encode(request.getCountry());
                    }
                    PredictionsJson json = get(base, query, PredictionsJson.class);
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    if (json.predictions != null) {
                        for (PredictionJson p : json.predictions) {
                            predictions.add(prediction(p.placeId, p.fullText, request.getQuery()));
                        }
                    }
                    return new FindAutocompletePredictionsResponse(predictions);
                });
            }
        };
    }

    /** A prediction whose full text has the typed text styled where it occurs. */
    private static AutocompletePrediction prediction(final String placeId, final String fullText, final String typed) {
        return new AutocompletePrediction() {
            @Override
            public String getPlaceId() {
                return placeId;
            }

            @Override
            public SpannableString getFullText(CharacterStyle matchStyle) {
                SpannableString text = new SpannableString(fullText == null ? "" : fullText);
                // Styles only the first case-insensitive match of the trimmed input, e.g. " main"
                // in "12 Main St" spans 3 to 7; the library styles the matched ranges the server
                // reports.
                if (matchStyle != null && typed != null && !typed.trim().isEmpty()) {
                    int at = text.toString().toLowerCase(Locale.ROOT).indexOf(typed.trim().toLowerCase(Locale.ROOT));
                    if (at >= 0) {
                        text.setSpan(CharacterStyle.wrap(matchStyle), at, at + typed.trim().length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                return text;
            }
        };
    }

    /** GETs base + path and reads the JSON answer; any failure becomes an ApiException. */
    private static <T> T get(String base, String path, Class<T> type) throws ApiException {
        if (base == null) {
            throw new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "places_api_url is not set"));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ApiException(new Status(NOT_FOUND, "NOT_FOUND: no place " + path.substring(1)));
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ApiException(new Status(CommonStatusCodes.ERROR, "The places server answered " + code));
            }
            try (InputStream in = connection.getInputStream();
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                T result = GSON.fromJson(reader, type);
                if (result == null) {
                    throw new ApiException(new Status(CommonStatusCodes.ERROR, "The places server answered nothing"));
                }
                return result;
            }
        } catch (IOException | JsonSyntaxException e) {
            throw new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, String.valueOf(e)));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    // The server's JSON, read by Gson.

    private static final class PredictionsJson {
        List<PredictionJson> predictions;
    }

    private static final class PredictionJson {
        String placeId;
        String fullText;
    }

    private static final class PlaceJson {
        LatLngJson latLng;
    }

    private static final class LatLngJson {
        double latitude;
        double longitude;
    }
}
