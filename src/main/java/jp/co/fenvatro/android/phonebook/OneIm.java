package jp.co.fenvatro.android.phonebook;

import android.provider.ContactsContract;

/**
 * 個人情報のうち、種別がインスタントメッセージであるもの
 */
public class OneIm extends OneDataWithValue {

	/**
	 * MIME TYPE（種別を示す文字列）
	 */
	protected static final String MIME_TYPE = 
			ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
	
}
