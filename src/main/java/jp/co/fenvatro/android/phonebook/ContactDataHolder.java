package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;

/**
 * Base for holders that select Data rows by MIME type plus a raw contact id, a contact id, or
 * both.
 */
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
		// At least one id must be set before building the selection.
		if((this.contactRawId == null) && (this.contactId == null)) throw new NullPointerException();
		String selection = Data.MIMETYPE + "=?";
		// Clause order must match getSelectionArgs: MIME type, raw contact id, contact id.
		if(this.contactRawId != null) selection = selection + " AND " + Data.RAW_CONTACT_ID + "=?";
		if(this.contactId != null) selection = selection + " AND " + Data.CONTACT_ID + "=?";
		return selection;
	}

	@Override
	protected String[] getSelectionArgs() {
		if((this.contactRawId != null) && (this.contactId != null)) {
			// With both ids set, this gives {mime, rawId, contactId} for "mimetype=? AND
			// raw_contact_id=? AND contact_id=?".
			String[] selectionArgs = { OneData.getMimeTypeForQuery(super.dataClass), this.contactRawId, this.contactId };
			return selectionArgs;
		}
		else if(this.contactRawId != null) {
			String[] selectionArgs = { OneData.getMimeTypeForQuery(super.dataClass), this.contactRawId };
			return selectionArgs;
		}
		else if(this.contactId != null) {
			String[] selectionArgs = { OneData.getMimeTypeForQuery(super.dataClass), this.contactId };
			return selectionArgs;
		}
		// With no id, only the MIME type is returned, although getSelection throws in that state.
		String[] selectionArgs = { OneData.getMimeTypeForQuery(super.dataClass) };
		return(selectionArgs);
	}

	protected void loadFromCursor(ContentResolver contentResolver, Cursor c) throws InterruptedException {
		// Cleared first, so a null cursor or MIME type leaves the holder empty.
		this.clear();
		if(c == null) return;

		String mimeTypeForQuery = OneData.getMimeTypeForQuery(super.dataClass);
		if(mimeTypeForQuery == null) return;

		boolean moveToFirst = c.moveToFirst();
		while(moveToFirst == true) {
			// isInterrupted() leaves the interrupt flag set for the caller.
			if(Thread.currentThread().isInterrupted() == true) throw new InterruptedException();
			if(mimeTypeForQuery.equals(c.getString(c.getColumnIndex(Data.MIMETYPE))) == true) {
				try {
					T oneData = super.dataClass.newInstance();
					oneData.query(contentResolver, c);
					((ArrayList<T>)super.data).add(oneData);
				}
				catch(IllegalAccessException ex) {
					// Closed only on these failure paths; otherwise the cursor stays open for the
					// caller.
					c.close();
					throw new RuntimeException(ex);
				}
				catch(InstantiationException ex) {
					c.close();
					throw new RuntimeException(ex);
				}
			}
			moveToFirst = c.moveToNext();
		}
	}

	protected void setContactId(String contactId) {
		this.contactId = contactId;
	}

	protected void setContactRawId(String contactRawId) {
		this.contactRawId = contactRawId;
	}

}
