/*
 * Drives IrDongleService under Robolectric against stub dongles. Tests attach devices through
 * DongleStub and start the service through AppHost. One dongle then gets send bundles queued with
 * startOrQueue, and the test polls the main looper until another dongle's received file lands in
 * Downloads or until a toast appears. The before step routes every Downloads output stream into
 * saved, so received bytes can be compared exactly, and the after step detaches each device that
 * attach recorded. Shared preferences, set per test, supply passwords and discovery limits to the
 * workers.
 */
package jp.co.fenvatro.android.irdongleapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.co.fenvatro.android.irdongleapp.MainLooper.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore.Downloads;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stub.AppHost;
import stub.ContactsProviderStub;
import stub.DongleStub;

@RunWith(RobolectricTestRunner.class)
public class IrDongleServiceTest {
	/**
	 * Prefix of the bundle keys the service reads send arguments under; file builds SENDING,
	 * SENDNAME, SENDTYPE and SENDBODY from it.
	 */
	private static final String ARG = "jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.";
	private final Application app = RuntimeEnvironment.getApplication();
	/** What receivers stored through MediaStore, by display name. */
	private final Map<String, byte[]> saved = new ConcurrentHashMap<>();
	/**
	 * Every device attach has plugged in, kept so unplug can detach each one after the test.
	 */
	private final List<UsbDevice> dongles = new ArrayList<>();
	/**
	 * Set by start or directly by a test; running and the assertions read device status through
	 * it.
	 */
	private IrDongleService.LocalBinder binder;

	/** The n-th insert into Downloads gets id n; the bytes written there are kept under its name. */
	@Before
	public void catchDownloads() {
		final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// Only ids 1 to 9 get a supplier, so a test can compare at most nine downloads.
		for (int i = 1; i < 10; i++) {
			// An effectively final copy of i for the lambda and the anonymous stream to capture.
			final long id = i;
			resolver.registerOutputStreamSupplier(Uri.parse(Downloads.EXTERNAL_CONTENT_URI + "/" + id), () -> new ByteArrayOutputStream() {
				@Override
				public void close() {
					// The name is found by position: for id 3, skip(2) passes the first two
					// Downloads inserts and the third one's _display_name becomes the key.
					final ContentValues values = resolver.getInsertStatements().stream().filter(s -> Downloads.EXTERNAL_CONTENT_URI.equals(s.getUri()))
							.skip(id - 1).findFirst().get().getContentValues();
					// A second file with the same display name replaces the first entry.
					saved.put(values.getAsString("_display_name"), toByteArray());
				}
			});
		}
	}

	private void set(String key, String value) {
		// commit writes the value before returning, so a worker started next can read it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	/**
	 * Records the device for unplug and returns the device name the binder's status map is keyed
	 * by.
	 */
	private String attach(int productId) {
		final UsbDevice device = DongleStub.attach(app, productId);
		dongles.add(device);
		return device.getDeviceName();
	}

	/** Attaches count dongles and starts the service; returns their names once all receive. */
	private String[] start(int count) throws InterruptedException {
		final String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			// The first dongle gets product id 0x8012 and the rest 0x8014, so start(2) attaches
			// one of each.
			names[i] = attach(i == 0 ? 0x8012 : 0x8014);
		}
		binder = AppHost.startService();
		for (String name : names) {
			// Waits up to 30 s per dongle; the status map is fetched anew on every poll.
			idleUntil(30000, () -> "receiving".equals(running(name)));
		}
		return names;
	}

	/** Unplugs the dongles, so that no worker of this test runs on into the next. */
	@After
	public void unplug() throws InterruptedException {
		for (UsbDevice device : dongles) {
			DongleStub.detach(app, device);
		}
		// Devices are detached before the host is stopped.
		AppHost.stop();
	}

	private String running(String name) {
		// Reads the "service_running" entry of that device's status; it is null once the key is
		// removed, as the first test waits for.
		return binder.getDeviceStatus().get(name).get("service_running");
	}

