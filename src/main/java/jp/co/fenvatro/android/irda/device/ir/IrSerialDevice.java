/*
 * Wraps a LineControlPort as a byte-stream device. open() opens the port and caches its input and
 * output streams, the read and write overloads pass straight through to those streams, and close()
 * drops them and closes the port. Subclasses supply the speed change and reset. The streams are
 * null until open() runs, so open() must come before any read, write or clear().
 */
package jp.co.fenvatro.android.irda.device.ir;

import app.serial.LineControlPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IrSerialDevice {
	
	protected final LineControlPort port;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	/**
	 * Zeroed by both open() and close(). Nothing in this class sets it to anything else.
	 */
	protected int speed = 0;
	
	protected IrSerialDevice(LineControlPort port){
		this.port = port;
	}
	
	public abstract void setspeed(int baudRate) throws IOException, InterruptedException;
	public abstract void reset() throws IOException, InterruptedException;
	
	public void clear() throws IOException{
		// Asks the stream to discard all pending input. How many bytes are actually skipped
		// depends on the port's stream.
		this.inputStream.skip(Long.MAX_VALUE);
	}
	
	public void close() throws IOException {
		// After close(), read, write and clear hit null streams until open() is called again.
		this.inputStream = null;
		this.outputStream = null;
		this.port.close();
		this.speed = 0;
	}
	
	public void open() throws IOException, InterruptedException {
		this.speed = 0;
		this.port.open();
		this.inputStream = this.port.getInputStream();
		this.outputStream = this.port.getOutputStream();
	}
	
	public int read() throws IOException {
		return inputStream.read();
	}
	
	public int read(byte[] buffer) throws IOException {
		return this.read(buffer,0,buffer.length);
	}
	
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return this.inputStream.read(buffer, offset, count);
	}
	
	public void setTimeoutForRead(int timeout){
		this.port.setReadTimeout(timeout);
	}
	
	public void setTimeoutForWrite(int timeout){
		this.port.setWriteTimeout(timeout);
	}
	
	public void write(byte data) throws IOException {
		this.outputStream.write(data);
	}
	
	public void write(byte[] data) throws IOException {
		this.write(data,0,data.length);
	}
	
	public void write(byte[] buffer, int offset, int bufferLength) throws IOException {
		this.outputStream.write(buffer, offset, bufferLength);
	}

}
