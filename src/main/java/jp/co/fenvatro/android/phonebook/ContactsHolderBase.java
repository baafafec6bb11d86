/*
 * Generic holder base for OneContactBase types. It only forwards construction, load and save to
 * DataHolder, making load and save public.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;

/**
 * コンタクトデータ。OneContactBase派生データのArrayList。
 * 
 */
public class ContactsHolderBase <T extends OneContactBase> extends DataHolder<T> {
	public ContactsHolderBase(Class<T> dClass) {
		super(dClass);
	}
	
    @Override
	public void load(ContentResolver contentResolver) throws InterruptedException {
		super.load(contentResolver);
	}
    @Override
	public void save(ContentResolver contentResolver) throws InterruptedException {
		super.save(contentResolver);
	}
	
}
