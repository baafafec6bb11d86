/*
 * Binds the contact-scoped data holder to OneIm rows of one contact.
 */
package jp.co.fenvatro.android.phonebook;

class ImHolder extends ContactDataHolder<OneIm> {
	ImHolder() {
		super(OneIm.class);
	}
}
