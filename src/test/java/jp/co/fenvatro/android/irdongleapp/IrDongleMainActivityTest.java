package jp.co.fenvatro.android.irdongleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.AppHost;

@RunWith(RobolectricTestRunner.class)
public class IrDongleMainActivityTest {

	@Test
	public void mainScreenOpensWithItsSettingsRows() {
		AppHost.startService();
		final IrDongleMainActivity activity = Robolectric.buildActivity(IrDongleMainActivity.class).setup().get();
		final PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("irdongle_setting_fragment");
		final PreferenceGroup devices = (PreferenceGroup) settings.findPreference("category_devices");
		assertEquals(activity.getString(R.string.pref_no_devices_title), devices.findPreference("no_device").getTitle());
		assertNotNull(devices.findPreference("no_device_optional"));
		assertNotNull(settings.findPreference("auth_password"));
	}
}
