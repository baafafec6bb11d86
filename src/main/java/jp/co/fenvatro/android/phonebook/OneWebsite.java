/*
 * Represents a website data row: the inherited value holds the URL, and its MIME type and print
 * name are set here.
 */
package jp.co.fenvatro.android.phonebook;

public class OneWebsite extends OneDataWithValue {
	protected static final String MIME_TYPE = "vnd.android.cursor.item/website";
	protected static final String DATA_NAME = "url";

	public OneWebsite() {}

	public String getUrl() {
		return super.getData();
	}

	public void setUrl(String url) {
		super.setData(url);
	}
}
