package jp.co.fenvatro.android.phonebook;

import android.provider.ContactsContract;

/**
 * 個人情報のうち、種別がニックネームであるもの
 */
public class OneNickname extends OneDataWithValue implements OnlyOneData {

	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
		ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE;	

	/**
	 * データ名
	 */
	protected static final String DATA_NAME = "name";
	
	/**
	 * ニックネーム
	 */
	public String getName() { return getData(); }

	/**
	 * ニックネームを設定
	 */
	public void setName(String name) { setData(name); }
	
}
