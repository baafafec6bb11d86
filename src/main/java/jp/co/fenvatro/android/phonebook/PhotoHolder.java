package jp.co.fenvatro.android.phonebook;

/**
 * Holds the OnePhoto rows whose MIME type matches OnePhoto.
 */
class PhotoHolder extends ContactDataHolder<OnePhoto> {
	PhotoHolder() {
		super(OnePhoto.class);
	}
}
