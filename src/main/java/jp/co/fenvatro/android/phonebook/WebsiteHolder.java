/*
 * Binds the contact-scoped data holder to OneWebsite rows of one contact.
 */
package jp.co.fenvatro.android.phonebook;

class WebsiteHolder extends ContactDataHolder<OneWebsite> {
	WebsiteHolder() {
		super(OneWebsite.class);
	}
}
