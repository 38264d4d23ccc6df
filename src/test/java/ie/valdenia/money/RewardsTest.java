/*
 * Drives the rewards screens inside HomeActivity against a stub server whose data sets the counts,
 * rewards, PINs and ids checked here. Each test signs in through AppDriver.home, opens the rewards
 * tab and uses UserScreens helpers to find rows and tap them. The merchant test answers the QR
 * scanner's activity result with a code whose PIN and id match the coffee reward that 9770000001
 * earned. The refusal test redeems that same code as its owner and expects a refusal.
 */
package ie.valdenia.money;

import static ie.valdenia.money.MoneyUi.text;
import static ie.valdenia.money.UserScreens.dialogTexts;
import static ie.valdenia.money.UserScreens.rowWith;
import static ie.valdenia.money.UserScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rewards list, a reward's screens, and redeeming a reward from its QR code. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /**
     * A new server is started for each test, so a reward claimed in one test is unclaimed again in
     * the next.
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
    public void listOpensRewardWithQrCodeMapAndTerms() {
        // Signs in as 9770000001, who owns the earned coffee reward shown below.
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        tap(home.findViewById(R.id.home_rewards));

        RecyclerView list = home.findViewById(R.id.recyclerView);
        // Two earned rewards and one left to unlock for this user, both taken from the server's
        // data.
        assertEquals("2", text(home, R.id.earnedCount));
        assertEquals("1", text(home, R.id.toUnlockCount));
        assertNotNull("the offer", rowWith(list, "Free coffee at Teak Cafe", R.id.btnTryItNow));

        // The earned coffee is a QR code reward: its screen shows the PIN and id to scan.
        tap(rowWith(list, "Free coffee at Teak Cafe", R.id.card_view).findViewById(R.id.card_view));
        // This PIN and id are the values that merchantRedeemsScannedReward scans in its QR code.
        assertEquals("735104", text(home, R.id.rewardPin));
        assertEquals("1001", text(home, R.id.rewardId));
        assertNotNull(((ImageView) home.findViewById(R.id.rewardQrCode)).getDrawable());

        tap(home.findViewById(R.id.termsLayout));
        assertEquals("One coffee per customer.", text(home, R.id.rewardTerms));
        // Closes the terms and settles before the map link is tapped.
        home.onBackPressed();
        AppDriver.settle(500);
        tap(home.findViewById(R.id.seeAllMap));
        assertNotNull("the stores map", home.findViewById(R.id.autocomplete_places));
        // Two presses are needed: the first leaves the map, the second leaves the reward screen
        // for the list.
        home.onBackPressed();
        home.onBackPressed();
        AppDriver.settle(1500);

        // The grocery coupon opens on its detail screen.
        list = home.findViewById(R.id.recyclerView);
        tap(rowWith(list, "10% off groceries at Green Market", R.id.card_view).findViewById(R.id.card_view));
        assertEquals("482913", text(home, R.id.rewardPin));
        assertEquals("Show the coupon at the till.", text(home, R.id.rewardHowToRedeem));
    }

    @Test
    public void merchantRedeemsScannedReward() {
        HomeActivity home = AppDriver.home(server, "9770000002", "246801");
        // Reports a camera to the package manager, so the QR button starts the scanner activity.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        tap(home.findViewById(R.id.home_rewards));
        // A consumer-merchant chooses between the offers and redeeming.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.reward_choice_redeem));

        home.findViewById(R.id.button_qr_code).performClick();
        // The scanner's intent is taken from the started-for-result queue. It is answered with a
        // qrResult extra, whose p value then fills the PIN field.
        Intent scanner = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("qrResult", "ronoc://reward?p=735104&id=1001"));
        assertEquals("735104", text(home, R.id.reward_pin));
        tap(home.findViewById(R.id.btn_redeem));

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Free coffee at Teak Cafe", ((TextView) confirm.findViewById(R.id.reward_summary)).getText().toString());
        // Confirming the summary redeems reward ur-0004 on the server and shows the completion
        // layout.
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals(View.VISIBLE, home.findViewById(R.id.redemption_complete_layout).getVisibility());
        assertEquals("CLAIMED", server.rewardStatus("ur-0004"));
    }

    @Test
    public void expiredUnknownAndOwnRewardsAreRefused() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        tap(home.findViewById(R.id.home_rewards));

        RecyclerView list = home.findViewById(R.id.recyclerView);
        // The cinema ticket has expired, so tapping its card shows a dialog in place of its
        // screen.
        tap(rowWith(list, "Free cinema ticket", R.id.card_view).findViewById(R.id.card_view));
        assertTrue(dialogTexts().contains("This reward has expired."));
        ShadowDialog.getLatestDialog().dismiss();

        ((ViewPager) home.findViewById(R.id.reward_services_view_pager)).setCurrentItem(1);
        AppDriver.settle(500);
        redeem(home, "111222", "1003");
        assertTrue(dialogTexts().contains("This reward has expired."));
        ShadowDialog.getLatestDialog().dismiss();

        // 9770000001 owns this reward, so redeeming it is refused and the reward stays UNCLAIMED.
        redeem(home, "735104", "1001");
        assertTrue(dialogTexts().contains(home.getString(R.string.reward_self_redeem_error)));
        assertEquals("UNCLAIMED", server.rewardStatus("ur-0004"));
        ShadowDialog.getLatestDialog().dismiss();

        // An unknown PIN gets no dialog; the error is shown on the PIN field's wrapper.
        redeem(home, "999999", "1001");
        assertEquals(home.getString(R.string.reward_pin_not_found),
                ((TextInputLayout) home.findViewById(R.id.reward_pin_wrapper)).getError().toString());
    }

    /**
     * Fills the PIN and reward id and taps redeem; the caller checks the dialog or the field
     * error.
     */
    private static void redeem(Activity activity, String pin, String rewardId) {
        ((TextView) activity.findViewById(R.id.reward_pin)).setText(pin);
        ((TextView) activity.findViewById(R.id.reward_id)).setText(rewardId);
        tap(activity.findViewById(R.id.btn_redeem));
    }
}
