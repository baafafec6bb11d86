/*
 * Binds the contact-scoped holder to OneGroupMembership rows of one contact.
 */
package jp.co.fenvatro.android.phonebook;

class GroupMembershipHolder extends ContactDataHolder<OneGroupMembership> {
	GroupMembershipHolder() {
		super(OneGroupMembership.class);
	}
}
