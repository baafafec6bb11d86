package jp.co.fenvatro.android.phonebook;

import android.provider.ContactsContract;

/**
 * 個人情報のうち、種別がイベント（誕生日など）であるもの。 ラベルはイベントの種別。
 */
public class OneEvent extends OneDataWithValue {

	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
			ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;

	/**
	 * データ名
	 */
	protected static final String DATA_NAME = "startDate";
	
	/**
	 * 日付
	 */
	public String getStartDate() { return getData(); }
	
}
