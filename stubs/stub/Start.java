/*
 * The start command: starts the app as Android would, under Robolectric (the host here), with two
 * stand-in dongles attached, and prints what the main screen shows. Only the host's part is done
 * here; the app's own classes do the rest. Run: mvn -q test -Dtest=Start
 */
package stub;

import android.app.Application;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.fenvatro.android.irdongleapp.IrDongleMainActivity;
import jp.co.fenvatro.android.irdongleapp.IrDongleService;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws InterruptedException {
		final Application app = RuntimeEnvironment.getApplication();
		DongleStub.attach(app, 0x8012);
		DongleStub.attach(app, 0x8014);
		final IrDongleService.LocalBinder service = AppHost.startService();
		final IrDongleMainActivity activity = Robolectric.buildActivity(IrDongleMainActivity.class).setup().get();
		// the main looper runs until the service lists both dongles with their workers started
		final long deadline = System.currentTimeMillis() + 10000;
		while (!listed(service.getDeviceStatus()) && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		final PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("irdongle_setting_fragment");
		System.out.println("== " + activity.getTitle());
		printRows(settings.getPreferenceScreen(), "");
		final Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		System.out.println("== menu");
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			System.out.println("[" + (item.isEnabled() ? "enabled" : "disabled") + "] " + item.getTitle());
		}
	}

	private static boolean listed(Map<String, Map<String, String>> status) {
		for (Map<String, String> device : status.values()) {
			if (!device.containsKey("service_running")) return false;
		}
		return status.size() == 2;
	}

	private static void printRows(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			final Preference row = group.getPreference(i);
			System.out.println(indent + row.getTitle() + (row.getSummary() != null ? " | " + row.getSummary() : ""));
			if (row instanceof PreferenceGroup && !(row instanceof android.preference.PreferenceScreen)) {
				printRows((PreferenceGroup) row, indent + "  ");
			}
		}
	}
}
