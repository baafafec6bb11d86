package jp.co.fenvatro.android.phonebook;

import android.provider.ContactsContract;

/**
 * 個人情報のうち、種別がメールアドレスであるもの
 */
public class OneEmail extends OneDataWithValue {

	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
			ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

	/**
	 * データ名
	 */
	protected static final String DATA_NAME = "address";
	
	/**
	 * メールアドレス
	 */
	public String getAddress() { return getData(); }

	/**
	 * メールアドレスを設定
	 */
	public void setAddress(String address) { setData(address); }
	
}
