/*
 * Holds one contact's membership in a group, kept as the group's row id in the Groups table, which
 * is the _id of a OneGroup row. queryFields reads that single column after the superclass's
 * fields, and toStringBuffer appends it after the superclass's text.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;

/**
 * 個人情報のうち、種別がグループへの所属であるもの
 */
public class OneGroupMembership extends OneData {

	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
		ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;

	/**
	 * Only the group row id column, the one queryFields reads.
	 */
	protected static final String[] PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
	};

	/**
	 * グループの行id（Groupsの_id）
	 */
	protected String groupRowId = null;

	public String getGroupRowId() { return groupRowId; }

	@Override
	protected void queryFields(final ContentResolver resolver, final Cursor cursor) {
		super.queryFields(resolver, cursor);

		// Kept as a string, not a number, as the cursor returns it.
		groupRowId = cursor.getString(cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID));
	}

	@Override
	protected StringBuffer toStringBuffer(StringBuffer builder) {
		super.toStringBuffer(builder);

		toStringBufferOfField(builder, "groupRowId");
		return builder;
	}
}
