/*
 * Shows one claimed reward: its texts, logo and background images, and a QR code built from the
 * reward's pin and id. When the reward has merchant locations, it also shows a map with a marker
 * for each one. The reward is stored in the arguments by newInstance and read back in onCreate, so
 * onCreateView relies on those arguments being present. The "see all" and terms taps pass the
 * reward to a listener, which is either given to newInstance or taken from the activity. The
 * embedded map receives the fragment's lifecycle calls, and onMapReady fills it once getMapAsync
 * completes.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.MoneyActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.RewardDetailCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ScrollableMapView;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.UserRewardResponse;
import ie.valdenia.moneysdk.qrcode.QRCodeEncoder;

import java.util.List;

public class RewardQrCodeFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Read from the arguments in onCreate and must be set before onCreateView runs.
     */
    private UserRewardResponse.UserRewardDetail reward;
    private ImageView logoView;
    private ImageView backgroundView;
    private TextView summaryView;
    private TextView expirationView;
    private TextView businessNameView;
    private TextView earnedAnnouncementView;
    private TextView participatingStoresView;
    private TextView howToRedeemView;
    private TextView seeAllMapView;
    private TextView pinView;
    private TextView rewardIdView;

    private View participatingStoresLayout;
    private View termsLayout;

    /**
     * Only the instance built by newInstance holds this; a fragment recreated from saved state
     * starts with null here until onAttach falls back to the activity.
     */
    private RewardDetailCallbacks rewardListener;

    private ScrollableMapView mapView;

    /**
     * Set in onAttach when the context implements AccountActionListener; onCreateView uses it to
     * set the screen title.
     */
    private AccountActionListener host;

    /**
     * Map markers need a BitmapDescriptor, not a Drawable, so the drawable is painted into a 24dp
     * square ARGB bitmap. If dpToPx returns 72, the bitmap is 72x72 and the drawable's bounds
     * cover all of it.
     */
    private BitmapDescriptor createMarkerIcon(Drawable vectorDrawable) {
        Canvas canvas = new Canvas();
        int size = AppUtils.dpToPx(getContext(), 24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // The bounds must be set before draw, or the drawable paints with whatever bounds it
        // already had.
        vectorDrawable.setBounds(0, 0, size, size);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public RewardQrCodeFragment() {
        // Required empty public constructor
    }

    /**
     * The reward goes into the arguments so it survives recreation; the listener is kept only in a
     * field.
     */
    public static RewardQrCodeFragment newInstance(UserRewardResponse.UserRewardDetail reward,
                                                   RewardDetailCallbacks listener) {
        RewardQrCodeFragment fragment = new RewardQrCodeFragment();
        Bundle args = new Bundle();
        args.putParcelable("reward", reward);
        fragment.setArguments(args);
        fragment.setRewardListener(listener);
        return fragment;
    }

    private RewardDetailCallbacks getRewardListener() {
        return rewardListener;
    }

    private void setRewardListener(RewardDetailCallbacks listener) {
        rewardListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AccountActionListener) {
            host = (AccountActionListener)context;
        }
        // A listener passed to newInstance takes precedence; the activity is used only when none
        // was given.
        if (rewardListener == null && context instanceof RewardDetailCallbacks) {
            rewardListener = (RewardDetailCallbacks)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            reward = args.getParcelable("reward");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_qr_code_reward, container, false);

        // The QR content is built from the same pin and reward id that are shown as text below.
        String pin = reward.getPin();
        final String rewardId = reward.getRewardId();
        final String linkText = QRCodes.rewardLink(pin, rewardId);

        summaryView = (TextView) view.findViewById(R.id.rewardSummary);
        expirationView = (TextView) view.findViewById(R.id.rewardExpiration);
        businessNameView = (TextView) view.findViewById(R.id.rewardBusinessName);
        earnedAnnouncementView = (TextView) view.findViewById(R.id.rewardEarnedAnnouncement);
        participatingStoresView = (TextView) view.findViewById(R.id.participatingStores);
        howToRedeemView = (TextView) view.findViewById(R.id.rewardHowToRedeem);
        participatingStoresLayout = view.findViewById(R.id.participatingStoresLayout);
        termsLayout = view.findViewById(R.id.termsLayout);
        seeAllMapView = (TextView) view.findViewById(R.id.seeAllMap);
        pinView = (TextView) view.findViewById(R.id.rewardPin);
        rewardIdView = (TextView) view.findViewById(R.id.rewardId);
        logoView = (ImageView) view.findViewById(R.id.rewardLogo);
        backgroundView = (ImageView) view.findViewById(R.id.rewardBackground);

        mapView = (ScrollableMapView) view.findViewById(R.id.map);
        // MapView needs every lifecycle call forwarded, starting here. onResume, onPause,
        // onLowMemory and onDestroyView below forward the rest.
        mapView.onCreate(savedInstanceState);

        summaryView.setText(reward.getSummary());
        // The expiry date is formatted as "MMM dd, yyyy" and then inserted into the localized
        // template.
        expirationView.setText(String.format(getString(R.string.reward_claimable_expiration),
                reward.getExpirationDateStringWithFormat("MMM dd, yyyy")));
        businessNameView.setText(reward.getBusinessName());
        earnedAnnouncementView.setText(reward.getEarnedAnnouncement());
        howToRedeemView.setText(reward.getHowToRedeem());
        pinView.setText(reward.getPin());
        rewardIdView.setText(reward.getRewardId());

        // Both images skip Picasso's network and memory caches and load the URL returned by the
        // activity's appendVersionQuery. The cast requires the host activity to be a
        // MoneyActivity.
        Picasso.with(getContext())
                .load(((MoneyActivity)getContext()).appendVersionQuery(reward.getLogoUrl()))
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(logoView);

        // Posted so the load starts after the view has been laid out, because fit() scales to the
        // target's measured size.
        backgroundView.post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(getContext())
                        .load(((MoneyActivity)getContext()).appendVersionQuery(reward.getBackgroundUrl()))
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .fit()
                        .centerCrop()
                        .into(backgroundView);
            }
        });

        // If encoding returns null, the image view keeps whatever the layout gave it.
        Bitmap bitmap = QRCodeEncoder.encodeToBitmap(linkText);
        ImageView imageView = (ImageView) view.findViewById(R.id.rewardQrCode);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        // Passes the reward to the listener's onRewardDismissed; with no listener the tap does
        // nothing.
        seeAllMapView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                RewardDetailCallbacks listener = getRewardListener();
                if (listener != null) {
                    listener.onRewardDismissed(reward);
                }
            }
        });

        // Passes the reward to the listener's onRewardFailed; with no listener the tap does
        // nothing.
        termsLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                RewardDetailCallbacks listener = getRewardListener();
                if (listener != null) {
                    listener.onRewardFailed(reward);
                }
            }
        });

        // The map is requested only here, so onMapReady runs only for rewards that report merchant
        // locations; the store count shown is the size of that list.
        if (reward.hasMerchantLocations()) {
            participatingStoresLayout.setVisibility(View.VISIBLE);
            participatingStoresView.setText(String.format(getString(R.string.reward_participating_stores), reward.getMerchantLocations().size()));
            mapView.getMapAsync(this);
        } else {
            participatingStoresLayout.setVisibility(View.GONE);
        }

        host.setTitle(R.string.app_ongo_rewards);

        Properties analyticsProperties = new Properties().putValue("Language", MoneySdk.getLanguage2());
        // The screen name is built from the English summary and the reward id, so it is the same
        // whatever the UI language.
        Analytics.with(getContext())
                .screen("Action",
                        String.format("Rewards Screen – %1$s – %2$s", reward.getEnglishSummary(), reward.getRewardId()),
                        analyticsProperties);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is torn down together with the fragment's view, matching its onCreate call in
        // onCreateView.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Returning null from getInfoWindow keeps the default frame and fills it from
        // getInfoContents. That is a single black TextView with the marker title, which holds the
        // name and address on two lines.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout info = new LinearLayout(getContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getContext());
                title.setTextColor(Color.BLACK);
                title.setTypeface(null, Typeface.NORMAL);
                title.setText(marker.getTitle());

                info.addView(title);

                return info;
            }
        });

        showMerchantMarkers(googleMap, reward.getMerchantLocations());
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        // The map resumes before the fragment's own onResume, the reverse of the order used in
        // onPause.
        mapView.onResume();
        super.onResume();
    }

    /**
     * Adds one marker per location, all sharing one icon, then centers the camera at zoom 14 on
     * the last location added; with three locations it centers on the third. With an empty list no
     * marker is added and the camera goes to the fixed starting coordinates.
     */
    private void showMerchantMarkers(GoogleMap map, List<UserRewardResponse.RewardMerchantLocation> merchantLocations) {
        LatLng position = new LatLng(16.8042973, 96.1368771);

        BitmapDescriptor markerIcon = createMarkerIcon(getResources().getDrawable(R.drawable.circle_marker));

        for (UserRewardResponse.RewardMerchantLocation location : merchantLocations) {
            position = new LatLng(location.getLatitude(), location.getLongitude());
            map.addMarker(
                    new MarkerOptions()
                            .position(position)
                            .title(String.format("%1$s\n%2$s", location.getMerchantName(), location.getAddress()))
                            .icon(markerIcon)
            );
        }

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like back; other items return false so they can be handled elsewhere.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return false;
        }
    }
}