	/**
	 * A send request: SENDING set to true plus name, MIME type and raw body; the type may be null,
	 * as the vBookmark send passes.
	 */
	private static Bundle file(String name, String type, byte[] body) {
		final Bundle bundle = new Bundle();
		bundle.putBoolean(ARG + "SENDING", true);
		bundle.putString(ARG + "SENDNAME", name);
		bundle.putString(ARG + "SENDTYPE", type);
		bundle.putByteArray(ARG + "SENDBODY", body);
		return bundle;
	}


	private boolean toasted(int res, Object... args) {
		// Formats the string resource with args and asks ShadowToast whether a toast with exactly
		// that text was shown.
		return ShadowToast.showedToast(app.getString(res, args));
	}

	@Test
	public void attachedDongleIsListedAndReceivesUntilStopped() throws Exception {
		// The service starts before any dongle is attached here, so syncDevices is called to make
		// it list the new device.
		binder = AppHost.startService();
		final String name = attach(0x8012);
		binder.syncDevices();
		idleUntil(30000, () -> "receiving".equals(running(name)));
		assertEquals("1-1", binder.getDeviceStatus().get(name).get("name"));
		binder.stopDevice(name);
		// Stopping removes the service_running key rather than changing its value; afterwards no
		// sends may be queued.
		idleUntil(30000, () -> !binder.getDeviceStatus().get(name).containsKey("service_running"));
		assertEquals("0", binder.getDeviceStatus().get(name).get("pending_services"));
	}

	@Test
	public void fileSentArrivesWholeAndSenderResumesReceiving() throws Exception {
		// Two dongles so that names[0] can send while the other receives and writes into
		// Downloads.
		final String[] names = { attach(0x8012), attach(0x8014) };
		final byte[] body = new byte[3000];
		// Seed 1 gives the same 3000 bytes on every run.
		new Random(1).nextBytes(body);
		binder = AppHost.startService();
		// sent while A's receiving is still starting
		binder.startOrQueue(names[0], file("photo.jpg", "image/jpeg", body));
		idleUntil(30000, () -> saved.containsKey("photo.jpg"));
		assertArrayEquals(body, saved.get("photo.jpg"));
		// The sender must both report the file sent and go back to receiving.
		idleUntil(30000, () -> toasted(R.string.message_toast_sent, "photo.jpg") && "receiving".equals(running(names[0])));
		assertEquals("0", binder.getDeviceStatus().get(names[0]).get("pending_services"));
	}

