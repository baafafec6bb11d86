/*
 * Binds the contact-scoped data holder to OneEmail rows of one contact.
 */
package jp.co.fenvatro.android.phonebook;

class EmailHolder extends ContactDataHolder<OneEmail> {
	EmailHolder() {
		super(OneEmail.class);
	}
}
