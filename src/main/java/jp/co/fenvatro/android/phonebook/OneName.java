/*
 * Holds one structured-name row of a contact as nine strings mapped to the StructuredName columns
 * of ContactsContract. queryFields fills every field from a cursor after the superclass has read
 * its own columns. insertFields puts each non-null field into an insert builder, while
 * updateFields puts in only the fields whose bit is set in flag. Each setter passes its field's
 * bit to checkWhatUpdateForModify before storing the value, and updateFields tests those same
 * bits. Both build methods return true when the superclass or any field added a value.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;

/**
 * 個人情報のうち、種別が「人の名前」であるもの
 */
public class OneName extends OneData implements OnlyOneData {

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(displayName)
	 */
	protected static final int MODIFIED_FIELD_DISPLAYNAME = 0x0008;
	
	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(givenName)
	 */
	protected static final int MODIFIED_FIELD_GIVENNAME = 0x0010;
	
	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(middleName)
	 */
	protected static final int MODIFIED_FIELD_MIDDLENAME = 0x0020;
	
	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(familyName)
	 */
	protected static final int MODIFIED_FIELD_FAMILYNAME = 0x0040;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(phoneticGivenName)
	 */
	protected static final int MODIFIED_FIELD_PHONETICGIVENNAME = 0x0080;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(phoneticMiddleName)
	 */
	protected static final int MODIFIED_FIELD_PHONETICMIDDLENAME = 0x0100;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(phoneticFamilyName)
	 */
	protected static final int MODIFIED_FIELD_PHONETICFAMILYNAME = 0x0200;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(suffix)
	 */
	protected static final int MODIFIED_FIELD_SUFFIX = 0x0400;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(prefix)
	 */
	protected static final int MODIFIED_FIELD_PREFIX = 0x0800;

	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
		ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;	
	
