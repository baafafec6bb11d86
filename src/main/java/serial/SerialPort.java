/*
 * Defines a serial port as a pair of byte streams with read and write timeouts, plus open and
 * close bounding its use.
 */
package serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SerialPort {
	public OutputStream getOutputStream();

	public InputStream getInputStream();
		
	public void setReadTimeout(int timeoutMillis);

	public void setWriteTimeout(int timeoutMillis);
	
	public void close() throws IOException;

	public void open() throws IOException;
}
