/*
 * Stands in for the system contacts provider under the com.android.contacts authority, holding
 * phone rows in memory and answering queries from them. Tests add and remove rows between app
 * runs, and each query builds a MatrixCursor for whatever projection the caller asks for. A query
 * on the contacts URI returns one row per contact id. Any other URI returns phone rows, narrowed
 * to one contact only when the selection is exactly a contact-id equality. Every write is refused.
 */
package ie.valdenia.money;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * The device's address book as the contacts provider serves it (Robolectric has none): contacts
 * and their phone numbers, answering the two queries the app makes.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * This matches only a selection that is exactly the contact-id column, " = " and digits.
     * Selection args are never read, so a selection with a ? placeholder never narrows the result.
     */
    private static final Pattern CONTACT_ID = Pattern.compile(Phone.CONTACT_ID + " = (\\d+)");

    /** {contact id, name, number, data version} */
    private final List<Object[]> phones = new ArrayList<>();

    static DeviceContacts install() {
        // Registers the provider under the contacts authority, so the app's content resolver
        // reaches it.
        return Robolectric.buildContentProvider(DeviceContacts.class).create("com.android.contacts").get();
    }

    void add(long contactId, String name, String number, int version) {
        // Ids are not checked for duplicates, so a contact with two numbers is simply two rows.
        phones.add(new Object[]{contactId, name, number, version});
    }

    void remove(long contactId) {
        // Drops every row for that contact id.
        phones.removeIf(p -> (long) p[0] == contactId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Long> seen = new ArrayList<>();
        Matcher m = selection == null ? null : CONTACT_ID.matcher(selection);
        // The value -1 means no id filter applies, and every row then passes a phone query.
        long only = m != null && m.matches() ? Long.parseLong(m.group(1)) : -1;
        for (Object[] p : phones) {
            boolean contacts = uri.equals(Contacts.CONTENT_URI);
            // On the contacts URI, only the first row seen for each id is kept. On any other URI,
            // rows are skipped only when an id filter is set and differs from the row's id.
            if (contacts ? seen.contains((Long) p[0]) : only != -1 && only != (long) p[0]) {
                continue;
            }
            // Ids are recorded for every row, but the list is consulted only for contacts-URI
            // queries.
            seen.add((Long) p[0]);
            MatrixCursor.RowBuilder row = cursor.newRow();
            // Any column other than the four known ones is filled with null, so any projection is
            // accepted.
            for (String column : projection) {
                switch (column) {
                    case Contacts._ID: row.add(p[0]); break;
                    case Contacts.DISPLAY_NAME_PRIMARY: row.add(p[1]); break;
                    case Phone.NUMBER: row.add(p[2]); break;
                    case Phone.DATA_VERSION: row.add(p[3]); break;
                    default: row.add(null);
                }
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
