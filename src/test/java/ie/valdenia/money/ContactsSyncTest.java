/*
 * Checks that contacts from the fake device address book are copied into the app's own Contact
 * store when the user signs in, and that they are offered as recipient suggestions. Before any
 * sign-in, each test grants the contacts permission and installs a DeviceContacts provider,
 * because the sync reads it during sign-in.
 */
package ie.valdenia.money;

import static ie.valdenia.money.UserScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.storage.Contact;
import ie.valdenia.stubserver.MoneyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's contacts are copied for the app and offered when choosing a recipient. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    private MoneyServer server;
    private DeviceContacts device;

    @Before
    public void setUp() throws Exception {
        server = MoneyServer.start(18080);
        // Granted before any sign-in, so the app's query of the contacts provider is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registered before sign-in, because the sync during sign-in reads this provider.
        device = DeviceContacts.install();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void deviceContactIsOfferedAsRecipient() {
        // The number is given with spaces, a dash and a plus. The stored suggestion asserted below
        // is digits only.
        device.add(7, "Hla Hla", "+95 977 000-0002", 1);
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");

        tap(home.findViewById(R.id.home_funds_transfer));
        AutoCompleteTextView recipient = home.findViewById(R.id.transfer_peer_mobile_input);
        recipient.requestFocus();
        recipient.setText("Hla");
        // Autocomplete filtering runs off the main thread, and half a second lets its results
        // reach the adapter.
        AppDriver.settle(500);
        ListAdapter suggestions = recipient.getAdapter();
        assertEquals(1, suggestions.getCount());
        assertEquals("959770000002", ((Contact) suggestions.getItem(0)).getNumber());
    }

    @Test
    public void nextSyncFollowsChangedAndDeletedContacts() {
        device.add(7, "Hla Hla", "959770000002", 1);
        device.add(8, "Ko Ko", "959790000008", 1);
        AppDriver.home(server, "9770000001", "135790");
        // After the first sign-in, contact 8 is stored with its first number.
        assertEquals("959790000008", Contact.getById(8).getNumber());

        // Ko Ko's newer number wins over the stored one; Hla Hla is gone from the device.
        device.remove(7);
        device.remove(8);
        // The same id is added back with data version 2, newer than the stored 1, so the second
        // sync takes the new number.
        device.add(8, "Ko Ko", "959790000009", 2);
        AppDriver.home(server, "9770000001", "135790");
        assertEquals("959790000009", Contact.getById(8).getNumber());
        assertNull(Contact.getById(7));
    }
}
