/*
 * Binds the contact-scoped data holder to OneNickname rows of one contact.
 */
package jp.co.fenvatro.android.phonebook;

class NicknameHolder extends ContactDataHolder<OneNickname> {
	NicknameHolder() {
		super(OneNickname.class);
	}
}
