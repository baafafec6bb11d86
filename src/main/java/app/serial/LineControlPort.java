/*
 * Extends the serial port contract with calls that set the line parameters and drive the DTR and
 * RTS lines.
 */
package app.serial;

import serial.SerialPort;

import java.io.IOException;

public interface LineControlPort extends SerialPort {

	public void setParameters(int baudrate, int dataBits, int stopBits, int parity)
	throws IOException;
	
	public void setDtrRts(boolean dtr, boolean rts) throws IOException;
}
