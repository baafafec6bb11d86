/*
 * Makes a data row read-only. Delete, insert, store and update throw
 * UnsupportedOperationException. Save does nothing, so saving a parent object that contains these
 * rows skips them.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

abstract class ReadOnlyOneData extends OneData {
	@Override
	protected final void delete(ArrayList<ContentProviderOperation> operations) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void insert(ArrayList<ContentProviderOperation> operations, Object rawContactId) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void save(ContentResolver contentResolver, ArrayList<ContentProviderOperation> operations, String rawContactId ) {}

	@Override
	protected final void store(ArrayList<ContentProviderOperation> operations, String rawContactId) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void update(ArrayList<ContentProviderOperation> operations) {
		throw new UnsupportedOperationException();
	}

}
