/*
 * Runs the home screen: a grid of account action tiles, a rotating top message, a map that cannot
 * be moved, and a bottom sheet that shows the nearest cash agent. Most tile taps are passed to the
 * host's AccountActionListener. Tiles that need a verified account first refresh the account
 * through Session when the cached data says it is unverified. Location fixes go from
 * LocationFinder callbacks through CashAgent.findNearest into showAgent, which fills the sheet,
 * saves the agent and the user position in SessionPrefs, and redraws the map. refreshHome chains
 * balance, incentive and account refreshes, and the incentive result starts or stops the
 * five-second message rotation.
 */
package ie.valdenia.money.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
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
import ie.valdenia.money.MoneyActivity;
import ie.valdenia.money.TurnOnDataServiceActivity;
import ie.valdenia.money.TurnOnLocationServiceActivity;
import ie.valdenia.money.adapter.PulsingMarkerViewAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.AgentMarkerOptions;
import ie.valdenia.money.support.AlmostThereDialog;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.ListCallbacks;
import ie.valdenia.money.support.LocationFinder;
import ie.valdenia.money.support.SessionPrefs;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.Incentive;
import ie.valdenia.moneysdk.model.UserRole;
import ie.valdenia.moneysdk.storage.CashAgent;

import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnMapReadyCallback so onViewCreated can pass this fragment to getMapAsync. Map
 * drawing waits until onMapReady has stored the map.
 */
public class HomeFragment extends BaseFragment implements OnMapReadyCallback {

    private MapView mapView;
    /**
     * Null until onMapReady runs. showAgent and the user location callback both check it before
     * drawing, so fixes that arrive earlier only update text.
     */
    private MapboxMap mapboxMap;
    private TextView notificationBadge;
    private TextView closingHourText;
    private TextView closingHourTimeText;
    private TextView topMessageText;
    private TextView shopNameText1;
    private TextView shopNameText2;
    private TextView addressText;
    private TextView closestDistanceText;
    private Button findAnotherAgentButton;
    private View locationPermissionLayout;
    private View bottomSheetTitleLayout;
    private View openCloseTimeLayout;
    private View billPaymentView;
    private View closingHourView;
    private View rewardsView;
    private LottieAnimationView locationPermissionAnimation;
    private View bulletView;
    private RelativeLayout homeLayout;
    private BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    private LinearLayout bottomSheet;
    /**
     * Set in onAttach only when the host context implements AccountActionListener; otherwise it
     * stays null for the life of the fragment.
     */
    private AccountActionListener homeListener = null;
    private View arrowImage;
    /**
     * Shared by every verified-account check. Each check stores a new dialog here, and the
     * callbacks dismiss whichever dialog the field holds when they fire.
     */
    private ProgressDialog progressDialog;
    /**
     * A cancelled java.util.Timer cannot take new tasks, so stopMessageRotation replaces this with
     * a fresh Timer each time it cancels it.
     */
    private Timer messageTimer = new Timer();
    private Button directionButton;
    /**
     * Pulsing user marker. onMapReady adds it at the last saved position, and the
     * userLocationFinder callback moves it on each fix.
     */
    private MarkerView userMarker;
    /**
     * Created in onCreateView. Its fixes choose the nearest agent. It is started only from
     * refreshLocationState, and only when permission is granted and SessionPrefs is not active.
     */
    private LocationFinder locationTracker;
    /**
     * Built on the first call to startLocationUpdates and reused by later calls. Its fixes only
     * move userMarker and never change the chosen agent.
     */
    private LocationFinder userLocationFinder;
    /**
     * Holds the currently drawn agent marker so showAgent can remove it before adding the next
     * one. onMapReady clears it whenever a map instance is delivered.
     */
    private Marker agentMarker;

