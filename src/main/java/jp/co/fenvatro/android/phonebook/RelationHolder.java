package jp.co.fenvatro.android.phonebook;

/**
 * Holds the OneRelation rows whose MIME type matches OneRelation.
 */
class RelationHolder extends ContactDataHolder<OneRelation> {
	RelationHolder() {
		super(OneRelation.class);
	}
}
