/*
 * Supplies address suggestions to an autocomplete text field from the Places autocomplete service.
 * The Filter from getFilter runs fetchPredictions on a worker thread, which sends one request and
 * blocks until the reply arrives, wrapping each result as a Prediction. publishResults then swaps
 * the shared predictions list on the UI thread, and getCount, getItem and getPrediction all read
 * that list, so positions are only valid against the most recently published result.
 */
package ie.valdenia.money.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PlacesAutocompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * Replaced whole by publishResults rather than edited in place, and empty until the first
     * filter pass publishes values.
     */
    private ArrayList<Prediction> predictions = new ArrayList<>();
    private RectangularBounds bounds;
    private PlacesClient placesClient;
    /**
     * The one token from the caller is reused for every request this adapter sends, so all queries
     * typed into the field fall in the same autocomplete session.
     */
    AutocompleteSessionToken sessionToken;

    public PlacesAutocompleteAdapter(Context context, int resource, RectangularBounds bounds, AutocompleteSessionToken s){
        super(context, resource);
        this.bounds = bounds;
        this.placesClient = Places.createClient(context);
        this.sessionToken = s;
    }


    /**
     * Blocking call: Tasks.await waits up to 60 seconds, so it must run off the main thread, as
     * the Filter's worker thread does. An execution failure, interruption or timeout is printed
     * and yields an empty list, never null.
     */
    private ArrayList<Prediction> fetchPredictions(CharSequence input) {
        ArrayList<Prediction> resultList = new ArrayList<>();

        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setCountry("mm")
                .setTypeFilter(TypeFilter.ADDRESS)
                .setSessionToken(sessionToken)
                .setQuery(input.toString())
                .build();

        Task<FindAutocompletePredictionsResponse> predictionsTask = placesClient.findAutocompletePredictions(request);
        try {
            FindAutocompletePredictionsResponse response = Tasks.await(predictionsTask, 60, TimeUnit.SECONDS);

            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                // getFullText applies the given span to the matched parts of the text;
                // Prediction.toString later drops spans and keeps plain text.
                resultList.add(new Prediction(prediction.getPlaceId(), prediction.getFullText(new StyleSpan(Typeface.NORMAL))));
            }

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        return resultList;
    }


    public Prediction getPrediction(int position) {
        return predictions.get(position);
    }

    public int getCount() {
        return predictions.size();
    }

    /**
     * toString returns the full text, which ArrayAdapter shows in each row and the default
     * Filter.convertResultToString writes into the field when a row is picked.
     */
    public class Prediction {
        private CharSequence placeId;
        private CharSequence fullText;

        Prediction(CharSequence placeId, CharSequence fullText) {
            this.placeId = placeId;
            this.fullText = fullText;
        }

        public CharSequence getPlaceId() {
            return placeId;
        }

        @Override
        public String toString() {
            return fullText.toString();
        }
    }

    /**
     * Overridden with getCount so the adapter serves predictions instead of ArrayAdapter's own
     * item store, which this constructor leaves empty.
     */
    public Object getItem(int position) {
        return getPrediction(position);
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint skips the network call, leaving values null and count 0.
                if (constraint != null) {

                    // Retrieve the autocomplete results.
                    ArrayList<Prediction> resultList = fetchPredictions(constraint);

                    // Assign the data to the FilterResults
                    if (resultList != null) {
                        filterResults.values = resultList;
                        filterResults.count = resultList.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Example: a failed request gives an empty list, so predictions becomes empty and
                // count 0 invalidates the view; a null constraint keeps the old list but still
                // invalidates.
                if (results != null && results.values != null) {
                    predictions = (ArrayList<Prediction>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
    }
}
