/*
 * Reads the device owner's profile data rows into sub-data holders through a single cursor, which
 * it rewinds once for each holder. The profile URI is found by reflection; load throws when the
 * platform lacks it. Insert, update, field queries and save all throw, so the object can only be
 * read. valid reports whether at least one profile row matched a holder's MIME type.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class UserProfile extends OneContactBase {
	/**
	 * Left null because load builds its URI from the reflected profile URI.
	 */
	protected static final Uri CONTENT_URI = null;
	protected static final String[] PROJECTION = null;

	protected boolean valid;

	public UserProfile() {
		this.valid = false;
	}

	@Override
	protected boolean insertFields(ArrayList<ContentProviderOperation> operations, ContentProviderOperation.Builder builder) {
		throw new UnsupportedOperationException();
	}

	public boolean isValid() {
		return this.valid;
	}

	@Override
	public void load(ContentResolver contentResolver) {
		this.load(contentResolver, null, null);
	}

	@Override
	protected void load(ContentResolver contentResolver, String selection, String[] args) {
		// Reset first, so a load that finds no matching row leaves the profile invalid.
		this.valid = false;

		// The profile URI is looked up by reflection; it stays null where the class or field is missing
		Uri contentUri = null;
		try {
			Class<?> cls = Class.forName("android.provider.ContactsContract$Profile");
			Field f = cls.getField("CONTENT_URI");
			contentUri = (Uri)f.get(null);
		}
		catch(ClassNotFoundException ex) {}
		catch(NoSuchFieldException ex) {}
		catch(IllegalAccessException ex) {}
		if(contentUri == null) throw new UnsupportedOperationException();

		Cursor c = contentResolver.query(Uri.withAppendedPath(contentUri, "data"), null, null, null, null);
		if(c != null) {
			try {
				for(ContactDataHolder h : this.getSubDataHolders()) {
					// Walks to the cursor's end, checking for interruption on each row;
					// moveToFirst below rewinds it.
					while(c.moveToNext()) {
						// Thread.interrupted clears the flag. The exception is wrapped because
						// load declares no checked exceptions.
						if(Thread.interrupted()) throw new RuntimeException(new InterruptedException());
					}
					h.clear();
					// An empty contact id makes getSelectionArgs return the MIME type as its first
					// element, which is read next.
					h.setContactId("");
					String[] selectionArgs = h.getSelectionArgs();
					String mimeType = selectionArgs[0];
					if(c.moveToFirst()) {
						do {
							if(Thread.interrupted()) throw new RuntimeException(new InterruptedException());
							if(mimeType.equals(c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
								try {
									OneData d = (OneData)h.dataClass.newInstance();
									d.query(contentResolver, c);
									this.addSubData(d);
									// Set once any row matches a holder's MIME type.
									this.valid = true;
								}
								catch(IllegalAccessException ex) {}
								catch(InstantiationException ex) {}
							}
						} while(c.moveToNext());
					}
				}
			}
			finally {
				// Closes the cursor on every path out of the loop, including interruption.
				c.close();
			}
		}
	}

	@Override
	protected void queryFields(ContentResolver contentResolver, Cursor c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void save(ContentResolver contentResolver) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean updateFields(ArrayList<ContentProviderOperation> operations, ContentProviderOperation.Builder builder) {
		throw new UnsupportedOperationException();
	}

}
