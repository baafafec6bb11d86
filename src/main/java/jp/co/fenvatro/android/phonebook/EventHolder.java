/*
 * Binds the contact-scoped data holder to OneEvent rows of one contact.
 */
package jp.co.fenvatro.android.phonebook;

class EventHolder extends ContactDataHolder<OneEvent> {
	EventHolder() {
		super(OneEvent.class);
	}
}
