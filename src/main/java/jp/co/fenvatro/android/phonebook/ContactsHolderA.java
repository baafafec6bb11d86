/*
 * Holder for OneContactA records; it adds no fields or selection beyond ContactsHolderBase.
 */
package jp.co.fenvatro.android.phonebook;

/**
 * コンタクトデータ。OneContactAのArrayList。 + いくらかの付加情報。デフォルトのaccount情報などが挙げられる。
 * 
 */
public class ContactsHolderA extends ContactsHolderBase<OneContactA> {
	public ContactsHolderA() {
		super(OneContactA.class);
	}
}
