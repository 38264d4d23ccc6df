/*
 * Hosts the signed-in screens and answers their navigation callbacks. onCreate reuses a restored
 * home fragment. With the session OPEN, or once reopenSession succeeds, it calls onSessionOpened,
 * which adds the home fragment, binds the balance line, starts the account-dependent work and
 * opens any pending link. Pushed screens go through showScreen, and the back stack listener resets
 * the title and up arrow when the stack empties. The session singleton is the shared state: its
 * state decides what runs, and its account data feeds the balance line and the menu.
 */
package ie.valdenia.money;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.facebook.appevents.AppEventsLogger;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.AirtimeFragment;
import ie.valdenia.money.fragments.BankAccountFragment;
import ie.valdenia.money.fragments.BankTransferFragment;
import ie.valdenia.money.fragments.CashServicesFragment;
import ie.valdenia.money.fragments.FindAgentFragment;
import ie.valdenia.money.fragments.HelpFragment;
import ie.valdenia.money.fragments.HomeFragment;
import ie.valdenia.money.fragments.MerchantFragment;
import ie.valdenia.money.fragments.MerchantPaymentFragment;
import ie.valdenia.money.fragments.PasswordFragment;
import ie.valdenia.money.fragments.PeerTransferFragment;
import ie.valdenia.money.fragments.PersonalInfoFragment;
import ie.valdenia.money.fragments.PinFragment;
import ie.valdenia.money.fragments.ProfileFragment;
import ie.valdenia.money.fragments.ProfilePreferencesFragment;
import ie.valdenia.money.fragments.RewardDetailFragment;
import ie.valdenia.money.fragments.RewardMapFragment;
import ie.valdenia.money.fragments.RewardQrCodeFragment;
import ie.valdenia.money.fragments.RewardServicesFragment;
import ie.valdenia.money.fragments.RewardTermsFragment;
import ie.valdenia.money.fragments.WithdrawBankAccountFragment;
import ie.valdenia.money.service.AgentListUpdateService;
import ie.valdenia.money.service.OfflineAgentImportService;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.RewardDetailCallbacks;
import ie.valdenia.money.support.ScreenCallbacks;
import ie.valdenia.money.support.SessionPrefs;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.UserRewardResponse;
import ie.valdenia.moneysdk.storage.CashAgent;

import java.math.BigDecimal;

/**
 * The signed-in home screen. HomeFragment is the base screen of home_container; every other
 * screen it, the notification dialogs or the bill pay screens open is pushed on the back stack
 * above it. Login and activation leave the session OPENING, so this is where it is opened.
 */
