/*
 * Tests how the sender screen turns the intents it gets into send requests for the service. setUp
 * attaches one stub dongle, starts the service, and makes the screen's bindService return a binder
 * that records each startOrQueue bundle and target before passing it to the real service. The
 * cases cover content and file Uris, several files where one is app-private, an IRDONGLE_SEND to a
 * chosen dongle with a cached body, scaling of large images, an intent with nothing to send, and
 * asking for a password.
 */
package jp.co.fenvatro.android.irdongleapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static jp.co.fenvatro.android.irdongleapp.MainLooper.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.AppHost;
import stub.DongleStub;

@RunWith(RobolectricTestRunner.class)
public class IrDongleSenderActivityTest {
	/**
	 * Prefix of every request key; SENDNAME, SENDTYPE, SENDBODY and others are appended.
	 */
	private static final String ARG = "jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.";
	private static final String IRDONGLE_SEND = "jp.co.fenvatro.android.irdongleapp.IrDongleSenderActivity.IRDONGLE_SEND";
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private Application app;
	private IrDongleService.LocalBinder service;
	/** What the screen hands to the service's startOrQueue, in order, and for which dongle. */
	private final List<Bundle> sent = new ArrayList<>();
	/**
	 * Parallel to sent: the dongle named for each request.
	 */
	private final List<String> targets = new ArrayList<>();

