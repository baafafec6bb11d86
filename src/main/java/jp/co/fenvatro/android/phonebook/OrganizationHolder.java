package jp.co.fenvatro.android.phonebook;

/**
 * Holds the OneOrganization rows whose MIME type matches OneOrganization.
 */
class OrganizationHolder extends ContactDataHolder<OneOrganization> {
	OrganizationHolder() {
		super(OneOrganization.class);
	}
}
