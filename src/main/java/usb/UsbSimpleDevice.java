/*
 * Turns one interface of an Android USB device into a SerialPort whose streams perform bulk
 * transfers. Subclasses supply the interface and endpoint indices. open resolves these, falling
 * back to the first bulk endpoints, then opens the device and force-claims the interface. The
 * lazily created streams read the connection, endpoints and timeouts from the enclosing object, so
 * they depend on open having run. close shuts the streams, then releases the interface and closes
 * the connection.
 */
package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import serial.SerialPort;

public abstract class UsbSimpleDevice implements SerialPort {
	
	protected final UsbManager usbManager;
	protected final UsbDevice usbDevice;
	/**
	 * Null until open succeeds and again after close; both streams and subclass control transfers
	 * use it.
	 */
	protected UsbDeviceConnection connection = null;

	protected UsbInterface usbInterface = null;
	protected UsbEndpoint writeEndpoint = null;
	protected UsbEndpoint readEndpoint = null;

	/**
	 * Milliseconds; the streams read these on each call, so a change applies to the next transfer.
	 */
	protected int readTimeout = 1000;
	protected int writeTimeout = 1000;
	
	protected OutputStream outputStream = null;

	protected InputStream inputStream = null;

	protected UsbSimpleDevice(UsbManager usbManager, UsbDevice usbDevice) {
		this.usbManager = usbManager;
		this.usbDevice = usbDevice;
	}
	
	@Override
	public OutputStream getOutputStream() {
		// Created once and cached, so repeated calls return the same stream until close clears it.
		if ( outputStream == null ) {
			outputStream = new BulkOutputStream();
		}
	    return outputStream;
	}

	@Override
	public InputStream getInputStream() {
	    if ( inputStream == null ) {
	        inputStream = new BulkInputStream();
	    }
	    return inputStream;
	}
	
	@Override
	public void setWriteTimeout(int timeout) {
		writeTimeout = timeout;
	}
	
	@Override
	public void close() throws IOException {
		// A stream that fails to close is logged and still dropped, so the interface and
		// connection are always released.
		if ( inputStream != null ) {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.w("USBSimpleDevice", e);
			}
			inputStream = null;
		}
		
		if ( outputStream != null ) {
			try {
				outputStream.close();
			} catch (IOException e) {
				Log.w("USBSimpleDevice", e);
			}
			outputStream = null;
		}
		
		writeEndpoint = null;
		readEndpoint = null;

