/*
 * Selects a contact's raw contacts, excluding deleted ones, by contact id alone, replacing the
 * MIME-type selection of the base holder.
 */
package jp.co.fenvatro.android.phonebook;

import android.provider.ContactsContract.RawContacts;

class RawContactHolder extends ContactDataHolder<RawContact> {
	protected static final String SELECTION = RawContacts.DELETED + "=0 AND " + RawContacts.CONTACT_ID + "=?";

	RawContactHolder() {
		super(RawContact.class);
	}

	@Override
	protected String getSelection() {
		return RawContactHolder.SELECTION;
	}

	@Override
	protected String[] getSelectionArgs() {
		// Only the contact id is used; a raw id set on this holder is ignored.
		return new String[] { super.contactId };
	}
}
