/*
 * Checks a reward's stores map. After opening the rewards list and the coffee reward's map, the
 * test reads the markers through the MapView's GoogleMap. It then types a two-word place search,
 * reads the suggestion list and presses Search to move the camera. Place data comes from the local
 * MoneyServer started before each test. Suggestions arrive only because ShadowWorkerFilter,
 * installed through @Config, makes Filter run on its worker thread as on a device.
 * AppDriver.settle gives that work and the map time to finish.
 */
package ie.valdenia.money;

import static ie.valdenia.money.UserScreens.rowWith;
import static ie.valdenia.money.UserScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;

/**
 * A reward's stores map: a marker for each participating store, and its place search, answered by
 * the backend replacement's places.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceSearchTest.ShadowWorkerFilter.class)
public class PlaceSearchTest {

    /**
     * Started before and stopped after every test; this test reads nothing from it directly.
     */
    private MoneyServer server;

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void storesAreMarkedAndTypedPlaceIsSuggestedAndPicked() {
        // The stores map draws its stores at once when location is already allowed.
        LocationDriver.allowLocation();
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        tap(home.findViewById(R.id.home_rewards));
        RecyclerView list = home.findViewById(R.id.recyclerView);
        tap(rowWith(list, "Free coffee at Teak Cafe", R.id.card_view).findViewById(R.id.card_view));
        tap(home.findViewById(R.id.seeAllMap));

        // The map marks the coffee reward's two stores of seed.json.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) home.getSupportFragmentManager().findFragmentById(R.id.reward_container).getView()
                .findViewById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        // A lambda can't assign a local, so the one-element array carries the map out of the
        // getMapAsync callback; map[0] is read only after this settle has let the callback run.
        AppDriver.settle(0);
        List<Marker> stores = map[0].getMarkers();
        // Markers are listed in the order they were added; the second store's position is also
        // where the camera is asserted to be.
        assertEquals(2, stores.size());
        assertEquals(new LatLng(21.975, 96.084), stores.get(0).getPosition());
        assertEquals("Teak Cafe\n12 Theater Street, Mandalay", stores.get(0).getTitle());
        assertEquals(new LatLng(16.7762, 96.1653), stores.get(1).getPosition());
        assertEquals("Teak Cafe\n45 Pansodan Street, Yangon", stores.get(1).getTitle());
        // The camera starts on the last store marked, not the first.
        assertEquals(new LatLng(16.7762, 96.1653), map[0].getCameraPosition().target);

        // Both words must start words of a place: only the market in Mandalay, not Yangon's markets.
        AutoCompleteTextView search = home.findViewById(R.id.autocomplete_places);
        // The field is focused before the text is set, as it would be when the user types into it.
        search.requestFocus();
        search.setText("mandalay market");
        // This wait lets the filter finish off the main thread before the adapter is read.
        AppDriver.settle(1500);
        ListAdapter suggestions = search.getAdapter();
        // getCount is read from the adapter the filter filled, so 1 proves the published results,
        // not only what was typed.
        assertEquals(1, suggestions.getCount());
        assertEquals("Zegyo Market, 84th Street, Chanayethazan, Mandalay", suggestions.getItem(0).toString());

        // Search on the keyboard picks the first suggestion and fetches its place; the camera
        // moves from the last store there.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.settle(1500);
        assertEquals("Zegyo Market, 84th Street, Chanayethazan, Mandalay", search.getText().toString());
        // The field now holds the chosen suggestion, and the camera target has moved from the
        // second store's position to the place fetched for it.
        assertEquals(new LatLng(21.978, 96.0833), map[0].getCameraPosition().target);
    }

    /**
     * Robolectric's own Filter shadow filters on the calling (main) thread; a device filters on
     * the Filter's worker thread, where the app's adapter waits for the places answer. This one
     * keeps Android's own filter.
     */
    @Implements(Filter.class)
    public static class ShadowWorkerFilter {

        /**
         * Robolectric fills this with the Filter instance the shadowed call was made on.
         */
        @RealObject
        private Filter realFilter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // The @Direct reflector call runs Filter's real filter method past this shadow, so
            // Android's code posts the work to its own worker thread; calling realFilter.filter
            // here would land back in this shadow method.
            reflector(FilterReflector.class, realFilter).filter(constraint, listener);
        }

        @ForType(Filter.class)
        interface FilterReflector {
            @Direct
            void filter(CharSequence constraint, Filter.FilterListener listener);
        }
    }
}
