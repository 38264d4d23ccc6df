/*
 * Shows a screen asking the user to enable location, with a button that runs checkLocation and a
 * help button that opens the phone dialer. checkLocation works in stages: it requests the location
 * permission through BaseActivity when denied, opens location settings when location is off, and
 * otherwise fires onSecondEvent on the supplied callback. onResume and a result with request code
 * 7878 re-run these checks, so the callback can fire once the user returns with location ready.
 */
package ie.valdenia.money.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ie.valdenia.money.BaseActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.EventCallbacks;
import ie.valdenia.money.support.ListCallbacks;

import java.util.ArrayList;
import java.util.List;

public class LocationServiceFragment extends BaseFragment {

    /**
     * Supplied through newInstance or setLocationCallback; it is not restored by the fragment
     * itself, so it can be null and each use checks it.
     */
    private EventCallbacks locationCallback;

    public static LocationServiceFragment newInstance(EventCallbacks locationCallback) {
        LocationServiceFragment fragment = new LocationServiceFragment();
        fragment.setLocationCallback(locationCallback);
        return fragment;
    }

    /**
     * The host activity must be a BaseActivity, because every branch casts getActivity to it.
     */
    private void checkLocation() {
        // Next check if we have location permission, if so continue else ask.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            List<String> permissions = new ArrayList<>();
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

            ((BaseActivity) getActivity()).requestPermissions(permissions, new ListCallbacks() {
                @Override
                public void setItems(List<String> objects) {
                    // setItems from the permission request re-runs the whole check, which then
                    // moves on to the settings or callback stage.
                    checkLocation();
                }

                @Override
                public void addItems(List<String> objects) {
                    ((BaseActivity) getActivity()).promptForLocation();
                }


                @Override
                public void clearItems() {
                    // clearItems opens the system location settings only when location is
                    // currently off.
                    if (!((BaseActivity) getActivity()).isLocationEnabled()) {
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                }
            });
            // Returning here leaves every further step to the permission callbacks above.
            return;
        }

        if (!((BaseActivity) getActivity()).isLocationEnabled()) {
            Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(myIntent);
        } else {
            // Only reached with the permission held and location on.
            if (locationCallback != null)
                locationCallback.onSecondEvent();
        }
    }

    public void setLocationCallback(EventCallbacks locationCallback) {
        this.locationCallback = locationCallback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 7878 re-runs the check; other results are ignored.
        switch (requestCode) {
            case 7878:
                checkLocation();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hint starts false, so onResume does not fire the callback until the hint has been
        // set true.
        setUserVisibleHint(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_location_service, container, false);

        rootView.findViewById(R.id.btnTurnOnLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkLocation();
            }
        });

        rootView.findViewById(R.id.btnHelpMe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the contact number filled in without placing
                // the call. If no app handles it, the exception is printed and nothing else
                // happens.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                try {
                    startActivity(phoneIntent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // All three conditions must hold: a BaseActivity host with the permission, location turned
        // on, and a true visible hint. This lets the screen complete when the user returns from
        // settings.
        if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).hasLocationPermission() &&
                ((BaseActivity) getActivity()).isLocationEnabled() &&
                getUserVisibleHint()) {
            if (locationCallback != null)
                locationCallback.onSecondEvent();
        }
    }
}
