/*
 * Shows cash agent locations on a map, using a Google Map with place search when Google Play
 * services are available and an osmdroid tile map otherwise. onCreate picks one of the two paths
 * once, and most fields are set only on their own path. On the Google path, agent markers load on
 * the first camera change and the map centres once both the API client is connected and onMapReady
 * has run. On the osmdroid path, agents load at start and a marker for the device's position is
 * added once permissions are granted. Both paths share the single permission request code.
 */
package ie.valdenia.money;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.adapter.PlacesAutocompleteAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.GeoLocation;
import ie.valdenia.moneysdk.service.LocationTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class MapActivity extends MoneyActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

    /**
     * Every permission request here uses this code, so onRequestPermissionsResult handles the
     * startup request and any later re-request the same way.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    private PlacesAutocompleteAdapter agentAdapter;
    private AutoCompleteTextView placesInput;
    protected GoogleApiClient apiClient;
    private PlacesClient placesClient;
    /**
     * Rectangle, given by its southwest and northeast corners, that is passed to the autocomplete
     * adapter for its place predictions.
     */
    RectangularBounds bounds = RectangularBounds.newInstance(
            new LatLng(-34.041458, 150.7901), new LatLng(-33.682247, 151.383362));
    private Toolbar toolbar = null;
    private SupportMapFragment mapFragment;
    private MapView mapView;

    // OSM
    private org.osmdroid.api.IMapController mapController;
    /**
     * Fixed in onCreate before any layout is set. When true, placesInput, mapFragment and
     * apiClient are set and mapView and mapController stay null. When false, the reverse holds.
     */
    private boolean playServicesAvailable;
    private org.osmdroid.views.overlay.ItemizedOverlayWithFocus<OverlayItem> agentOverlay;
    private TextView balanceText;

    @Override
    public void finish() {
        // Plays the slide-out transition after the activity is marked as finishing.
        super.finish();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be known before setContentView, because it selects which of the two layouts and map
        // stacks is built.
        playServicesAvailable = isPlayServicesAvailable();
        placesClient = Places.createClient(this);

        if (playServicesAvailable) {
            setContentView(R.layout.activity_map);
            placesInput = findViewById(R.id.autocomplete_places);
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

            // enableAutoManage ties the client to this activity's lifecycle, so it connects on
            // start and disconnects on stop. Connection results arrive in onConnected and
            // onConnectionFailed.
            apiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, 0 /* clientId */, this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();

            AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

            agentAdapter = new PlacesAutocompleteAdapter(this, android.R.layout.simple_list_item_1,
                    bounds, token);

            placesInput.setAdapter(agentAdapter);
            // Pressing the keyboard action accepts the first prediction when there is one. It
            // returns false when there are none, so the default editor handling still runs.
            placesInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                    if (agentAdapter.getCount() > 0) {
                        PlacesAutocompleteAdapter.Prediction prediction = agentAdapter.getPrediction(0);
                        placesInput.setText(prediction.toString());
                        placesInput.setSelection(prediction.toString().length());
                        // Calls the shared click listener for position 0, which matches the
                        // prediction just written into the field. The listener ignores the view
                        // and id arguments, so null and 0 are enough.
                        suggestionListener.onItemClick(null, null, 0, 0);
                        placesInput.dismissDropDown();
                        placesInput.performCompletion();
                        return true;
                    }

                    return false;
                }
            });
            placesInput.setOnItemClickListener(suggestionListener);

            // The map arrives later in onMapReady. Until then googleMap is null and moveCamera
            // does nothing.
            mapFragment.getMapAsync(this);
        } else {

            setContentView(R.layout.activity_osm_map);

            // Setup Map
            org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.setUserAgentValue("ie.valdenia.money.consumer");
            mapView = (MapView)findViewById(R.id.map);
            // Tiles come from the map_tiles_url resource as 256-pixel PNG images, with zoom levels
            // 0 to 19.
            mapView.setTileSource(new XYTileSource("Mapnik", 0, 19, 256, ".png", new String[]{getString(R.string.map_tiles_url)}));
            mapView.setBuiltInZoomControls(true);
            mapView.setMultiTouchControls(true);
            mapController = this.mapView.getController();
            mapController.setZoom(20);

            // Initial centre shown until onGetMyLocation finds the device position.
            GeoPoint startPoint = new GeoPoint(16.7744707, 96.156641);
            mapController.setCenter(startPoint);

            // Requests agent locations for the osmdroid map and draws them as overlays when the
            // result arrives.
            showHome();

            int permissionCheck = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION);

            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // permissions are granted. With one denied it is -1, and with both denied it is -2.
            permissionCheck += ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        PERMISSION_REQUEST_CODE);
            } else {
                // Runs only when both permissions are already granted. After a grant through the
                // dialog, the activity is recreated so that it comes back to this branch.
                org.osmdroid.views.overlay.MinimapOverlay myLocationOverlay
                        = new org.osmdroid.views.overlay.MinimapOverlay(this, mapView.getTileRequestCompleteHandler());
                mapView.getOverlays().add(myLocationOverlay);
                onGetMyLocation(null);
            }
        }

        // Setup Toolbar
        toolbar = (Toolbar) findViewById(R.id.map_toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar, R.string.title_activity_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Analytics.with(this).screen("Action",
                "Agents Map Screen",
                new Properties()
                        .putValue("Language",   MoneySdk.getLanguage2()));

        // The account is read only inside the consumer branch, where its balance is formatted for
        // the button.
        AccountData account = Session.getInstance().getUserData();
        balanceText = findViewById(R.id.btnBalance);
        if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER) {
            balanceText.setVisibility(View.VISIBLE);
            balanceText.setText(CurrencyFormatter.getInstance().format(account.getBalance()));
            balanceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.with(MapActivity.this).track("Tapped Menu Transaction History",
                            new Properties()
                                    .putValue("category", "Navigation"));
                    startActivity(new Intent(MapActivity.this, TransactionHistoryActivity.class));
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    /**
     * Works only on the osmdroid path, since it uses mapView and mapController. Each found
     * location adds a new overlay holding one marker, and earlier overlays stay on the map. A null
     * location leaves the map unchanged.
     */
    public void onGetMyLocation(View view) {

        new LocationTracker().start(this, new LocationTracker.LocationCallback() {
            @Override
            public void onLocationFound(Location location) {
               if (location != null) {

                   GeoPoint locationPoint = new GeoPoint(
                           location.getLatitude(),
                           location.getLongitude());

                   OverlayItem myLocationItem = new OverlayItem(
                           "Location", "MyLocation", locationPoint);

                   myLocationItem.setMarker(
                           getResources().getDrawable(R.drawable.ic_my_location));

                   final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
                   items.add(myLocationItem);

                   org.osmdroid.views.overlay.ItemizedIconOverlay myLocationOverlay
                           = new org.osmdroid.views.overlay.ItemizedIconOverlay<OverlayItem>(
                                   items, null, getApplicationContext());

                   mapView.getOverlays().add(myLocationOverlay);
                   mapController.animateTo(locationPoint);
               }
            }
        });
    }

    /**
     * Centres the Google Map at zoom level 14 with an animation. Calls made before onMapReady are
     * dropped rather than queued.
     */
    private synchronized void moveCamera(double latitude, double longitude) {
        if (googleMap != null) {

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(latitude, longitude),
                    14));
        }
    }

    /**
     * An instance field, so it already exists when onCreate registers it and when the editor
     * action listener calls it directly.
     */
    private AdapterView.OnItemClickListener suggestionListener = new AdapterView.OnItemClickListener() {

        private void moveToPlace(FetchPlaceResponse place) {
            LatLng coordinate = place.getPlace().getLatLng();
            if (coordinate != null) {
                moveCamera(coordinate.latitude, coordinate.longitude);
            }
        }

        private void logError(Exception ex) {
            if (ex instanceof ApiException) {
                Log.e("MapActivity", ((ApiException)ex).getMessage());
            }
        }

        @Override
        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

            hideKeyboard();
            PlacesAutocompleteAdapter.Prediction prediction = agentAdapter.getPrediction(position);

            // Fetches only the id, name and coordinates of the chosen prediction, which is enough
            // to move the camera.
            String placeId = String.valueOf(prediction.getPlaceId());
            List<com.google.android.libraries.places.api.model.Place.Field> placeFields =
                    Arrays.asList(
                            com.google.android.libraries.places.api.model.Place.Field.ID,
                            com.google.android.libraries.places.api.model.Place.Field.NAME,
                            com.google.android.libraries.places.api.model.Place.Field.LAT_LNG);

            FetchPlaceRequest request = FetchPlaceRequest.newInstance(placeId, placeFields);
            // The fetch is asynchronous, so the camera moves later and only if the place has
            // coordinates. Failures are logged only when they are ApiExceptions.
            placesClient.fetchPlace(request).addOnSuccessListener((response) -> moveToPlace(response)).addOnFailureListener((exception) -> logError(exception));
            Analytics.with(MapActivity.this).track("Search Agents Map",
                    new Properties()
                            .putValue("category", "Search")
                            .putValue("MapSearchQuery", prediction.toString())
                            .putValue("MapSearchResult", markers.size()));
        }
    };

    /**
     * Builds one osmdroid item at the given coordinates with the agent marker icon. The title and
     * description are shown in the focus box.
     */
    private OverlayItem createAgentOverlayItem(String title, String description, double geoLat, double geoLng) {

        OverlayItem agentItem = new org.osmdroid.views.overlay.OverlayItem(
                title,
                description,
                new GeoPoint(geoLat, geoLng));
        Drawable marker = getResources().getDrawable(R.drawable.ic_agent_location_marker);
        agentItem.setMarker(marker);
        return agentItem;
    }

    /**
     * Null names, streets and cities become empty strings, so the description is always two lines.
     * For example, street "Main St" with a null city gives "Main St\n". Each call adds a new
     * overlay, and agentOverlay points only at the newest one.
     */
    private void showAgentOverlays(List<GeoLocation> locations) {

        ArrayList<OverlayItem> items = new ArrayList<>();
        for (GeoLocation location : locations) {

            items.add(createAgentOverlayItem(
                    location.getCashAgentName() != null ? location.getCashAgentName() : "",
                    String.format("%1$s\n%2$s",
                            location.getStreet() != null ? location.getStreet() : "",
                            location.getCity() != null ? location.getCity() : ""),
                    location.getLatitude(),
                    location.getLongitude()));
        }

        agentOverlay = new org.osmdroid.views.overlay.ItemizedOverlayWithFocus<OverlayItem>(
                this, items,
                new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

                    @Override
                    public boolean onItemSingleTapUp(int index, OverlayItem item) {
                        // do nothing
                        return false;
                    }

                    @Override
                    public boolean onItemLongPress(int index, OverlayItem item) {
                        // A long press on an agent item pans the map to that item.
                        mapController.animateTo(item.getPoint());
                        return false;
                    }
        });

        agentOverlay.setFocusItemsOnTap(true);
        // -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
        agentOverlay.setMarkerBackgroundColor(-1);
        agentOverlay.setDescriptionBoxPadding(10);
        agentOverlay.setDescriptionBoxCornerWidth(15);
        mapView.getOverlays().add(agentOverlay);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Once stored, moveCamera starts working. The camera listener set next loads agent markers
        // on the first camera change.
        this.googleMap = googleMap;
        this.googleMap.setOnCameraChangeListener(this);
        this.googleMap.setPadding(0, 100, 0, 0);
        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker args) {
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker args) {
                LinearLayout infoWindow = new LinearLayout(MapActivity.this);
                infoWindow.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(MapActivity.this);
                title.setTextColor(Color.BLACK);
                title.setTypeface(null, Typeface.BOLD);
                // Marker titles are built as name, street and city joined by newlines, so this
                // bold TextView shows all three lines.
                title.setText(args.getTitle());

                infoWindow.addView(title);
                return infoWindow;
            }
        });

        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                String englishName = "";
                // The first line of the title is the agent name written by addAgentMarkers.
                // Coordinates are formatted with the English locale so the decimal separator is
                // always a dot.
                String[] parts = marker.getTitle().split("\\r?\\n");
                if (parts.length > 0) {
                    englishName = parts[0];
                    String location = String.format(Locale.ENGLISH, "%1$f, %2$f", marker.getPosition().latitude, marker.getPosition().longitude);

                    Analytics.with(MapActivity.this).track("Viewed Cash Agent Details",
                            new Properties()
                                    .putValue("category", "Search")
                                    .putValue("AgentName", englishName)
                                    .putValue("AgentLocation", location));
                }
                // Returning false keeps the default marker behaviour, which centres the marker and
                // opens its info window.
                return false;
            }
        });

        // onMapReady and onConnected can arrive in either order. Each enables the location layer
        // and calls showHistory only if the other has already happened and location permission is
        // granted. This satisfies showHistory's need for a connected client.
        if (apiClient != null && apiClient.isConnected()
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
            showHistory();
        }
    }

    private GoogleMap googleMap = null;
    /**
     * Keyed by cash agent id so that repeated results never add the same agent twice.
     * onCameraChange also treats a non-empty map as meaning agents are already loaded.
     */
    private HashMap<String, Marker> markers = new HashMap<>();

    /**
     * Adds a Google Map marker for each location whose agent id has no marker yet. Its title is
     * name, street and city on three lines, with nulls replaced by empty strings.
     */
    private void addAgentMarkers(List<GeoLocation> locations) {
        for (GeoLocation location : locations) {
            if (!markers.containsKey(location.getCashAgentId())) {

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_agent_location_marker);
                switch (location.getAgentType()) {
                    case ROLE_CASH_AGENT_MANAGER:
                    case ROLE_CASH_AGENT_DIRECT:
                        switch (location.getCashStatus()) {
                            case GOOD:
                            case WEAK:
                                icon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_agent_location_marker);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .title(String.format("%1$s\n%2$s\n%3$s",
                                location.getCashAgentName() != null ? location.getCashAgentName() : "",
                                location.getStreet() != null ? location.getStreet() : "",
                                location.getCity() != null ? location.getCity() : ""))
                        .icon(icon));

                markers.put(location.getCashAgentId(), marker);
            }
        }
    }

    private void showHome() {

        // Asks for agent locations with a zero centre and zero spans. The result is drawn as
        // osmdroid overlays. A session timeout signs the user out, and other errors show a
        // snackbar.
        Session.getInstance().getGeoLocations(0, 0, 0.0, 0.0,  new Callback<List<GeoLocation>>() {
            @Override
            public void onTimeout() {
                showErrorSnackbar(getString(R.string.app_error_connection));
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                switch (error) {
                    case SESSION_TIMEOUT:
                        onSignOut(null);
                        break;
                    default:
                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                        break;
                }
            }

            @Override
            public void onResult(List<GeoLocation> geoLocations) {
                Analytics.with(MapActivity.this).track("Displayed Closest Agents Map",
                        new Properties()
                                .putValue("category", "Search"));
                showAgentOverlays(geoLocations);
            }
        });
    }

    private void showHistory() {
        // A pending map-detail action from a QR code takes priority over the device location. The
        // coordinates are stored as strings and are parsed here.
        if (QRCodes.PendingData.action == QRCodes.Action.MAP_DETAIL) {

            final String lat = QRCodes.PendingData.pendingValue8;
            final String lng = QRCodes.PendingData.pendingValue9;

            try {
                moveCamera(Double.parseDouble(lat), Double.parseDouble(lng));
            } catch (NumberFormatException formatEx) {
                formatEx.printStackTrace();
            }

            // Cleared even when parsing fails, so the pending action is applied at most once.
            // Later calls fall through to the device location.
            QRCodes.PendingData.action = QRCodes.Action.NONE;

        } else {

            // Needs a connected apiClient and the fine location permission. Every caller checks for
            // these first.
            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // The last known fix is used when one exists. Otherwise a single fresh fix is
            // requested.
            if (location != null) {
                moveCamera(location.getLatitude(), location.getLongitude());
            } else {

                // Updates are asked for every 10 s and no faster than every 5 s. High accuracy is
                // used only when the manufacturer string is "Genymotion", and low-power mode is
                // used otherwise.
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(5000);
                locationRequest.setPriority(
                        Build.MANUFACTURER.equals("Genymotion")
                                ? LocationRequest.PRIORITY_HIGH_ACCURACY
                                : LocationRequest.PRIORITY_LOW_POWER);

                LocationServices.FusedLocationApi.requestLocationUpdates(
                        apiClient, locationRequest, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                moveCamera(location.getLatitude(), location.getLongitude());
                                // The listener removes itself after the first update, so the
                                // camera moves only once.
                                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                            }
                        }
                );
            }
        }
    }

    /**
     * Only an exact SUCCESS counts as available. Any other status, such as a pending update,
     * selects the osmdroid path.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        return googleApiAvailability.isGooglePlayServicesAvailable(MapActivity.this) == ConnectionResult.SUCCESS;
    }

    /**
     * Requests agents for the visible area only while no markers exist. If a result is empty,
     * markers stays empty and the next camera change asks again.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        // Only load markers once visible region when no markers have been loaded yet
        if (markers.size() > 0) return;

        VisibleRegion region = googleMap.getProjection().getVisibleRegion();
        LatLng left = region.farRight;
        LatLng right = region.nearLeft;

        // The spans are absolute differences between two opposite corners of the visible region.
        // For example, corners at (10.5, 20.2) and (10.1, 19.8) give diffLat 0.4 and diffLng 0.4,
        // sent with the camera target as centre.
        double diffLat = Math.abs(left.latitude - right.latitude);
        double diffLng = Math.abs(left.longitude - right.longitude);
        LatLng center = cameraPosition.target;

        Session.getInstance().getGeoLocations(
                center.latitude, center.longitude, diffLat, diffLng,  new Callback<List<GeoLocation>>() {
                    @Override
                    public void onTimeout() {
                        showErrorSnackbar(getString(R.string.app_error_connection));
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                        switch (error) {
                            case SESSION_TIMEOUT:
                                onSignOut(null);
                                break;
                            default:
                                showErrorSnackbar(getString(R.string.app_error_unexpected));
                                break;
                        }
                    }

                    @Override
                    public void onResult(List<GeoLocation> geoLocations) {
                        Analytics.with(MapActivity.this).track("Displayed Closest Agents Map",
                                new Properties()
                                    .putValue("category", "Search"));
                        addAgentMarkers(geoLocations);
                        if (!playServicesAvailable) {
                            showAgentOverlays(geoLocations);
                        }
                    }
                });
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Any exception thrown while launching is logged and swallowed, so a failed launch leaves
        // this activity running.
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (Exception e) {
            Log.e("MapActivity", e.getMessage());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,},
                    PERMISSION_REQUEST_CODE);
        } else if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
            showHistory();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar up arrow is tracked and then handled as a back press. The item is still
        // passed to the superclass afterwards.
        if (id == android.R.id.home) {
            Analytics.with(this).track("Tapped Menu Back",
                    new Properties()
                            .putValue("category", "Navigation"));
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {

            boolean requestPermissions = false;
            boolean permanentPermissions = false;

            // Check for permissions
            for (int index = 0; index < grantResults.length; ++index) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                        requestPermissions = true;
                    } else {
                        permanentPermissions = true;
                    }
                }
            }

            if (permanentPermissions) {
                showSnackbarWithAction(getString(R.string.app_enable_required_perm_set), getString(R.string.app_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            } else if (requestPermissions) {
                showSnackbarWithAction(getString(R.string.app_enable_required_perm), getString(R.string.app_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The re-request asks only for fine location, even on the osmdroid path
                        // where storage was also requested.
                        ActivityCompat.requestPermissions(MapActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
                    }
                });
            } else if (grantResults.length > 0) {
                // Reached when results came back and nothing was denied. An empty result array
                // means the request was cancelled, so nothing is done.
                if (playServicesAvailable) {
                    googleMap.setMyLocationEnabled(true);
                    showHistory();
                } else {

                    // Relaunch activity
                    recreate();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Registers the balance view while the activity is visible, so the user data can update
        // it. onStop removes it, and the two calls must stay paired.
        super.onStart();

        Session.getInstance().getUserData().addBalanceView(balanceText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Session.getInstance().getUserData().removeBalanceView(balanceText);
    }
}
