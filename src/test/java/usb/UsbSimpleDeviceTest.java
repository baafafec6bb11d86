/*
 * Checks that the PL2303 device's output stream keeps calling bulkTransfer until every byte is
 * sent, even when each transfer accepts fewer bytes than it was offered.
 */
package usb;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.serial.Pl2303Device;

@RunWith(RobolectricTestRunner.class)
public class UsbSimpleDeviceTest {

	@Test
	public void partlyAcceptedWriteSendsTheRest() throws Exception {
		final ByteArrayOutputStream wire = new ByteArrayOutputStream();
		final Pl2303Device device = new Pl2303Device(null, null);
		device.writeEndpoint = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		// the device takes at most three bytes a transfer
		device.connection = new UsbDeviceConnection(null) {
			@Override
			public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
				// The stub always copies from the buffer's start, so the wire reads "abcdefgh"
				// only if each retry passes the unsent bytes first: 8 bytes go as 3, 3, then 2.
				wire.write(buffer, 0, Math.min(length, 3));
				return Math.min(length, 3);
			}
		};
		device.getOutputStream().write("abcdefgh".getBytes());
		assertEquals("abcdefgh", wire.toString());
	}
}
