/*
 * Reads one account entry from ContactsContract.Settings: the account name, the account type and
 * whether it should sync.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * 連絡先アカウントの情報
 */
public class OneSetting extends ReadOnlyOneData {

    protected static final String[] PROJECTION = new String[] {
        ContactsContract.Settings.ACCOUNT_NAME,
        ContactsContract.Settings.ACCOUNT_TYPE,
        ContactsContract.Settings.SHOULD_SYNC,
        null,
    };
    /**
     * Points at the Settings table rather than a contact data table.
     */
    protected static final Uri CONTENT_URI = ContactsContract.Settings.CONTENT_URI;

	protected String accountName = null;
	protected String accountType = null;
	/**
	 * These defaults stay in place until queryFields runs.
	 */
	protected boolean shouldSync = false;
	
	public String getAccountName() { return accountName; }
	public String getAccountType() { return accountType; }
	public boolean getShouldSync() { return shouldSync; }

	/**
	 * データを読み込んで情報を作成
	 */
	@Override
	protected void queryFields(final ContentResolver resolver, final Cursor cursor) {
		// Reads these three columns by name from the current row.
		this.accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.Settings.ACCOUNT_NAME));
		this.accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.Settings.ACCOUNT_TYPE));
		// SHOULD_SYNC is read as an int, and any nonzero value means true: 1 gives true and 0
		// gives false.
		this.shouldSync = cursor.getInt(cursor.getColumnIndex(ContactsContract.Settings.SHOULD_SYNC)) != 0;
	}
	
	@Override
	protected StringBuffer toStringBuffer(StringBuffer builder) {
		super.toStringBuffer(builder);

		toStringBufferOfField(builder, "accountName");
		toStringBufferOfField(builder, "accountType");
		toStringBufferOfField(builder, "shouldSync");
		return builder;
	}
}
