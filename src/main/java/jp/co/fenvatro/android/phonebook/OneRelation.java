package jp.co.fenvatro.android.phonebook;

import android.provider.ContactsContract;

/**
 * 個人情報のうち、種別が関係であるもの
 */
public class OneRelation extends OneDataWithValue {

	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
		ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE;

	/**
	 * データ名
	 */
	protected static final String DATA_NAME = "name";
	
	/**
	 * 関係
	 */
	public String getName() { return getData(); }

	/**
	 * 関係を設定
	 */
	public void setName(String name) { setData(name); }
	
}