		// Dereferences connection, so close needs a prior successful open.
		connection.releaseInterface(usbInterface);
		usbInterface = null;
		connection.close();
		connection = null;
	}

	@Override
	public void open() throws IOException {
		int interfaceIdx = interfaceIndex();
		usbInterface = usbDevice.getInterface( interfaceIdx );
		
		int writeIdx = writeEndpointIndex();
		int readIdx = readEndpointIndex();
		// A negative index leaves the endpoint unset, so the scan below picks it.
		writeEndpoint = ( writeIdx >= 0 ) ? usbInterface.getEndpoint(writeIdx) : null;
		readEndpoint = ( readIdx >= 0 ) ?  usbInterface.getEndpoint(readIdx) : null;
		
		int endpointCount = usbInterface.getEndpointCount();

		// Fall back to the first bulk endpoints of each direction
		for ( int i = 0; i < endpointCount && ( writeEndpoint == null || readEndpoint == null) ; i++ ) {
			final UsbEndpoint ep = usbInterface.getEndpoint(i);
			// Only bulk endpoints qualify, and the loop stops once both directions are found.
			switch ( ep.getType() ) {
			case UsbConstants.USB_ENDPOINT_XFER_BULK:
				final int direction = ep.getDirection();
				if ( writeEndpoint == null && direction == UsbConstants.USB_DIR_OUT ) {
					writeEndpoint = ep;
				}
				if ( readEndpoint == null && direction == UsbConstants.USB_DIR_IN ) {
					readEndpoint = ep;
				}
			}
		}
		
		try {
			connection = usbManager.openDevice(usbDevice);
			if ( connection == null ) {
				throw new TransferException("openDevice failed.");
			}
			
			// Forcing the claim detaches any kernel driver bound to the interface.
			boolean forceClaim = true;
			
			if ( ! connection.claimInterface( usbInterface, forceClaim ) ) {
				throw new TransferException("claimInterface failed.");
			}
		} catch ( TransferException e) {
			// Undoes partial setup, so a failed open leaves the fields as if it had never run
			// before rethrowing.
			if ( connection != null ) {
				connection.close();
				connection = null;
			}
			
			writeEndpoint = null;
			readEndpoint = null;
			
			usbInterface = null;
			
			throw e;
		}
	}
	
	@Override
	public void setReadTimeout(int timeout) {
		readTimeout = timeout;
	}
	
	/**
	 * Subclasses IOException so callers can handle transfer failures with ordinary I/O handling.
	 */
	protected class TransferException extends IOException {
		protected TransferException(String message) {
			this(message, null);
		}

		protected TransferException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	/**
	 * Return the endpoint index within the interface, or a negative value to pick by bulk
	 * direction.
	 */
	protected abstract int readEndpointIndex();
	protected abstract int writeEndpointIndex();
	protected abstract int interfaceIndex();
	
	protected class BulkOutputStream extends OutputStream {

		/**
		 * Sized from writeEndpoint, so the stream can only be created after open.
		 */
		final byte[] buffer = new byte[UsbSimpleDevice.this.writeEndpoint.getMaxPacketSize() * 1];

		private BulkOutputStream() {}
	    
		@Override
		public void write(int oneByte) throws IOException {
			write(new byte[] { (byte)oneByte }, 0, 1);
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			write(buffer, 0, buffer.length);
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			int currendIndex = 0;
			long startMillis = System.currentTimeMillis();
			
			// Short writes from the start of the array go out directly
			if ( offset == 0 && length < this.buffer.length ) {

				// Sends from the caller's array without copying; for a 10-byte write with a
				// 64-byte packet, all 10 bytes usually go out and length drops to 0, skipping the
				// loop.
				int written = UsbSimpleDevice.this.connection.bulkTransfer(
						UsbSimpleDevice.this.writeEndpoint, buffer, length, writeTimeout);
				if ( written < 0 ) {
					throw new TransferException("bulkWrite failed.");
				}
				else {
					offset += written;
					length -= written;
				}
			}
		
			// Copies up to one packet per transfer; when the writeTimeout deadline passes or a
			// transfer returns 0, the loop exits and write returns normally.
			while ( currendIndex < length ) {
				int elapsedMillis = (int) (System.currentTimeMillis() - startMillis);
				int remainedMillis = writeTimeout - elapsedMillis;
				if ( remainedMillis <= 0 ) {
					break;
				}
				
				int chunkSize = length - currendIndex;
				if ( chunkSize > this.buffer.length ) {
					chunkSize = this.buffer.length;
				}

				System.arraycopy(buffer, offset + currendIndex, this.buffer, 0, chunkSize);
			    
				// Each transfer gets the remaining time plus one extra second.
				int bytesWritten = UsbSimpleDevice.this.connection.bulkTransfer(
							UsbSimpleDevice.this.writeEndpoint, this.buffer, chunkSize, 
							UsbSimpleDevice.this.writeTimeout - elapsedMillis + 1000);
				if ( bytesWritten < 0 ) {
					throw new TransferException("bulkWrite failed.");
				}

		        if (bytesWritten != 0) {
		        	currendIndex += bytesWritten;
		        }
		        else {
		        	break;
		        }
			}
		}
	}

	protected void clearHalt(UsbEndpoint endpoint) {
	    final int CLEAR_FEATURE = 0x01;

		int result = connection.controlTransfer(
				UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT | 2, CLEAR_FEATURE, 0,
				endpoint.getAddress(), null, 0, 1000);
		if ( result != 0 ) {
			Log.e("USBSimpleDevice", String.format("clearEndpointHalt(%02X) failed, returned %d.", endpoint.getAddress(), result));
		}
	}
	
	protected class BulkInputStream extends InputStream {
		
		/**
		 * Holds 16 packets; bufferPos to bufferEnd are the unread bytes left over from the last
		 * bulk transfer.
		 */
		final byte[] buffer = new byte[UsbSimpleDevice.this.readEndpoint.getMaxPacketSize() * 16];
		int bufferEnd = 0;
		int bufferPos = 0;

		private BulkInputStream() {}

		@Override
		public int available() throws IOException {
			// Counts only buffered bytes and never queries the device.
			return bufferEnd - bufferPos;
		}

		@Override
		public int read() throws IOException {
			if ( bufferPos < bufferEnd ) {
				return buffer[bufferPos++] & 0x0ff;
			}
			
			final byte[] oneByte = new byte[1];
		    final int count = read(oneByte, 0, 1);

			// -2 means the read timed out without data
			if (count == 0 ) {
				return -2;
			}
			else if ( count != 1) {
				throw new IOException("read failed.");
			}

			return oneByte[0] & 0x0ff;
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] readBuffer, int offset, int length) throws IOException {
			int bytesRead = 0;
			if ( bufferPos < bufferEnd ) {
				// Buffered bytes are served first; when any exist, the loop below is skipped, so
				// no new transfer happens.
				bytesRead = bufferEnd - bufferPos;
				if ( bytesRead > length ) {
					bytesRead = length;
				}
				System.arraycopy(buffer, bufferPos, readBuffer, offset, bytesRead);
				bufferPos += bytesRead;
			}
			
			long startMillis = System.currentTimeMillis();
			
			while ( bytesRead <= 0 ) {
				int elapsedMillis = (int) (System.currentTimeMillis() - startMillis);
				if ( elapsedMillis >= UsbSimpleDevice.this.readTimeout ) {
					break;
				}
				// Each transfer overwrites the whole buffer, so positions reset before it.
				bufferPos = bufferEnd = 0;
				final int read = UsbSimpleDevice.this.connection.bulkTransfer(
						UsbSimpleDevice.this.readEndpoint, this.buffer, this.buffer.length,
						UsbSimpleDevice.this.readTimeout - elapsedMillis + 10);
				
				if ( read < 0 ) {
					final int endMillis = (int) (System.currentTimeMillis() - startMillis);
					// A failure before the deadline throws, while one after it counts as a timeout
					// and returns what was read, possibly 0.
					if ( endMillis < readTimeout ) {
						throw new TransferException("bulkRead failed: " + read);
					}
					else {
						break;
					}
				}
				else {
					if ( read == 0 ) {
						break;
					}
					bufferEnd = read;
					// Copies at most what the caller asked for and keeps the rest; with 100 bytes
					// received and length 30, bufferPos ends at 30 and the next read returns the
					// other 70 without a transfer.
					int chunkSize = length - bytesRead;
					if ( read < chunkSize ) {
						chunkSize = read;
					}

					System.arraycopy(this.buffer, 0, readBuffer, offset + bytesRead, chunkSize);
					bufferPos += chunkSize;
					bytesRead += chunkSize;
				}
			}
			
			return bytesRead;
		}

		@Override
		public long skip(long byteCount) throws IOException {
			// Skips only within buffered bytes, never reading more from the device.
			long available = available();
			if ( byteCount > available ) {
				byteCount = available;
			}
			bufferPos += byteCount;
			
			return byteCount;
		}		
	}
}
