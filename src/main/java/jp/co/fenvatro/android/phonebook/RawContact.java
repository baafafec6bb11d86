/*
 * Holds read-only raw contact fields read from a RawContacts cursor: account name, account type
 * and version. The inherited query path calls queryFields, which reads the columns listed in
 * PROJECTION. Because the base class is read-only, writing operations are rejected.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

class RawContact extends ReadOnlyOneData {
	protected static final String[] PROJECTION = new String[] {
		RawContacts.ACCOUNT_NAME,
		RawContacts.ACCOUNT_TYPE,
		RawContacts.VERSION
	};
	protected static final Uri CONTENT_URI = RawContacts.CONTENT_URI;

	protected String accountName;
	protected String accountType;
	protected int version;

	RawContact() {
		this.accountName = null;
		this.accountType = null;
		// Stays -1 until a row has been read, which tells an unloaded object apart from a loaded
		// one.
		this.version = -1;
	}

	public String getAccountName() {
		return this.accountName;
	}

	public String getAccountType() {
		return this.accountType;
	}

	public int getVersion() {
		return this.version;
	}

	/**
	 * Each column must be present in the cursor; PROJECTION lists all three.
	 */
	@Override
	protected void queryFields(ContentResolver contentResolver, Cursor c) {
		super.queryFields(contentResolver, c);
		this.accountName = c.getString(c.getColumnIndex(RawContacts.ACCOUNT_NAME));
		this.accountType = c.getString(c.getColumnIndex(RawContacts.ACCOUNT_TYPE));
		this.version = c.getInt(c.getColumnIndex(RawContacts.VERSION));
	}

	@Override
	protected StringBuffer toStringBuffer(StringBuffer sb) {
		super.toStringBuffer(sb);
		super.toStringBufferOfField(sb, "accountName");
		super.toStringBufferOfField(sb, "accountType");
		super.toStringBufferOfField(sb, "version");
		return sb;
	}
}
