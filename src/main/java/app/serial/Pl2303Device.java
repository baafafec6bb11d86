/*
 * Drives a USB serial adapter by adding vendor and class control transfers on top of the
 * bulk-stream base class. open lets the base claim the interface and then runs a fixed vendor init
 * sequence. After that it either sends two extra vendor writes (hx variant) or clears both bulk
 * endpoint halts and starts a thread that polls the interrupt endpoint. setParameters and
 * setDtrRts turn a nonzero helper status into an IOException, while the helpers themselves only
 * log and return 0 or -1. close stops the poll thread before the base releases the connection.
 */
package app.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import usb.UsbSimpleDevice;

public class Pl2303Device extends UsbSimpleDevice implements LineControlPort {
	
	/**
	 * Read only when an instance is constructed, so changing it affects devices created
	 * afterwards, not existing ones.
	 */
	protected static boolean hxChipDefault = false;

	public static void setHxChipDefault(boolean value) {
		hxChipDefault = value;
	}
	
	protected UsbEndpoint interruptEndpoint = null;
	
	protected Thread pollThread = null;
	
	/**
	 * Chooses between the two init paths in open and the last init value; open may also set it to
	 * true but never back to false.
	 */
	protected boolean hxChip = hxChipDefault;
	
	public Pl2303Device(UsbManager usbManager, UsbDevice usbDevice) {
		super(usbManager, usbDevice);
	}

	@Override
	protected int readEndpointIndex() {
		return 2;
	}

	@Override
	protected int writeEndpointIndex() {
		return 1;
	}

	@Override
	protected int interfaceIndex() {
		return 0;
	}
	
	@Override
	public void close() throws IOException {
		if ( pollThread != null ) {
			pollThread.interrupt();
			pollThread = null;
		}
		interruptEndpoint = null;
		super.close();
	}

