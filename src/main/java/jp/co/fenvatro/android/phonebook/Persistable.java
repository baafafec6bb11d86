package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;

/**
 * Contract for loading, saving and marking objects as added or removed.
 */
abstract interface Persistable {
	public abstract void load(ContentResolver contentResolver);
	public abstract void markAdded();
	public abstract void markRemoved();
	public abstract void save(ContentResolver contentResolver);
}
