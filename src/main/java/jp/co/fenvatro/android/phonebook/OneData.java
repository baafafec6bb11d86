package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * コンタクトプロバイダの1行。 Subclasses describe their rows with static fields (MIME_TYPE,
 * PROJECTION, CONTENT_URI, CONTENT_URI_FOR_QUERY, CONTENT_URI_FOR_MODIFY), which the statics below
 * read by reflection.
 */
public abstract class OneData {
	/**
	 * State bits of flag. Bits from 0x8 up are the modified-field bits of the subclasses.
	 */
	protected static final int ONEDATAFLAG_REMOVED				 = (0x00000001);
	protected static final int ONEDATAFLAG_ADDED				 = (0x00000004);
	protected static final int ONEDATAFLAG_MODIFIED_FIELD_BASE	 = (0x00000008);

	/**
	 * Each class lists only its own columns; getProjection joins those of the whole class chain.
	 */
	protected static final String[] PROJECTION = new String[] {
		BaseColumns._ID
	};

	protected String id;
	protected int flag;
	/**
	 * Index of this row's insert operation in the batch being built, or -1.
	 */
	protected int insertIndex = -1;

	protected OneData() {
		this(null);
	}

	protected OneData(String id) {
		this.id = id;
		this.flag = 0;
	}

	public String getId() {
		return this.id;
	}

	/**
	 * The static field of that name declared by the class or its nearest superclass declaring it,
	 * or null when none does.
	 */
	public static Object getDefaultFieldValueForClass(Class c, String fieldName) {
		Field field = findField(c, fieldName);
		if(field == null || !Modifier.isStatic(field.getModifiers())) return null;
		return readField(field, null);
	}

	public static String getMimeTypeForQuery(Class c) {
		return (String)getDefaultFieldValueForClass(c, "MIME_TYPE");
	}

	public static Uri getContentUriForQuery(Class c) {
		return getContentUri(c, "CONTENT_URI_FOR_QUERY");
	}

	public static Uri getContentUriForModify(Class c) {
		return getContentUri(c, "CONTENT_URI_FOR_MODIFY");
	}

	/**
	 * The PROJECTION arrays from OneData down to the class, without null entries or repeats.
	 */
	public static String[] getProjection(Class c) {
		ArrayList<Class> chain = new ArrayList<Class>();
		for(; c != null; c = c.getSuperclass()) chain.add(0, c);
		LinkedHashSet<String> columns = new LinkedHashSet<String>();
		for(Class k : chain) {
			Field field = declaredField(k, "PROJECTION");
			String[] projection = (field == null) ? null : (String[])readField(field, null);
			if(projection == null) continue;
			for(String column : projection) {
				if(column != null) columns.add(column);
			}
		}
		return columns.toArray(new String[columns.size()]);
	}

	/**
	 * The given field, else CONTENT_URI, else the Data table.
	 */
	private static Uri getContentUri(Class c, String fieldName) {
		Uri uri = (Uri)getDefaultFieldValueForClass(c, fieldName);
		if(uri == null) uri = (Uri)getDefaultFieldValueForClass(c, "CONTENT_URI");
		return (uri != null) ? uri : ContactsContract.Data.CONTENT_URI;
	}

	private static Field findField(Class c, String fieldName) {
		for(; c != null; c = c.getSuperclass()) {
			Field field = declaredField(c, fieldName);
			if(field != null) return field;
		}
		return null;
	}

	private static Field declaredField(Class c, String fieldName) {
		try {
			Field field = c.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field;
		}
		catch(NoSuchFieldException ex) {
			return null;
		}
	}

