/*
 * Binds the contact-scoped data holder to OneNote rows of one contact.
 */
package jp.co.fenvatro.android.phonebook;

class NoteHolder extends ContactDataHolder<OneNote> {
	NoteHolder() {
		super(OneNote.class);
	}
}
