/*
 * Robolectric tests of the main screen: device rows in its settings fragment, the choice dialog
 * each row opens, options menu enabling, the starter intent that sends to a given device, checking
 * and summaries of setting values, the about taps that toggle detail settings, and the permissions
 * and device-filter activities. Dongles come from DongleStub and the service from AppHost. Helpers
 * call preference listeners directly and idle the main looper, so posted dialogs and activity
 * starts exist before asserting. stopService after each test ends the device threads.
 */
package jp.co.fenvatro.android.irdongleapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.co.fenvatro.android.irdongleapp.MainLooper.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.internal.view.menu.MenuBuilder;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.co.fenvatro.android.irdongleapp.IrDongleMainActivity.SettingsFragment.DevicePreference;
import jp.co.fenvatro.android.irdongleapp.IrDongleMainActivity.SettingsFragment.DevicePreference.DeviceState;
import stub.AppHost;
import stub.DongleStub;

@RunWith(RobolectricTestRunner.class)
public class IrDongleMainActivityTest {
	/**
	 * Parallel arrays: send dialog item i, menu id i and the screen it opens. The first three open
	 * the vCard generator, the last the sender.
	 */
	private static final String[] SEND_ITEMS = { "Send my profile", "Send a contact", "Send contacts", "Send a file" };
	private static final int[] SEND_MENU = { R.id.menu_action_send_profile, R.id.menu_action_send_a_contact, R.id.menu_action_send_contacts, R.id.menu_action_send_file };
	private static final Class<?>[] SEND_SCREENS = { IrDongleVCardGeneratorActivity.class, IrDongleVCardGeneratorActivity.class, IrDongleVCardGeneratorActivity.class, IrDongleSenderActivity.class };

