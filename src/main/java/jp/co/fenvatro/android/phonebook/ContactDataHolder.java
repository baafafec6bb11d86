/*
 * Loads one kind of contact data row into the inherited list, picking rows by MIME type plus a raw
 * contact id, a contact id, or both. Callers set at least one id through the setters before the
 * query is built. getSelection and getSelectionArgs must list their placeholders in the same
 * order: MIME type, then raw id, then contact id. loadFromCursor clears the list, then creates the
 * data class for each matching row and lets it read that row.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.Data;

abstract class ContactDataHolder<T extends OneData> extends DataHolder<T> {
	protected String contactId;
	protected String contactRawId;

	ContactDataHolder(Class<T> clazz) {
		super(clazz);
		this.contactId = null;
		this.contactRawId = null;
	}

	@Override
	protected String getSelection() {
		// Throws when neither id is set, because the selection needs at least one id.
		if((this.contactRawId == null) && (this.contactId == null)) throw new NullPointerException();
		String selection = Data.MIMETYPE + "=?";
		// Example: with both ids set, the selection is MIMETYPE=? AND RAW_CONTACT_ID=? AND
		// CONTACT_ID=?, which matches the three-element array built below.
		if(this.contactRawId != null) selection = selection + " AND " + Data.RAW_CONTACT_ID + "=?";
		if(this.contactId != null) selection = selection + " AND " + Data.CONTACT_ID + "=?";
		return selection;
	}

	@Override
	protected String[] getSelectionArgs() {
		if((this.contactRawId != null) && (this.contactId != null)) {
			return new String[] { OneData.getMimeTypeForQuery(super.dataClass), this.contactRawId, this.contactId };
		}
		else if(this.contactRawId != null) {
			return new String[] { OneData.getMimeTypeForQuery(super.dataClass), this.contactRawId };
		}
		else if(this.contactId != null) {
			return new String[] { OneData.getMimeTypeForQuery(super.dataClass), this.contactId };
		}
		return new String[] { OneData.getMimeTypeForQuery(super.dataClass) };
	}

	/**
	 * Clears the list first, so a null cursor or an unknown MIME type leaves the holder empty. On
	 * normal completion the cursor is not closed here.
	 */
	protected void loadFromCursor(ContentResolver contentResolver, Cursor c) throws InterruptedException {
		this.clear();
		if(c == null) return;

		String mimeTypeForQuery = OneData.getMimeTypeForQuery(super.dataClass);
		if(mimeTypeForQuery == null) return;

		boolean hasRow = c.moveToFirst();
		while(hasRow) {
			// Checked on each row, so interruption stops the loop partway through a cursor.
			if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
			// Rows of other MIME types in the same cursor are skipped.
			if(mimeTypeForQuery.equals(c.getString(c.getColumnIndex(Data.MIMETYPE)))) {
				try {
					T oneData = super.dataClass.newInstance();
					oneData.query(contentResolver, c);
					super.data.add(oneData);
				}
				catch(IllegalAccessException ex) {
					// Closes the cursor before rethrowing a reflection failure unchecked.
					c.close();
					throw new RuntimeException(ex);
				}
				catch(InstantiationException ex) {
					c.close();
					throw new RuntimeException(ex);
				}
			}
			hasRow = c.moveToNext();
		}
	}

	protected void setContactId(String contactId) {
		this.contactId = contactId;
	}

	protected void setContactRawId(String contactRawId) {
		this.contactRawId = contactRawId;
	}

}
