package jp.co.fenvatro.android.phonebook;

/**
 * Holds OneSipAddress rows whose MIME type matches OneSipAddress.
 */
class SipAddressHolder extends ContactDataHolder<OneSipAddress> {
	SipAddressHolder() {
		super(OneSipAddress.class);
	}
}