	private static Object readField(Field field, Object owner) {
		try {
			return field.get(owner);
		}
		catch(IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Reads this row from the cursor's current position.
	 */
	protected void query(ContentResolver contentResolver, Cursor cursor) {
		this.queryFields(contentResolver, cursor);
		this.flag = 0;
	}

	protected void queryFields(ContentResolver contentResolver, Cursor cursor) {
		this.id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
	}

	/**
	 * Reads the first row that matches; no match leaves this object as it is.
	 */
	protected void load(ContentResolver contentResolver, String selection, String[] selectionArgs) {
		Class c = this.getClass();
		Cursor cursor = contentResolver.query(getContentUriForQuery(c), getProjection(c), selection, selectionArgs, null);
		if(cursor == null) return;
		try {
			if(cursor.moveToFirst()) this.query(contentResolver, cursor);
		}
		finally {
			cursor.close();
		}
	}

	protected void setWhatUpdate(int what) {
		this.flag |= what;
	}

	/**
	 * Records modified fields; only field bits (0x8 and up) are accepted.
	 */
	protected void checkWhatUpdateForModify(int what) {
		if((what & (ONEDATAFLAG_MODIFIED_FIELD_BASE - 1)) != 0) throw new IllegalArgumentException();
		this.flag |= what;
	}

	public boolean isRemoved() {
		return (this.flag & ONEDATAFLAG_REMOVED) != 0;
	}

	public void markAdded() {
		this.setWhatUpdate(ONEDATAFLAG_ADDED);
	}

	public void markRemoved() {
		this.setWhatUpdate(ONEDATAFLAG_REMOVED);
	}

	/**
	 * Adds this row's operations to the list. With a null list the row applies a batch of its own
	 * through the resolver and takes its new id from the results.
	 */
	protected void save(ContentResolver contentResolver, ArrayList<ContentProviderOperation> operations, String rawContactId) {
		if(operations != null) {
			this.store(operations, rawContactId);
			return;
		}
		operations = new ArrayList<ContentProviderOperation>();
		this.store(operations, rawContactId);
		try {
			this.setIdByContentProviderResult(contentResolver.applyBatch(ContactsContract.AUTHORITY, operations));
		}
		catch(RemoteException ex) {
			throw new RuntimeException(ex);
		}
		catch(OperationApplicationException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Removed rows are deleted, new ones inserted and the others updated with their modified
	 * fields.
	 */
	protected void store(ArrayList<ContentProviderOperation> operations, String rawContactId) {
		if(this.isRemoved()) {
			if(this.id != null) this.delete(operations);
		}
		else if(this.id == null || (this.flag & ONEDATAFLAG_ADDED) != 0) {
			this.insert(operations, rawContactId);
		}
		else {
			this.update(operations);
			this.storeSubData(operations);
		}
	}

	/**
	 * rawContactId is an id, or an Integer index of an earlier operation in the same batch whose
	 * result gives the id. Sub data refers back to this row's operation.
	 */
	protected void insert(ArrayList<ContentProviderOperation> operations, Object rawContactId) {
		if(this.isRemoved()) return;
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getContentUriForModify(this.getClass()));
		if(rawContactId instanceof Integer) {
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, (Integer)rawContactId);
		}
		else if(rawContactId != null) {
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		}
		// A row with nothing to write is not inserted.
		if(!this.insertFields(operations, builder)) return;
		this.insertIndex = operations.size();
		operations.add(builder.build());
		this.insertSubData(operations, this.insertIndex);
	}

	protected void update(ArrayList<ContentProviderOperation> operations) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getContentUriForModify(this.getClass()))
			.withSelection(BaseColumns._ID + "=?", new String[] { this.id });
		if(this.updateFields(operations, builder)) operations.add(builder.build());
	}

	protected void delete(ArrayList<ContentProviderOperation> operations) {
		this.setWhatUpdate(ONEDATAFLAG_REMOVED);
		this.deleteSubData(operations);
		if(this.id != null) {
			operations.add(ContentProviderOperation.newDelete(getContentUriForModify(this.getClass()))
				.withSelection(BaseColumns._ID + "=?", new String[] { this.id }).build());
		}
	}

	/**
	 * Marks the row removed without an operation, for rows the provider drops with their raw
	 * contact.
	 */
	protected void deleteLite() {
		this.setWhatUpdate(ONEDATAFLAG_REMOVED);
	}

	/**
	 * Writes the MIME type of data rows; returns whether there is data to insert.
	 */
	protected boolean insertFields(ArrayList<ContentProviderOperation> operations, ContentProviderOperation.Builder builder) {
		String mimeType = getMimeTypeForQuery(this.getClass());
		if(mimeType != null) builder.withValue(ContactsContract.Data.MIMETYPE, mimeType);
		return false;
	}

	/**
	 * Returns whether a modified field was written.
	 */
	protected boolean updateFields(ArrayList<ContentProviderOperation> operations, ContentProviderOperation.Builder builder) {
		return false;
	}

	/**
	 * After the batch: an inserted row takes its new id, a removed row loses its id, and every row
	 * is clean again.
	 */
	protected void setIdByContentProviderResult(ContentProviderResult[] results) {
		if(this.isRemoved()) {
			this.id = null;
		}
		else if(this.insertIndex >= 0 && this.insertIndex < results.length && results[this.insertIndex].uri != null) {
			this.id = results[this.insertIndex].uri.getLastPathSegment();
		}
		this.insertIndex = -1;
		this.flag = 0;
		this.setSubDataIdByContentProviderResult(results);
	}

	protected void insertSubData(ArrayList<ContentProviderOperation> operations, Object masterValue) {}

	protected void deleteSubData(ArrayList<ContentProviderOperation> operations) {}

	protected void storeSubData(ArrayList<ContentProviderOperation> operations) {}

	protected void setSubDataIdByContentProviderResult(ContentProviderResult[] results) {}

	protected StringBuffer toStringBuffer(StringBuffer sb) {
		sb.append(this.getClass().getSimpleName() + ":");
		this.toStringBufferOfField(sb, "id");
		this.toStringBufferOfField(sb, "flag");
		return sb;
	}

	protected void toStringBufferOfField(StringBuffer sb, String name) {
		Object value = readField(findField(this.getClass(), name), this);
		if(value instanceof byte[]) value = "byte[" + ((byte[])value).length + "]";
		sb.append(name + "=" + value + ",");
	}

	protected void toStringBufferOfDataHolder(StringBuffer sb, String name) {
		DataHolder<?> holder = (DataHolder<?>)readField(findField(this.getClass(), name), this);
		sb.append(name + "={");
		if(holder != null) holder.toStringBuffer(sb);
		sb.append("},");
	}
}
