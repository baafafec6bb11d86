/*
 * Holds one transport connection's state and two byte queues. The connection server calls
 * writeInput with received payload, which applications read through getInputStream. Applications
 * write through getOutputStream into a queue that readOutput drains. Each queue is a list of
 * copied chunks, guarded by synchronizing on the list. Closing clears a queue, and later reads and
 * appends then throw TransportClosedException. The server sets and updates the address, window and
 * ackCount fields.
 */
package app.norvavio;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.norvavio.NorvaVioBase.LinkTimeoutException;

class IrTransport implements Closeable {
	protected byte localAddress;
	protected byte remoteAddress;
	/**
	 * window starts at windowSize; the server refills it on connect and takes one off per data
	 * frame. ackCount accumulates parsed sizes.
	 */
	protected int windowSize, window, ackCount;
	private final ByteQueue rxQueue, txQueue;
	private InputStream inputStream;
	private OutputStream outputStream;

	IrTransport() {
		this(4);
	}

	IrTransport(int windowSize) {
		this.windowSize = windowSize;
		window = windowSize;
		ackCount = 0;
		rxQueue = new ByteQueue();
		txQueue = new ByteQueue();
	}

	static class TransportClosedException extends IOException {
		TransportClosedException() {
			super("Transport is closed.");
		}
	}

	InputStream getInputStream() {
		// Creates one stream per queue on first call. After close it returns null, because the
		// field is cleared and the queue stays closed.
		if ((inputStream == null) && (!rxQueue.isClosed()))
			inputStream = new TransportInputStream(rxQueue);
		return inputStream;
	}

	OutputStream getOutputStream() {
		if ((outputStream == null) && (!txQueue.isClosed()))
			outputStream = new TransportOutputStream(txQueue);
		return outputStream;
	}

	boolean hasOutput() {
		// Also reports no output after close, since isDrained returns true for a closed queue.
		return !txQueue.isDrained();
	}

