/*
 * Shows the merchant locations of one reward as markers on a Google map, with a place-search field
 * above it. newInstance puts the reward in the arguments and onCreate reads it back, along with a
 * Places client. onCreateView wires an autocomplete adapter limited to searchBounds and requests
 * the map asynchronously. onMapReady stores the map in googleMap, then either adds markers (fine
 * location granted) or requests the permission, whose outcome onRequestPermissionsResult handles
 * under request code 3333. Picking or entering a suggestion fetches that place's coordinates and
 * animates the shared googleMap there. host is called without a null check in onCreateView and the
 * suggestion listener, so the attaching context is expected to implement AccountActionListener.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import ie.valdenia.money.MoneyActivity;
import ie.valdenia.money.adapter.PlacesAutocompleteAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.moneysdk.model.UserRewardResponse;

import java.util.Arrays;
import java.util.List;

public class RewardMapFragment extends BaseFragment
    implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            OnMapReadyCallback {

  // Define a bounds for Sydney.
  private static final RectangularBounds searchBounds = RectangularBounds.newInstance(
      new LatLng(-34.041458, 150.790100),
      new LatLng(-33.682247, 151.383362));

  // Parcelable arguments from host activity
  private UserRewardResponse.UserRewardDetail reward;

  // Play Services map view
  private MapView mapView;

  // Autocomplete field that searches list of places
  private AutoCompleteTextView searchField;
  /**
   * Built in onCreateView; suggestionListener reads predictions from it by list position, so
   * positions must match what the dropdown shows.
   */
  private PlacesAutocompleteAdapter placesAdapter;

  // Client to interface with Play Services place database
  private PlacesClient placesClient;

  /**
   * Null until onMapReady runs; moveCamera checks for null, but the marker and my-location paths
   * assume it is already set.
   */
  private GoogleMap googleMap;
  /**
   * Set only when the attaching context implements AccountActionListener, and otherwise stays
   * null.
   */
  private AccountActionListener host;

  // Create default pin
  private BitmapDescriptor createMarkerIcon(Drawable markerDrawable) {
    // Draws the drawable into a square ARGB bitmap whose side is 24dp converted to pixels by
    // AppUtils.dpToPx, then wraps it as a map icon.
    Canvas canvas = new Canvas();

    int dimens = AppUtils.dpToPx(getContext(), 24);
    Bitmap bitmap = Bitmap.createBitmap(dimens,
        dimens, Bitmap.Config.ARGB_8888);
    canvas.setBitmap(bitmap);
    // Without explicit bounds a Drawable draws into its current bounds, which default to empty, so
    // the bitmap would stay blank.
    markerDrawable.setBounds(0, 0, dimens, dimens);
    markerDrawable.draw(canvas);

    return BitmapDescriptorFactory.fromBitmap(bitmap);
  }

  /**
   * Receive clicks user has made on autocomplete suggestions
   */
  private AdapterView.OnItemClickListener suggestionListener = new AdapterView.OnItemClickListener() {

    // The request asks for LAT_LNG, but the place's coordinates can still be null, and in that
    // case the camera stays where it is.
    private void onPlaceFetched(FetchPlaceResponse response) {
      Place place = response.getPlace();
      LatLng latLng = place.getLatLng();
      if (latLng != null) {
        moveCamera(latLng.latitude, latLng.longitude);
      }
    }

    private void logFetchError(Exception exception) {
      // Only ApiException failures are logged; any other exception type is dropped without output.
      if (exception instanceof ApiException) {
        Log.e("RewardMapFragment", ((ApiException) exception).getMessage());
      }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      // The host is told about the selection before the fetch starts, so it reacts even when the
      // fetch later fails.
      host.onPlaceSelected();
      // Query API with prediction user clicked on to find out it's LatLng
      final FetchPlaceRequest placeRequest = FetchPlaceRequest.newInstance(
          String.valueOf(placesAdapter.getPrediction(i).getPlaceId()),
          Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG));
      // The fetch is asynchronous; the camera moves only when the success listener runs, which may
      // be after the user has typed more.
      placesClient.fetchPlace(placeRequest)
          .addOnSuccessListener(response -> this.onPlaceFetched(response))
          .addOnFailureListener(exception -> logFetchError(exception));
    }
  };

  /**
   * Factory method to initialise the map fragment
   */
  public static RewardMapFragment newInstance(UserRewardResponse.UserRewardDetail reward) {
    // The reward travels as a Parcelable under the key "reward", which onCreate reads back, so it
    // survives fragment recreation.
    RewardMapFragment f = new RewardMapFragment();

    Bundle args = new Bundle();
    args.putParcelable("reward", reward);

    f.setArguments(args);

    return f;
  }

  /**
   * Calls Google Map SDK to move camera to LatLng at a fixed zoom level
   *
   * @param lat Latitude
   * @param lng Longitude
   */
  private void moveCamera(double lat, double lng) {
    if (googleMap != null) {
      // Same zoom level as showMerchantMarkers uses, so search results and merchant views appear
      // at one scale.
      float zoom = 14;
      googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
    }
  }

  /**
   * Put merchant markers on map
   */
  private void showMerchantMarkers(final GoogleMap map,
                                   List<UserRewardResponse.RewardMerchantLocation> merchantLocations) {

    // One icon descriptor is built once and shared by every marker added in the loop.
    BitmapDescriptor marker =
        createMarkerIcon(getResources().getDrawable(R.drawable.circle_marker));

    // This starting target only takes effect when merchantLocations is empty; otherwise each pass
    // of the loop overwrites it.
    LatLng lastPlacedLatLng = new LatLng(16.8042973, 96.1368771);
    for (UserRewardResponse.RewardMerchantLocation location : merchantLocations) {
      // The camera ends on the last location in the list; for example, with three merchants it
      // centres on the third at zoom 14.
      lastPlacedLatLng = new LatLng(location.getLatitude(), location.getLongitude());
      map.addMarker(new MarkerOptions().position(lastPlacedLatLng)
          .title(String.format("%1$s\n%2$s",
              location.getMerchantName(),
              location.getAddress()))
          .icon(marker));
    }

    map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastPlacedLatLng, 14));
  }


  private boolean isPlayServicesAvailable() {
    // Consulted only in the permission-granted branch of onRequestPermissionsResult before markers
    // are shown.
    int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
    return result == ConnectionResult.SUCCESS;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (context instanceof AccountActionListener) {
      this.host = (AccountActionListener) context;
    }
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
    // Repeats the permission check from onMapReady; both paths request with code 3333 when fine
    // location is missing.
    if (ContextCompat.checkSelfPermission(getActivity(),
        android.Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(getActivity(),
          new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
          3333);
    } else {
      // Needs googleMap already set by onMapReady and reward read in onCreate.
      googleMap.setMyLocationEnabled(true);
      showMerchantMarkers(googleMap, reward.getMerchantLocations());
    }
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

  }

  @Override
  public void onConnectionSuspended(int i) {

  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    // One client is created per fragment instance; suggestionListener uses it to fetch place
    // details.
    placesClient = Places.createClient(getContext());

    if (args != null) {
      // reward stays null without arguments; newInstance always supplies them.
      reward = args.getParcelable("reward");
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_reward_map, container, false);

    searchField = v.findViewById(R.id.autocomplete_places);
    // A single session token is created per view and handed to the adapter, so every prediction
    // request from this field shares it.
    AutocompleteSessionToken sessionToken = AutocompleteSessionToken.newInstance();
    // Filter requests for suggestions using the Search Bound
    placesAdapter = new PlacesAutocompleteAdapter(getContext(), android.R.layout.simple_list_item_1,
        searchBounds, sessionToken);
    searchField.setAdapter(placesAdapter);

    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Enter with predictions present selects the first one; with none it returns false so the
        // field handles the key as usual.
        if (placesAdapter.getCount() > 0) {
          // Programmatically request first place suggestion
          final PlacesAutocompleteAdapter.Prediction prediction = placesAdapter.getPrediction(0);
          searchField.setText(prediction.toString());
          searchField.setSelection(prediction.toString().length());

          // Zoom map to first suggestion as user pressed enter
          suggestionListener.onItemClick(null, null, 0, 0);

          // Dismiss dropdown
          searchField.dismissDropDown();
          searchField.performCompletion();

          return true;
        }
        return false;
      }
    });

    searchField.setOnItemClickListener(suggestionListener);

    mapView = v.findViewById(R.id.map);
    // MapView needs the host's lifecycle forwarded; this class passes on onCreate here and
    // onResume, onPause, onLowMemory and onDestroy in the callbacks below.
    mapView.onCreate(savedInstanceState);
    // The map arrives later in onMapReady; until then googleMap is null.
    mapView.getMapAsync(this);

    host.setTitle(R.string.reward_participating_stores_title);

    setHasOptionsMenu(true);

    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The map view is torn down together with the fragment's view, which matches creating it in
    // onCreateView.
    mapView.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  @Override
  public void onMapReady(GoogleMap gMap) {
    googleMap = gMap;

    googleMap.getUiSettings().setZoomControlsEnabled(true);

    // Custom info window adapter to show merchant detail
    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

      // Defines the contents of the InfoWindow
      @Override
      public View getInfoContents(Marker marker) {

        // Builds a vertical layout holding one black TextView with the marker title, so the
        // newline in the title shows as two lines.
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setText(marker.getTitle());
        linearLayout.addView(textView);

        return linearLayout;
      }

      @Override
      public View getInfoWindow(Marker marker) {
        // Returning null keeps the default info window frame and places getInfoContents inside it.
        return null;
      }
    });


    if (ContextCompat.checkSelfPermission(getActivity(),
        android.Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(getActivity(),
          new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
          3333);
    } else {
      // Markers appear only once permission is granted; if it is refused, the map shows no
      // merchants until a later grant.
      googleMap.setMyLocationEnabled(true);

      showMerchantMarkers(googleMap, reward.getMerchantLocations());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      getActivity().onBackPressed();
      return true;
    }
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Handles results carrying 3333, the code used by all three permission requests in this class;
    // other codes are ignored.
    if (requestCode == 3333) {
      boolean shouldExplain = false;
      boolean permDenied = false;
      // Each denied permission sets shouldExplain when a rationale should be shown and permDenied
      // otherwise; permDenied wins when both are set.
      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
          // Should we show an explanation?
          if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
              permissions[i])) {
            shouldExplain = true;
          } else {
            // User denied again and selected 'Never ask again'
            permDenied = true;
          }
        }
      }

      // User denied access to fine location permanently
      if (permDenied) {
        ((MoneyActivity) getContext()).showSnackbarWithAction(
            getString(R.string.app_enable_required_perm_set),
            getString(R.string.app_ok),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Opens this app's system settings page, the only place a permission can be
                // granted after it has been permanently refused.
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", getContext().getPackageName(),
                    null));
                startActivity(i);
              }
            });
      } else if (shouldExplain) {
        // User denied access to fine location
        ((MoneyActivity) getContext()).showSnackbarWithAction(
            getString(R.string.app_enable_required_perm),
            getString(R.string.app_ok),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Asks again with the same code, so the result comes back through this method.
                ActivityCompat.requestPermissions(getActivity(),
                    new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                    3333);
              }
            });
      } else if (grantResults.length > 0) {
        // Permission granted!
        if (isPlayServicesAvailable()) {
          // User accepted ACCESS_FINE_LOCATION permission, so show the location on the
          // map
          googleMap.setMyLocationEnabled(true);

          showMerchantMarkers(googleMap, reward.getMerchantLocations());
        }
      }
    }
  }

  @Override
  public void onResume() {
    // The map view is resumed before super.onResume, in reverse of onPause, which pauses it after
    // super.
    mapView.onResume();
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
