// Stand-in for the USB connection to a simulated IrDA dongle (see DongleStub): replaces
// Robolectric's ShadowUsbDeviceConnection, which writes every bulk transfer, IN included, to one
// pipe. For a DongleStub device it answers the control transfers a PL2303 gets and carries bulk
// bytes over the shared air; any other device keeps Robolectric's behaviour. Registered for every
// test by `shadows=` in src/test/resources/robolectric.properties.
package stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowDongleConnection extends ShadowUsbDeviceConnection {

	@RealObject
	private UsbDeviceConnection realConnection;

	/**
	 * Guarded by DongleStub.AIR.
	 */
	private boolean closed = false;

	/**
	 * The stand-in dongle this connection was opened to, or null for any other device.
	 */
	private DongleStub.Dongle dongle() {
		UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
		return DongleStub.find(device);
	}

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		DongleStub.Dongle dongle = dongle();
		if ( dongle == null ) {
			return super.claimInterface(usbInterface, force);
		}
		synchronized (DongleStub.AIR) {
			return dongle.attached && !closed;
		}
	}

	@Implementation
	@Override
	protected boolean releaseInterface(UsbInterface usbInterface) {
		DongleStub.Dongle dongle = dongle();
		if ( dongle == null ) {
			return super.releaseInterface(usbInterface);
		}
		synchronized (DongleStub.AIR) {
			return dongle.attached && !closed;
		}
	}

	/**
	 * Later transfers fail, and a waiting IN transfer returns -1 at once.
	 */
	@Implementation
	protected void close() {
		synchronized (DongleStub.AIR) {
			closed = true;
			DongleStub.AIR.notifyAll();
		}
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
		DongleStub.Dongle dongle = dongle();
		if ( dongle == null ) {
			return super.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout);
		}
		synchronized (DongleStub.AIR) {
			if ( !dongle.attached || closed ) {
				return -1;
			}
			int count;
			switch ( requestType << 8 | request ) {
			case 0xC001:
				// Vendor read: one register byte
				count = Math.min(length, 1);
				if ( count > 0 ) {
					buffer[offset] = 0;
				}
				return count;
			case 0x4001:
				// Vendor write
			case 0x0201:
				// CLEAR_FEATURE (endpoint halt)
				return 0;
			case 0x2122:
				// SET_CONTROL_LINE_STATE: DTR is bit 0, RTS bit 1
				dongle.dtr = ( value & 1 ) != 0;
				dongle.rts = ( value & 2 ) != 0;
				return 0;
			case 0x2120:
				// SET_LINE_CODING
				count = Math.min(length, dongle.lineCoding.length);
				System.arraycopy(buffer, offset, dongle.lineCoding, 0, count);
				return count;
			case 0xA121:
				// GET_LINE_CODING
				count = Math.min(length, dongle.lineCoding.length);
				System.arraycopy(dongle.lineCoding, 0, buffer, offset, count);
				return count;
			default:
				// Anything else stalls.
				return -1;
			}
		}
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	/**
	 * OUT puts the bytes on the air at once and reports them all written. IN returns the bytes
	 * waiting, or waits up to timeout ms for some and returns 0; like the native call it ignores
	 * interrupts (the flag is kept), and a non-positive timeout does not wait.
	 */
	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		DongleStub.Dongle dongle = dongle();
		if ( dongle == null ) {
			return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
		}
		if ( endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK ) {
			return -1;
		}
		synchronized (DongleStub.AIR) {
			if ( endpoint.getDirection() == UsbConstants.USB_DIR_OUT ) {
				if ( !dongle.attached || closed ) {
					return -1;
				}
				DongleStub.send(dongle, buffer, offset, length);
				return length;
			}

			long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
			boolean interrupted = false;
			try {
				while ( dongle.attached && !closed && dongle.inboxLength == 0 ) {
					long remaining = deadline - System.nanoTime();
					if ( remaining <= 0 ) {
						return 0;
					}
					try {
						TimeUnit.NANOSECONDS.timedWait(DongleStub.AIR, remaining);
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
			} finally {
				if ( interrupted ) {
					Thread.currentThread().interrupt();
				}
			}
			if ( !dongle.attached || closed ) {
				return -1;
			}
			return dongle.take(buffer, offset, length);
		}
	}
}
