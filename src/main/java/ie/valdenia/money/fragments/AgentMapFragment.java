/*
 * Shows a hub screen: a map with a user marker and a marker for the nearest cash agent, a bottom
 * sheet with that agent's name, address, opening hours and distance, and service buttons that
 * forward to a BillHostCallbacks host. On creation it shows the agent and map location saved in
 * SessionPrefs, and later location fixes from LocationFinder replace them with the agent nearest
 * each fix. showAgent writes both values back to SessionPrefs, so trackAgentViewed reports what is
 * on screen. The map arrives asynchronously in onMapReady, so showAgent draws markers only once
 * mapboxMap is set, and onMapReady calls it again. MapView lifecycle calls are forwarded from the
 * matching fragment callbacks.
 */
package ie.valdenia.money.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.BaseActivity;
import ie.valdenia.money.TurnOnDataServiceActivity;
import ie.valdenia.money.TurnOnLocationServiceActivity;
import ie.valdenia.money.adapter.PulsingMarkerViewAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AgentMarkerOptions;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.BillHostCallbacks;
import ie.valdenia.money.support.ListCallbacks;
import ie.valdenia.money.support.LocationFinder;
import ie.valdenia.money.support.SessionPrefs;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.storage.CashAgent;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AgentMapFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Stays null until onMapReady; showAgent and the location callbacks check it before touching
     * the map.
     */
    private MapboxMap mapboxMap = null;
    private MapView mapView;
    private LinearLayout homeLayout;
    private LinearLayout bottomSheet;
    private BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    private TextView agentShopName1;
    private TextView agentShopName2;
    private TextView agentAddress;
    private Button findAnotherAgentButton;
    private Button directionButton;
    private TextView topMessageText;
    private LocationFinder locationFinder;
    private TextView closestDistanceText;
    private View locationPermissionLayout;
    private View bottomSheetTitleLayout;
    private LottieAnimationView locationPermissionLottieView;
    private View openCloseTimeLayout;
    private TextView fromToTime;
    private View remainingClosingHour;
    private View spacingBullet;

    /**
     * Added in onMapReady at the saved map location. It stays null before that, so
     * startLocationUpdates drops fixes that arrive before the map is ready.
     */
    private MarkerView userMarker;
    /**
     * The one agent marker on the map. showAgent removes the previous marker before adding a new
     * one, and onMapReady resets it to null for a new map.
     */
    private Marker agentMarker;

    /**
     * Set in onAttach only when the host context implements BillHostCallbacks; every button
     * handler below calls it directly.
     */
    private BillHostCallbacks hubListener;
    /**
     * True while a tap on the peek view is moving the sheet, so onSlide skips the swipe analytics
     * events. onStateChanged clears it once the sheet reaches STATE_COLLAPSED.
     */
    private boolean manualExpand = false;

    public static AgentMapFragment newInstance() {
        return new AgentMapFragment();
    }

    /**
     * Records a navigation event, then leaves the choice of another agent to the host.
     */
    private View.OnClickListener findAnotherAgentListener = new ThrottledClickListener() {

        @Override
        public void onThrottledClick(View view) {
            // track analytics
            Analytics.with(getContext()).track("Tapped Find Another Agent",
                    new Properties().putValue("category", "Navigation"));
            hubListener.findAnotherAgent();
        }
    };

    /**
     * Without a network connection, opens TurnOnDataServiceActivity for a result with request code
     * 3437 instead of asking for directions. getActivity() is cast to BaseActivity, so the
     * fragment must live in one.
     */
    private View.OnClickListener getDirectionListener = new ThrottledClickListener() {

        @Override
        public void onThrottledClick(View view) {
            if (!((BaseActivity) getActivity()).isNetworkConnected()) {
                Intent intent = new Intent(getContext(), TurnOnDataServiceActivity.class);
                intent.putExtra("oneshot", true);
                startActivityForResult(intent, 3437);
            } else {
                hubListener.showDirections();
            }
        }
    };

    /**
     * Fills the sheet and map for one agent as seen from mapLocation, and returns at once if
     * either argument is null. It persists first, then sets the sheet text, and touches the map
     * only if mapboxMap is already set. It is reached from loadNearestAgent, from the
     * locationFinder callback, and from the one-shot finder in onMapReady.
     */
    private void showAgent(CashAgent cashAgent, LatLng mapLocation) {

        if(cashAgent == null
                || mapLocation == null)
            return;

        // Saved before any view work, so trackAgentViewed, which reads SessionPrefs and not this
        // method's arguments, reports this agent.
        SessionPrefs.saveCashAgent(getContext(), cashAgent);

        // save the map location - used to determine agent distance on other activities
        SessionPrefs.saveMapLocation(getContext(), mapLocation.getLatitude(), mapLocation.getLongitude());

        // Both name views get the same text from the agent record.
        agentShopName1.setText(cashAgent.getName());
        agentShopName2.setText(cashAgent.getName());


        agentAddress.setText(cashAgent.getStreet() + "\n" + cashAgent.getCity());

        // The closing-hour notice and its separator bullet are shown or hidden together, driven
        // only by AppUtils.isOpenWithin with 1f.
        if (AppUtils.isOpenWithin(1f, cashAgent)) {
            remainingClosingHour.setVisibility(View.VISIBLE);
            spacingBullet.setVisibility(View.VISIBLE);
        } else {
            remainingClosingHour.setVisibility(View.GONE);
            spacingBullet.setVisibility(View.GONE);

        }


        // A null result hides the whole open/close row instead of showing an empty time.
        String formattedFromToTime = AppUtils.formatOpeningHours(cashAgent);

        if (formattedFromToTime != null) {
            openCloseTimeLayout.setVisibility(View.VISIBLE);
            // case if the information was given
            fromToTime.setText(formattedFromToTime);
        } else {
            openCloseTimeLayout.setVisibility(View.GONE);

        }

        // Whole metres between the agent and mapLocation, not between the agent and the latest fix
        // of the user marker.
        int distance = AppUtils.distanceMetres(cashAgent.getLatitude(), cashAgent.getLongitude(), mapLocation.getLatitude(), mapLocation.getLongitude());

        // Locale.ENGLISH fixes the digit style of the inserted number whatever the device locale
        // is. For example, 350 is inserted into the string resource as 350.
        closestDistanceText.setText(String.format(Locale.ENGLISH, this.getString(R.string.bottomsheet_closest_distance_text), distance));

        // Only for language code "my", the already formatted distance text is passed through
        // MyanmarFontConverter afterwards.
        if (MoneySdk.getLanguage2().equals("my")) {
            MyanmarFontConverter.applyToView(getContext(), closestDistanceText, 0, true, true);
        }

        if (mapboxMap != null) {
            // add marker at agent location
            IconFactory iconFactory = IconFactory.getInstance(getContext());
            Icon icon = iconFactory.fromResource(R.drawable.selected_agent_location_marker);
            // Removing the old marker first keeps a single agent marker when the agent changes on
            // a new fix.
            if (agentMarker != null) {
                mapboxMap.removeMarker(agentMarker);
            }
            agentMarker = mapboxMap.addMarker(new MarkerOptions()
                    .icon(icon)
                    .position(new LatLng(cashAgent.getLatitude(), cashAgent.getLongitude())));

            // move and zoom to fit user and agent on screen
            LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
            // Bounds around the user and agent points, so the camera frames both of them.
            latLngBounds.include(mapLocation);
            latLngBounds.include(new LatLng(cashAgent.getLatitude(), cashAgent.getLongitude()));
            // 150 is the padding passed to newLatLngBounds around those bounds, and the camera
            // move is animated over 1000 ms.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), 150);
            mapboxMap.animateCamera(cameraUpdate, 1000);
        }
    }

    /**
     * Reports an agent-details view using the agent and map location last saved by showAgent.
     * Without a saved agent it sends nothing. It sends a screen event first, then a track event
     * with the agent's name, an ID made of country code followed by mobile, the distance and the
     * user coordinates.
     */
    private void trackAgentViewed() {
        CashAgent agent = SessionPrefs.loadCashAgent(getContext());
        LatLng userLocation = SessionPrefs.getMapLocation(getContext());
        if (agent == null)
            return;

        // Distance is measured from the saved map location, the same point showAgent used.
        int agentDistance = AppUtils.distanceMetres(agent.getLatitude(),
                agent.getLongitude(),
                userLocation.getLatitude(),
                userLocation.getLongitude());

        // UserType comes from loginCount in the "money.general" preferences: 0 gives "NewUser",
        // and any other value, such as 3, gives "ReturningUser".
        Analytics.with(getContext()).screen("Action", "Agent Details Screen",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType",
                                (getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE).getInt(
                                        "loginCount", 0) == 0 ? "NewUser" : "ReturningUser"))
        );

        // send event stats
        Analytics.with(getContext()).track("Viewed Agent Details",
                new Properties()
                        .putValue("AgentName", agent.getName())
                        .putValue("AgentID", agent.getCountryCode() + agent.getMobile())
                        .putValue("AgentDistance", agentDistance)
                        .putValue("UserLat", userLocation.getLatitude())
                        .putValue("UserLong", userLocation.getLongitude())
        );
    }

    /**
     * Check if the location permission is granted and the location service is active.
     */
    private void checkLocationPermission() {

        // Android OS API level 23 and above require permissions to be granted at app runtime
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // location permission has not been previously granted to the app
            List<String> permissions = new ArrayList<>();
            // Only fine location is requested. The ListCallbacks methods below are the replies
            // BaseActivity.requestPermissions can send back for this request.
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            ((BaseActivity) this.getActivity()).requestPermissions(permissions, new ListCallbacks() {
                // clearItems runs the same check as the already-granted branch: it opens the
                // location-service screen if location is off, and otherwise refreshes the sheet
                // header.
                @Override
                public void clearItems() {
                    if (!((BaseActivity) getActivity()).isLocationEnabled()) {
                        startActivity(new Intent( getContext(), TurnOnLocationServiceActivity.class));
                    } else {
                        // access to the device location service is enabled
                        updateLocationState();
                    }
                }

                @Override
                public void setItems(List<String> items) {
                    // setItems starts this whole check again, so the permission request repeats
                    // while permission is still denied.
                    checkLocationPermission();
                }

                // addItems hands off to BaseActivity.promptForLocation and does not refresh the
                // state here.
                @Override
                public void addItems(List<String> items) {
                    ((BaseActivity) getActivity()).promptForLocation();
                }
            });
        } else {
            // user has previously given the app permission to access location
            if (!((BaseActivity) getActivity()).isLocationEnabled()) {
                // Started without awaiting a result, so the header is refreshed by onResume's
                // updateLocationState when the user comes back.
                startActivity(new Intent(getContext(), TurnOnLocationServiceActivity.class));
            } else {
                // access to the device location service is enabled
                updateLocationState();
            }
        }
    }

    /**
     * Switches the sheet header between the permission prompt and the agent title. With permission
     * granted and SessionPrefs.getActive() false, it asks for a fix now and calls
     * requestUpdate(1) one second later. Called from onResume, so it relies on
     * locationFinder having been set in onCreateView.
     */
    private void updateLocationState() {

        // Without permission, the permission prompt replaces the agent title in the sheet header.
        if (!((BaseActivity) getActivity()).hasLocationPermission()) {
            locationPermissionLayout.setVisibility(View.VISIBLE);
            bottomSheetTitleLayout.setVisibility(View.GONE);
        } else {
            locationPermissionLayout.setVisibility(View.GONE);
            bottomSheetTitleLayout.setVisibility(View.VISIBLE);

            // Lookups start only while SessionPrefs.getActive() is false, and they start again on
            // every resume that meets that condition.
            if(!SessionPrefs.getActive()) {
                locationFinder.start();
                // The Handler uses the looper of the calling thread. onResume runs on the main
                // thread, so requestUpdate(1) runs there 1000 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        locationFinder.requestUpdate(1);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Shows the saved agent, or the agent nearest the fixed fallback coordinates when none is
     * saved. The location also comes from SessionPrefs, and if it is null showAgent returns
     * without changing anything.
     */
    private void loadNearestAgent() {
        CashAgent cashAgent = SessionPrefs.loadCashAgent(getContext());

        if(cashAgent == null) {
            // fall back to the agent nearest the default coordinates
            cashAgent = CashAgent.findNearest(16.804902, 96.140442);
        }

        LatLng latLng = SessionPrefs.getMapLocation(getContext());

        showAgent(cashAgent, latLng);
    }

    /**
     * Creates and starts a new LocationFinder on each call, without storing it in a field. Its
     * only job is to move userMarker. It is called from onMapReady and after each fix handled by
     * the locationFinder callback.
     */
    private void startLocationUpdates() {
        new LocationFinder(getContext(), new LocationFinder.LocationCallback() {
            @Override
            public void onLocationFound(final Location location) {
                // Fixes are dropped while the map or user marker is missing or the fragment is
                // detached. The marker change itself is posted to the UI thread.
                if (location != null && mapboxMap != null && userMarker != null &&
                        getActivity() != null && AgentMapFragment.this.isAdded()
                        ) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                            // updateMarker applies the new position of the marker view to the map.
                            mapboxMap.updateMarker(userMarker);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns false before onCreateView has created bottomSheetBehavior.
     */
    public boolean isBottomSheetExpanded() {
        return (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Does nothing before onCreateView, while bottomSheetBehavior is still null.
     */
    public void collapseBottomSheet() {
        // Acts only when getState() compares equal to STATE_EXPANDED; any other value leaves the sheet
        // alone.
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Does nothing before onCreateView, while bottomSheetBehavior is still null.
     */
    public void expandBottomSheet() {
        // Acts only when getState() compares equal to STATE_COLLAPSED; any other value leaves the sheet
        // alone.
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2222 refreshes the location header; any other code is just passed on
        // to super.
        if (requestCode == 2222) {
            updateLocationState();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement BillHostCallbacks leaves hubListener null.
        if (context instanceof BillHostCallbacks) {
            hubListener = (BillHostCallbacks) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Sends a "Hub Screen" screen event each time the view is created, with the same UserType
        // rule as trackAgentViewed.
        Analytics.with(getContext()).screen("Action", "Hub Screen",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType",
                                (getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE).getInt(
                                        "loginCount", 0) == 0 ? "NewUser" : "ReturningUser"))
        );

        View v = inflater.inflate(R.layout.fragment_preview_home, container, false);

        View arrowIndicator = v.findViewById(R.id.imgArrow);

        homeLayout = (LinearLayout) v.findViewById(R.id.home_layout);
        topMessageText = (TextView) v.findViewById(R.id.top_message_text);

        // The X position stays at 0. Y moves from -0.2 to +0.2 of the parent's height; for
        // example, with a 100 px parent the arrow moves between -20 px and +20 px. With REVERSE
        // and INFINITE repeats, it bobs up and down once per second in each direction.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0, TranslateAnimation.RELATIVE_TO_PARENT, -0.2f, TranslateAnimation.RELATIVE_TO_PARENT, 0.2f);
        animation.setDuration(1000);//set duration
        animation.setRepeatCount(TranslateAnimation.INFINITE);//repeat animation indefinitely
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        arrowIndicator.setAnimation(animation);

        bottomSheet = (LinearLayout) v.findViewById(R.id.bottom_sheet);
        agentShopName1 = (TextView) v.findViewById(R.id.agent_shop_name_1);
        agentShopName2 = (TextView) v.findViewById(R.id.agent_shop_name_2);
        fromToTime = (TextView) v.findViewById(R.id.fromToTime);
        locationPermissionLayout = v.findViewById(R.id.locationPermissionLayout);
        locationPermissionLottieView = (LottieAnimationView) v.findViewById(R.id.locationPermissionLottieView);
        bottomSheetTitleLayout = v.findViewById(R.id.bottomSheetTitleLayout);
        openCloseTimeLayout = v.findViewById(R.id.openCloseTimeLayout);
        agentAddress = (TextView) v.findViewById(R.id.agent_address);
        directionButton = (Button) v.findViewById(R.id.get_direction);
        directionButton.setOnClickListener(getDirectionListener);

        closestDistanceText = (TextView) v.findViewById(R.id.closest_distance_text);

        findAnotherAgentButton = (Button) v.findViewById(R.id.btnFindAnotherAgent);
        remainingClosingHour = v.findViewById(R.id.remainingClosingHour);
        spacingBullet = v.findViewById(R.id.spacingBullet);
        findAnotherAgentButton.setOnClickListener(findAnotherAgentListener);

        // setHideable(false) keeps the sheet from being swiped away entirely, so it can only
        // collapse or expand.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // The arrow rotation follows the slide offset: 0 (collapsed) gives 0°, 0.5 gives 90°
            // and 1 (expanded) gives 180°. The analytics fire only on the exact end values 1f and
            // 0f, and only for swipes, when manualExpand is false.
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // set arrow rotation based on scroll of sheet
                arrowIndicator.setRotation(slideOffset * 180);

                // track when user swipes bottom sheet to be expanded and details shown
                if(slideOffset == 1f && !manualExpand) {
                    // track analytics
                    Analytics.with(getContext()).track("Swiped To View Cash Agent Details",
                            new Properties().putValue("category", "Navigation"));
                    trackAgentViewed();
                }
                // track when user swipes bottom sheet to be collapsed and returned to peek view
                if(slideOffset == 0f && !manualExpand) {
                    // track analytics
                    Analytics.with(getContext()).track("Swiped To Exit Cash Agent Details",
                            new Properties().putValue("category", "Navigation"));
                }
            }

            // Without location permission, a drag is answered by forcing the sheet back to
            // collapsed. With permission, drags are left alone.
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (!((BaseActivity) getActivity()).hasLocationPermission()) {
                    // don't allow the user to expand this bottom sheet until location permission
                    // is granted
                    if(newState == BottomSheetBehavior.STATE_DRAGGING) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
                // reset manualExpand back to false
                if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    manualExpand = false;
                }
            }
        });

        // pass click events from peek view to open and collapse bottom sheet
        v.findViewById(R.id.peek).setOnClickListener(new View.OnClickListener() {
            // Tapping the peek has three outcomes. Without permission it starts the permission
            // flow. When the sheet is expanded, the tap collapses it. In any other state, the tap
            // reports an agent view and expands the sheet. manualExpand is set before setState, so
            // the onSlide calls caused by the tap already see it.
            @Override
            public void onClick(View view) {
                if (!((BaseActivity) getActivity()).hasLocationPermission()) {
                    // track analytics
                    Analytics.with(getContext()).track("Tapped Location Permission from Hub",
                            new Properties().putValue("category", "Navigation"));
                    checkLocationPermission();
                } else if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    // track analytics
                    Analytics.with(getContext()).track("Tapped To Exit Cash Agent Details",
                            new Properties().putValue("category", "Navigation"));
                    // set manualExpand flag so the swipe tracking is skipped while the
                    // bottom sheet is moved by the tap
                    manualExpand = true;
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    // track analytics
                    Analytics.with(getContext()).track("Tapped To View Cash Agent Details",
                            new Properties().putValue("category", "Navigation"));
                    trackAgentViewed();
                    // set manualExpand flag so the swipe tracking is skipped while the
                    // bottom sheet is moved by the tap
                    manualExpand = true;
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // Each service tile below only forwards its tap to the matching hubListener method.
        v.findViewById(R.id.home_cash_services).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hubListener.showCashServices();
            }
        });

        v.findViewById(R.id.home_airtime_topup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hubListener.showAirtimeTopup();
            }
        });

        v.findViewById(R.id.home_funds_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hubListener.showFundsTransfer();
            }
        });

        v.findViewById(R.id.home_bill_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hubListener.showBillPayment();
            }
        });

        v.findViewById(R.id.home_merchant_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hubListener.showMerchantPayment();
            }
        });


        v.findViewById(R.id.home_rewards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hubListener.showRewards();
            }
        });


        v.findViewById(R.id.home_get_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hubListener.showGetHelp();
            }
        });

        // Read from the same "money.general" preferences as the UserType analytics value.
        int loginCount = getContext().getSharedPreferences("money.general", Context.MODE_PRIVATE).
                getInt("loginCount", 0);

        // For any login count above 0, the session user name is shown and passed through
        // MyanmarFontConverter whatever the language, unlike the distance text.
        if (loginCount > 0) {
            topMessageText.setVisibility(View.VISIBLE);

            topMessageText.setText(Session.getInstance().getUserName());
            MyanmarFontConverter.applyToView(getContext(), topMessageText, 0, true, true);

        } else {
            topMessageText.setVisibility(View.GONE);
        }


        // check to see if location service is on
        if (!((BaseActivity) getActivity()).isLocationEnabled()) {
            // display activity screen to allow user to turn on the location service
            Intent intent = new Intent(getContext(), TurnOnLocationServiceActivity.class);
            // Started without a result and without returning, so the view is still built while
            // that screen is shown.
            startActivity(intent);
        }

        // Language code "en" gets the English animation; every other code gets the Burmese one.
        if (MoneySdk.getLanguage2().equals("en")) {
            AppUtils.loadLottieAnimation(getContext(), locationPermissionLottieView, "location_permission_english.json");
        } else {
            AppUtils.loadLottieAnimation(getContext(), locationPermissionLottieView, "location_permission_burmese.json");
        }

        // A one-time expanded start. The arrow is set straight to 180° to match the expanded
        // sheet.
        if(SessionPrefs.getInitialized()) {
            // force the bottom sheet to be opened
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            arrowIndicator.setRotation(180);
            // once the bottom sheet has been opened it should not be opened by default again
            SessionPrefs.setInitialized(false);
        }

        // create the initial instance of LocationFinder and setup the listener
        locationFinder = new LocationFinder(getContext(), new LocationFinder.LocationCallback() {
            @Override
            public void onLocationFound(final Location location) {

                if(location != null && getActivity() != null && AgentMapFragment.this.isAdded()) {
                    // The nearest agent is looked up in the callback itself, and only the view
                    // update goes to the UI thread.
                    final CashAgent agent = CashAgent.findNearest(location.getLatitude(), location.getLongitude());

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAgent(agent, new LatLng(location.getLatitude(), location.getLongitude()));
                            // start to listen for GPS location updates; used to move location marker
                            startLocationUpdates();
                        }
                    });

                }
            }
        });

        // On first creation, getMapAsync is only called later in onViewCreated, so mapboxMap is
        // still null and this fills in only the sheet text.
        loadNearestAgent();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView belongs to the fragment's view, so it is destroyed with the view, not with
        // the fragment.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Runs once the map is ready, and the order matters. The map is stored first so showAgent can
     * draw. The marker view adapter is registered, then the user marker is added at the saved
     * location. loadNearestAgent then draws the agent marker and frames the camera. Location
     * following starts next. Only when the session is not active does a one-shot finder pick the
     * agent nearest a fresh fix.
     */
    @Override
    public void onMapReady(final MapboxMap mapboxMap) {

        this.mapboxMap = mapboxMap;
        // Any older marker belongs to a previous map, so showAgent must not try to remove it from
        // this one.
        agentMarker = null;

        mapboxMap.getUiSettings().setLogoMargins(34, 0, 0, 8);
        // Logo margins are left 34 and bottom 8. The attribution keeps its current left margin
        // plus 34, with the same bottom margin of 8.
        mapboxMap.getUiSettings().setAttributionMargins(mapboxMap.getUiSettings().getAttributionMarginLeft() + 34, 0, 0, 8);

        // The marker view adapter is registered before the user marker is added below.
        mapboxMap.getMarkerViewManager().addMarkerViewAdapter(
                new PulsingMarkerViewAdapter(getContext()));

        // add the marker for the user
        LatLng mapLocation = SessionPrefs.getMapLocation(getContext());
        // The user marker starts at the last saved map location until startLocationUpdates moves
        // it.
        userMarker = mapboxMap.addMarker(new AgentMarkerOptions()
                .position(new LatLng(mapLocation.getLatitude(), mapLocation.getLongitude())));

        loadNearestAgent();

        // start to listen for GPS location updates; used to move location marker
        startLocationUpdates();

        // This finder only reselects the agent. It does not call startLocationUpdates again,
        // because that was already started just above.
        if(!SessionPrefs.getActive()) {
            // get the initial location to find nearest agent on map
            new LocationFinder(getContext(), new LocationFinder.LocationCallback() {
                @Override
                public void onLocationFound(Location location) {

                    if(location != null && getActivity() != null && AgentMapFragment.this.isAdded()) {

                        final CashAgent agent = CashAgent.findNearest(location.getLatitude(), location.getLongitude());

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAgent(agent, new LatLng(location.getLatitude(), location.getLongitude()));
                            }
                        });
                    }
                }
            }).start();
        }
    }

    // Add the mapView's own lifecycle methods to the fragment's lifecycle methods
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the permission, settings or location screens
        // refreshes the header and may start locationFinder.
        updateLocationState();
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

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map is set up here, after onCreateView. onCreate gets the saved state, and
        // getMapAsync later calls onMapReady on this fragment.
        mapView = (MapView) view.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // Returning true consumes every touch before the MapView's own onTouchEvent runs, so users
        // cannot pan or zoom the map directly; only the code moves the camera.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
