/*
 * Holds one postal-address row of a contact: the formatted address kept by the superclass as its
 * data value, plus seven address parts mapped to StructuredPostal columns. The formatted address
 * goes through getData and setData. Street, PO box, neighborhood, city, region, postcode and
 * country are read, inserted and updated here. queryFields fills the seven from a cursor after the
 * superclass, insertFields adds the non-null ones, and updateFields adds those whose bit is set in
 * flag. Each of the seven setters passes its bit to checkWhatUpdateForModify before assigning, and
 * updateFields tests the same bits.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;

/**
 * 個人情報のうち、種別が住所であるもの
 */
public class OnePostal extends OneDataWithValue {

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(street)
	 */
	protected static final int MODIFIED_FIELD_STREET = 0x0020;
	
	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(pobox)
	 */
	protected static final int MODIFIED_FIELD_POBOX = 0x0040;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(neighborhood)
	 */
	protected static final int MODIFIED_FIELD_NEIGHBORHOOD = 0x0080;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(city)
	 */
	protected static final int MODIFIED_FIELD_CITY = 0x0100;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(region)
	 */
	protected static final int MODIFIED_FIELD_REGION = 0x0200;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(postcode)
	 */
	protected static final int MODIFIED_FIELD_POSTCODE = 0x0400;

	/**
	 * フィールドの変更状態を取得するためのフラグ（クラス内のみアクセスOK）(country)
	 */
	protected static final int MODIFIED_FIELD_COUNTRY = 0x0800;

	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
		ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;

	/**
	 * データ名
	 */
	protected static final String DATA_NAME = "formattedAddress";
	
	/**
	 * 個人情報を読み出すためのカラム名配列
	 */
	protected static final String[] PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.StructuredPostal.STREET,
		ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
		ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
		ContactsContract.CommonDataKinds.StructuredPostal.CITY,
		ContactsContract.CommonDataKinds.StructuredPostal.REGION,
		ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
		ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
	};

	/**
	 * 道路の番地
	 */
	protected String street;
	
	/**
	 * POボックス
	 */
	protected String pobox;
	
	/**
	 * 街区や地区の名前
	 */
	protected String neighborhood;
	
	/**
	 * 市区町村
	 */
	protected String city;
	
	/**
	 * 州や地方等の地域
	 */
	protected String region;
	
	/**
	 * 郵便番号
	 */
	protected String postcode;
	
	/**
	 * 国や地域
	 */
	protected String country;
	
	/**
	 * 住所
	 */
	public String getFormattedAddress() { return getData(); }

	/**
	 * 道路の番地を取得
	 */
	public String getStreet() { return street; }
	
	/**
	 * POボックスを取得
	 */
	public String getPobox() { return pobox; }
	
	/**
	 * 街区や地区の名前を取得
	 */
	public String getNeighborhood() { return neighborhood; }
	
	/**
	 * 市区町村を取得
	 */
	public String getCity() { return city; }
	
	/**
	 * 州や地方等の地域を取得
	 */
	public String getRegion() { return region; }

	/**
	 * 郵便番号を取得
	 */
	public String getPostcode() { return postcode; }
	
	/**
	 * 国や地域を取得
	 */
	public String getCountry() { return country; }
	
	/**
	 * Skips null parts, so an address with only city and postcode inserts just those two columns
	 * beside the superclass values. Returns true if the superclass or any part added something.
	 */
	@Override
	protected boolean insertFields(ArrayList<ContentProviderOperation> operations, 
			Builder builder) {
		// Superclass values go in first, and its result seeds ischanged.
		boolean ischanged = super.insertFields(operations, builder);
		if (null != street) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
			ischanged = true;
		}
		if (null != pobox) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, pobox);
			ischanged = true;
		}
		if (null != neighborhood) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, neighborhood);
			ischanged = true;
		}
		if (null != city) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
			ischanged = true;
		}
		if (null != region) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
			ischanged = true;
		}
		if (null != postcode) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);
			ischanged = true;
		}
		if (null != country) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
			ischanged = true;
		}
		// False only when the superclass added nothing and all seven parts are null.
		return ischanged;
	}

	/**
	 * Reads each part by column name from the current row, after the superclass. The cursor must
	 * hold every StructuredPostal column named here, since getColumnIndex gives -1 for one that is
	 * absent. SQL NULL becomes a null field.
	 */
	@Override
	protected void queryFields(final ContentResolver resolver, final Cursor cursor) {
		super.queryFields(resolver, cursor);
		
		street = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
		pobox = cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX));
		neighborhood = cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
		city = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
		region = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
		postcode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
		country = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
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
		// Tests bits instead of null, so a part set to null is sent as null and clears its column.
		// For example, after setCity and setPostcode the bits 0x0100 and 0x0400 are set, and only
		// CITY and POSTCODE are added.
		boolean ischanged = super.updateFields(operations, builder);
		
		// The seven bits, 0x0020 through 0x0800, are distinct powers of two, so each test below
		// picks out exactly one part.
		if ((flag & MODIFIED_FIELD_STREET) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_POBOX) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, pobox);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_NEIGHBORHOOD) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, neighborhood);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_CITY) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_REGION) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_POSTCODE) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);
			ischanged = true;
		}
		if ((flag & MODIFIED_FIELD_COUNTRY) != 0) {
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
			ischanged = true;
		}
		// True when the superclass or any flagged part added a value.
		return ischanged;
	}
	
	/**
	 * 住所を変更
	 */
	public void setFormattedAddress(String address) { setData(address); }
	
	/**
	 * 道路の番地を変更
	 */
	public void setStreet(String street) {
		// Passing the bit before assigning is what makes updateFields send STREET. The other part
		// setters follow the same pattern, each with its own bit.
		super.checkWhatUpdateForModify(MODIFIED_FIELD_STREET);
		this.street = street;
	}
	
	/**
	 * POボックスを変更
	 */
	public void setPobox(String pobox) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_POBOX);
		this.pobox = pobox;
	}
	
	/**
	 * 街区や地区の名前を変更
	 */
	public void setNeighborhood(String neighborhood) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_NEIGHBORHOOD);
		this.neighborhood = neighborhood;
	}
	
	/**
	 * 市区町村を変更
	 */
	public void setCity(String city) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_CITY);
		this.city = city;
	}
	
	/**
	 * 州や地方等の地域を変更
	 */
	public void setRegion(String region) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_REGION);
		this.region = region;
	}
		
	/**
	 * 郵便番号を変更
	 */
	public void setPostcode(String postcode) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_POSTCODE);
		this.postcode = postcode;
	}
	
	/**
	 * 国や地域を変更
	 */
	public void setCountry(String country) {
		super.checkWhatUpdateForModify(MODIFIED_FIELD_COUNTRY);
		this.country = country;
	}

	/**
	 * Appends the superclass's text, then the seven parts in this order. The strings match the
	 * field names.
	 */
	@Override
	protected StringBuffer toStringBuffer(StringBuffer builder) {
		super.toStringBuffer(builder);

		toStringBufferOfField(builder, "street");
		toStringBufferOfField(builder, "pobox");
		toStringBufferOfField(builder, "neighborhood");
		toStringBufferOfField(builder, "city");
		toStringBufferOfField(builder, "region");
		toStringBufferOfField(builder, "postcode");
		toStringBufferOfField(builder, "country");
		// Returns the same buffer it received.
		return builder;
	}

}
