/*
 * Adds a value in DATA1 and a label encoded from the type in DATA2 and the custom text in DATA3 to
 * a contact data row. Reading a row fills the value and label. Inserting writes only the non-empty
 * ones. Updating writes only the fields whose modified bits are set in the inherited flag. The
 * label round-trips as text: a plain number is a type, and anything else becomes a custom type
 * with its text in DATA3.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

abstract class OneDataWithValue extends OneData {
	/**
	 * Null here, so no name prefix is printed. Subclasses declare their own DATA_NAME, which
	 * toStringBuffer looks up by the runtime class.
	 */
	protected static final String DATA_NAME = null;
	protected static final String[] PROJECTION = new String[] {
		ContactsContract.Data.DATA1,
		ContactsContract.Data.DATA2,
		ContactsContract.Data.DATA3
	};

	/**
	 * Bits in the inherited flag marking changed fields. Subclasses with a type start their own
	 * bits at 0x20, above these two.
	 */
	protected static final int MODIFIED_FIELD_DATA				 = (0x00000008);
	protected static final int MODIFIED_FIELD_LABEL				 = (0x00000010);
	protected static final int ONEDATAFLAG_MODIFIED_FIELD_BASE_FOR_TYPEDDATA
		= (0x00000020);

	protected String data;
	protected String label;

	OneDataWithValue() {
		this.data = null;
		this.label = null;
	}

	public String getData() {
		return this.data;
	}

	public String getLabel() {
		return this.label;
	}

	@Override
	protected void checkWhatUpdateForModify(int what) {
		// Passing the data or label bit to this override throws. setData and setLabel call the
		// superclass check directly instead.
		if((what & (MODIFIED_FIELD_DATA | MODIFIED_FIELD_LABEL)) != 0) throw new IllegalArgumentException();
		super.checkWhatUpdateForModify(what);
	}

	@Override
	protected boolean insertFields(ArrayList<ContentProviderOperation> operations, ContentProviderOperation.Builder builder) {
		boolean hasData = super.insertFields(operations, builder);

		// A null or empty value is left out of the insert and does not count as data.
		if(this.data != null) {
			if(this.data.length() > 0) {
				builder.withValue(ContactsContract.Data.DATA1, this.data);
				hasData = true;
			}
		}

		if(this.label != null) {
			if(this.label.length() > 0) {
				this.setTypeFromLabel(builder);
			}
		}

		return hasData;
	}

	/**
	 * Reads DATA1 as the value, then builds the label from DATA2 and DATA3.
	 */
	@Override
	protected void queryFields(ContentResolver contentResolver, Cursor c) {
		super.queryFields(contentResolver, c);
		this.data = c.getString(c.getColumnIndex(ContactsContract.Data.DATA1));
		this.setLabelFromType(c);
	}

	public void setData(String data) {
		super.checkWhatUpdateForModify(OneDataWithValue.MODIFIED_FIELD_DATA);
		this.data = data;
	}

	public void setLabel(String label) {
		super.checkWhatUpdateForModify(OneDataWithValue.MODIFIED_FIELD_LABEL);
		this.label = label;
	}

	/**
	 * Example: DATA2=2 gives label "2". DATA2=TYPE_CUSTOM (0) with DATA3="Work" gives "0.Work".
	 * With DATA3 null, it gives "0.".
	 */
	protected void setLabelFromType(Cursor c) {
		int type = c.getInt(c.getColumnIndex(ContactsContract.Data.DATA2));
		this.label = Integer.toString(type);
		if(type == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM) {
			this.label = this.label + ".";
			String customLabel = c.getString(c.getColumnIndex(ContactsContract.Data.DATA3));
			if(customLabel != null) this.label = this.label + customLabel;
		}
	}

	/**
	 * Reverses setLabelFromType. "3" writes type 3 only. "0.Work" and "Work" both fail to parse,
	 * so they write TYPE_CUSTOM with DATA3 "Work". A null label also fails to parse and writes
	 * TYPE_CUSTOM without DATA3.
	 */
	protected void setTypeFromLabel(ContentProviderOperation.Builder builder) {
		int type;
		try {
			type = Integer.parseInt(this.label);
		}
		catch (NumberFormatException numberFormatException) {
			type = ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM;
		}
		builder.withValue(ContactsContract.Data.DATA2, type);
		if(type == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM && this.label != null) {
			String prefixString = Integer.toString(type) + ".";
			String customLabel = this.label.startsWith(prefixString) ? this.label.substring(prefixString.length()) : this.label;
			builder.withValue(ContactsContract.Data.DATA3, customLabel);
		}
	}

	@Override
	protected StringBuffer toStringBuffer(StringBuffer sb) {
		super.toStringBuffer(sb);
		String dataName = (String)OneData.getDefaultFieldValueForClass(this.getClass(), "DATA_NAME");
		if(dataName != null) sb.append(dataName + ":");
		super.toStringBufferOfField(sb, "data");
		super.toStringBufferOfField(sb, "label");
		return sb;
	}

	@Override
	protected boolean updateFields(ArrayList<ContentProviderOperation> operations, ContentProviderOperation.Builder builder) {
		boolean hasData = super.updateFields(operations, builder);

		if((this.flag & OneDataWithValue.MODIFIED_FIELD_DATA) != 0) {
			builder.withValue(ContactsContract.Data.DATA1, this.data);
			hasData = true;
		}

		if((this.flag & OneDataWithValue.MODIFIED_FIELD_LABEL) != 0) {
			this.setTypeFromLabel(builder);
			hasData = true;
		}

		return hasData;
	}
}
