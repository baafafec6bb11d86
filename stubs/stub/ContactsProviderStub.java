/*
 * Stand-in for the Android contacts provider (authority com.android.contacts), a host program that
 * Robolectric lacks. Written from what the app's phonebook code asks of it, not from the platform's
 * provider: an in-memory SQLite database serving raw_contacts, data, contacts (one per raw contact,
 * with lookup and display_name), contacts/lookup/<key>[/<id>], groups, settings and profile/data. Query,
 * insert, update and delete go to SQLite with the caller's arguments; applyBatch is
 * ContentProvider's own. Used by the tests and the start command only.
 */
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProviderStub extends ContentProvider {
	private static final String[] TABLES = { "raw_contacts", "data", "contacts", "contacts", "groups", "settings", "profile_data" };
	private static final int CONTACTS_LOOKUP = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		final String[] paths = { "raw_contacts", "data", "contacts", "contacts/lookup/*", "groups", "settings", "profile/data" };
		for (int i = 0; i < paths.length; i++) {
			MATCHER.addURI(ContactsContract.AUTHORITY, paths[i], i);
		}
		// a contact picker's answer: contacts/lookup/<key>/<id>
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		final StringBuilder dataColumns = new StringBuilder("_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
		for (int i = 1; i <= 15; i++) {
			dataColumns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		}
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, version INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, custom_ringtone TEXT)");
		db.execSQL("CREATE TABLE data (" + dataColumns + ")");
		db.execSQL("CREATE TABLE profile_data (" + dataColumns + ")");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, system_id TEXT, account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, should_sync INTEGER DEFAULT 1)");
		// Each raw contact is its own contact; a data row takes the contact of its raw contact, and
		// goes with it.
		db.execSQL("CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts BEGIN UPDATE raw_contacts SET contact_id=NEW._id WHERE _id=NEW._id; END");
		db.execSQL("CREATE TRIGGER raw_contact_removed AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id=OLD._id; END");
		db.execSQL("CREATE TRIGGER data_added AFTER INSERT ON data BEGIN UPDATE data SET contact_id=(SELECT contact_id FROM raw_contacts WHERE _id=NEW.raw_contact_id) WHERE _id=NEW._id; END");
		db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, 'r' || r._id AS lookup, r.custom_ringtone AS custom_ringtone,"
			+ " (SELECT d.data1 FROM data d WHERE d.raw_contact_id=r._id AND d.mimetype='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
			+ " FROM raw_contacts r WHERE r.deleted=0");
		return true;
	}

	private static int match(final Uri uri) {
		final int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException(uri.toString());
		}
		return match;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, String selection, String[] selectionArgs, final String sortOrder) {
		final int match = match(uri);
		if (match == CONTACTS_LOOKUP) {
			selection = "lookup=?" + (selection == null ? "" : " AND (" + selection + ")");
			final int count = selectionArgs == null ? 0 : selectionArgs.length;
			final String[] args = new String[count + 1];
			args[0] = uri.getPathSegments().get(2);
			for (int i = 0; i < count; i++) {
				args[i + 1] = selectionArgs[i];
			}
			selectionArgs = args;
		}
		return db.query(TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(TABLES[match(uri)], null, values));
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		return db.update(TABLES[match(uri)], values, selection, selectionArgs);
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return db.delete(TABLES[match(uri)], selection, selectionArgs);
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}
}