	private static SharedPreferences prefs() {
		// The same default store the screen reads and writes.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Attaches dongles that stay idle (keys gets their names) and starts the service. */
	private static IrDongleService.LocalBinder idleDongles(String[] keys) {
		// Turned off before the service starts, so attached dongles stay idle.
		prefs().edit().putBoolean("detail_discovery_next_enable", false).commit();
		// keys' length sets how many dongles are attached; each slot gets that dongle's name.
		for (int i = 0; i < keys.length; i++) {
			keys[i] = DongleStub.attach(RuntimeEnvironment.getApplication(), 0x8012).getDeviceName();
		}
		return AppHost.startService();
	}

	/** Ends the service's device threads, so that none posts into the next test. */
	@After
	public void stopService() throws InterruptedException {
		AppHost.stop();
	}

	private static IrDongleMainActivity open() {
		// setup runs the activity through create, start and resume.
		return Robolectric.buildActivity(IrDongleMainActivity.class).setup().get();
	}

	private static PreferenceFragment settings(Activity activity) {
		// The tag under which the activity adds its settings fragment.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("irdongle_setting_fragment");
	}

	private static PreferenceGroup rows(Activity activity) {
		return (PreferenceGroup) settings(activity).findPreference("category_devices");
	}

	private static void tap(Preference preference) {
		// Calls the click listener directly, then idles so a dialog or start it posts has
		// happened.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		ShadowLooper.idleMainLooper();
	}

	private static boolean change(PreferenceFragment settings, String key, Object value) {
		final Preference preference = settings.findPreference(key);
		// Returns the listener's verdict; false means the value is refused and not stored.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	/** The items of the choice dialog now shown; choose clicks one of them. */
	private static Object[] shownItems() {
		// Idling first makes sure the dialog posted by a tap exists; it is dismissed once its
		// items are read.
		ShadowLooper.idleMainLooper();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final Object[] items = shadowOf(dialog).getItems();
		dialog.dismiss();
		return items;
	}

	private static void choose(int index) {
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// Idles again so whatever the choice posts has run.
		ShadowLooper.idleMainLooper();
	}

	/** The screen a send opened, after answering a picker it started first. */
	private static Intent sent(Activity activity) {
		final ShadowActivity shadow = shadowOf(activity);
		final Intent intent = shadow.getNextStartedActivity();
		// A component means the send screen itself was started.
		if (intent.getComponent() != null) {
			return intent;
		}
		// Otherwise the start was an implicit intent such as a picker: it is answered with a file
		// Uri and the screen started next is returned.
		shadow.receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.txt")));
		return shadow.getNextStartedActivity();
	}


	private static String running(IrDongleService.LocalBinder binder, String key) {
		// Null while the device reports no "service_running" entry.
		return binder.getDeviceStatus().get(key).get("service_running");
	}

	private static boolean[] enabled(Activity activity) {
		ShadowLooper.idleMainLooper();
		// A fresh menu is built and prepared, so enabling follows the current dongle states; the
		// result is receive, send file and stop in that order.
		final Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return new boolean[] { menu.findItem(R.id.menu_action_receive).isEnabled(), menu.findItem(R.id.menu_action_send_file).isEnabled(), menu.findItem(R.id.menu_action_stop).isEnabled() };
	}

	@Test
	public void mainScreenOpensWithItsSettingsRows() {
		// No dongles are attached, so the devices group holds only the placeholder rows.
		AppHost.startService();
		final IrDongleMainActivity activity = Robolectric.buildActivity(IrDongleMainActivity.class).setup().get();
		final PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("irdongle_setting_fragment");
		final PreferenceGroup devices = (PreferenceGroup) settings.findPreference("category_devices");
		assertEquals(activity.getString(R.string.pref_no_devices_title), devices.findPreference("no_device").getTitle());
		assertNotNull(devices.findPreference("no_device_optional"));
		assertNotNull(settings.findPreference("auth_password"));
		tap(devices.findPreference("no_device_optional"));
		// The optional placeholder row opens the URI from no_devices_optional_uri.
		assertEquals(Uri.parse(activity.getString(R.string.no_devices_optional_uri)), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void rowsShowStatePendingCountChoicesAndProgress() {
		AppHost.startService();
		final IrDongleMainActivity activity = open();
		// No entry, receiving, sending, and an empty string that shows as busy; pending_services
		// is the index, so rows 1 to 3 show "(i waiting)" and row 0 none.
		final String[] running = { null, "receiving", "sending", "" };
		final Map<String, Map<String, String>> devices = new HashMap<>();
		for (int i = 0; i < running.length; i++) {
			final Map<String, String> device = new HashMap<>();
			device.put("name", "1-" + i);
			device.put("pending_services", Integer.toString(i));
			if (running[i] != null) {
				device.put("service_running", running[i]);
			}
			devices.put("k" + i, device);
		}
		activity.updateDevices(devices);
		final PreferenceGroup rows = rows(activity);
		assertEquals(4, rows.getPreferenceCount());
		final String[] titles = { "IR dongle 1-0", "IR dongle 1-1 (receiving) (1 waiting)", "IR dongle 1-2 (sending) (2 waiting)", "IR dongle 1-3 (busy) (3 waiting)" };
		final String[] summaries = { "Tap to receive or send", "Waiting to receive…", "Looking for a device to send to…", "Working…" };
		// The idle row offers Receive and the four sends; a receiving row the four sends and Stop
		// receiving; a sending row only Stop sending; a busy row only Stop.
		final Object[][] items = { { "Receive", SEND_ITEMS[0], SEND_ITEMS[1], SEND_ITEMS[2], SEND_ITEMS[3] }, { SEND_ITEMS[0], SEND_ITEMS[1], SEND_ITEMS[2], SEND_ITEMS[3], "Stop receiving" }, { "Stop sending" }, { "Stop" } };
		for (int i = 0; i < running.length; i++) {
			final Preference row = rows.findPreference("k" + i);
			assertEquals(titles[i], row.getTitle());
			assertEquals(summaries[i], row.getSummary());
			tap(row);
			assertArrayEquals(items[i], shownItems());
		}
		// The more button opens the same choices; a progress broadcast fills the summary and bar.
		final Preference row = rows.findPreference("k1");
		// getView builds the row's layout, giving access to its more button and progress bar.
		final View view = row.getView(null, new FrameLayout(activity));
		view.findViewById(R.id.buttonMore).performClick();
		assertArrayEquals(items[1], shownItems());
		// 512 of 2048 is 25%, shown in the summary and set as progress and max on the bar.
		activity.sendBroadcast(new Intent("jp.co.fenvatro.android.irdongle.ACTION_IRSERVICE_STATUS_UPDATE").putExtra("name", "k1").putExtra("service_running", "receiving")
				.putExtra("jp.co.fenvatro.android.irdongle.extra.REMOTE_DEVICE", "Phone").putExtra("jp.co.fenvatro.android.irdongle.extra.CURRENT_FILE", "a.jpg")
				.putExtra("jp.co.fenvatro.android.irdongle.extra.PROGRESS_CURRENT", 512).putExtra("jp.co.fenvatro.android.irdongle.extra.PROGRESS_MAX", 2048));
		ShadowLooper.idleMainLooper();
		assertEquals("Receiving a.jpg from Phone (25%)", row.getSummary());
		final ProgressBar bar = view.findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(2048, bar.getMax());
		assertEquals(512, bar.getProgress());
	}

	@Test
	public void rowChoicesStartAndStopReceiving() throws Exception {
		// One slot, filled with the attached dongle's name.
		final String[] keys = new String[1];
		final IrDongleService.LocalBinder binder = idleDongles(keys);
		final IrDongleMainActivity activity = open();
		final PreferenceGroup rows = rows(activity);
		tap(rows.findPreference(keys[0]));
		// Index 1 in the idle dialog is "Send my profile"; the screen started carries the row's
		// key as its target device.
		choose(1);
		assertEquals(keys[0], shadowOf(activity).getNextStartedActivity().getStringExtra("SEND_TARGET_DEVICE"));
		tap(rows.findPreference(keys[0]));
		// Index 0 is Receive; the wait ends only when both the service and the row report
		// receiving.
		choose(0);
		idleUntil(10000, () -> "receiving".equals(running(binder, keys[0])) && ((DevicePreference) rows.findPreference(keys[0])).getState() == DeviceState.RECEIVING);
		tap(rows.findPreference(keys[0]));
		// Index 4 in the receiving dialog is Stop receiving; the status entry is gone and the row
		// is back to WAITING.
		choose(4);
		idleUntil(10000, () -> running(binder, keys[0]) == null && ((DevicePreference) rows.findPreference(keys[0])).getState() == DeviceState.WAITING);
	}

	@Test
	public void menuIsEnabledByDongleStateAndActs() throws Exception {
		// No dongles yet, so all three menu items start disabled.
		final IrDongleService.LocalBinder binder = idleDongles(new String[0]);
		final IrDongleMainActivity activity = open();
		final ShadowActivity shadow = shadowOf(activity);
		assertArrayEquals(new boolean[] { false, false, false }, enabled(activity));
		// The dongles are attached after the screen opened, so rows appear only once scan runs.
		final String[] keys = { DongleStub.attach(activity, 0x8014).getDeviceName(), DongleStub.attach(activity, 0x8012).getDeviceName() };
		shadow.clickMenuItem(R.id.menu_action_scan);
		ShadowLooper.idleMainLooper();
		assertEquals(2, rows(activity).getPreferenceCount());
		assertArrayEquals(new boolean[] { true, true, false }, enabled(activity));
		shadow.clickMenuItem(R.id.menu_action_receive);
		// != means exactly one dongle is receiving after one press; then stop is enabled too.
		idleUntil(10000, () -> "receiving".equals(running(binder, keys[0])) != "receiving".equals(running(binder, keys[1])));
		assertArrayEquals(new boolean[] { true, true, true }, enabled(activity));
		shadow.clickMenuItem(R.id.menu_action_receive);
		idleUntil(10000, () -> "receiving".equals(running(binder, keys[0])) && "receiving".equals(running(binder, keys[1])));
		// With none left idle, receive is disabled, while send file stays enabled.
		assertArrayEquals(new boolean[] { false, true, true }, enabled(activity));
		shadow.clickMenuItem(R.id.menu_action_stop);
		idleUntil(10000, () -> running(binder, keys[0]) == null && running(binder, keys[1]) == null);
		// Sends from the menu name no device, so no SEND_TARGET_DEVICE extra is set.
		for (int i = 0; i < SEND_MENU.length; i++) {
			shadow.clickMenuItem(SEND_MENU[i]);
			final Intent intent = sent(activity);
			assertEquals(SEND_SCREENS[i].getName(), intent.getComponent().getClassName());
			assertFalse(intent.hasExtra("SEND_TARGET_DEVICE"));
		}
		shadow.clickMenuItem(R.id.menu_action_view_downloads);
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadow.getNextStartedActivity().getAction());
	}

	@Test
	public void starterIntentSendsToItsTarget() {
		AppHost.startService();
		// The starter names a target device; the dialog it opens lists the four sends without
		// Receive.
		final Intent starter = new Intent("jp.co.fenvatro.android.irdongleapp.ACTION_SELECT_SEND").putExtra("targetDevice", "/dev/bus/usb/001/002");
		final ActivityController<IrDongleMainActivity> controller = Robolectric.buildActivity(IrDongleMainActivity.class, starter).setup();
		assertArrayEquals(SEND_ITEMS, shownItems());
		for (int i = 0; i < SEND_ITEMS.length; i++) {
			// newIntent brings the dialog back for each choice, and every screen opened carries
			// the same target.
			controller.newIntent(starter);
			choose(i);
			final Intent intent = sent(controller.get());
			assertEquals(SEND_SCREENS[i].getName(), intent.getComponent().getClassName());
			assertEquals("/dev/bus/usb/001/002", intent.getStringExtra("SEND_TARGET_DEVICE"));
		}
	}

	@Test
	public void settingsCheckAndSummarizeValues() {
		// An empty device name, a non-number pixel limit and the more-settings flag are stored
		// before the screen opens.
		prefs().edit().putString("irdongle_device_name", "").putString("detail_image_pixel_max", "abc").putBoolean("show_more_preferene", true).commit();
		AppHost.startService();
		final IrDongleMainActivity activity = open();
		final PreferenceFragment settings = settings(activity);
		// The empty name was replaced by the model name at startup.
		assertEquals(Build.MODEL, prefs().getString("irdongle_device_name", null));
		// An empty name is accepted and summarized as the model name.
		assertTrue(change(settings, "irdongle_device_name", ""));
		assertEquals(Build.MODEL, settings.findPreference("irdongle_device_name").getSummary());
		// Accepted passwords are empty, four digits, "*" and "****"; refused ones are three
		// digits, a non-digit, five digits and "**".
		for (String accepted : new String[] { "", "1234", "*", "****" }) {
			assertTrue(change(settings, "auth_password", accepted));
		}
		// An integer setting takes a number or an empty string, with no toast shown.
		assertTrue(change(settings, "detail_int_obex_maxPacketSize", "512") && change(settings, "detail_int_obex_maxPacketSize", ""));
		assertEquals(0, ShadowToast.shownToastCount());
		for (String refused : new String[] { "123", "12a4", "12345", "**" }) {
			assertFalse(change(settings, "auth_password", refused));
		}
		assertEquals(activity.getString(R.string.error_auth_password_format), ShadowToast.getTextOfLatestToast());
		// A non-integer is refused with the generic message; four password refusals plus this one
		// make five toasts.
		assertFalse(change(settings, "detail_int_irdongle_xid_retryMax", "1.5"));
		assertEquals(activity.getString(R.string.error_not_acceptable_preference_value), ShadowToast.getTextOfLatestToast());
		assertEquals(5, ShadowToast.shownToastCount());
		final String pixelSummary = "\n" + activity.getString(R.string.setting_detail_image_pixel_max_summary);
		// The bad "abc" value was removed, so the summary shows no limit.
		assertFalse(prefs().contains("detail_image_pixel_max"));
		assertEquals("No limit" + pixelSummary, settings.findPreference("detail_image_pixel_max").getSummary());
		assertTrue(change(settings, "detail_image_pixel_max", "2.5"));
		assertEquals("2.5 megapixels" + pixelSummary, settings.findPreference("detail_image_pixel_max").getSummary());
		final String timeoutSummary = "\n" + activity.getString(R.string.setting_discovery_timeout_summary);
		assertEquals("1 minute" + timeoutSummary, settings.findPreference("detail_discovery_timeout").getSummary());
		// The value is in milliseconds: the default shows as one minute and 30000 as 30 seconds.
		assertTrue(change(settings, "detail_discovery_timeout", "30000"));
		assertEquals("30 seconds" + timeoutSummary, settings.findPreference("detail_discovery_timeout").getSummary());
	}

	@Test
	public void aboutTapsToggleDetailsAndResetClearsParameters() {
		// Stored detail values, so the reset can be seen removing them.
		prefs().edit().putString("detail_int_obex_maxPacketSize", "512").putBoolean("detail_ir_frame_logging", true).commit();
		AppHost.startService();
		IrDongleMainActivity activity = open();
		// Detail settings start hidden.
		assertNull(settings(activity).findPreference("pref_category_detail_parameter"));
		// Round 0 turns details on and round 1 off: two taps on about open its URI, the third
		// finishes the screen and starts it again.
		for (int shown = 0; shown < 2; shown++) {
			for (int i = 0; i < 2; i++) {
				tap(settings(activity).findPreference("about"));
				assertEquals(Uri.parse(activity.getString(R.string.about_uri)), shadowOf(activity).getNextStartedActivity().getData());
			}
			tap(settings(activity).findPreference("about"));
			assertTrue(activity.isFinishing());
			assertEquals(IrDongleMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			activity = open();
			// Detail settings show only after the first round, so the third tap toggles them.
			assertEquals(shown == 0, settings(activity).findPreference("pref_category_detail_more") != null);
			if (shown == 0) {
				final PreferenceFragment settings = settings(activity);
				assertEquals("512", settings.findPreference("detail_int_obex_maxPacketSize").getSummary());
				// The reset clears both stored values and the summary, then restarts the screen as
				// the toggle does.
				tap(settings.findPreference("detail_reset_parameter"));
				assertNull(settings.findPreference("detail_int_obex_maxPacketSize").getSummary());
				assertFalse(prefs().contains("detail_int_obex_maxPacketSize") || prefs().contains("detail_ir_frame_logging"));
				assertTrue(activity.isFinishing());
				assertEquals(IrDongleMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
				activity = open();
			}
		}
	}

	@Test
	public void receiverPermissionsStartsReceivingAndDeviceFilterFinishes() throws Exception {
		final String[] keys = new String[1];
		final IrDongleService.LocalBinder binder = idleDongles(keys);
		// The permissions activity finishes at once and starts receiving on the named dongle; the
		// device filter activity also finishes at once.
		assertTrue(Robolectric.buildActivity(IrDongleRequestReceiverPermissionsActivity.class, new Intent().putExtra("deviceName", keys[0])).setup().get().isFinishing());
		idleUntil(10000, () -> "receiving".equals(running(binder, keys[0])));
		assertTrue(Robolectric.buildActivity(IrDongleDeviceFilterActivity.class).setup().get().isFinishing());
	}
}
