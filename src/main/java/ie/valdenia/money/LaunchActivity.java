/*
 * Decides what the entry screen shows and routes the link that opened it. On a fresh start
 * onCreate picks the onboarding pager or the signed-out hub, then hands any link to openLink,
 * which either starts the PIN reset screen or fills the shared QRCodes.PendingData through
 * setPending before opening the start screen. The onboarding pages call back through
 * EventCallbacks, and the hub and its teasers through BillHostCallbacks. The hub is the root
 * fragment of launch_container with no back-stack entry, each teaser is pushed onto the back
 * stack, and the toolbar's visibility follows the back-stack depth. When the start screen opens at
 * launch, hubPending holds the hub back until onRestart.
 */
package ie.valdenia.money;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import ie.valdenia.money.adapter.MainPagerAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.AgentMapFragment;
import ie.valdenia.money.fragments.FindAgentFragment;
import ie.valdenia.money.fragments.HelpFragment;
import ie.valdenia.money.fragments.PayBillsFragment;
import ie.valdenia.money.fragments.UnsignedCashServicesFragment;
import ie.valdenia.money.fragments.UnsignedRewardsFragment;
import ie.valdenia.money.fragments.UnsignedSendMoneyFragment;
import ie.valdenia.money.fragments.UnsignedShopOnlineFragment;
import ie.valdenia.money.fragments.UnsignedTopUpAirtimeFragment;
import ie.valdenia.money.service.OfflineAgentImportService;
import ie.valdenia.money.service.OfflineMapTilesImportService;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.BillHostCallbacks;
import ie.valdenia.money.support.EventCallbacks;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.SessionPrefs;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.ResetPassword;
import ie.valdenia.moneysdk.storage.CashAgent;

import java.util.regex.Matcher;

/**
 * Entry screen. Until the first login (AppUtils.isFirstLaunch) it shows the onboarding pager,
 * whose last page gets location turned on and then opens the signed-out hub (AgentMapFragment);
 * later launches go straight on to the start screen and show the hub when it is left.
 * The hub's shortcuts open their teaser screens over it in launch_container.
 * A link that opened this activity is handled first: a PIN reset link opens NewPasswordActivity,
 * any other known link is left in QRCodes.PendingData for the signed-in screens, followed by the
 * start screen.
 */
public class LaunchActivity extends BaseActivity implements BillHostCallbacks, EventCallbacks {

    /**
     * Holds the onboarding pages. It gets an adapter only in showOnboarding and is hidden once the
     * hub is shown, so onThirdEvent depends on onboarding having run.
     */
    private ViewPager pager;
    private Toolbar toolbar;
    /**
     * Set only on a fresh, non-first launch, and read and cleared once in onRestart. A re-created
     * activity starts with it false and shows the hub straight from onCreate instead.
     */
    private boolean hubPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // The agent maps, from the hub on, read the local agent table and the offline map tiles;
        // on first use both come from the bundled copies.
        if (CashAgent.count() == 0) {
            // This check runs on every create, so both services are started again on each launch
            // for as long as the agent table is still empty.
            startService(new Intent(this, OfflineAgentImportService.class));
            startService(new Intent(this, OfflineMapTilesImportService.class));
        }

