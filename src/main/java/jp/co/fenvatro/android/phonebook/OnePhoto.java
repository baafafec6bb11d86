/*
 * Holds one photo row of a contact as raw bytes in the Photo.PHOTO column. queryFields reads the
 * blob from a cursor, and insertFields adds it when it is not null. updateFields adds it when the
 * MODIFIED_FIELD_PHOTO bit is set in flag; setPhoto passes that bit to checkWhatUpdateForModify.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import java.util.ArrayList;

/**
 * 連絡先のうち、種別が画像であるもの
 */
public class OnePhoto extends OneData implements OnlyOneData {

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）
	 */
	protected static final int MODIFIED_FIELD_PHOTO = 0x0008;
	
	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
		ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
	
	/**
	 * Lists only the PHOTO column, which is read as a blob rather than a string.
	 */
	protected static final String[] PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Photo.PHOTO
	};
	
	/**
	 * 写真
	 */
	protected byte[] photo = null;
	
	/**
	 * 写真を取得
	 */
	public byte[] getPhoto() { return photo; }
	
	@Override
	protected boolean insertFields(ArrayList<ContentProviderOperation> operations, 
			Builder builder) {
		boolean ischanged = super.insertFields(operations, builder);
		if (null != photo) {
			builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
			ischanged = true;
		}
		return ischanged;
	}

	@Override
	protected void queryFields(final ContentResolver resolver, final Cursor cursor) {
		super.queryFields(resolver, cursor);
		
		// A SQL NULL gives a null photo, which insertFields then leaves out.
		photo = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
	}
	
	/**
	 * 変更されたフィールドを更新操作に設定する
	 * 
	 * @param builder
	 *            更新操作のビルダー
	 */
	@Override
	protected boolean updateFields(final ArrayList<ContentProviderOperation> operations,
			final ContentProviderOperation.Builder builder) {
		boolean ischanged = super.updateFields(operations, builder);
		
		// Tests the bit rather than null, so setPhoto(null) sends null and clears the stored
		// image.
		if ((flag & MODIFIED_FIELD_PHOTO) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
			ischanged = true;
		}
		return ischanged;
	}
	
	/**
	 * 写真を変更
	 */
	public void setPhoto(byte[] photo) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_PHOTO);
		// The array reference is stored as given, and getPhoto returns that same reference.
		this.photo = photo;
	}
	
	@Override
	protected StringBuffer toStringBuffer(StringBuffer builder) {
		super.toStringBuffer(builder);

		toStringBufferOfField(builder, "photo");
		return builder;
	}

	
}