	@Override
	public void open() throws IOException {
		super.open();
		// Needs the interface claimed by super.open, so it must follow that call; endpoint 0 is
		// the interrupt endpoint, next to bulk write at 1 and bulk read at 2.
		interruptEndpoint = usbInterface.getEndpoint(0);

		// For these vendor and product IDs the hx path is forced, whatever the default was.
		if ( usbDevice.getVendorId() == 0x0822 ) {
			int pid = usbDevice.getProductId();
			if ( pid == 0x8012 || pid == 0x8014 ) {
				hxChip = true;
			}
		}
		
		// Runs after hxChip is settled, because the last init write depends on it.
		initChip();
		
		if ( hxChip ) {
			setVendor(8, 0);
			setVendor(9, 0);			
		}
		else {
			// Non-hx path only: both bulk endpoints are reset before traffic and the interrupt
			// endpoint is drained in the background.
			clearHalt(writeEndpoint);
			clearHalt(readEndpoint);
			
			// Keeps polling the interrupt endpoint while the device is open
			pollThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						ByteBuffer buffer = ByteBuffer.allocate(16);
						// The loop ends when close nulls interruptEndpoint or the base nulls
						// connection; an interrupt during sleep also ends it silently.
						while (interruptEndpoint != null && connection != null) {
							UsbRequest ur = new UsbRequest();
							ur.initialize(connection, interruptEndpoint);
							ur.queue(buffer, buffer.capacity());
							// Blocks until a queued request on this connection completes; the
							// received status bytes are discarded.
							connection.requestWait();
							ur.close();
							// Paces polling to one request per 100 ms.
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {} catch (Exception e) {
						Log.w("PL2303Device", e);
					}
				}
			});
			pollThread.setPriority(Thread.MIN_PRIORITY);
			pollThread.start();
		}
	}
	
	@Override
	public void setParameters(int baudrate, int dataBits, int stopBits, int parity) throws IOException {
		// The helper takes parity before stopBits, so the arguments are reordered to match.
		if ( setSerialConfig(baudrate, dataBits, parity, stopBits) != 0 ) {
			throw new IOException("PL2303Device: settint termios failed.");
		}
	}	
	
	@Override
	public void setDtrRts(boolean dtr, boolean rts) throws IOException {
		if ( setControlLines(dtr, rts) != 0 ) {
			throw new IOException("PL2303Device: setting RTS/DTR failed.");
		}
	}
	
	/**
	 * Issues a one-byte vendor IN request and discards the byte; returns 0 only when exactly one
	 * byte arrived, else logs and returns -1.
	 */
	protected int vendorRead(int value, int index) {
		final byte[] buffer = new byte[1];
	    int size = 1;
	    int result = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0x01, value, index, buffer, size, 1000);
		
		if ( result != size ) {
			Log.e("PL2303Device", String.format("getvendor_pl(%04X, %04X) failed, returned %d.", value, index, result));
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Sends a fixed sequence of vendor reads and writes; individual results are only logged by the
	 * helpers, and the method returns 0 in every case.
	 */
	protected int initChip() {
		vendorRead(0x8484, 0); 
		setVendor(0x0404, 0);			
		vendorRead(0x8484, 0);
		vendorRead(0x8383, 0);
		vendorRead(0x8484, 0); 
		setVendor(0x0404, 1);
		vendorRead(0x8484, 0);
		vendorRead(0x8383, 0);
		setVendor(0, 1);
		setVendor(1, 0);
		// The final write sends 0x44 for the hx variant and 0x24 otherwise.
		setVendor(2, hxChip ? 0x44 : 0x24);
		
		return 0;
	}

	protected int setControlLines(boolean dtr, boolean rts) {
		// DTR is bit 0 and RTS is bit 1; for example dtr=true, rts=false gives 1, and both true
		// gives 3.
		final int value = (dtr ? 1 : 0) | (rts ? 2 : 0);

		// A zero-length OUT request, so success is a result of exactly 0.
		int result = connection.controlTransfer(0x21, 0x22, value, 0, null, 0, 1000);

		if ( result != 0 ) {
			Log.e("PL2303Device", String.format("setcontrolline_pl(%b, %b) failed, returned %d.", dtr, rts, result));
			return -1;
		}
		
		return 0;
	}
	
	protected int setSerialConfig(int baud, int dataBits, int parity, int stopBits) {
	    final byte[] data = new byte[7];
	    int size = data.length;

	    int result;
		// Reads the current 7-byte configuration so that fields given unsupported values keep the
		// device's existing settings; a failed read only logs a warning and the write still
		// proceeds.
		result = connection.controlTransfer(0xA1, 0x21, 0, 0, data, size, 1000);
		if ( result != size ) {
			Log.w("PL2303Device", String.format("setserialconfig_pl: get current config failed, returned %d", result));
		}
		
        // Only listed rates are written; any other baud leaves bytes 0 to 3 as they were read
        // back.
        switch ( baud ) {
        case 75:
        case 150:
        case 300:
        case 600:
        case 1200:
        case 1800:
        case 2400:
        case 3600:
        case 4800:
        case 7200:
        case 9600:
        case 14400:
        case 19200:
        case 28800:
        case 38400:
        case 57600:
        case 115200:
        case 230400:
        case 460800:
        case 614400:
        case 921600:
        case 1228800:
        case 2457600:
        case 3000000:
        case 6000000: 
        	// Baud rate is stored little-endian in the first four bytes
        	for ( int i = 0; i < 4; ++i ) {			
        		// For example 9600 (0x2580) becomes 0x80, 0x25, 0x00, 0x00.
        		data[i] = (byte)((baud >> (i * 8)) & 0xff);
            }
        	break;
        default:
            break;
        }
        
        // Byte 4 accepts 0 to 2; byte 5 takes parity 0 to 2 and byte 6 data bits 5 to 8, and
        // out-of-range values are skipped the same way.
        switch ( stopBits ) {
        case 0:
        case 1:
        case 2:
    		data[4] = (byte)stopBits;
	        break;
        default:
        	break;
        }
        
        switch ( parity ) {
        case 0: 
        case 1: 
        case 2: 
    		data[5] = (byte)parity;			
	        break;
        default:
            break;
        }
		
        switch ( dataBits ) {
        case 5: 
        case 6: 
        case 7: 
        case 8: 
    		data[6] = (byte)dataBits;			
	        break;
        default:
            break;
        }
		
        // Writes all 7 bytes back; a short or failed write returns -1 before the trailing vendor
        // write is sent.
        result = connection.controlTransfer(0x21, 0x20, 0, 0, data, size, 1000);
		if ( result != size ) {
			Log.e("PL2303Device", String.format("setserialconfig_pl: set current config failed, returned %d", result));
			return -1;
		}
		
		setVendor(0, 0);

		return 0;
	}
	
	/**
	 * Zero-length vendor OUT request; success is a result equal to 0, and failures log and return
	 * -1.
	 */
	protected int setVendor(int value, int index) {
		int size = 0;
		int result = connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 0x01, value, index, null, size, 1000);
		if ( result != size ) {
			Log.e("PL2303Device", String.format("setvendor_pl(%04X, %04X) failed, returned %d.", value, index, result));
			return -1;
		}
		
		return 0;
	}
}
