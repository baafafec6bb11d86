package jp.co.fenvatro.android.phonebook;

/**
 * Holds the OnePostal rows whose MIME type matches OnePostal.
 */
class PostalHolder extends ContactDataHolder<OnePostal> {
	PostalHolder() {
		super(OnePostal.class);
	}
}
