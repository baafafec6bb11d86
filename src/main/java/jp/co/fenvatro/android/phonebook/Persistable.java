/*
 * Declares loading, saving and added or removed marking against a ContentResolver.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;

interface Persistable {
	void load(ContentResolver contentResolver);
	void markAdded();
	void markRemoved();
	void save(ContentResolver contentResolver);
}
