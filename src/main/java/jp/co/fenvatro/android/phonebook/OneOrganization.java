/*
 * Holds one organization row of a contact: the company string kept by the superclass as its data
 * value, plus six more strings mapped to Organization columns. The company goes through getData
 * and setData. Title, department, job description, symbol, phonetic name and office location are
 * read, inserted and updated here. queryFields fills these six from a cursor after the superclass,
 * insertFields adds those that are not null, and updateFields adds those whose bit is set in flag.
 * Each of the six setters passes its bit to checkWhatUpdateForModify before assigning, and
 * updateFields tests those same bits.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;

import java.util.ArrayList;

/**
 * 連絡先のうち、種別が部所や肩書であるもの
 */
public class OneOrganization extends OneDataWithValue {

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(title)
	 */
	protected static final int MODIFIED_FIELD_TITLE = 0x0020;
	
	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(department)
	 */
	protected static final int MODIFIED_FIELD_DEPARTMENT = 0x0040;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(job_description)
	 */
	protected static final int MODIFIED_FIELD_JOB_DESCRIPTION = 0x0080;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(symbol)
	 */
	protected static final int MODIFIED_FIELD_SYMBOL = 0x0100;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(phonetic_name)
	 */
	protected static final int MODIFIED_FIELD_PHONETIC_NAME = 0x0200;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(office_location)
	 */
	protected static final int MODIFIED_FIELD_OFFICE_LOCATION = 0x0400;

	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
		ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;	

	/**
	 * データ名
	 */
	protected static final String DATA_NAME = "company";
	
	/**
	 * 個人情報を読み出すためのカラム名配列
	 */
	protected static final String[] PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Organization.TITLE,
		ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
		ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
		ContactsContract.CommonDataKinds.Organization.SYMBOL,
		ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
		ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
	};

	/**
	 * タイトル
	 */
	protected String title;
	
	/**
	 * 部署
	 */
	protected String department;
	
	/**
	 * 仕事内容
	 */
	protected String jobDescription;
	
	/**
	 * 略号
	 */
	protected String symbol;
	
	/**
	 * 発音
	 */
	protected String phoneticName;
	
	/**
	 * オフィスの所在地
	 */
	protected String officeLocation;
	
	/**
	 * 会社名
	 */
	public String getCompany() { return getData(); }

	/**
	 * タイトルを取得
	 */
	public String getTitle() { return title; }
	
	/**
	 * 部署を取得
	 */
	public String getDepartment() { return department; }
	
	/**
	 * 仕事内容を取得
	 */
	public String getJobDescription() { return jobDescription; }
	
	/**
	 * 略号を取得
	 */
	public String getSymbol() { return symbol; }
	
	/**
	 * 発音を取得
	 */
	public String getPhoneticName() { return phoneticName; }
	
	/**
	 * オフィスの所在地を取得
	 */
	public String getOfficeLocation() { return officeLocation; }

	/**
	 * Adds a value only for non-null fields, so a missing title or department is left out of the
	 * insert. Returns true when the superclass or any of the six fields added something; for
	 * example, only symbol set gives true.
	 */
	@Override
	protected boolean insertFields(ArrayList<ContentProviderOperation> operations, 
			Builder builder) {
		// Superclass values go into the same builder first, and its result seeds ischanged.
		boolean ischanged = super.insertFields(operations, builder);
		if (null != title) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title);
			ischanged = true;
		}
		if (null != department) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department);
			ischanged = true;
		}
		if (null != jobDescription) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, jobDescription);
			ischanged = true;
		}
		if (null != symbol) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.SYMBOL, symbol);
			ischanged = true;
		}
		if (null != phoneticName) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, phoneticName);
			ischanged = true;
		}
		if (null != officeLocation) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, officeLocation);
			ischanged = true;
		}
		return ischanged;
	}

	/**
	 * Reads the six fields by column name from the current row, after the superclass has read its
	 * own. The cursor must include each Organization column named here, since getColumnIndex gives
	 * -1 for one that is absent. SQL NULL values become null fields.
	 */
	@Override
	protected void queryFields(final ContentResolver resolver, final Cursor cursor) {
		super.queryFields(resolver, cursor);
		
		title = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
		department = cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT));
		jobDescription = cursor.getString(cursor.getColumnIndex(Organization.JOB_DESCRIPTION));
		symbol = cursor.getString(cursor.getColumnIndex(Organization.SYMBOL));
		phoneticName = cursor.getString(cursor.getColumnIndex(Organization.PHONETIC_NAME));
		officeLocation = cursor.getString(cursor.getColumnIndex(Organization.OFFICE_LOCATION));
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
		// Sends a field whenever its bit is set, even if the field is now null, so setTitle(null)
		// clears TITLE. For example, after setTitle and setSymbol the bits 0x0020 and 0x0100 are
		// set, and only TITLE and SYMBOL are added.
		boolean ischanged = super.updateFields(operations, builder);
		
		// Each test masks one bit. The six bits, 0x0020 through 0x0400, are distinct powers of
		// two, so any mix of them can be held in flag at once.
		if ((flag & MODIFIED_FIELD_TITLE) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_DEPARTMENT) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_JOB_DESCRIPTION) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, jobDescription);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_SYMBOL) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.SYMBOL, symbol);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_PHONETIC_NAME) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, phoneticName);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_OFFICE_LOCATION) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, officeLocation);
			ischanged = true;
		}
		// True when the superclass or any flagged field added a value.
		return ischanged;
	}
	
	/**
	 * 会社名を変更
	 */
	public void setCompany(String company) { setData(company); }
	
	/**
	 * タイトルを変更
	 */
	public void setTitle(String title) {
		// Passing the bit before assigning ties this setter to the TITLE test in updateFields. The
		// setters below follow the same pattern, each with its own bit.
		super.checkWhatUpdateForModify(MODIFIED_FIELD_TITLE);
		this.title = title;
	}
	
	/**
	 * 部署を変更
	 */
	public void setDepartment(String department) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_DEPARTMENT);
		this.department = department;
	}
	
	/**
	 * 仕事内容を変更
	 */
	public void setJobDescription(String jobDescription) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_JOB_DESCRIPTION);
		this.jobDescription = jobDescription;
	}
	
	/**
	 * 略号を変更
	 */
	public void setSymbol(String symbol) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_SYMBOL);
		this.symbol = symbol;
	}
	
	/**
	 * 発音を変更
	 */
	public void setPhoneticName(String phoneticName) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_PHONETIC_NAME);
		this.phoneticName = phoneticName;
	}
	
	/**
	 * オフィスの所在地を変更
	 */
	public void setOfficeLocation(String officeLocation) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_OFFICE_LOCATION);
		this.officeLocation = officeLocation;
	}
	
	/**
	 * Appends the superclass's text, then the six extra fields in this order. The strings match
	 * the field names.
	 */
	@Override
	protected StringBuffer toStringBuffer(StringBuffer builder) {
		super.toStringBuffer(builder);

		toStringBufferOfField(builder, "title");
		toStringBufferOfField(builder, "department");
		toStringBufferOfField(builder, "jobDescription");
		toStringBufferOfField(builder, "symbol");
		toStringBufferOfField(builder, "phoneticName");
		toStringBufferOfField(builder, "officeLocation");
		// Returns the buffer it was given.
		return builder;
	}

}
