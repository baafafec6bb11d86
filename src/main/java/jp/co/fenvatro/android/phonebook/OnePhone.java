package jp.co.fenvatro.android.phonebook;

import android.provider.ContactsContract;

/**
 * 個人情報のうち、種別が電話番号であるもの
 */
public class OnePhone extends OneDataWithValue {

	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
			ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;		

	/**
	 * データ名
	 */
	protected static final String DATA_NAME = "number";
	
	/**
	 * 電話番号
	 */
	public String getNumber() { return getData(); }

	/**
	 * 電話番号を設定
	 */
	public void setNumber(String number) { setData(number); }
	
}
