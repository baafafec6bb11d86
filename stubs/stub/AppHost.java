/*
 * Stand-in for the Android system's part in starting the app (the host, which Robolectric lacks):
 * it creates and starts IrDongleService as the system would and hands the service's binder to
 * every bindService call of the app's activities, and ends the service's device threads as the
 * system's stop of the app would. Used by the tests and the start command only.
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

	/**
	 * Interrupts the service's device threads, as its onDestroy does, and waits for them, so no
	 * thread of one test posts into the next.
	 */
	public static void stop() throws InterruptedException {
		// A thread that ends may start the next one, so this looks again, a few rounds at most.
		for (int round = 0; round < 3; round++) {
			boolean found = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().equals(IrDongleService.class.getName() + "$WorkerThread")) {
					found = true;
					thread.interrupt();
					thread.join(10000);
				}
			}
			if (!found)
				return;
		}
	}
}
