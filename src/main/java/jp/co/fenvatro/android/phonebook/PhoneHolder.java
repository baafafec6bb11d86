package jp.co.fenvatro.android.phonebook;

/**
 * Holds the OnePhone rows whose MIME type matches OnePhone.
 */
class PhoneHolder extends ContactDataHolder<OnePhone> {
	PhoneHolder() {
		super(OnePhone.class);
	}
}
