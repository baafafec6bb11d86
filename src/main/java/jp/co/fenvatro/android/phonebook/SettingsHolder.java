package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;

public class SettingsHolder extends DataHolder<OneSetting> {
	public SettingsHolder() {
		super(OneSetting.class);
	}

	/**
	 * Overrides only to delegate; loading is entirely the base DataHolder behaviour.
	 */
	@Override
	public void load(ContentResolver contentResolver) throws InterruptedException {
		super.load(contentResolver);
	}
}
