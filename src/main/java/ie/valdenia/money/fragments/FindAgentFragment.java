/*
 * Lets the user browse the three cash agents nearest a stored map location and pick one.
 * onCreateView loads the agents and wires the buttons, and onViewCreated starts the MapView. Its
 * onMapReady callback adds a user marker followed by one marker per agent, highlights the selected
 * one and starts location updates that move the user marker. The previous and next buttons shift a
 * static selection index, re-colour the markers, move the camera and refresh the detail panel
 * through showAgent. Selecting an agent saves it in SessionPrefs and goes back, and the fragment
 * forwards its lifecycle calls to the MapView.
 */
package ie.valdenia.money.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.adapter.PulsingMarkerViewAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AgentMarkerOptions;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.LocationFinder;
import ie.valdenia.money.support.SessionPrefs;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.storage.CashAgent;

import java.util.List;

public class FindAgentFragment extends BaseFragment implements OnMapReadyCallback {

    private MapView mapView;
    private List<CashAgent> agents;
    private View prevAgentButton;
    private View nextAgentButton;
    private TextView shopNameText;
    private TextView addressText;
    private View openCloseLayout;
    private TextView fromToTimeText;
    private View selectAgentButton;
    private View mapBackButton;
    private View zoomInButton;
    private View zoomOutButton;
    private View remainingClosingHour;
    private View spacingBullet;
    private double latitude;
    private double longitude;
    /**
     * Static, so the zoom set with the buttons is shared by every instance and kept when the
     * fragment is recreated in the same process; it starts at 13 and moves in steps of 0.5.
     */
    private static double zoomLevel = 13;
    /**
     * Also static: the index into agents of the selected agent, read through getSelectedIndex, so
     * a new instance's map opens on the agent chosen last time.
     */
    private static int selectedIndex;
    private MapboxMap mapboxMap;
    private MarkerView userMarker;

