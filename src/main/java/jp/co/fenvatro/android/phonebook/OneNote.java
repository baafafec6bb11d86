/*
 * Holds one note row of a contact as a single string mapped to the Note.NOTE column. queryFields
 * reads it from a cursor, and insertFields sends it only when it is not null. updateFields sends
 * it only when the MODIFIED_FIELD_NOTE bit is set in flag; setNote passes that bit to
 * checkWhatUpdateForModify before storing the value.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;

import java.util.ArrayList;

/**
 * 連絡先のうち、種別がノートであるもの
 */
public class OneNote extends OneData implements OnlyOneData {

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）
	 */
	protected static final int MODIFIED_FIELD_NOTE = 0x0008;
	
	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
		ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;	
	
	/**
	 * 個人情報を読み出すためのカラム名配列
	 */
	protected static final String[] PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Note.NOTE,
	};

	/**
	 * ノート
	 */
	protected String note = null;
	
	/**
	 * ノートを取得
	 */
	public String getNote() { return note; }
	
	@Override
	protected boolean insertFields(ArrayList<ContentProviderOperation> operations,
			Builder builder) {
		// Seeded from the superclass, so values it added still make the result true.
		boolean ischanged = super.insertFields(operations, builder);
		if (null != note) {
			builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note);
			ischanged = true;
		}
		return ischanged;
	}
	
	@Override
	protected void queryFields(final ContentResolver resolver, final Cursor cursor) {
		super.queryFields(resolver, cursor);
		
		// The cursor must contain the NOTE column, and a SQL NULL there gives a null note.
		note = cursor.getString(cursor.getColumnIndex(Note.NOTE));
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
		
		// Because this tests the bit and not null, setNote(null) sends a null note and clears the
		// column, whereas insertFields would skip it.
		if ((flag & MODIFIED_FIELD_NOTE) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note);
			ischanged = true;
		}
		return ischanged;
	}
	
	/**
	 * ノートを変更
	 */
	public void setNote(String note) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_NOTE);
		this.note = note;
	}
	
	@Override
	protected StringBuffer toStringBuffer(StringBuffer builder) {
		super.toStringBuffer(builder);

		toStringBufferOfField(builder, "note");
		return builder;
	}
	
}