	/** Ends the service's device threads, so that none posts into the next test. */
	@After
	public void stopService() throws InterruptedException {
		AppHost.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A dongle is attached and synced first, so the screen finds one to send to.
		DongleStub.attach(app, 0x8012);
		service = AppHost.startService();
		service.syncDevices();
		ShadowLooper.idleMainLooper();
		// The screen's bindService gets a binder that notes each request and passes it on.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IrDongleService.class), new IrDongleService().new LocalBinder() {
			@Override
			public Map<String, Map<String, String>> getDeviceStatus() {
				return service.getDeviceStatus();
			}

			@Override
			public void startOrQueue(String deviceName, Bundle request) {
				sent.add(request);
				targets.add(deviceName);
				service.startOrQueue(deviceName, request);
			}
		});
	}

	private IrDongleSenderActivity start(Intent intent) {
		final IrDongleSenderActivity activity = Robolectric.buildActivity(IrDongleSenderActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}


	private Uri file(String name, byte[] body) throws Exception {
		// Writes body to a new temporary file and gives its file Uri.
		return Uri.fromFile(Files.write(dir.newFile(name).toPath(), body).toFile());
	}

	private void assertSent(int index, String name, String type, byte[] body) {
		assertEquals(name, sent.get(index).getString(ARG + "SENDNAME"));
		assertEquals(type, sent.get(index).getString(ARG + "SENDTYPE"));
		assertArrayEquals(body, sent.get(index).getByteArray(ARG + "SENDBODY"));
	}

	@Test
	public void sendContentUriTakesNameAndTypeFromProvider() {
		final Uri uri = Uri.parse("content://media.example/files/7");
		final RoboCursor cursor = new RoboCursor();
		// The provider's display name and MIME type become the request's name and type, and the
		// registered stream its body.
		cursor.setColumnNames(Arrays.asList("_display_name", "mime_type"));
		cursor.setResults(new Object[][] { { "note.txt", "text/plain" } });
		shadowOf(app.getContentResolver()).setCursor(uri, cursor);
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("hello".getBytes()));
		start(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uri));
		assertEquals(1, sent.size());
		assertSent(0, "note.txt", "text/plain", "hello".getBytes());
	}

	@Test
	public void sendFileUriAndMultipleQueueEachFileButNoAppPrivateOne() throws Exception {
		final Uri text = file("a.txt", "A".getBytes());
		// For a file Uri the name is the file's, and the type follows the extension: .txt gives
		// text/plain, .html text/html.
		start(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, text));
		assertSent(0, "a.txt", "text/plain", "A".getBytes());

		// A file in the app's own files directory is refused with a SecurityException toast, while
		// the other two are still queued in order.
		final File secret = new File(app.getFilesDir(), "secret.txt");
		Files.write(secret.toPath(), "S".getBytes());
		final ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(file("b.html", "B".getBytes()), Uri.fromFile(secret), text));
		start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals(3, sent.size());
		assertSent(1, "b.html", "text/html", "B".getBytes());
		assertSent(2, "a.txt", "text/plain", "A".getBytes());
		assertTrue(ShadowToast.showedToast("java.lang.SecurityException: File is not shareable: " + Uri.fromFile(secret)));
	}

	@Test
	public void irdongleSendGoesToTheChosenDongleWhichStartsSending() throws Exception {
		// A second dongle is attached and synced; it becomes the target, not the one from setUp.
		final String chosen = DongleStub.attach(app, 0x8014).getDeviceName();
		service.syncDevices();
		ShadowLooper.idleMainLooper();
		final byte[] body = new byte[2000];
		// The 2000-byte body goes into a cache file whose path is under SENDBODY.FILE.
		final Bundle request = IrDongleSenderActivity.createSendArguments(app, "big.bin", "application/octet-stream", body);
		final File cached = new File(request.getString(ARG + "SENDBODY.FILE"));
		start(new Intent(IRDONGLE_SEND).putExtra("SEND_ARGUMENT", request).putExtra("SEND_TARGET_DEVICE", chosen));
		assertEquals(Arrays.asList(chosen), targets);
		// The request handed on holds the body bytes under SENDBODY, and the cache file is
		// deleted.
		assertSent(0, "big.bin", "application/octet-stream", body);
		assertFalse(cached.exists());
		idleUntil(10000, () -> "sending".equals(service.getDeviceStatus().get(chosen).get("service_running")));
	}

	@Test
	public void largeJpegAndPngAreScaledDownBeforeSending() throws Exception {
		// A limit of 0.01 megapixels is 10000 pixels; a 200x200 image (40000) is scaled to
		// 100x100.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("detail_image_pixel_max", "0.01").commit();
		final String[] formats = { "jpg", "png" };
		for (int i = 0; i < formats.length; i++) {
			final File image = dir.newFile("photo." + formats[i]);
			ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), formats[i], image);
			start(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
			final byte[] body = sent.get(i).getByteArray(ARG + "SENDBODY");
			// 0xFF starts a JPEG and 0x89 a PNG, so each keeps its format.
			assertEquals(i == 0 ? (byte) 0xFF : (byte) 0x89, body[0]);
			final BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(body));
			assertEquals(100, scaled.getWidth());
			assertEquals(100, scaled.getHeight());
		}
	}

	@Test
	public void nothingToSendGivesItsMessage() {
		// With no EXTRA_STREAM the screen shows its message, finishes and sends nothing.
		assertTrue(start(new Intent(Intent.ACTION_SEND).setType("*/*")).isFinishing());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.error_no_arguments_to_send)));
		assertTrue(sent.isEmpty());
	}

	@Test
	public void requireAuthWithMaskedPasswordAsksForFourDigits() {
		// A stored "****" password with SEND_REQUIRE_AUTH makes the screen ask for one before
		// sending.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auth_password", "****").commit();
		start(new Intent(IRDONGLE_SEND)
				.putExtra("SEND_ARGUMENT", IrDongleSenderActivity.createSendArguments(app, "pb.vcf", "text/x-vcard", new byte[1]))
				.putExtra("SEND_REQUIRE_AUTH", true));
		assertTrue(sent.isEmpty());
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		final EditText input = (EditText) shadowOf(dialog).getView();
		// OK stays disabled until exactly four digits are entered.
		for (String text : new String[] { "", "123", "12a4" }) {
			input.setText(text);
			assertFalse(text, ok.isEnabled());
		}
		input.setText("9876");
		assertTrue(ok.isEnabled());
		ok.performClick();
		ShadowLooper.idleMainLooper();
		// The entered password travels in the request as LEVEL2_PASSWORD.
		assertEquals("9876", sent.get(0).getString(ARG + "LEVEL2_PASSWORD"));
	}
}