	/**
	 * 個人情報を読み出すためのカラム名配列
	 */
	protected static final String[] PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
		ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
		ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
		ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
		ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
		ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
		ContactsContract.CommonDataKinds.StructuredName.PREFIX,
		ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
	};

	/**
	 * フルネーム
	 */
	protected String displayName = null;

	/**
	 * 名
	 */
	protected String givenName = null;
	
	/**
	 * 中間名
	 */
	protected String middleName = null;
	
	/**
	 * 姓
	 */
	protected String familyName = null;
	
	/**
	 * 名の読み仮名
	 */
	protected String phoneticGivenName = null;

	/**
	 * 中間名の読み仮名
	 */
	protected String phoneticMiddleName = null;

	/**
	 * 姓の読み仮名
	 */
	protected String phoneticFamilyName = null;

	/**
	 * 敬称
	 */
	protected String prefix = null;

	/**
	 * 敬称
	 */
	protected String suffix = null;

	/**
	 * Adds a withValue for each name part that is not null, so absent parts are left out of the
	 * insert rather than written as null. The result is the superclass's answer combined with
	 * whether any part was added; for example, only familyName set gives true even if super
	 * returned false.
	 */
	@Override
	protected boolean insertFields(ArrayList<ContentProviderOperation> operations, 
			Builder builder) {
		// The superclass puts its own values into the same builder first, and its result seeds
		// ischanged so that a true from it is never lost.
		boolean ischanged = super.insertFields(operations, builder);
		if (null != displayName) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
			ischanged = true;
		}
		if (null != givenName) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
			ischanged = true;
		}
		if (null != middleName) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
			ischanged = true;
		}
		if (null != familyName) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
			ischanged = true;
		}
		if (null != phoneticGivenName) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName);
			ischanged = true;
		}
		if (null != phoneticMiddleName) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);
			ischanged = true;
		}
		if (null != phoneticFamilyName) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName);
			ischanged = true;
		}
		if (null != prefix) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
			ischanged = true;
		}
		if (null != suffix) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
			ischanged = true;
		}
		// False only when the superclass added nothing and all nine parts are null.
		return ischanged;
	}

	/**
	 * Loads all nine parts from the current cursor row, looking each column up by name so the
	 * cursor's column order does not matter. The cursor must be on a row and must hold every
	 * StructuredName column named here, since getColumnIndex gives -1 for a missing name. SQL NULL
	 * values come back as null fields.
	 */
	@Override
	protected void queryFields(final ContentResolver resolver, final Cursor cursor) {
		// Superclass columns are read first, from the same row.
		super.queryFields(resolver, cursor);
		
		displayName = cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME));
		givenName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
		middleName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME));
		familyName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
		phoneticGivenName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
		phoneticMiddleName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
		phoneticFamilyName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
		prefix = cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX));
		suffix = cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX));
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
		// Unlike insertFields, this tests the modification bits rather than null. A part set to
		// null is therefore sent as null and clears its column: after setGivenName(null), the
		// 0x0010 test passes and GIVEN_NAME is written as null. A part that was never set is left
		// untouched.
		boolean ischanged = super.updateFields(operations, builder);
		
		// Each test masks one distinct bit, so several can pass in one call. If both 0x0010 and
		// 0x0040 are set (0x0050 together), only GIVEN_NAME and FAMILY_NAME are added among this
		// class's columns. The lowest bit this class uses is 0x0008.
		if ((flag & MODIFIED_FIELD_DISPLAYNAME) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_GIVENNAME) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_MIDDLENAME) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_FAMILYNAME) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_PHONETICGIVENNAME) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_PHONETICMIDDLENAME) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_PHONETICFAMILYNAME) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_PREFIX) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_SUFFIX) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
			ischanged = true;
		}
		return ischanged;
	}

	/**
	 * The getters return the stored values as they are: null when a part was absent from the row
	 * or never set.
	 */
	public String getDisplayName() {
		return displayName;
	}
	public String getGivenName() {
		return givenName;
	}
	public String getMiddleName() {
		return middleName;
	}
	public String getFamilyName() {
		return familyName;
	}
	public String getPhoneticGivenName() {
		return phoneticGivenName;
	}
	public String getPhoneticMiddleName() {
		return phoneticMiddleName;
	}
	public String getPhoneticFamilyName() {
		return phoneticFamilyName;
	}
	public String getPrefix() {
		return prefix;
	}
	public String getSuffix() {
		return suffix;
	}
	
	/**
	 * Each setter hands its own bit to checkWhatUpdateForModify before assigning, and that bit is
	 * what updateFields tests to decide which columns to send. A new field therefore needs its own
	 * unused bit here and a matching test in updateFields.
	 */
	public void setDisplayName(String displayName) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_DISPLAYNAME);
		this.displayName = displayName;
	}
	public void setGivenName(String givenName) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_GIVENNAME);
		this.givenName = givenName;
	}
	public void setMiddleName(String middleName) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_MIDDLENAME);
		this.middleName = middleName;
	}
	public void setFamilyName(String familyName) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_FAMILYNAME);
		this.familyName = familyName;
	}
	public void setPhoneticGivenName(String phoneticGivenName) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_PHONETICGIVENNAME);
		this.phoneticGivenName = phoneticGivenName;
	}
	public void setPhoneticMiddleName(String phoneticMiddleName) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_PHONETICMIDDLENAME);
		this.phoneticMiddleName = phoneticMiddleName;
	}
	public void setPhoneticFamilyName(String phoneticFamilyName) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_PHONETICFAMILYNAME);
		this.phoneticFamilyName = phoneticFamilyName;
	}
	public void setPrefix(String prefix) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_PREFIX);
		this.prefix = prefix;
	}
	public void setSuffix(String suffix) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_SUFFIX);
		this.suffix = suffix;
	}

	/**
	 * Appends the superclass's text first, then one entry per name part in the order listed. The
	 * strings match this class's field names.
	 */
	@Override
	protected StringBuffer toStringBuffer(StringBuffer builder) {
		super.toStringBuffer(builder);

		toStringBufferOfField(builder, "displayName");
		toStringBufferOfField(builder, "givenName");
		toStringBufferOfField(builder, "middleName");
		toStringBufferOfField(builder, "familyName");
		toStringBufferOfField(builder, "phoneticGivenName");
		toStringBufferOfField(builder, "phoneticMiddleName");
		toStringBufferOfField(builder, "phoneticFamilyName");
		toStringBufferOfField(builder, "prefix");
		toStringBufferOfField(builder, "suffix");
		// Returns the same buffer it was given, so the caller can keep appending to it.
		return builder;
	}
}
