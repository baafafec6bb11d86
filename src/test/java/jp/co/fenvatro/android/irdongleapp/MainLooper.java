package jp.co.fenvatro.android.irdongleapp;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** The tests' wait for what the service's threads bring about, running the main looper meanwhile. */
final class MainLooper {
	private MainLooper() {}

	static void idleUntil(long timeoutMillis, BooleanSupplier done) throws InterruptedException {
		for (final long end = System.nanoTime() + timeoutMillis * 1_000_000L; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.nanoTime() < end);
			ShadowLooper.idleMainLooper();
		}
	}
}
