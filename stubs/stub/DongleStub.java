// Stand-in for USB IrDA dongles (a PL2303 USB-serial bridge with a TOIM5232 or BU92001KN IR chip,
// vendor id 0x0822) and for the infrared link between them, under Robolectric. attach plugs a
// simulated dongle into ShadowUsbManager with permission granted; ShadowDongleConnection answers
// its USB transfers. Bytes sent by one dongle travel over a shared "air" to every other attached
// dongle whose IR chip is running (DTR and RTS on); the baud rate is not modelled.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public final class DongleStub {

	/**
	 * Guards all dongle state; waiting IN transfers wait on it.
	 */
	static final Object AIR = new Object();

	private static final int PACKET_SIZE = 64;

	/**
	 * Every dongle attached since the application was created, detached ones included, by device
	 * name.
	 */
	private static final Map<String, Dongle> dongles = new HashMap<>();
	/**
	 * Every dongle ever attached, by its device object: names come again in a later test, and a
	 * connection left from an earlier one must keep its own (detached) dongle.
	 */
	private static final Map<UsbDevice, Dongle> byDevice = new IdentityHashMap<>();
	private static Application application;

	private DongleStub() {
	}

	/**
	 * Plugs in a dongle with the given product id (0x8012 TOIM5232, 0x8014 BU92001KN) and grants
	 * the app permission to it.
	 */
	public static UsbDevice attach(Context context, int productId) {
		// Endpoint 0 interrupt IN, 1 bulk OUT, 2 bulk IN, as on a PL2303
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET_SIZE, 1),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });

		UsbDevice device;
		synchronized (AIR) {
			Map<String, Dongle> current = dongles();
			String name = String.format(Locale.ROOT, "/dev/bus/usb/001/%03d", current.size() + 1);
			device = new UsbDevice.Builder(name, 0x0822, productId, 0, 0, 0, null, null, "1.00",
					new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
					.build(new IUsbSerialReader.Default());
			Dongle dongle = new Dongle();
			current.put(name, dongle);
			byDevice.put(device, dongle);
		}
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/**
	 * Unplugs the dongle: it leaves the device list, its transfers fail from now on, and the
	 * system's detach broadcast is sent.
	 */
	public static void detach(Context context, UsbDevice device) {
		synchronized (AIR) {
			dongles().get(device.getDeviceName()).attached = false;
			AIR.notifyAll();
		}
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/**
	 * The stand-in dongle behind device, or null for any other device.
	 */
	static Dongle find(UsbDevice device) {
		synchronized (AIR) {
			dongles();
			return byDevice.get(device);
		}
	}

	/**
	 * Puts bytes written to from's bulk OUT endpoint on the air; call with AIR held.
	 */
	static void send(Dongle from, byte[] buffer, int offset, int length) {
		// With DTR or RTS off the IR chip is stopped and takes the bytes as its speed command.
		if ( !from.dtr || !from.rts ) {
			return;
		}
		for ( Dongle to : dongles.values() ) {
			if ( to != from && to.attached && to.dtr && to.rts ) {
				to.put(buffer, offset, length);
			}
		}
		AIR.notifyAll();
	}

	/**
	 * The dongles of the current application; a new application (a new test) detaches the old
	 * ones, so threads left from an earlier test see their transfers fail. Call with AIR held.
	 */
	private static Map<String, Dongle> dongles() {
		if ( application != RuntimeEnvironment.getApplication() ) {
			for ( Dongle dongle : dongles.values() ) {
				dongle.attached = false;
			}
			dongles.clear();
			application = RuntimeEnvironment.getApplication();
			AIR.notifyAll();
		}
		return dongles;
	}

	/**
	 * One dongle's state, guarded by AIR.
	 */
	static final class Dongle {
		boolean attached = true;
		boolean dtr;
		boolean rts;
		/**
		 * The PL2303 line coding: baud rate (little-endian), stop bits, parity, data bits; 9600 8N1
		 * at power-on.
		 */
		final byte[] lineCoding = { (byte) 0x80, 0x25, 0, 0, 0, 0, 8 };
		/**
		 * Received bytes waiting for the bulk IN endpoint.
		 */
		private byte[] inbox = new byte[256];
		int inboxLength;

		private void put(byte[] bytes, int offset, int length) {
			if ( inboxLength + length > inbox.length ) {
				inbox = Arrays.copyOf(inbox, Math.max(inbox.length * 2, inboxLength + length));
			}
			System.arraycopy(bytes, offset, inbox, inboxLength, length);
			inboxLength += length;
		}

		int take(byte[] buffer, int offset, int length) {
			int count = Math.min(length, inboxLength);
			System.arraycopy(inbox, 0, buffer, offset, count);
			System.arraycopy(inbox, count, inbox, 0, inboxLength - count);
			inboxLength -= count;
			return count;
		}
	}
}