    /**
     * Advances the selection, then makes the map match it: the new agent's marker gets the
     * selected icon, the camera flies to that agent at the current zoom, and the panel is
     * refreshed. The index moves even when the map is not ready yet, and onMapReady then reads it.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.with(getContext()).track("Tapped Next Agent",
                    new Properties().putValue("category", "Navigation"));

            // Wraps to the first agent after the last: with 3 agents, index 0 becomes 1, 1 becomes
            // 2 and 2 becomes 0.
            selectedIndex = (getSelectedIndex() < (agents.size() - 1)) ?
                    getSelectedIndex() + 1 : 0;
            Icon selectedAgentIcon = IconFactory.getInstance(getContext()).fromResource(R.drawable.selected_agent_location_marker);
            Icon unSelectedAgentIcon = IconFactory.getInstance(getContext()).fromResource(R.drawable.unselected_agent_location_marker);
            if(mapboxMap != null) {
                List<Marker> markers = mapboxMap.getMarkers();
                CashAgent cashAgent = agents.get(getSelectedIndex());
                // the first marker is the user's position, agent markers follow
                Marker selectedMark = markers.get(getSelectedIndex() + 1);
                selectedMark.setIcon(selectedAgentIcon);
                // Every other marker in the list, the user's marker included, gets the unselected
                // icon.
                for (Marker marker : markers) {
                    if (!selectedMark.equals(marker)) {
                        marker.setIcon(unSelectedAgentIcon);
                    }
                }
                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(cashAgent.getLatitude(), cashAgent.getLongitude()))
                        .zoom(zoomLevel)
                        .build();
                // Animates over 1000 milliseconds, and passing zoomLevel keeps the zoom set by the
                // buttons.
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                showAgent(cashAgent);
            }
        }
    };

    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.with(getContext()).track("Tapped Previous Agent",
                    new Properties().putValue("category", "Navigation"));

            // Wraps to the last agent before the first: with 3 agents, index 0 becomes 3 - 1 = 2,
            // and index 2 becomes 1.
            selectedIndex = ((getSelectedIndex() == 0) ? agents.size()
                    : getSelectedIndex()) - 1;
            Icon selectedAgentIcon = IconFactory.getInstance(getContext()).fromResource(R.drawable.selected_agent_location_marker);
            Icon unSelectedAgentIcon = IconFactory.getInstance(getContext()).fromResource(R.drawable.unselected_agent_location_marker);
            // The rest mirrors the next listener: re-colour the markers, fly the camera to the
            // agent and refresh the panel.
            if(mapboxMap != null) {
                List<Marker> markers = mapboxMap.getMarkers();
                CashAgent cashAgent = agents.get(getSelectedIndex());
                // the first marker is the user's position, agent markers follow
                Marker selectedMark = markers.get(getSelectedIndex() + 1);
                selectedMark.setIcon(selectedAgentIcon);
                for (Marker marker : markers) {
                    if (!selectedMark.equals(marker)) {
                        marker.setIcon(unSelectedAgentIcon);
                    }
                }
                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(cashAgent.getLatitude(), cashAgent.getLongitude()))
                        .zoom(zoomLevel)
                        .build();
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                showAgent(cashAgent);
            }
        }
    };

    /**
     * Marks the session active, stores the currently selected agent in SessionPrefs and returns to
     * the previous screen through the activity's back handling. The work runs in onThrottledClick
     * of ThrottledClickListener rather than in onClick.
     */
    private View.OnClickListener selectClickListener = new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View view) {

            Analytics.with(getContext()).track("Selected Another Agent",
                    new Properties().putValue("category", "Search"));

            SessionPrefs.setActive(true);
            CashAgent cashAgent = agents.get(getSelectedIndex());
            SessionPrefs.saveCashAgent(getContext(), cashAgent);

            Activity activity = getActivity();
            activity.onBackPressed();
        }
    };

    public static FindAgentFragment newInstance() {
        return new FindAgentFragment();
    }

    /**
     * Fills the detail panel for one agent with its name, its street and city on two lines, the
     * opening-hours row and the remaining-hours hint. It uses views found in onCreateView, so it
     * must run after them.
     */
    private void showAgent(CashAgent cashAgent) {

        shopNameText.setText(cashAgent.getName());
        addressText.setText(cashAgent.getStreet() + "\n" + cashAgent.getCity());

        String fromToHours = AppUtils.formatOpeningHours(cashAgent);
        boolean isNearClosing = AppUtils.isOpenWithin(1.0f, cashAgent);
        // The remaining-hours text and its separating bullet are shown or hidden together,
        // depending on AppUtils.isOpenWithin with an argument of 1.0.
        if (isNearClosing) {
            remainingClosingHour.setVisibility(View.VISIBLE);
            spacingBullet.setVisibility(View.VISIBLE);
        } else {
            remainingClosingHour.setVisibility(View.GONE);
            spacingBullet.setVisibility(View.GONE);
        }

        // A null result from formatOpeningHours hides the whole open/close row instead of showing
        // empty text.
        if (fromToHours != null) {
            fromToTimeText.setText(fromToHours);
            openCloseLayout.setVisibility(View.VISIBLE);
        } else {
            openCloseLayout.setVisibility(View.GONE);
        }
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Creates and starts a LocationFinder, and applies each location it reports to the user
     * marker. It is called from onMapReady, after userMarker has been assigned.
     */
    private void startLocationUpdates() {

        LocationFinder locationFinder = new LocationFinder(getContext(), new LocationFinder.LocationCallback() {
            @Override
            public void onLocationFound(final Location location) {
                // If the fragment has left its activity, getActivity is null and the update is
                // dropped. Otherwise the marker update is posted with runOnUiThread, so it runs on
                // the main thread whatever thread the callback arrives on.
                if( getActivity()!= null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //check if location is Null, usermarker is Null or map is Null or fragment is attached to parent
                            if(location != null && userMarker != null && mapboxMap != null && isAdded()){
                                userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                                mapboxMap.updateMarker(userMarker);
                            }
                        }
                    });
                }
            }
        });

        locationFinder.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View mainView = inflater.inflate(R.layout.fragment_find_another_agent, container, false);

        // Flags the session as initialized in SessionPrefs as soon as this screen is built.
        SessionPrefs.setInitialized(true);

        shopNameText = (TextView) mainView.findViewById(R.id.agent_shop_name_1);
        addressText = (TextView) mainView.findViewById(R.id.agent_address);
        openCloseLayout = mainView.findViewById(R.id.openCloseTimeLayout);
        fromToTimeText = (TextView) mainView.findViewById(R.id.fromToTime);
        prevAgentButton = mainView.findViewById(R.id.btnPrevAgent);
        nextAgentButton = mainView.findViewById(R.id.btnNextAgent);
        selectAgentButton = mainView.findViewById(R.id.btnSelectThisAgent);
        zoomInButton = mainView.findViewById(R.id.btnZoomIn);
        zoomOutButton = mainView.findViewById(R.id.btnZoomOut);
        mapBackButton = mainView.findViewById(R.id.mapBack);
        remainingClosingHour = mainView.findViewById(R.id.remainingClosingHour);
        spacingBullet = mainView.findViewById(R.id.spacingBullet);

        prevAgentButton.setOnClickListener(prevClickListener);
        nextAgentButton.setOnClickListener(nextClickListener);
        selectAgentButton.setOnClickListener(selectClickListener);
        mapBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Analytics.with(getContext()).track("Tapped Back Arrow from Another Agent",
                        new Properties().putValue("category", "Navigation"));

                getActivity().onBackPressed();
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raises the zoom by 0.5 only while it is below 25.5, so the highest value reached
                // is 25.5 (from 25.0). If there is no map yet, the tap does nothing and zoomLevel
                // stays the same.
                if (zoomLevel < 25.5 && mapboxMap != null) {
                    zoomLevel += 0.5;
                    mapboxMap.setZoom(zoomLevel);
                }
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowers the zoom by 0.5 only while it is above 0; from the start value of 13 the
                // steps reach exactly 0 and stop there.
                if (zoomLevel > 0 && mapboxMap!= null) {
                    zoomLevel -= 0.5;
                    mapboxMap.setZoom(zoomLevel);
                }
            }
        });

        // The stored map location is both the centre used to find the nearest agents and the
        // starting position of the user marker in onMapReady.
        LatLng mapLocation = SessionPrefs.getMapLocation(getContext());
        latitude = mapLocation.getLatitude();
        longitude = mapLocation.getLongitude();

        int numberOfAgents = 3;
        // The order of this list decides the marker order and the index that the previous and next
        // buttons step through.
        agents = CashAgent.listNearest(latitude, longitude, numberOfAgents);

        // With a null or empty list the panel keeps its layout defaults; otherwise the first agent
        // is shown until onMapReady shows the selected one.
        if (agents != null && agents.size() > 0) {
            showAgent(agents.get(0));
        }
        return mainView;
    }

    /**
     * MapView needs the host's lifecycle events forwarded to it, and this method and the overrides
     * below pass each one on after the fragment's own super call. Destroy is tied to the view,
     * which pairs it with onCreate in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Runs once the map requested by getMapAsync is ready. The user marker is added first and the
     * agents follow in list order, which is why marker index + 1 matches agent index in the
     * previous and next listeners.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;

        // Pinch zoom is turned off, so the map zoom changes only through the buttons and stays
        // equal to zoomLevel.
        this.mapboxMap.getUiSettings().setZoomGesturesEnabled(false);
        // Moves the logo 34 from the left and 8 from the bottom. The attribution is shifted by the
        // same 34 on top of its current left margin, so a left margin of 10 becomes 44.
        this.mapboxMap.getUiSettings().setLogoMargins(34, 0, 0, 8);
        this.mapboxMap.getUiSettings().setAttributionMargins(34 + this.mapboxMap.getUiSettings().getAttributionMarginLeft(), 0, 0, 8);

        // The returned marker is kept in userMarker so that location updates can move it.
        userMarker = this.mapboxMap.addMarker(new AgentMarkerOptions()
                .position(new LatLng(latitude, longitude)));

        if (this.mapboxMap != null) {
            mapboxMap.getMarkerViewManager().addMarkerViewAdapter(new PulsingMarkerViewAdapter(getContext()));
            startLocationUpdates();
            CashAgent cashAgent = agents.get(getSelectedIndex());
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(cashAgent.getLatitude(), cashAgent.getLongitude())) // Sets the new camera position
                    .zoom(zoomLevel)
                    .build(); // Creates a CameraPosition from the builder
            Icon selectedAgentIcon = IconFactory.getInstance(getContext()).fromResource(R.drawable.selected_agent_location_marker);
            Icon unSelectedAgentIcon = IconFactory.getInstance(getContext()).fromResource(R.drawable.unselected_agent_location_marker);
            // The loop variable reuses the name agents, so inside the loop that name means a
            // single agent and this.agents means the list. The agent equal to the selected entry
            // gets the selected icon and is shown in the panel.
            for (CashAgent agents : agents) {
                if(agents.equals(this.agents.get(getSelectedIndex()))){
                    this.mapboxMap.addMarker(new MarkerOptions()
                            .icon(selectedAgentIcon)
                            .position(new LatLng(agents.getLatitude(), agents.getLongitude())));
                    showAgent(agents);
                }
                else{
                    this.mapboxMap.addMarker(new MarkerOptions()
                            .icon(unSelectedAgentIcon)
                            .position(new LatLng(agents.getLatitude(), agents.getLongitude())));
                }
            }
            // The camera flies to the selected agent over 1000 milliseconds, after all markers are
            // in place.
            this.mapboxMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(position), 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * Finds the MapView in the created view and starts it. onMapReady is called back later, so
     * mapboxMap stays null until then, and the button handlers check for that.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (MapView) view.findViewById(R.id.bigMapView);
        // onCreate is forwarded with the saved state, which may be null.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }
}