	@Test
	public void vNoteIsSavedAsItsAttachmentAndVBookmarkAsHtml() throws Exception {
		final String[] names = start(2);
		final byte[] attached = new byte[200];
		new Random(2).nextBytes(attached);
		// The quoted-printable name my=20memo.bin is expected back as "my memo.bin", and the
		// BASE64 body, folded onto a line starting with a space, as the 200 attached bytes.
		final String vnote = "BEGIN:VNOTE\r\nVERSION:1.1\r\nX-DCM-FILENAME;ENCODING=QUOTED-PRINTABLE:my=20memo.bin\r\n"
				+ "X-DCM-BODY;ENCODING=BASE64:\r\n " + Base64.getEncoder().encodeToString(attached) + "\r\n\r\nEND:VNOTE\r\n";
		// Title and URL both contain &, so the HTML can be checked for &amp; in the link and its
		// text.
		final String vbookmark = "BEGIN:VBKM\r\nVERSION:1.0\r\nTITLE:A & B\r\nURL:http://example.com/?a=1&b=2\r\nEND:VBKM\r\n";
		binder.startOrQueue(names[0], file("note.vnt", "text/x-vnote", vnote.getBytes(StandardCharsets.US_ASCII)));
		// Sent with a null type; the assertions expect it saved as links.html.
		binder.startOrQueue(names[0], file("links.vbm", null, vbookmark.getBytes(StandardCharsets.US_ASCII)));
		// an attachment name with a folder is saved under its whole name, directly in Downloads
		final String inFolder = "BEGIN:VNOTE\r\nVERSION:1.1\r\nX-DCM-FILENAME:docs/b.bin\r\nX-DCM-BODY;ENCODING=BASE64:\r\n AQI=\r\n\r\nEND:VNOTE\r\n";
		binder.startOrQueue(names[0], file("note2.vnt", "text/x-vnote", inFolder.getBytes(StandardCharsets.US_ASCII)));
		// Three saves are expected, one per send: two attachments and one HTML page; the .vnt
		// names themselves are not among the keys.
		idleUntil(30000, () -> saved.size() == 3);
		// The slash in docs/b.bin comes back as an underscore.
		assertArrayEquals(new byte[] { 1, 2 }, saved.get("docs_b.bin"));
		assertArrayEquals(attached, saved.get("my memo.bin"));
		final String html = new String(saved.get("links.html"), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<title>links</title>") && html.contains("<a href=\"http://example.com/?a=1&amp;b=2\" target=\"_blank\">A &amp; B</a>"));
	}

	@Test
	public void phonebookArrivesOnlyWhenPasswordsMatch() throws Exception {
		// The stub serves the contacts authority so the loader below reads the contact inserted
		// here.
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		final ContentValues values = new ContentValues();
		// A null account name makes it a contact without account.
		values.putNull("account_name");
		final String raw = app.getContentResolver().insert(RawContacts.CONTENT_URI, values).getLastPathSegment();
		for (String[] row : new String[][] { { StructuredName.CONTENT_ITEM_TYPE, "Taro Yamada" }, { Phone.CONTENT_ITEM_TYPE, "090-1234-5678" } }) {
			values.clear();
			values.put("raw_contact_id", raw);
			values.put("mimetype", row[0]);
			values.put("data1", row[1]);
			app.getContentResolver().insert(Data.CONTENT_URI, values);
		}
		// The phonebook bundle as the vCard screen would build it, computed synchronously.
		final Bundle phonebook = new IrDongleVCardGeneratorActivity.VCardGenerateLoader(app, new ArrayList<>()).computeResult();
		assertEquals("", phonebook.getString(ARG + "LEVEL2_PASSWORD"));
		// each side reads its auth_password when its worker starts
		set("auth_password", "1234");
		final String[] names = start(2);
		set("auth_password", "5678");
		binder.startOrQueue(names[0], phonebook);
		idleUntil(30000, () -> toasted(R.string.error_irobex, "(" + app.getString(R.string.error_obex_auth) + ")"));
		set("auth_password", "1234");
		binder.startOrQueue(names[0], phonebook);
		// The phonebook, sent under telecom/pb.vcf, is expected saved as telecom_pb.vcf.
		idleUntil(30000, () -> saved.containsKey("telecom_pb.vcf"));
		assertArrayEquals(phonebook.getByteArray(ARG + "SENDBODY"), saved.get("telecom_pb.vcf"));
		// The failed attempt leaves nothing in saved.
		assertEquals(1, saved.size());
	}

	@Test
	public void sendWithoutPeerEndsWithRemoteNotFound() throws Exception {
		final String[] names = start(1);
		set("detail_discovery_timeout", "1000");
		binder.startOrQueue(names[0], file("a.txt", "text/plain", new byte[] { 'a' }));
		idleUntil(30000, () -> toasted(R.string.error_irthread_remote_device_not_found));
	}

	@Test
	public void xidRetryMaxEndsDiscoveryAfterOneRound() throws Exception {
		final String[] names = start(1);
		set("detail_discovery_timeout", "600000");
		set("detail_int_irdongle_xid_retryMax", "1");
		final long begin = System.nanoTime();
		binder.startOrQueue(names[0], file("a.txt", "text/plain", new byte[] { 'a' }));
		idleUntil(30000, () -> toasted(R.string.error_irthread_remote_device_not_found));
		assertTrue(System.nanoTime() - begin < 10_000_000_000L);
	}
}