public class HomeActivity extends MoneyActivity implements AccountActionListener, ScreenCallbacks,
        ExtendedServiceCallbacks, RewardDetailCallbacks {

    /**
     * Null until a restored fragment is found or the session opens. onSessionOpened creates it
     * only while it is still null, and onBackPressed uses it to close the agent sheet.
     */
    public HomeFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setTransactionHandler(this);
        setRewardHandler(this);

        // The balance opens the transaction history, as on the map screen.
        findViewById(R.id.btnBalance).setOnClickListener(v -> showHistory());

        // The up arrow shows while any screen is pushed above the home screen.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Only the empty stack is handled here. showScreen turns the arrow on as it
                // pushes, and a pushed screen's title stays until the stack empties, when
                // invalidateOptionsMenu reruns onPrepareOptionsMenu.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    setTitle(R.string.app_name);
                    invalidateOptionsMenu();
                }
            }
        });

        if (savedInstanceState != null) {
            // After recreation the fragment manager has already restored the home fragment under
            // the tag "home", so it is reused and no second one is added over it.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("home");
            if (fragment instanceof HomeFragment) {
                mainFragment = (HomeFragment) fragment;
            }
        }

        // A session in any other state gets no home screen here; only the notification intent
        // below is handled.
        if (Session.getInstance().getState() == Session.State.OPEN) {
            onSessionOpened();
        } else if (Session.getInstance().getState() == Session.State.OPENING) {
            // Only reopenSession moves the session from OPENING to OPEN. MoneyActivity.onResume
            // leaves an OPENING session alone until then.
            Session.getInstance().reopenSession(new Callback<Void>() {
                @Override
                public void onResult(Void result) {
                    onSessionOpened();
                }

                @Override
                public void onError(Error error, ErrorResponse errorResponse) {
                    // The session is OPEN before the balance is read, so a failed balance read
                    // still shows the home screen.
                    if (Session.getInstance().getState() == Session.State.OPEN) {
                        onSessionOpened();
                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                    } else {
                        onSignOut(null);
                    }
                }

                @Override
                public void onTimeout() {
                    // As with an error, an open session still shows the home screen, this time
                    // with the connection message; otherwise the user is signed out.
                    if (Session.getInstance().getState() == Session.State.OPEN) {
                        onSessionOpened();
                        showErrorSnackbar(getString(R.string.app_error_connection));
                    } else {
                        onSignOut(null);
                    }
                }
            });
        }

        // Runs in every session state, so a tapped notification is logged even before the session
        // opens.
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so a later onSessionOpened reads this
        // intent's openBottomSheet extra and not the first one's.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Runs once the session is OPEN: shows the home screen, then the version check, the contacts
     * sync and the agent data services, which all need the account.
     */
    private void onSessionOpened() {
        // reopenSession can answer after the user has left, and this return keeps anything from
        // being added or started once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        if (mainFragment == null) {
            mainFragment = new HomeFragment();
            // The fragment opens its agent sheet on its first onCreateView when asked to.
            mainFragment.pendingSheetOpen = getIntent().getBooleanExtra("openBottomSheet", false);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.home_container, mainFragment, "home")
                    .commitAllowingStateLoss();
        }
        // showBalance also runs in onStart, and its remove-then-add keeps the balance view
        // registered only once.
        showBalance();
        invalidateOptionsMenu();

        checkForUpdates();

        loadContacts(null);

        // The bundled list fills an empty agent table; the update service then keeps it current.
        if (CashAgent.count() == 0) {
            startService(new Intent(this, OfflineAgentImportService.class));
        }
        startService(new Intent(this, AgentListUpdateService.class));

        // Opened after onStart, whose load of the stored notifications needed an open session.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            loadPendingNotifications();
        }

        openPendingLink();
    }

    /**
     * A link opened from outside is kept by LaunchActivity in QRCodes.PendingData until sign-in;
     * its screen opens here. A plain action is cleared here; a detail action carries values, which
     * its screen reads and clears.
     */
    private void openPendingLink() {
        // Each plain case clears the action and falls through into its detail case, which opens
        // the same screen but leaves the action set. For example, TOPUP sets NONE and opens
        // AirtimeFragment, while TOPUP_DETAIL opens it with the action still TOPUP_DETAIL for that
        // screen to read. NONE and any action not listed do nothing.
        switch (QRCodes.PendingData.action) {
            case TOPUP:
                QRCodes.PendingData.action = QRCodes.Action.NONE;
            case TOPUP_DETAIL:
                topUpAirtime();
                break;
            case CASHIN:
                QRCodes.PendingData.action = QRCodes.Action.NONE;
            case CASHIN_DETAIL:
                openCashIn();
                break;
            case PEER:
                QRCodes.PendingData.action = QRCodes.Action.NONE;
            case PEER_DETAIL:
            // TRANSFER shares the peer screen and, like PEER_DETAIL, stays set.
            case TRANSFER:
                openPeerTransfer();
                break;
            case BILL:
            case BILL_DETAIL:
                // No bill screen reads the link's value, so both forms are cleared here.
                QRCodes.PendingData.action = QRCodes.Action.NONE;
                openBillPayment();
                break;
            case TRANS:
                QRCodes.PendingData.action = QRCodes.Action.NONE;
            case TRANS_DETAIL:
                showHistory();
                break;
            case MAP:
                QRCodes.PendingData.action = QRCodes.Action.NONE;
            case MAP_DETAIL:
                // The map opens as its own activity, not as a pushed screen.
                startActivity(new Intent(this, MapActivity.class));
                break;
            case MERCHANT_PAYMENT:
                // MerchantPaymentFragment reads the link's values, not the action.
                QRCodes.PendingData.action = QRCodes.Action.NONE;
                openMerchantPayment(false);
                break;
            // PERSONAL_INFO and REWARD have no detail form, so the action is cleared and the
            // screen opened.
            case PERSONAL_INFO:
                QRCodes.PendingData.action = QRCodes.Action.NONE;
                showPersonalInfo();
                break;
            case REWARD:
                QRCodes.PendingData.action = QRCodes.Action.NONE;
                showRewardOffers();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Before the session is open the account data is not ready, and onSessionOpened binds the
        // balance then instead.
        if (Session.getInstance().getState() == Session.State.OPEN) {
            showBalance();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes the registration from showBalance, so the account stops updating this view while
        // the screen is stopped.
        Session.getInstance().getUserData().removeBalanceView((TextView) findViewById(R.id.btnBalance));
    }

    /**
     * The balance line above the screens follows the account's balance while this screen is
     * visible, as the map screen's does. Opening the session replaces the account data, so the
     * view is registered once the session is OPEN.
     */
    private void showBalance() {
        TextView balanceText = findViewById(R.id.btnBalance);
        AccountData account = Session.getInstance().getUserData();
        // The current balance is written at once; the registration below carries later changes.
        balanceText.setText(CurrencyFormatter.getInstance().format(account.getBalance()));
        // Removing first lets this run repeatedly. When onCreate finds the session OPEN,
        // onSessionOpened and then onStart both call it, and the view is still registered only
        // once.
        account.removeBalanceView(balanceText);
        account.addBalanceView(balanceText);
    }

    /**
     * A tapped system notification opens this screen with the NOTIFICATION action. Its payload is
     * stored, so the dialog comes from the pending queue; a generic one also carries the push data
     * for the open to be logged.
     */
    private void handleNotificationIntent(Intent intent) {
        // Other actions, such as a normal launch, are ignored, and without the push bundle the
        // open is not logged.
        if ("ie.valdenia.money.NOTIFICATION".equals(intent.getAction())) {
            Bundle push = intent.getBundleExtra("fb_push");
            if (push != null) {
                AppEventsLogger.newLogger(this).logPushNotificationOpen(push, intent.getAction());
            }
        }
    }

    /**
     * Each pushed screen replaces the current one in home_container and is recorded on the back
     * stack, so back pops to the previous screen. The four animations are enter, exit, pop enter
     * and pop exit, so popping plays the reverse slide.
     */
    private void showScreen(Fragment fragment) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.home_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // An open agent sheet closes before back leaves the home screen.
        if (mainFragment != null && mainFragment.isAdded() && mainFragment.isBottomSheetExpanded()) {
            mainFragment.collapseBottomSheet();
            return;
        }
        super.onBackPressed();
    }

    // AccountActionListener: screens opened from the home tiles, offers and notifications

    @Override
    public void openCashIn() {
        // openCashIn and withCashAgent open the same cash services screen, as the peer, airtime
        // and merchant entry points below each share theirs.
        showScreen(new CashServicesFragment());
    }

    @Override
    public void withCashAgent() {
        showScreen(new CashServicesFragment());
    }

    @Override
    public void openPeerTransfer() {
        showScreen(new PeerTransferFragment());
    }

    @Override
    public void transferFunds() {
        showScreen(new PeerTransferFragment());
    }

    @Override
    public void openTopUp() {
        showScreen(new AirtimeFragment());
    }

    @Override
    public void openAirtimeTopUp() {
        showScreen(new AirtimeFragment());
    }

    @Override
    public void topUpAirtime() {
        showScreen(new AirtimeFragment());
    }

    @Override
    public void openBillPayment() {
        // Both bill entry points go to the inherited onRefreshAccounts instead of pushing a screen
        // here.
        onRefreshAccounts();
    }

    @Override
    public void openServiceProviderPayment() {
        onRefreshAccounts();
    }

    @Override
    public void openMerchantPayment(boolean fromHome) {
        MerchantPaymentFragment fragment = new MerchantPaymentFragment();
        Bundle args = new Bundle();
        // fromHome reaches the merchant screen as an argument, and a pending link opens it with
        // false.
        args.putBoolean("fromHome", fromHome);
        fragment.setArguments(args);
        showScreen(fragment);
    }

    @Override
    public void requestMerchantPayment(boolean fromHome) {
        openMerchantPayment(fromHome);
    }

    @Override
    public void openBankAccount() {
        showScreen(BankAccountFragment.newInstance());
    }

    @Override
    public void onTransferSelected(String accountNumber, BigDecimal balance) {
        // The chosen account's number and balance go to the transfer screen, and withdraw below
        // takes the same two values.
        showScreen(BankTransferFragment.newInstance(accountNumber, balance));
    }

    @Override
    public void onWithdrawSelected(String accountNumber, BigDecimal balance) {
        showScreen(WithdrawBankAccountFragment.newInstance(accountNumber, balance));
    }

    @Override
    public void openHelp() {
        showScreen(HelpFragment.newInstance());
    }

    @Override
    public void findAnotherAgent() {
        showScreen(FindAgentFragment.newInstance());
    }

    /**
     * Directions to the agent chosen for the session, in the device's map app.
     */
    @Override
    public void getDirections() {
        // Uses the agent saved for the session, and does nothing when none is saved.
        CashAgent agent = SessionPrefs.loadCashAgent(this);
        if (agent != null) {
            // The coordinates appear twice, once as the point and once as the query. For example,
            // latitude 53.3 and longitude -6.2 give geo:53.3,-6.2?q=53.3,-6.2.
            Uri location = Uri.parse("geo:" + agent.getLatitude() + "," + agent.getLongitude()
                    + "?q=" + agent.getLatitude() + "," + agent.getLongitude());
            startActivity(new Intent(Intent.ACTION_VIEW, location));
        }
    }

    @Override
    public void showRewardOffers() {
        // Tab 0 of the reward services screen; redeemReward opens tab 1.
        showRewardServices(0);
    }

    @Override
    public void redeemReward() {
        showRewardServices(1);
    }

    private void showRewardServices(int tab) {
        RewardServicesFragment fragment = new RewardServicesFragment();
        Bundle args = new Bundle();
        args.putInt(RewardServicesFragment.tabIndex, tab);
        fragment.setArguments(args);
        showScreen(fragment);
    }

    @Override
    public void onPlaceSelected() {
        // Picking a place and starting an action both only close the keyboard.
        hideKeyboard();
    }

    @Override
    public void onActionStarted() {
        hideKeyboard();
    }

    @Override
    public void showError(String message) {
        // Every error report from the screens ends as an error snackbar, while success and plain
        // messages use showSnackbar.
        showErrorSnackbar(message);
    }

    @Override
    public void showErrorMessage(String message) {
        showErrorSnackbar(message);
    }

    @Override
    public void setToolbarTitle(int titleId) {
        // setToolbarTitle, setScreenTitle, selectTab and onStepChanged all set the activity title.
        // The back stack listener resets it to the app name once the stack empties.
        setTitle(titleId);
    }

    @Override
    public void setScreenTitle(int titleId) {
        setTitle(titleId);
    }

    // ScreenCallbacks: the profile and settings screens

    @Override
    public void selectTab(int titleId) {
        setTitle(titleId);
    }

    @Override
    public void showProfile() {
        showScreen(new ProfileFragment());
    }

    /**
     * The menu opens the profile, the user's QR code and, while the mobile number is not verified,
     * its verification; the screens above Home keep handling their own up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The verify item shows only with an open session and an unverified number.
        // invalidateOptionsMenu in onSessionOpened and in the back stack listener reruns this
        // check.
        menu.findItem(R.id.action_verify_mobile).setVisible(Session.getInstance().getState() == Session.State.OPEN
                && !Session.getInstance().getUserData().isMobileVerified());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_profile) {
            showProfile();
            return true;
        }
        if (item.getItemId() == R.id.action_my_qr_code) {
            startActivity(new Intent(this, MyQRCodeActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_verify_mobile) {
            // Verification is pushed as a screen, while the QR code opens its own activity.
            showScreen(new PinFragment());
            return true;
        }
        // Other items, including the up arrow, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showHistory() {
        // History is a separate activity, so it leaves this back stack untouched.
        startActivity(new Intent(this, TransactionHistoryActivity.class));
    }

    @Override
    public void showHome() {
        // Popping inclusively from null empties the whole stack and leaves the home fragment. The
        // back stack listener then hides the up arrow and resets the title.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void showSettings() {
        // showSettings and showPreferences open the same preferences screen.
        showScreen(new ProfilePreferencesFragment());
    }

    @Override
    public void showPersonalInfo() {
        showScreen(new PersonalInfoFragment());
    }

    @Override
    public void showPreferences() {
        showScreen(new ProfilePreferencesFragment());
    }

    @Override
    public void showChangePassword() {
        showScreen(new PasswordFragment());
    }

    @Override
    public void showMerchant() {
        showScreen(new MerchantFragment());
    }

    @Override
    public void showSuccessMessage(String message) {
        showSnackbar(message);
    }

    // ExtendedServiceCallbacks: the bill pay screens

    @Override
    public void onStepChanged(int titleId) {
        setTitle(titleId);
    }

    @Override
    public void showMessage(String message) {
        showSnackbar(message);
    }

    /**
     * Errors are shown as snackbars, which go away by themselves, so nothing stays to be cleared.
     */
    @Override
    public void clearError() {
    }

    /**
     * Empty for the same reason as clearError.
     */
    @Override
    public void clearErrors() {
    }

    // RewardDetailCallbacks: a reward offer accepted from a notification dialog

    @Override
    public void onRewardOpened(UserRewardResponse.UserRewardDetail reward) {
        // The reward detail and QR code screens get this activity to report back through; the
        // terms and map screens below get only the reward.
        showScreen(RewardDetailFragment.newInstance(reward, this));
    }

    @Override
    public void onRewardClaimed(UserRewardResponse.UserRewardDetail reward) {
        showScreen(RewardQrCodeFragment.newInstance(reward, this));
    }

    @Override
    public void onRewardFailed(UserRewardResponse.UserRewardDetail reward) {
        showScreen(RewardTermsFragment.newInstance(reward));
    }

    @Override
    public void onRewardDismissed(UserRewardResponse.UserRewardDetail reward) {
        showScreen(RewardMapFragment.newInstance(reward));
    }
}
