/*
 * Holds one row of the Groups table: its title, system id, account name and account type.
 * queryFields lets the superclass fill its own fields from the cursor's current row first, then
 * reads the four group columns from that same row by name. toStringBuffer follows the same order,
 * appending the superclass's text before the four fields. PROJECTION lists the same four columns
 * that queryFields reads.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Groups;

/**
 * グループ（Groupsテーブルの1行）
 */
public class OneGroup extends OneData {

	/**
	 * Every column read in queryFields has to be in the cursor, since getColumnIndex gives -1 for
	 * a column it lacks.
	 */
	protected static final String[] PROJECTION = new String[] {
		Groups.TITLE,
		Groups.SYSTEM_ID,
		Groups.ACCOUNT_NAME,
		Groups.ACCOUNT_TYPE,
	};

	protected static final Uri CONTENT_URI = Groups.CONTENT_URI;

	/**
	 * These four stay null until queryFields fills them from a cursor row.
	 */
	protected String title = null;
	protected String systemId = null;
	protected String accountName = null;
	protected String accountType = null;

	public String getTitle() { return title; }

	public String getSystemId() { return systemId; }

	public String getAccountType() { return accountType; }

	public void setAccountType(String accountType) { this.accountType = accountType; }

	public String getAccountName() { return accountName; }

	public void setAccountName(String accountName) { this.accountName = accountName; }

	@Override
	protected void queryFields(final ContentResolver resolver, final Cursor cursor) {
		// The superclass fields come first, so both parts come from the same cursor position.
		super.queryFields(resolver, cursor);

		title = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
		systemId = cursor.getString(cursor.getColumnIndex(Groups.SYSTEM_ID));
		accountName = cursor.getString(cursor.getColumnIndex(Groups.ACCOUNT_NAME));
		accountType = cursor.getString(cursor.getColumnIndex(Groups.ACCOUNT_TYPE));
	}

	@Override
	protected StringBuffer toStringBuffer(StringBuffer builder) {
		super.toStringBuffer(builder);

		// Each field is passed by name as a string, after whatever the superclass appended.
		toStringBufferOfField(builder, "title");
		toStringBufferOfField(builder, "systemId");
		toStringBufferOfField(builder, "accountName");
		toStringBufferOfField(builder, "accountType");
		return builder;
	}
}
