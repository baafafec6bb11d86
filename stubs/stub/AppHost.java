/*
 * Stand-in for the Android system's part in starting the app (the host, which Robolectric lacks):
 * it creates and starts IrDongleService as the system would and hands the service's binder to
 * every bindService call of the app's activities. Used by the tests and the start command only.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.fenvatro.android.irdongleapp.IrDongleService;

public final class AppHost {
	private AppHost() {}

	/** Creates and starts the service; later bindService calls get its binder. */
	public static IrDongleService.LocalBinder startService() {
		final Application app = RuntimeEnvironment.getApplication();
		final IrDongleService service = Robolectric.buildService(IrDongleService.class).create().startCommand(0, 1).get();
		final IrDongleService.LocalBinder binder = (IrDongleService.LocalBinder) service.onBind(new Intent(app, IrDongleService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IrDongleService.class), binder);
		return binder;
	}
}
