/*
 * Checks that a language picked in Profile > Preferences, or one the server keeps for the account,
 * sets the app's locale and texts, with Burmese shown through MyanmarFontConverter. choose() walks
 * the preferences screen and returns the Home that the save starts again. It pauses Robolectric's
 * frames before Home runs, so the clock does not race past the session's sign-out. Expected
 * Burmese texts are converted the same way before they are compared with what is on screen.
 */
package ie.valdenia.money;

import static ie.valdenia.money.MoneyUi.text;
import static ie.valdenia.money.UserScreens.inPopup;
import static ie.valdenia.money.UserScreens.rowWith;
import static ie.valdenia.money.UserScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The language chosen in the preferences, kept by the server, applied to every screen. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * A reward title in Burmese; the rewards row holding it is found by this text.
     */
    private static final String COFFEE_MY = "\u1000\u1031\u102c\u103a\u1016\u102e \u1021\u1001\u1019\u1032\u1037";
    /** Home's "Cash in / Cash out" and "Send money" in Burmese (values-my). */
    private static final List<String> HOME_MY = List.of(
            "\u1004\u103d\u1031\u101e\u103d\u1004\u103a\u1038 / \u1004\u103d\u1031\u1011\u102f\u1010\u103a",
            "\u1004\u103d\u1031\u1015\u102d\u102f\u1037\u101b\u1014\u103a");
    /**
     * The English texts of the same two tiles, checked after switching back.
     */
    private static final List<String> HOME_EN = List.of("Cash in / Cash out", "Send money");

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
    public void burmeseChosenInPreferencesShowsInMyanmarFont() throws Exception {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        Activity burmese = choose(home, R.id.language_burmese_zawgyi);
        // Choosing Burmese sets the resources' locale language to "my".
        assertEquals("my", burmese.getResources().getConfiguration().locale.getLanguage());
        // The strings are converted before the comparison because the screen shows them converted.
        assertTrue(AppDriver.visibleTexts(burmese).toString(), AppDriver.visibleTexts(burmese).containsAll(inMyanmarFont(HOME_MY)));

        // A reward's Burmese text shows converted for the app's Myanmar font.
        tap(burmese.findViewById(R.id.home_rewards));
        RecyclerView list = burmese.findViewById(R.id.recyclerView);
        tap(rowWith(list, COFFEE_MY, R.id.card_view).findViewById(R.id.card_view));
        // The summary has to equal the title run through the converter with the same arguments
        // inMyanmarFont uses.
        assertEquals(MyanmarFontConverter.convert(COFFEE_MY, 0, true, true), text(burmese, R.id.rewardSummary));

        // English again: Home's texts are the English ones.
        Activity english = choose((HomeActivity) burmese, R.id.language_english);
        assertTrue(AppDriver.visibleTexts(english).toString(), AppDriver.visibleTexts(english).containsAll(HOME_EN));
    }

    @Test
    public void serverLanguageWinsAndEnglishCanBeChosenBack() throws Exception {
        // Zaw Win's account is kept in Burmese.
        HomeActivity home = AppDriver.home(server, "9660000003", "975310");
        // This account's language on the server is Burmese, so Home opens in Burmese without
        // anything chosen on the phone.
        assertEquals("my", home.getResources().getConfiguration().locale.getLanguage());

        Activity english = choose(home, R.id.language_english);
        assertEquals("en", english.getResources().getConfiguration().locale.getLanguage());
        // The SDK's language is English as well, so the choice reached the SDK and not only the
        // resources.
        assertEquals("en", ie.valdenia.moneysdk.MoneySdk.getLanguage2());
    }

    /** The texts as the app shows them in its Myanmar font. */
    private static List<String> inMyanmarFont(List<String> texts) {
        // Each text goes through the same converter call, with the same arguments, that the reward
        // check uses, so expected and shown texts match.
        return texts.stream().map(t -> MyanmarFontConverter.convert(t, 0, true, true)).collect(Collectors.toList());
    }

    /** Picks a language in Profile > Preferences and saves; the app starts again from Home. */
    private static Activity choose(HomeActivity home, int language) throws Exception {
        // The profile is opened from Home's menu and the language field is focused to open its
        // popup; saving starts Home again.
        shadowOf(home).clickMenuItem(R.id.action_profile);
        AppDriver.settle(500);
        tap(home.findViewById(R.id.profile_preferences));
        home.findViewById(R.id.profile_preferences_language).requestFocus();
        AppDriver.settle(300);
        inPopup(home, language).performClick();
        tap(home.findViewById(R.id.profile_button_preferences));
        // Frames now run only as time passes: otherwise Robolectric moves its clock on with every
        // frame of Home's endless arrow animation, past the open session's five-minute sign-out.
        ShadowChoreographer.setPaused(true);
        // The new Home is taken from the intents the old one started, matched by class name, and
        // run as its own activity before it is given 1.5 s to load.
        Activity next = AppDriver.start(UserScreens.started(home, HomeActivity.class.getName()));
        AppDriver.settle(1500);
        AppDriver.moment();
        return next;
    }
}
