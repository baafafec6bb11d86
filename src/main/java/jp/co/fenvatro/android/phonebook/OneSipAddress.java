/*
 * Represents a SIP address data row: the inherited value holds the address, and its MIME type and
 * print name are set here.
 */
package jp.co.fenvatro.android.phonebook;

public class OneSipAddress extends OneDataWithValue {
	protected static final String MIME_TYPE = "vnd.android.cursor.item/sip_address";
	protected static final String DATA_NAME = "sipAddress";

	public OneSipAddress() {}

	public String getSipAddress() {
		return super.getData();
	}

	public void setSipAddress(String sipAddress) {
		super.setData(sipAddress);
	}
}
