/*
 * Opens the encrypted SQLCipher database file MoneySdkDbV2.db and creates its schema. onCreate
 * runs when the file does not exist yet. It first deletes the older MoneySdkDb.db file if present,
 * then creates seven tables, for notifications, cash out, cash in, transactions, contacts,
 * temporary contact ids and cash agents. onUpgrade does nothing, so raising the version number
 * leaves existing tables untouched. DatabaseManager builds this helper on its first open.
 */
package ie.valdenia.moneysdk.storage;

import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private Context context;

	/**
	 * Constructor for the database helper
	 *
	 * @param context
	 */
	public DatabaseHelper(final Context context) {
		// Schema version 1 with no custom cursor factory; the context is also kept to find
		// database file paths later.
		super(context, "MoneySdkDbV2.db", null, 1);
		this.context = context;
	}

	/**
	 * Resolves the name inside the app's database directory and deletes the file only if it
	 * exists; the delete result is not checked.
	 */
	private void deleteDatabaseFile(final String filename) {
		final File databasePath = this.context.getDatabasePath(filename);
		if (databasePath.exists()) {
			databasePath.delete();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Remove the previous database file
		deleteDatabaseFile("MoneySdkDb.db");

		// Column names come from NotificationColumns, so the table matches the keys Notification
		// writes.
		final String createNotificationTable = "CREATE TABLE " +
				"notifications" + " (" +
				NotificationColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				NotificationColumns.CREATED + " INTEGER, " +
				NotificationColumns.USER + " TEXT, " +
				NotificationColumns.TYPE + " TEXT, " +
				NotificationColumns.PAYLOAD + " TEXT, " +
				NotificationColumns.SHOWN + " INTEGER" +
				");";
		db.execSQL(createNotificationTable);

		// These underscore-prefixed names must match the keys used in CashOut2.save and its
		// loaders.
		final String createCashOut2Table = "CREATE TABLE cash_out (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, _user TEXT, _pin TEXT, _amount TEXT, _ttl INTEGER, _expires INTEGER, _fee TEXT, _new_balance TEXT, _complete INTEGER);";
		db.execSQL(createCashOut2Table);

		// Column names here are unprefixed, matching the keys in CashIn2.
		final String createCashIn2Table = "CREATE TABLE cash_in (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, user TEXT, pin TEXT, amount INTEGER, ttl INTEGER, expires INTEGER, new_balance TEXT, complete INTEGER);";
		db.execSQL(createCashIn2Table);

		final String createTransactionTable = "CREATE TABLE transaction_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, user TEXT, transaction_id TEXT);";
		db.execSQL(createTransactionTable);

		// The contacts key has no AUTOINCREMENT because Contact.save supplies the id itself.
		final String createContactTable = "CREATE TABLE " + "contacts" + " (" +
				ContactColumns._ID + " INTEGER PRIMARY KEY, " + // not auto-incremented; the id is set on insert
				ContactColumns.CREATED + " INTEGER, " +
				ContactColumns.AIRTIME_ORDER + " INTEGER, " +
				ContactColumns.DISPLAY_NAME_PRIMARY + " TEXT, " +
				ContactColumns.NUMBER + " TEXT, " +
				ContactColumns.PEER_ORDER + " INTEGER, " +
				ContactColumns.PHOTO_THUMBNAIL_URI + " TEXT, " +
				ContactColumns.VERSION + " INTEGER" +
				");";
		db.execSQL(createContactTable);

		// CONTACT_ID lists the contacts to keep; Contact.deleteOrphans deletes every contacts row
		// whose _id is missing here.
		final String createTempContactTable = "CREATE TABLE tempcontacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, CONTACT_ID INTEGER);";
		db.execSQL(createTempContactTable);

		// Stores coordinates as REAL and each day's opening and closing time as text, with one
		// pair of columns per weekday.
		final String createCashAgentTable = "CREATE TABLE cash_agents (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, LATITUDE REAL, LONGITUDE REAL, AGENT_NAME TEXT, STREET TEXT, CITY TEXT, COUNTRY_CODE TEXT, MOBILE TEXT, MONOPEN TEXT, MONCLOSE TEXT, TUEOPEN TEXT, TUECLOSE TEXT, WEDOPEN TEXT, WEDCLOSE TEXT, THUOPEN TEXT, THUCLOSE TEXT, FRIOPEN TEXT, FRICLOSE TEXT, SATOPEN TEXT, SATCLOSE TEXT, SUNOPEN TEXT, SUNCLOSE TEXT);";
		db.execSQL(createCashAgentTable);
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