    /**
     * Shows a welcome dialog that cannot be cancelled, because setCancelable(false) is set before
     * show(). Back and outside taps do not close it, so it closes only through one of its three
     * buttons, and each button dismisses it first.
     */
    public void showWelcomeDialog() {
        StyledAlertDialogBuilder alertDialogBuilder = new StyledAlertDialogBuilder(getContext());
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_welcome_to_ongo, null);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);
        // show() builds and displays the dialog in one step. The reference is kept final so the
        // three button listeners below can dismiss it.
        final AlertDialog dialog = alertDialogBuilder.show();

        dialogView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btn_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        dialogView.findViewById(R.id.btn_find_agent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // expandBottomSheet does nothing without location permission, so on a device
                // without it this button only closes the dialog.
                expandBottomSheet();
            }
        });
    }

    /**
     * Offers two routes to cash services: go on with an agent now through the listener, or find
     * one by opening the agent sheet. Unlike the welcome dialog, this one is cancellable.
     */
    public void showCashServicesDialog() {
        StyledAlertDialogBuilder alertDialogBuilder = new StyledAlertDialogBuilder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_cash_services_agent, null);
        alertDialogBuilder.setView(view);
        final AlertDialog dialog = alertDialogBuilder.show();

        view.findViewById(R.id.with_cash_agent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShowing keeps a second tap from dismissing a dialog that is already closed.
                // The listener action still runs after the dialog is gone.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (homeListener != null) {
                    homeListener.withCashAgent();
                }
            }
        });

        view.findViewById(R.id.find_cash_agent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                expandBottomSheet();
            }
        });
    }

    /**
     * Opened only from the rewards tile for consumer-merchant accounts. Its two choices go to
     * browsing offers or redeeming a reward, both through the listener.
     */
    public void showRewardChoiceDialog() {
        StyledAlertDialogBuilder alertDialogBuilder = new StyledAlertDialogBuilder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_ongo_reward_choice, null);
        alertDialogBuilder.setView(view);
        final AlertDialog dialog = alertDialogBuilder.show();

        view.findViewById(R.id.reward_choice_offer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (homeListener != null) {
                    homeListener.showRewardOffers();
                }
            }
        });

        view.findViewById(R.id.reward_choice_redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (homeListener != null) {
                    homeListener.redeemReward();
                }
            }
        });
    }

    /**
     * Returns false before onCreateView has set up the behaviour, so callers can ask at any time.
     */
    public boolean isBottomSheetExpanded() {
        if (bottomSheetBehavior != null)
            return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
        return false;
    }

    /**
     * Needs the behaviour, the arrow view and location permission. Without permission the call
     * silently does nothing, so the sheet stays collapsed and the permission layout stays visible.
     * The context is cast to BaseActivity, so the fragment must be hosted by one.
     */
    public void expandBottomSheet() {
        if (bottomSheetBehavior != null && arrowImage != null && ((BaseActivity) getContext()).hasLocationPermission()) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // 180 degrees matches what onSlide sets at slideOffset 1, so the arrow points the
            // right way even before any slide callback arrives.
            arrowImage.setRotation(180f);
        }
    }

    public void collapseBottomSheet() {
        if (bottomSheetBehavior != null) {
            // Only a fully expanded sheet is collapsed. A sheet that is dragging or settling is
            // left as it is.
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    /**
     * Tells which text the next handler tick shows: true means the user's name comes next, false
     * means the bonus message.
     */
    private boolean showingTitle = true;
    /**
     * Stays empty until onCreateView stores the converted bonus string, so a tick before that
     * would show a blank line.
     */
    private String bonusMessage = "";

    // Alternates the top message between the user's name and the bonus message
    public Handler topMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler is bound to the looper of the thread that builds the
            // fragment, so this code runs there while the timer thread only posts messages. The
            // null check covers ticks that arrive before onCreateView binds the view.
            if (topMessageText != null) {
                if (showingTitle) {
                    topMessageText.setText(Session.getInstance().getUserData().getFullName());
                    showingTitle = false;
                } else {
                    topMessageText.setText(bonusMessage);
                    showingTitle = true;
                }
                // For "my", the converter is applied to the view after each setText, because each
                // newly set text needs converting again.
                if (MoneySdk.getLanguage2().equals("my")) {
                    MyanmarFontConverter.applyToView(HomeFragment.this.getContext(), topMessageText, 0, true, true);
                }
            }
        }
    };

    /**
     * Attached to the top message only while incentives exist; refreshHome removes it when the
     * list is empty. moneyActivity is set in onViewCreated, and only for a MoneyActivity host.
     */
    private View.OnClickListener topMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            moneyActivity.confirmAirtimeBonus();
        }
    };

    /**
     * A host can set this before the view is created to have onCreateView expand the sheet once.
     * onCreateView clears it only after it actually expands.
     */
    public boolean pendingSheetOpen = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 2222 leads to a fresh check of permission and location state, which may have
        // changed while the other screen was open. Request 3487, from the directions button, is
        // not handled here.
        if (requestCode == 2222) {
            refreshLocationState();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement the interface leave homeListener null; the listener calls
        // guarded by null checks then do nothing.
        if (context instanceof AccountActionListener) {
            homeListener = (AccountActionListener) context;
        }
    }

    /**
     * Same dial intent as the contact button in the welcome dialog, with no dialog to dismiss.
     */
    public void onContactUs(View view) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The timer thread only posts message 1 to topMessageHandler; all view work happens in
     * handleMessage on the handler's thread. The period is 5000 ms with no initial delay, so the
     * first swap happens at once. A call while already running stops the old timer first, so
     * repeated refreshHome calls never stack tasks.
     */
    void startMessageRotation() {
        if (messageRotationStarted) {
            // Stopping first swaps in a fresh Timer, so the schedule call below never hits a
            // cancelled one.
            stopMessageRotation();
        }
        messageRotationStarted = true;
        messageTimer.scheduleAtFixedRate(new TimerTask() {
                                             @Override
                                             public void run() {
                                                 topMessageHandler.obtainMessage(1).sendToTarget();
                                             }
                                         },
                0, 5000);
    }

    /**
     * Cancels and replaces the timer, then puts the user's name back on the top line. showingTitle
     * is left unchanged, so the next rotation carries on from the stored state. It is called from
     * onPause and from refreshHome when no incentives exist.
     */
    void stopMessageRotation() {
        messageRotationStarted = false;
        if (messageTimer != null) {
            // cancel() drops the scheduled task and purge() clears it from the queue. Scheduling
            // on a cancelled Timer throws IllegalStateException, hence the new instance.
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = new Timer();
        }

        topMessageText.setText(Session.getInstance().getUserData().getFullName());
        if (MoneySdk.getLanguage2().equals("my")) {
            MyanmarFontConverter.applyToView(HomeFragment.this.getContext(), topMessageText, 0, true, true);
        }
    }

    /**
     * Binds the views, wires each tile and the bottom sheet, then shows the saved agent at once.
     * The map is created later in onViewCreated, so the showAgent call here fills only the text,
     * and onMapReady draws the markers afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Converted once, whatever the language, and reused on every bonus tick of the rotation.
        bonusMessage = MyanmarFontConverter.convert(getString(R.string.airtime_free_bonus), 0, true, true);
        rewardsView = view.findViewById(R.id.home_rewards);
        notificationBadge = view.findViewById(R.id.noti_badge);
        topMessageText = (TextView) view.findViewById(R.id.top_message_text);
        locationPermissionLayout = view.findViewById(R.id.locationPermissionLayout);
        bottomSheetTitleLayout = view.findViewById(R.id.bottomSheetTitleLayout);
        openCloseTimeLayout = view.findViewById(R.id.openCloseTimeLayout);
        closingHourText = (TextView) view.findViewById(R.id.remainingClosingHour);
        closingHourTimeText = (TextView) view.findViewById(R.id.fromToTime);
        findAnotherAgentButton = (Button) view.findViewById(R.id.btnFindAnotherAgent);
        // Uses the same id as closingHourText, so both fields refer to one view.
        closingHourView = view.findViewById(R.id.remainingClosingHour);
        bulletView = view.findViewById(R.id.spacingBullet);
        locationPermissionAnimation = (LottieAnimationView) view.findViewById(R.id.locationPermissionLottieView);
        // Both listeners are fields set up when the fragment is constructed, so they already exist
        // when onCreateView attaches them here.
        findAnotherAgentButton.setOnClickListener(findAnotherAgentListener);
        directionButton = (Button) view.findViewById(R.id.get_direction);
        directionButton.setOnClickListener(directionListener);

        // Read once here and captured by the rewards listener below. The other tiles read
        // Session.getInstance().getUserData() again at click time.
        final AccountData account = Session.getInstance().getUserData();

        // Starts with the name. Once the rotation runs, this line alternates between the name and
        // bonusMessage.
        topMessageText.setText(account.getFullName());
        if (MoneySdk.getLanguage2().equals("my")) {
            MyanmarFontConverter.applyToView(HomeFragment.this.getContext(), topMessageText, 0, true, true);
        }

        // A verified account goes straight through. Otherwise the account is refreshed behind a
        // progress dialog and isVerified is read again in onResult: still unverified shows
        // AlmostThereDialog. On timeout or error the dialog only closes, with no message and no
        // retry. The airtime, transfer, bill payment and bank account tiles use the same pattern.
        view.findViewById(R.id.home_cash_services).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (Session.getInstance().getUserData().isVerified()) {
                    openCashServices();
                } else {
                    // Empty title with the checking-status message. The dialog goes into the
                    // shared field so whichever callback fires can close it.
                    progressDialog = ProgressDialogHelper.showProgress(getActivity(),
                            "",
                            getString(R.string.app_checking_account_status),
                            true);
                    Session.getInstance().refreshUserAccount(new Callback<Void>() {
                        @Override
                        public void onResult(Void result) {
                            // Dismisses only if still showing, so a dialog that has already closed
                            // is left alone.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Read again after the refresh, so a verification completed on the
                            // server since the first check takes effect on this tap.
                            if (Session.getInstance().getUserData().isVerified()) {
                                openCashServices();
                            } else {
                                AlmostThereDialog.showAlmostThere(getActivity());
                            }
                        }

                        // A timeout closes the dialog with no message, and the user can tap the
                        // tile again.
                        @Override
                        public void onTimeout() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse moneyError) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });

        // Same verified-account check as the cash services tile, ending in topUpAirtime on the
        // listener.
        view.findViewById(R.id.home_airtime_topup).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (Session.getInstance().getUserData().isVerified()) {
                    homeListener.topUpAirtime();
                } else {
                    progressDialog = ProgressDialogHelper.showProgress(getActivity(),
                            "",
                            getString(R.string.app_checking_account_status),
                            true);
                    Session.getInstance().refreshUserAccount(new Callback<Void>() {
                        @Override
                        public void onResult(Void result) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (Session.getInstance().getUserData().isVerified()) {
                                homeListener.topUpAirtime();
                            } else {
                                AlmostThereDialog.showAlmostThere(getActivity());
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse moneyError) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                    });
                }
            }
        });

        // Uses the account captured when the view was created, so a role change after that is not
        // seen until the view is built again.
        view.findViewById(R.id.home_rewards).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Log tapped rewards
                Analytics.with(getContext()).track("Tapped Rewards", new Properties()
                        .putValue("category", "Navigation"));

                // Consumer-merchants choose between offers and redeeming; every other role goes
                // straight to offers.
                if (account.getRole() == UserRole.ROLE_CONSUMER_MERCHANT) {
                    showRewardChoiceDialog();
                } else {
                    if (homeListener != null) {
                        homeListener.showRewardOffers();
                    }
                }
            }
        });

        // Same verified-account check, ending in transferFunds. Both outcomes are guarded by a
        // null listener check.
        view.findViewById(R.id.home_funds_transfer).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (Session.getInstance().getUserData().isVerified()) {
                    if (homeListener != null) {
                        homeListener.transferFunds();
                    }
                } else {
                    progressDialog = ProgressDialogHelper.showProgress(getActivity(),
                            "",
                            getString(R.string.app_checking_account_status),
                            true);
                    Session.getInstance().refreshUserAccount(new Callback<Void>() {
                        @Override
                        public void onResult(Void result) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (Session.getInstance().getUserData().isVerified()) {
                                if (homeListener != null) {
                                    homeListener.transferFunds();
                                }
                            } else {
                                AlmostThereDialog.showAlmostThere(getActivity());
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse moneyError) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });

        // Kept in a field because updateNotificationBadge resets its layout params together with
        // the rewards tile.
        billPaymentView = view.findViewById(R.id.home_bill_payment);
        // Same verified-account check, ending in openBillPayment.
        billPaymentView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (Session.getInstance().getUserData().isVerified()) {
                    if (homeListener != null) {
                        homeListener.openBillPayment();
                    }
                } else {
                    progressDialog = ProgressDialogHelper.showProgress(getActivity(),
                            "",
                            getString(R.string.app_checking_account_status),
                            true);
                    Session.getInstance().refreshUserAccount(new Callback<Void>() {
                        @Override
                        public void onResult(Void result) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (Session.getInstance().getUserData().isVerified()) {
                                if (homeListener != null) {
                                    homeListener.openBillPayment();
                                }
                            } else {
                                AlmostThereDialog.showAlmostThere(getActivity());
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse moneyError) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });

        // Merchant payment and help need no verification and go straight to the listener. The true
        // argument is passed on unchanged.
        view.findViewById(R.id.home_merchant_payment).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (homeListener != null) {
                    homeListener.requestMerchantPayment(true);
                }
            }
        });

        view.findViewById(R.id.home_get_help).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (homeListener != null) {
                    homeListener.openHelp();
                }
            }
        });

        // Same verified-account check, ending in openBankAccount.
        view.findViewById(R.id.home_bank_account).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (Session.getInstance().getUserData().isVerified()) {
                    if (homeListener != null) {
                        homeListener.openBankAccount();
                    }
                } else {
                    progressDialog = ProgressDialogHelper.showProgress(getActivity(),
                            "",
                            getString(R.string.app_checking_account_status),
                            true);
                    Session.getInstance().refreshUserAccount(new Callback<Void>() {
                        @Override
                        public void onResult(Void result) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (Session.getInstance().getUserData().isVerified()) {
                                if (homeListener != null) {
                                    homeListener.openBankAccount();
                                }
                            } else {
                                AlmostThereDialog.showAlmostThere(getActivity());
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse moneyError) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });

        // The field is declared at the end of the class. It must be set here, before onResume
        // calls refreshHome, because every callback in that chain clears its spinner.
        swipeRefresh = view.findViewById(R.id.swipe_refresh_home);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshHome stops the spinner when its chain ends; refreshUnreadCount only
                // redraws the badge and does not touch the spinner.
                refreshHome();
                refreshUnreadCount();
            }
        });

        arrowImage = view.findViewById(R.id.imgArrow);
        homeLayout = (RelativeLayout) view.findViewById(R.id.home_layout);
        // Moves only in Y, from 20% of the parent's height above the start point to 20% below.
        // With REVERSE and INFINITE repeat, the arrow bobs up and down continuously, 1000 ms per
        // leg.
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_PARENT, -0.2f,
                Animation.RELATIVE_TO_PARENT, 0.2f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        arrowImage.setAnimation(animation);

        bottomSheet = (LinearLayout) view.findViewById(R.id.bottom_sheet);

        shopNameText1 = (TextView) view.findViewById(R.id.agent_shop_name_1);
        shopNameText2 = (TextView) view.findViewById(R.id.agent_shop_name_2);
        addressText = (TextView) view.findViewById(R.id.agent_address);
        closestDistanceText = (TextView) view.findViewById(R.id.closest_distance_text);

        // With setHideable(false) the sheet can only rest collapsed or expanded, never swiped off
        // screen.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so the arrow turns
                // from 0 to 180 degrees. Halfway, 0.5 gives 90.
                arrowImage.setRotation(slideOffset * 180f);
                // Exactly 1 and exactly 0 mark the two ends of a slide. These swipe events are
                // skipped once the peek handler has set sheetTappedByUser, since taps log their
                // own events.
                if (slideOffset == 1f && !sheetTappedByUser) {
                    Analytics.with(getContext()).track("Swiped To View Cash Agent Details",
                            new Properties()
                                    .putValue("category", "Navigation"));
                    logAgentDetailsViewed();
                }
                if (slideOffset == 0f && !sheetTappedByUser) {
                    Analytics.with(getContext()).track("Swiped To Exit Cash Agent Details",
                            new Properties()
                                    .putValue("category", "Navigation"));
                }
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Without location permission, any drag is turned straight back to collapsed, so
                // the sheet cannot be opened by hand.
                if (!((BaseActivity) getActivity()).hasLocationPermission() && newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        // Three outcomes: without permission it asks for permission; an expanded sheet collapses;
        // any other state expands and logs the agent details view.
        view.findViewById(R.id.peek).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((BaseActivity) getActivity()).hasLocationPermission()) {
                    Analytics.with(getContext()).track("Tapped Location Permission from Hub", new Properties()
                            .putValue("category", "Navigation"));
                    requestLocationPermission();
                } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    Analytics.with(getContext()).track("Tapped To Exit Cash Agent Details",
                            new Properties()
                                    .putValue("category", "Navigation"));
                    sheetTappedByUser = true;
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    Analytics.with(getContext()).track("Tapped To View Cash Agent Details",
                            new Properties()
                                    .putValue("category", "Navigation"));
                    logAgentDetailsViewed();
                    sheetTappedByUser = true;
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // Any language other than "en" loads the Burmese asset.
        if (MoneySdk.getLanguage2().equals("en")) {
            AppUtils.loadLottieAnimation(getContext(), locationPermissionAnimation, "location_permission_english.json");
        } else {
            AppUtils.loadLottieAnimation(getContext(), locationPermissionAnimation, "location_permission_burmese.json");
        }

        // Set the notification badge
        updateNotificationBadge();

        // Expands once after a fresh start recorded in SessionPrefs or a host request through
        // pendingSheetOpen, then clears both. Without permission both flags stay set for a later
        // view.
        if ((SessionPrefs.getInitialized() || pendingSheetOpen) && ((BaseActivity) getActivity()).hasLocationPermission()) {
            expandBottomSheet();
            SessionPrefs.setInitialized(false);
            pendingSheetOpen = false;
        }

        // findNearest runs on the callback's thread, and only showAgent and startLocationUpdates
        // move to the UI thread. This tracker is started from refreshLocationState, not here.
        locationTracker = new LocationFinder(getContext(), new LocationFinder.LocationCallback() {
            @Override
            public void onLocationFound(final Location location) {
                // Ignores null fixes and fixes that arrive once the fragment has left its
                // activity.
                if (location != null && getActivity() != null && isAdded()) {
                    final CashAgent closestAgent = CashAgent.findNearest(location.getLatitude(), location.getLongitude());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAgent(closestAgent, new LatLng(location.getLatitude(), location.getLongitude()));
                            startLocationUpdates();
                        }
                    });
                }
            }
        });

        // Shows the saved agent, or the default one, before any fix arrives.
        loadNearestAgent();
        return view;
    }

    /**
     * Set by peek taps so that onSlide does not also log swipe events for moves the tap caused.
     */
    private boolean sheetTappedByUser = false;

    /**
     * Tells startLocationUpdates' neighbour startMessageRotation whether a task is scheduled, so
     * it can cancel the old one first.
     */
    private boolean messageRotationStarted = false;

    /**
     * Throttled like the tiles. The actual search happens in the host's findAnotherAgent.
     */
    private View.OnClickListener findAnotherAgentListener = new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {
            Analytics.with(getContext()).track("Tapped Find Another Agent", new Properties()
                    .putValue("category", "Navigation"));
            homeListener.findAnotherAgent();
        }
    };

    private View.OnClickListener directionListener = new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {
            // With no network, a one-shot prompt activity opens for result 3487 instead of asking
            // for directions.
            if (!((BaseActivity) getActivity()).isNetworkConnected()) {
                Intent intent = new Intent(getContext(), TurnOnDataServiceActivity.class);
                intent.putExtra("oneshot",  true);
                startActivityForResult(intent, 3487);
            } else {
                homeListener.getDirections();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each fragment lifecycle step is passed on to the MapView, as the map library requires,
        // and the map is destroyed together with the fragment's view.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Runs once the map has loaded. It registers the pulsing adapter, adds the user marker at the
     * last saved location, reloads the saved agent now that markers can be drawn, and starts user
     * tracking. When SessionPrefs is not active, a separate finder also looks up the nearest
     * agent.
     */
    @Override
    public void onMapReady(MapboxMap map) {
        mapboxMap = map;
        // A newly delivered map has no agent marker, so the old reference is dropped before
        // loadNearestAgent adds one.
        agentMarker = null;
        mapboxMap.getMarkerViewManager().addMarkerViewAdapter(new PulsingMarkerViewAdapter(getContext()));
        LatLng userLocation = SessionPrefs.getMapLocation(getContext());
        userMarker = mapboxMap.addMarker(new AgentMarkerOptions()
                .position(new LatLng(userLocation.getLatitude(),
                                     userLocation.getLongitude())));

        // With mapboxMap now set, showAgent also draws the agent marker and fits the camera.
        loadNearestAgent();

        startLocationUpdates();

        if (!SessionPrefs.getActive()) {
            // Unlike locationTracker, this finder does not call startLocationUpdates, because that
            // was already called just above.
            LocationFinder locationFinder = new LocationFinder(getContext(), new LocationFinder.LocationCallback() {
                @Override
                public void onLocationFound(final Location location) {
                    if (location != null && getActivity() != null && isAdded()) {
                        final CashAgent closestAgent = CashAgent.findNearest(location.getLatitude(), location.getLongitude());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAgent(closestAgent, new LatLng(location.getLatitude(), location.getLongitude()));
                            }
                        });
                    }
                }
            });
            locationFinder.start();
        }
    }

    /**
     * The first call creates one LocationFinder; each call asks it for a fix. Fixes are ignored
     * until both the map and the user marker exist.
     */
    private void startLocationUpdates() {
        // Later calls restart the existing finder instead of creating a second one with its own
        // callback.
        if (userLocationFinder != null) {
            userLocationFinder.start();
            return;
        }
        userLocationFinder = new LocationFinder(getContext(), new LocationFinder.LocationCallback() {
            @Override
            public void onLocationFound(final Location location) {
                if (location != null) {
                    // Fixes that arrive before onMapReady are dropped, not queued.
                    if (mapboxMap == null || userMarker == null) {
                        return;
                    }
                    if (getActivity() != null && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The marker is changed on the UI thread; updateMarker makes the
                                // map redraw it at the new position.
                                userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                                mapboxMap.updateMarker(userMarker);
                            }
                        });
                    }
                }
            }
        });
        userLocationFinder.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops the timer so nothing is posted while paused. refreshHome restarts it on resume if
        // incentives exist.
        stopMessageRotation();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Permission and location services may have changed while away, and the balance and
        // incentives are fetched again.
        refreshLocationState();
        refreshHome();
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
     * Needs both arguments; if either is null nothing is changed or saved. Saves both so
     * loadNearestAgent and logAgentDetailsViewed can read them later, fills the sheet, and redraws
     * the marker and camera only when the map exists.
     */
    private void showAgent(CashAgent agent, LatLng userLocation) {

        if (agent != null && userLocation != null) {
            SessionPrefs.saveCashAgent(getContext(), agent);
            SessionPrefs.saveMapLocation(getContext(), userLocation.getLatitude(), userLocation.getLongitude());

            shopNameText1.setText(agent.getName());
            // The agent name appears in two views.
            shopNameText2.setText(agent.getName());
            addressText.setText(agent.getStreet() + "\n" + agent.getCity());

            // Passes 1.00f and the agent to AppUtils.isOpenWithin. The closing-hour view and its
            // bullet separator are shown or hidden together.
            if (AppUtils.isOpenWithin(1.00f, agent)) {
                closingHourView.setVisibility(View.VISIBLE);
                bulletView.setVisibility(View.VISIBLE);
            } else {
                closingHourView.setVisibility(View.GONE);
                bulletView.setVisibility(View.GONE);
            }

            // A null result hides the whole open and close time row.
            String time = AppUtils.formatOpeningHours(agent);
            if (time != null) {
                openCloseTimeLayout.setVisibility(View.VISIBLE);
                closingHourTimeText.setText(time);
            } else {
                openCloseTimeLayout.setVisibility(View.GONE);
            }

            // A whole number of metres from AppUtils, placed into the integer slot of the format
            // string below.
            int dist = AppUtils.distanceMetres(agent.getLatitude(), agent.getLongitude(), userLocation.getLatitude(), userLocation.getLongitude());

            // Locale.ENGLISH keeps the distance digits as ASCII whatever the device locale is. For
            // "my" the text is then passed through MyanmarFontConverter.applyToView.
            closestDistanceText.setText(String.format(Locale.ENGLISH, getString(R.string.bottomsheet_closest_distance_text), dist));
            if (MoneySdk.getLanguage2().equals("my")) {
                MyanmarFontConverter.applyToView(HomeFragment.this.getContext(), closestDistanceText, 0, true, true);
            }

            if (mapboxMap != null) {
                // Draw a marker on this spot
                IconFactory iconFactory = IconFactory.getInstance(getContext());
                Icon icon = iconFactory.fromResource(R.drawable.selected_agent_location_marker);
                // The previous agent marker is removed before the new agent marker is added.
                if (agentMarker != null) {
                    mapboxMap.removeMarker(agentMarker);
                }
                agentMarker = mapboxMap.addMarker(new MarkerOptions()
                        .icon(icon)
                        .position(new LatLng(agent.getLatitude(), agent.getLongitude())));
                // Fit the camera to both the user and the agent
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(userLocation);
                builder.include(new LatLng(agent.getLatitude(), agent.getLongitude()));
                // Bounds around the two points, with 150 pixels of padding, animated over 1000 ms.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
                mapboxMap.animateCamera(cameraUpdate, 1000);
            }
        }
    }

    /**
     * Reads the saved agent and location instead of taking arguments, so it reports whatever
     * showAgent last stored. With no saved agent, nothing is logged.
     */
    private void logAgentDetailsViewed() {
        CashAgent agent = SessionPrefs.loadCashAgent(getContext());
        LatLng userLocation = SessionPrefs.getMapLocation(getContext());
        if (agent == null)
            return;
        int dist = AppUtils.distanceMetres(agent.getLatitude(), agent.getLongitude(), userLocation.getLatitude(), userLocation.getLongitude());
        // Logs a screen view first, then a track event. UserType is NewUser when loginCount in the
        // money.general preferences is 0 or missing; otherwise it is ReturningUser.
        Analytics.with(getContext()).screen("Action", "Agent Details Screen",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType",
                                getContext().getSharedPreferences("money.general", 0).getInt("loginCount", 0) == 0
                                        ? "NewUser" : "ReturningUser"));
        Analytics.with(getContext()).track("Viewed Agent Details",
                new Properties()
                        .putValue("AgentName", agent.getName())
                        .putValue("AgentID", agent.getCountryCode() + agent.getMobile())
                        .putValue("AgentDistance", dist)
                        .putValue("UserLat", userLocation.getLatitude())
                        .putValue("UserLong", userLocation.getLongitude()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The MapView is set up here, after onCreateView, and from here on the lifecycle forwards
        // in this class expect mapView to exist.
        mapView = view.findViewById(R.id.mapView);
        // mapView.onCreate is called with the saved state, which may be null.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touches so the map cannot be moved
                return true;
            }
        });

        FragmentActivity activity = getActivity();
        if (activity instanceof MoneyActivity) {
            moneyActivity = ((MoneyActivity) activity);
            // Turns host loading events into refreshes: showLoading and setLoadingVisible(true)
            // run the balance chain, hideLoading redraws only the badge, and
            // setLoadingVisible(false) does nothing.
            moneyActivity.setLoadingHandler(new MoneyActivity.LoadingHandler() {
                @Override
                public void showLoading() {
                    refreshHome();
                }

                @Override
                public void setLoadingVisible(boolean loading) {
                    if (loading) {
                        refreshHome();
                    }
                }

                @Override
                public void hideLoading() {
                    refreshUnreadCount();
                }
            });

            // The welcome dialog appears only on a first launch with an unverified account.
            if (Session.getInstance().isFirstLaunch() && !Session.getInstance().getUserData().isVerified()) {
                showWelcomeDialog();
            }
            if (!moneyActivity.isLocationEnabled()) {
                // Started without a result code; when the user returns, onResume calls
                // refreshLocationState.
                startActivity(new Intent(getContext(), TurnOnLocationServiceActivity.class));
            }
        }
        FirebaseAnalytics.getInstance(getContext()).logEvent("on_home_screen", new Bundle());
    }

    /**
     * Null when the host is not a MoneyActivity; topMessageClickListener relies on it.
     */
    private MoneyActivity moneyActivity;

    private void requestLocationPermission() {
        // -1 is PackageManager.PERMISSION_DENIED. A granted permission skips the request and goes
        // straight to the location services check in the else branch.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == -1) {
            final List<String> perms = new ArrayList<>();
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION);

            ((BaseActivity) getActivity()).requestPermissions(perms, new ListCallbacks() {
                // clearItems takes the same path as an already granted permission: it prompts to
                // turn on location services, or refreshes the sheet state.
                @Override
                public void clearItems() {
                    if (!((BaseActivity) getActivity()).isLocationEnabled()) {
                        startActivity(new Intent(getContext(), TurnOnLocationServiceActivity.class));
                    } else {
                        refreshLocationState();
                    }
                }

                @Override
                public void setItems(List<String> items) {
                    // setItems calls this method again, which makes a new request while permission
                    // is still denied.
                    requestLocationPermission();
                }

                // addItems leaves the next step to the activity's promptForLocation.
                @Override
                public void addItems(List<String> items) {
                    ((BaseActivity) getActivity()).promptForLocation();
                }
            });
        } else {
            if (!((BaseActivity) getActivity()).isLocationEnabled()) {
                startActivity(new Intent(getContext(), TurnOnLocationServiceActivity.class));
            } else {
                refreshLocationState();
            }
        }
    }

    /**
     * Without permission, shows the permission layout in place of the sheet title. With
     * permission, and only when SessionPrefs is not active, starts locationTracker and asks for
     * one more update a second later.
     */
    private void refreshLocationState() {
        if (!((BaseActivity) getActivity()).hasLocationPermission()) {
            locationPermissionLayout.setVisibility(View.VISIBLE);
            bottomSheetTitleLayout.setVisibility(View.GONE);
        } else {
            locationPermissionLayout.setVisibility(View.GONE);
            bottomSheetTitleLayout.setVisibility(View.VISIBLE);
            if (!SessionPrefs.getActive()) {
                locationTracker.start();
                // Request a further update after one second
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        locationTracker.requestUpdate(1);
                    }
                }, 1000);
            }
        }
    }

    private void openCashServices() {
        showCashServicesDialog();
    }

    /**
     * Apart from the badge, this forces the rewards and bill payment tiles visible with equal
     * weight 1 in match-parent params. The badge follows getRewardCount: 0 hides it, 3 shows "3",
     * and 12 shows "9+".
     */
    private void updateNotificationBadge() {
        final AccountData account = Session.getInstance().getUserData();
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        rewardsView.setVisibility(View.VISIBLE);
        rewardsView.setLayoutParams(params);
        billPaymentView.setLayoutParams(params);

        if (account.getRewardCount() == 0) {
            notificationBadge.setVisibility(View.GONE);
        } else {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText(account.getRewardCount() < 10 ? String.valueOf(account.getRewardCount()) : "9+");
        }
    }

    private void refreshUnreadCount() {
        // Refreshes the account, then redraws the badge. Timeouts and errors are silent here,
        // unlike in refreshHome.
        Session.getInstance().refreshUserAccount(new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                // Set the notification badge
                updateNotificationBadge();
            }

            @Override
            public void onTimeout() {
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse result) {
            }
        });
    }

    /**
     * Chains three calls: fetchBalance, then getIncentives, then refreshUserAccount; each starts
     * only after the one before succeeds. Each callback returns early once the fragment is no
     * longer added. Any timeout shows the connection error snackbar, any error shows the
     * unexpected error, and every end of the chain stops the swipe spinner.
     */
    private void refreshHome() {
        Session.getInstance().fetchBalance(new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                if (!isAdded()) {
                    return;
                }
                // Get current incentives
                Session.getInstance().getIncentives(new Callback<List<Incentive>>() {
                    @Override
                    public void onResult(List<Incentive> incentives) {
                        if (!isAdded()) {
                            return;
                        }

                        // Any incentive at all turns on the rotating bonus line and makes it
                        // tappable; an empty list restores the plain name with no click action.
                        if (incentives.size() > 0) {
                            startMessageRotation();
                            topMessageText.setOnClickListener(topMessageClickListener);
                        } else {
                            topMessageText.setOnClickListener(null);
                            stopMessageRotation();
                        }
                        Session.getInstance().refreshUserAccount(new Callback<Void>() {
                            @Override
                            public void onResult(Void result) {
                                if (!isAdded()) {
                                    return;
                                }
                                swipeRefresh.setRefreshing(false);
                            }

                            @Override
                            public void onTimeout() {
                                if (!isAdded()) {
                                    return;
                                }
                                swipeRefresh.setRefreshing(false);
                                homeListener.showErrorSnackbar(getString(R.string.app_error_connection));
                            }

                            @Override
                            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse result) {
                                if (!isAdded()) {
                                    return;
                                }
                                swipeRefresh.setRefreshing(false);
                                homeListener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                            }
                        });
                    }

                    @Override
                    public void onTimeout() {
                        if (!isAdded()) {
                            return;
                        }
                        swipeRefresh.setRefreshing(false);
                        homeListener.showErrorSnackbar(getString(R.string.app_error_connection));
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse result) {
                        if (!isAdded()) {
                            return;
                        }
                        swipeRefresh.setRefreshing(false);
                        homeListener.showErrorSnackbar(getString(R.string.app_error_unexpected));
                    }
                });

                Session.getInstance().getUserData().getBalance();
            }

            @Override
            public void onTimeout() {
                if (!isAdded()) {
                    return;
                }
                swipeRefresh.setRefreshing(false);
                homeListener.showErrorSnackbar(getString(R.string.app_error_connection));
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse result) {
                if (!isAdded()) {
                    return;
                }
                swipeRefresh.setRefreshing(false);
                homeListener.showErrorSnackbar(getString(R.string.app_error_unexpected));
            }
        });
    }

    /**
     * Falls back to the agent nearest a fixed default point when none is saved, and pairs it with
     * the saved map location. showAgent then does nothing if that location is null.
     */
    private void loadNearestAgent() {
        CashAgent agent = SessionPrefs.loadCashAgent(getContext());
        CashAgent initialAgent = (agent == null) ? CashAgent.findNearest(16.804902, 96.140442) : agent;
        showAgent(initialAgent, SessionPrefs.getMapLocation(getContext()));
    }

    /**
     * Set in onCreateView. Each ending of the refreshHome chain clears its spinner.
     */
    private SwipeRefreshLayout swipeRefresh;
}