	/**
	 * Close transport.
	 * 
	 * This only close this transport class, does not enqueue DISC command.
	 */
	@Override
	public void close() {
		// Each queue is closed before its stream, so polling readers and flushers see the closed
		// state.
		rxQueue.close();
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ex) {
				Log.w("IrTransport", ex);
			}
			inputStream = null;
		}
		txQueue.close();
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException ex) {
				Log.w("IrTransport", ex);
			}
			outputStream = null;
		}
	}

	int readOutput(byte[] buf, int off, int len) throws IOException {
		return txQueue.read(buf, off, len);
	}

	void writeInput(byte[] buf, int off, int len) throws IOException {
		rxQueue.append(buf, off, len);
	}

	private static class ByteQueue {
		final List<Chunk> chunks;
		boolean closed;

		private static class Chunk {
			final byte[] data;
			int offset;

			Chunk(byte[] buf, int off, int len) {
				data = new byte[len];
				System.arraycopy(buf, off, data, 0, len);
				offset = 0;
			}
		}

		ByteQueue() {
			this.chunks = new ArrayList<Chunk>();
			this.closed = false;
		}

		void close() {
			closed = true;
			synchronized (this.chunks) {
				this.chunks.clear();
			}
		}

		boolean isClosed() {
			return closed;
		}

		/**
		 * Returns the unread bytes summed over all chunks, or -1 once closed.
		 */
		int available() {
			int len = 0;
			if (!closed) {
				synchronized (chunks) {
					for (Chunk chunk : chunks)
						len += chunk.data.length - chunk.offset;
				}
			} else
				len = -1;
			return len;
		}

		boolean isDrained() {
			if (!this.closed) {
				synchronized (this.chunks) {
					for (Chunk chunk : this.chunks)
						if (chunk.data.length - chunk.offset > 0)
							return false;
				}
			}
			return true;
		}

		/**
		 * Copies up to len bytes across chunks in order. A chunk is removed once fully read;
		 * otherwise its offset advances. It returns 0 on an empty queue and never waits. Example:
		 * chunks of 3 and 4 bytes with len 5 take 3, remove the first chunk, then take 2 and leave
		 * the second chunk's offset at 2.
		 */
		int read(byte[] buf, int off, int len) throws IOException {
			if (closed)
				throw new TransportClosedException();
			int count = 0;
			synchronized (chunks) {
				Iterator<Chunk> it = chunks.iterator();
				while ((count < len) && it.hasNext()) {
					Chunk chunk = it.next();
					int remlen = chunk.data.length - chunk.offset;
					int readlen = (remlen < (len - count) ? remlen
							: (len - count));
					System.arraycopy(chunk.data, chunk.offset, buf, off + count,
							readlen);
					if (readlen == remlen)
						it.remove();
					else
						chunk.offset += readlen;
					count += readlen;
				}
			}
			return count;
		}

		void append(byte[] buf, int off, int len) throws IOException {
			if (closed)
				throw new TransportClosedException();
			// The bytes are copied, so the caller may reuse buf afterwards.
			Chunk chunk = new Chunk(buf, off, len);
			synchronized (chunks) {
				chunks.add(chunk);
			}
		}
	}

	static class TransportInputStream extends InputStream {
		final ByteQueue queue;
		long timeoutMs;

		private TransportInputStream(ByteQueue queue) {
			this.queue = queue;
			this.timeoutMs = 0;
		}

		@Override
		public int available() throws IOException {
			return queue.available();
		}

		@Override
		public int read() throws IOException {
			byte[] buf = new byte[1];
			// Waits for a byte, even with no timeout set, since -1 would mean end of stream; a
			// closed queue throws.
			while (read(buf, 0, 1) == 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					throw new IOException(ex.getMessage(), ex);
				}
			}
			return buf[0] & 0xff;
		}

		@Override
		public int read(byte[] buf) throws IOException {
			return read(buf, 0, buf.length);
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			int res;
			// timeoutMs 0 returns at once, possibly with 0 bytes. A negative value waits forever;
			// a positive one polls every 50 ms until data arrives or the deadline passes. A closed
			// queue ends the read with an exception.
			if (timeoutMs == 0) {
				res = queue.read(buf, off, len);
			} else {
				long endTime = (timeoutMs >= 0 ? (System.currentTimeMillis() + timeoutMs)
						: -1);
				do {
					if ((res = queue.read(buf, off, len)) != 0)
						break;

					if (queue.isClosed())
						throw new ClosedChannelException();
					if ((endTime >= 0) && (System.currentTimeMillis() > endTime))
						throw new LinkTimeoutException();
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
						throw new IOException(ex.getMessage(), ex);
					}
				} while (true);
			}
			return res;
		}
	}

	static class TransportOutputStream extends OutputStream {
		final ByteQueue queue;
		long timeoutMs;

		private TransportOutputStream(ByteQueue queue) {
			this.queue = queue;
			// -1 makes flush wait with no deadline.
			this.timeoutMs = -1;
		}

		@Override
		public void flush() throws IOException {
			long endTime = (timeoutMs >= 0 ? (System.currentTimeMillis() + timeoutMs)
					: -1);
			// Waits until readOutput has consumed everything. A close during the wait ends with
			// ClosedChannelException.
			while (!queue.isDrained()) {
				if (queue.isClosed())
					break;
				if ((endTime >= 0) && (System.currentTimeMillis() > endTime))
					throw new LinkTimeoutException();
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					throw new IOException(ex.getMessage(), ex);
				}
			}
			if (queue.isClosed())
				throw new ClosedChannelException();
			Thread.yield();
		}

		@Override
		public void write(int oneByte) throws IOException {
			write(new byte[] { (byte) oneByte }, 0, 1);
		}

		@Override
		public void write(byte[] buf) throws IOException {
			write(buf, 0, buf.length);
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			// Only enqueues; the bytes leave when readOutput drains the queue.
			queue.append(buf, off, len);
		}
	}
}
