/*
 * Binds the contact-scoped data holder to OneName rows of one contact.
 */
package jp.co.fenvatro.android.phonebook;

class NameHolder extends ContactDataHolder<OneName> {
	NameHolder() {
		super(OneName.class);
	}
}