        toolbar = (Toolbar) findViewById(R.id.launch_toolbar);
        setSupportActionBar(toolbar);
        // onOptionsItemSelected claims only the two sign-up items and passes the up arrow's id on
        // to the superclass.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar, with its up arrow, is only shown over a teaser screen.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateToolbar();
            }
        });

        pager = (ViewPager) findViewById(R.id.launch_pager);

        boolean firstLaunch = AppUtils.isFirstLaunch(this);

        // On re-creation the link is not handled again, because this branch returns before
        // openLink; hubPending stays false, since the hub, when needed, is shown here.
        if (savedInstanceState != null) {
            // The hub and its teasers are restored by the fragment manager; only the pager needs
            // its adapter again.
            if (getSupportFragmentManager().findFragmentById(R.id.launch_container) == null) {
                if (firstLaunch) {
                    showOnboarding();
                } else {
                    showHub();
                }
            }
            // Sets the toolbar from the restored back-stack depth now, rather than waiting for the
            // next change.
            updateToolbar();
            return;
        }

        if (firstLaunch) {
            showOnboarding();
        } else {
            // Shown once the start screen is left, so that the hub's location checks do not run
            // behind it.
            hubPending = true;
        }

        // getData is null for a plain launcher start. A link is handled even on a first launch, in
        // which case the onboarding pager stays underneath whatever screen openLink opens.
        Uri link = getIntent().getData();
        if (link != null) {
            openLink(link.toString());
        } else if (!firstLaunch) {
            navigateToStartScreen();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs each time the activity comes back from being stopped, so the flag lets
        // the hub appear only on the first return, as when the start screen is left.
        if (hubPending) {
            hubPending = false;
            showHub();
        }
    }

    /**
     * Beside a teaser's sign-up, the toolbar's menu offers the two other ways to join.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_launch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sign_up_one_form) {
            startActivity(new Intent(this, SimpleJoinActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_sign_up_step_by_step) {
            startActivity(new Intent(this, SimpleJoinAltActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Zero entries means only the hub or the onboarding pager is showing, and the toolbar is taken
     * out of the layout; one or more means a teaser is on top.
     */
    private void updateToolbar() {
        toolbar.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showOnboarding() {
        pager.setVisibility(View.VISIBLE);
        // The adapter is built with this activity, which implements the EventCallbacks that the
        // onboarding pages take in their newInstance.
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));
    }

    private void showHub() {
        pager.setVisibility(View.GONE);
        // Replacing without addToBackStack makes the hub the root of launch_container, so Back
        // from the hub leaves the activity. commitAllowingStateLoss lets the call from onRestart
        // or an onboarding callback go through without throwing, even after the state has been
        // saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.launch_container, AgentMapFragment.newInstance())
                .commitAllowingStateLoss();
    }

    /**
     * Puts a teaser over the hub; Back returns to the hub.
     */
    private void showOverHub(Fragment fragment) {
        // The four animations are, in order, the teaser entering, the screen below leaving, and
        // the reverse pair played on Back. Each call pushes one entry, so a teaser opened over
        // another teaser takes two Backs to reach the hub.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right)
                .replace(R.id.launch_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * A reset link opens NewPasswordActivity with the user and temporary password from the link.
     * Any other link that matches a QRCodes pattern is stored in QRCodes.PendingData, for the
     * signed-in screens to act on, and the start screen follows. Values go to pendingValue1, 2, ...
     * in the order of the link's groups, except where their readers look elsewhere: an amount is
     * kept in pendingValue3, map coordinates in pendingValue8 and 9, and a payment link in the
     * values MerchantPaymentFragment reads.
     */
    private void openLink(String link) {
        // One Matcher variable is reused: each test reassigns m, so after the chain m belongs to
        // the first pattern that matched, and its groups are read from that pattern. Patterns are
        // tried in this order, so a link that two patterns would accept takes the earlier one.
        // With ||, PAY_PATTERN is tried only when PAY_DIRECT_PATTERN fails.
        Matcher m;

        // The reset link returns at once and skips both PendingData and the start screen. Group 1
        // gives the username and group 2 the temporary password.
        if ((m = QRCodes.RESET_PASSWORD_PATTERN.matcher(link)).matches()) {
            ResetPassword.NewPasswordRequest request = new ResetPassword.NewPasswordRequest();
            request.setUsername(m.group(1));
            request.setTempPassword(m.group(2));
            Intent intent = new Intent(this, NewPasswordActivity.class);
            intent.putExtra("token", request);
            startActivity(intent);
            return;
        }

        // Example: a link matching VERIFY_PATTERN with groups a and b leaves the action
        // VERIFICATION, pendingValue1 a, pendingValue2 b, and pendingValue3 to 16 empty.
        if ((m = QRCodes.VERIFY_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.VERIFICATION, m.group(1), m.group(2));
        } else if ((m = QRCodes.MERCHANT_PATTERN.matcher(link)).matches()) {
            // The transfer screen takes a merchant code as it takes a scanned one: the id as the
            // recipient, the country code unchanged.
            setPending(QRCodes.Action.TRANSFER, "", m.group(1));
        } else if ((m = QRCodes.AGENT_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.AGENT_ID, m.group(1));
        } else if ((m = QRCodes.CASHOUT_PATTERN.matcher(link)).matches()) {
            // The empty second value puts group 2 in pendingValue3 and leaves pendingValue2
            // cleared.
            setPending(QRCodes.Action.CASHOUT, m.group(1), "", m.group(2));
        } else if ((m = QRCodes.CODE_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.TRANSFER, m.group(1), m.group(2));
        } else if ((m = QRCodes.TOPUP_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.TOPUP);
        } else if ((m = QRCodes.TOPUP_AMOUNT_PATTERN.matcher(link)).matches()) {
            // The two empty values push the amount into the third slot, the same place CASHOUT and
            // CASHIN_DETAIL use.
            setPending(QRCodes.Action.TOPUP_DETAIL, "", "", m.group(1));
        } else if ((m = QRCodes.INFO_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.PERSONAL_INFO);
        } else if ((m = QRCodes.MAP_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.MAP);
        } else if ((m = QRCodes.MAP_LOCATION_PATTERN.matcher(link)).matches()) {
            // setPending runs first because it clears every value. The coordinates are written
            // after it, from groups 1 and 3, so group 2 is never stored.
            setPending(QRCodes.Action.MAP_DETAIL);
            QRCodes.PendingData.pendingValue8 = m.group(1);
            QRCodes.PendingData.pendingValue9 = m.group(3);
        } else if ((m = QRCodes.PEER_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.PEER);
        } else if ((m = QRCodes.PEER_DETAIL_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.PEER_DETAIL, m.group(1), m.group(2), m.group(3));
        } else if ((m = QRCodes.BILL_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.BILL);
        } else if ((m = QRCodes.BILL_DETAIL_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.BILL_DETAIL, m.group(1));
        } else if ((m = QRCodes.TRANS_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.TRANS);
        } else if ((m = QRCodes.TRANS_DETAIL_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.TRANS_DETAIL, m.group(1));
        } else if ((m = QRCodes.CASHIN_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.CASHIN);
        } else if ((m = QRCodes.CASHIN_DETAIL_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.CASHIN_DETAIL, "", "", m.group(1));
        } else if ((m = QRCodes.PAY_DIRECT_PATTERN.matcher(link)).matches()
                || (m = QRCodes.PAY_PATTERN.matcher(link)).matches()) {
            // The groups are read as MerchantPaymentFragment reads a scanned payment code
            // (merchant id, amount, terminal id, return URL, transaction id, pin and, for a
            // direct link, merchant reference) and go to the values it reads them back from.
            setPending(QRCodes.Action.MERCHANT_PAYMENT, "", "", m.group(2), m.group(1), m.group(3),
                    m.group(4), m.group(5), "", "", m.group(6), m.groupCount() > 6 ? m.group(7) : "");
        } else if ((m = QRCodes.REWARD_PATTERN.matcher(link)).matches()) {
            setPending(QRCodes.Action.REWARD);
        }

        // Reached for every link except the reset one, matched or not. An unrecognised link leaves
        // PendingData as it was and still opens the start screen.
        navigateToStartScreen();
    }

    /**
     * Sets the pending action and its first values; the remaining values are cleared.
     */
    private static void setPending(QRCodes.Action action, String... values) {
        // Values past the sixteenth are ignored and missing ones become empty strings, so a call
        // with no values clears all sixteen. Example, the payment link: its eleven values put the
        // amount in pendingValue3, merchant id in 4, terminal id in 5, return URL in 6,
        // transaction id in 7, pin in 10 and the reference in 11, with 1, 2, 8, 9 and 12 to 16
        // empty. The reference is read only when the matched pattern has more than six groups;
        // otherwise it is empty.
        String[] v = new String[16];
        for (int i = 0; i < v.length; i++) {
            v[i] = i < values.length ? values[i] : "";
        }
        // PendingData is static, so these values outlive this activity until a reader resets the
        // action, as TransactionHistoryActivity does with NONE.
        QRCodes.PendingData.action = action;
        QRCodes.PendingData.pendingValue1 = v[0];
        QRCodes.PendingData.pendingValue2 = v[1];
        QRCodes.PendingData.pendingValue3 = v[2];
        QRCodes.PendingData.pendingValue4 = v[3];
        QRCodes.PendingData.pendingValue5 = v[4];
        QRCodes.PendingData.pendingValue6 = v[5];
        QRCodes.PendingData.pendingValue7 = v[6];
        QRCodes.PendingData.pendingValue8 = v[7];
        QRCodes.PendingData.pendingValue9 = v[8];
        QRCodes.PendingData.pendingValue10 = v[9];
        QRCodes.PendingData.pendingValue11 = v[10];
        QRCodes.PendingData.pendingValue12 = v[11];
        QRCodes.PendingData.pendingValue13 = v[12];
        QRCodes.PendingData.pendingValue14 = v[13];
        QRCodes.PendingData.pendingValue15 = v[14];
        QRCodes.PendingData.pendingValue16 = v[15];
    }

    // EventCallbacks, from the onboarding pages

    /**
     * "I already have an account" on the first page.
     */
    @Override
    public void onFirstEvent() {
        // On a first launch hubPending is false, so on return from the start screen the onboarding
        // pager is still showing.
        navigateToStartScreen();
    }

    /**
     * Location is on (last page): onboarding is over and the hub takes its place.
     */
    @Override
    public void onSecondEvent() {
        // Nothing in this class shows the pager again after this, except a re-created first-launch
        // activity whose container is empty.
        showHub();
    }

    /**
     * "Skip" on the first page jumps to the last page.
     */
    @Override
    public void onThirdEvent() {
        // Example: with five pages the pager moves to index 4. The adapter exists because this
        // event comes from an onboarding page, and those pages only show after showOnboarding has
        // set it.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
    }

    // BillHostCallbacks, from the hub and its teasers

    @Override
    public boolean isLoggedIn() {
        // Reads the current session state on every call; nothing is cached.
        return Session.getInstance().getState() == Session.State.OPEN;
    }

    @Override
    public boolean hasAccount() {
        // A missing loginCount counts as 0, so a fresh install reports no account.
        return getSharedPreferences("money.general", Context.MODE_PRIVATE).getInt("loginCount", 0) > 0;
    }

    @Override
    public void showCashServices() {
        showOverHub(UnsignedCashServicesFragment.newInstance());
    }

    @Override
    public void showAirtimeTopup() {
        showOverHub(UnsignedTopUpAirtimeFragment.newInstance());
    }

    @Override
    public void showFundsTransfer() {
        showOverHub(UnsignedSendMoneyFragment.newInstance());
    }

    @Override
    public void showBillPayment() {
        showOverHub(PayBillsFragment.newInstance());
    }

    @Override
    public void showMerchantPayment() {
        showOverHub(UnsignedShopOnlineFragment.newInstance());
    }

    @Override
    public void showRewards() {
        showOverHub(UnsignedRewardsFragment.newInstance());
    }

    @Override
    public void showGetHelp() {
        showOverHub(HelpFragment.newInstance());
    }

    /**
     * Hands the agent the hub last showed to a maps app.
     */
    @Override
    public void showDirections() {
        // Nothing happens when no agent has been saved.
        CashAgent agent = SessionPrefs.loadCashAgent(this);
        if (agent == null)
            return;
        // Example: latitude 1.5, longitude -2.25 and the name A B give
        // geo:1.5,-2.25?q=1.5,-2.25(A%20B), with the space in the name encoded by Uri.encode.
        String position = agent.getLatitude() + "," + agent.getLongitude();
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + position + "?q=" + position + "(" + Uri.encode(agent.getName()) + ")")));
    }

    @Override
    public void findAnotherAgent() {
        showOverHub(FindAgentFragment.newInstance());
    }
}
