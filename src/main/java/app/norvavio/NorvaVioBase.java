package app.norvavio;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.fenvatro.android.irda.device.ir.IrSerialDevice;

/**
 * IrLAP / IrLMP / TinyTP over a SIR dongle, shared by the primary (IrTtpClient) and the secondary
 * (IrConnectionServer). A reader thread turns the received bytes into FCS-checked frames; the
 * subclass' runLoop runs on a second thread, polls them and answers through sendFrame.
 */
public abstract class NorvaVioBase {
	private static final int BOF = 0xc0, EOF = 0xc1, CE = 0x7d;
	/** Largest frame taken from the air (2048 byte I-field plus headers and FCS). */
	private static final int MAX_FRAME = 4096;
	/** IrLAP defaults before negotiation: 10 ms min turnaround, 64 byte data size. */
	private static final int DEFAULT_TURNAROUND_MS = 10, DEFAULT_FRAME_TIME = 64;

	/** The run stopped without a remote device (discovery found none). */
	public static class StopException extends IOException {
		public StopException() {
			super("no remote device found.");
		}
	}

	public static class LinkTimeoutException extends IOException {
		public LinkTimeoutException() {
			super("link timed out.");
		}
	}

	/**
	 * One IrLAP frame without BOF/FCS/EOF: data[0] address, data[1] control, then the I-field.
	 */
	public static class Frame {
		public byte[] data;
		public int length;

		Frame(int maxlen) {
			data = new byte[Math.max(maxlen, 2)];
		}

		public void writeBytes(byte[] buf) {
			if (length + buf.length > data.length)
				data = Arrays.copyOf(data, length + buf.length);
			System.arraycopy(buf, 0, data, length, buf.length);
			length += buf.length;
		}

		public static class FrameInfo {
			public final Frame frame;
			/** Link address (data[0] >>> 1). */
			public final byte address;
			/** C/R bit of data[0] is 1: the frame is a command. */
			public final boolean addressed;
			/** S: data[1] & 0x0C; U: data[1] without P/F. */
			public final byte control;
			/** I-frame whose DLSAP has bit 7 set: an LM control PDU. */
			public final boolean command;
			public final byte destination, source;
			public final boolean pollFinal;
			public final int receiveSeq;

			FrameInfo(Frame frame) {
				this.frame = frame;
				byte[] d = frame.data;
				address = (byte) ((d[0] >>> 1) & 0x7f);
				addressed = (d[0] & 0x01) != 0;
				pollFinal = (d[1] & 0x10) != 0;
				receiveSeq = (d[1] >>> 5) & 7;
				boolean info = (d[1] & 0x01) == 0;
				control = (byte) (info ? 0 : (d[1] & 0x03) == 0x01 ? d[1] & 0x0c : d[1] & ~0x10);
				command = info && frame.length > 2 && (d[2] & 0x80) != 0;
				destination = (byte) (info && frame.length > 2 ? d[2] & 0x7f : 0);
				source = (byte) (info && frame.length > 3 ? d[3] & 0x7f : 0);
			}

			public ParseResult parse(ParseResult.FieldKind kind) {
				return new ParseResult(kind, frame);
			}

			@Override
			public String toString() {
				return String.format("addr=%02x cr=%b ctl=%02x pf=%b nr=%d lm=%b %02x<-%02x len=%d",
						address, addressed, control, pollFinal, receiveSeq, command,
						destination, source, frame.length);
			}

			/**
			 * The byte after DLSAP/SLSAP: C (LM control) opcode and A bit, D (LM-IAS) opcode, D_TP
			 * (TinyTP data) credit with the payload from data[5].
			 */
			public static class ParseResult {
				public enum FieldKind {
					C, D, D_TP
				}

				public final FieldKind kind;
				public final boolean valid;
				public final byte opcode;
				public final boolean aBit;
				public final int size;

				ParseResult(FieldKind kind, Frame frame) {
					this.kind = kind;
					valid = frame.length > 4;
					int b = valid ? frame.data[4] : 0;
					opcode = (byte) (kind == FieldKind.C ? b & 0x7f : kind == FieldKind.D ? b & 0x3f : 0);
					aBit = kind == FieldKind.C && (b & 0x80) != 0;
					size = kind == FieldKind.D_TP ? b & 0x7f : 0;
				}

				@Override
				public String toString() {
					return String.format("%s: valid=%b opcode=%02x a=%b size=%d", kind, valid,
							opcode, aBit, size);
				}
			}
		}
	}

	/** IrLAP QoS as the PI/PL/PV bit masks. */
	public static class Qos {
		private static final int[] BAUD = { 2400, 9600, 19200, 38400, 57600, 115200, 576000,
				1152000, 4000000 };
		private static final int[] MAX_TURNAROUND_MS = { 500, 250, 100, 50 };
		private static final int[] DATA_SIZE = { 64, 128, 256, 512, 1024, 2048 };
		private static final int[] BOFS = { 48, 24, 12, 5, 3, 2, 1, 0 };
		private static final int[] MIN_TURNAROUND_US = { 10000, 5000, 1000, 500, 100, 50, 10, 0 };

		/** Speeds both chip drivers accept: 2400, 9600, 19200, 57600, 115200. */
		int baud = 0x37;
		/** 500 ms, the only value up to 115200. */
		int maxTurnaround = 0x01;
		/** 64 .. 2048 bytes. */
		int dataSize = 0x3f;
		/** Stop and wait: one frame. */
		int window = 0x01;
		int bofs = 0x80;
		/** 10 ms. */
		int minTurnaround = 0x01;
		/** 3 s, 8 s. */
		int disconnect = 0x03;

		/**
		 * Reads the parameters from off to the end of the frame; a parameter left out has its
		 * IrLAP default.
		 */
		public Qos parse(Frame frame, int off) {
			baud = 0x02;
			maxTurnaround = dataSize = window = minTurnaround = disconnect = 0x01;
			bofs = 0x80;
			while (off + 2 <= frame.length) {
				int pi = frame.data[off] & 0xff, pl = frame.data[off + 1] & 0xff;
				off += 2;
				int pv = 0;
				for (int i = 0; i < pl && i < 4 && off + i < frame.length; i++)
					pv |= (frame.data[off + i] & 0xff) << (8 * i);
				off += pl;
				switch (pi) {
				case 0x01:
					baud = pv;
					break;
				case 0x82:
					maxTurnaround = pv;
					break;
				case 0x83:
					dataSize = pv;
					break;
				case 0x84:
					window = pv;
					break;
				case 0x85:
					bofs = pv;
					break;
				case 0x86:
					minTurnaround = pv;
					break;
				case 0x08:
					disconnect = pv;
					break;
				}
			}
			return this;
		}

		/** Appends this side's parameters; baud and disconnect time are those common with other. */
		public Frame writeTo(Frame frame, Qos other) {
			frame.writeBytes(new byte[] { 0x01, 0x01, (byte) (baud & other.baud),
					(byte) 0x82, 0x01, (byte) maxTurnaround, (byte) 0x83, 0x01, (byte) dataSize,
					(byte) 0x84, 0x01, (byte) window, (byte) 0x85, 0x01, (byte) bofs,
					(byte) 0x86, 0x01, (byte) minTurnaround,
					0x08, 0x01, (byte) (disconnect & other.disconnect) });
			return frame;
		}

		/**
		 * The highest speed common with other (this Qos' own with null) and this side's other
		 * values. A negative baudRate or windowSize means no usable setting.
		 */
		public QosResult negotiate(Qos other) {
			QosResult res = new QosResult();
			res.baudRate = highest(baud & (other != null ? other.baud : -1), BAUD, -1);
			res.windowSize = highest(window & 0x7f, null, -2) + 1;
			res.dataSize = highest(dataSize, DATA_SIZE, 64);
			res.maxTurnaroundTime = lowest(maxTurnaround, MAX_TURNAROUND_MS, 500);
			res.turnaroundMicros = lowest(minTurnaround, MIN_TURNAROUND_US, 10000);
			res.additionalBofs = lowest(bofs, BOFS, 0);
			return res;
		}

		/** values[index of the highest bit], or the index itself without values. */
		private static int highest(int bits, int[] values, int none) {
			for (int i = (values != null ? values.length : 8) - 1; i >= 0; i--)
				if ((bits & (1 << i)) != 0)
					return values != null ? values[i] : i;
			return none;
		}

		private static int lowest(int bits, int[] values, int none) {
			for (int i = 0; i < values.length; i++)
				if ((bits & (1 << i)) != 0)
					return values[i];
			return none;
		}

		public static class QosResult {
			public int baudRate, windowSize, dataSize, turnaroundMicros;
			/** ms */
			public int maxTurnaroundTime;
			/** at 115200; scaled to the speed when sending */
			int additionalBofs;

			@Override
			public String toString() {
				return String.format(
						"baud=%d window=%d data=%d minTurnaround=%dus maxTurnaround=%dms bofs=%d",
						baudRate, windowSize, dataSize, turnaroundMicros, maxTurnaroundTime,
						additionalBofs);
			}
		}
	}

	/** An IrLAP connection. */
	public static class Link {
		public final byte address;
		final Qos.QosResult result;
		/** Last frame sent, for resending unchanged. */
		public Frame lastFrame;
		public int sendSeq, receiveSeq;

		public Link(byte address, Qos.QosResult result) {
			this.address = address;
			this.result = result;
		}
	}

	/** The peer found by XID. */
	public static class Discovery {
		public final long address;
		public final int bits;
		public int slots;
		public String name;

		public Discovery(long address, int bits) {
			this.address = address;
			this.bits = bits;
		}
	}

	protected final IrSerialDevice device;
	/** Own 32-bit device address. */
	protected final long deviceAddress;
	protected final String deviceName;
	private final String serviceName;
	protected final Random random = new Random();
	protected final Qos localQos = new Qos();
	protected byte[] hints = { 0x00 };
	protected volatile Discovery discovery;
	protected Link link;
	protected volatile IrTransport transport;
	/** Payload bound of one data frame, set after negotiation. */
	protected int frameTime = DEFAULT_FRAME_TIME;
	/** Waited before sending after a receive, set after negotiation. */
	protected int turnaroundMs = DEFAULT_TURNAROUND_MS;

	private int turnaroundAdditional;
	private boolean frameLogging;
	private final ConcurrentLinkedQueue<Frame> received = new ConcurrentLinkedQueue<Frame>();
	private volatile long lastReceived;
	private volatile IOException readError;
	private volatile Exception exception;
	private volatile boolean closing;
	private Thread thread;

	/**
	 * @param address own 32-bit address; 0 picks a random one, so two dongles never share one
	 */
	public NorvaVioBase(IrSerialDevice device, long address, String deviceName,
			String serviceName) {
		this.device = device;
		address &= 0xffffffffL;
		while (address == 0 || address == 0xffffffffL)
			address = random.nextInt() & 0xffffffffL;
		this.deviceAddress = address;
		this.deviceName = deviceName != null ? deviceName : "";
		this.serviceName = serviceName;
	}

	/* life */

	public void setHints(byte[] hints) {
		this.hints = hints.clone();
	}

	public void setFrameLogging(boolean enable) {
		frameLogging = enable;
	}

	/** Added to the turnaround wait; negative means none. */
	public void setMinTurnAroundTimeAdditional(int ms) {
		turnaroundAdditional = Math.max(ms, 0);
	}

	/** Opens the device, then starts the reader and the thread running resetLink and runLoop. */
	public void start() throws IOException, InterruptedException {
		closing = false;
		exception = null;
		readError = null;
		received.clear();
		device.open();
		final Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		}, "IrLAP reader");
		reader.start();
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					resetLink();
					runLoop();
				} catch (Exception ex) {
					if (!closing)
						exception = ex;
				} finally {
					closeTransport();
					join(reader);
					try {
						device.close();
					} catch (IOException ex) {
						Log.w("NorvaVioBase", ex);
					}
				}
			}
		}, "IrLAP");
		thread.start();
	}

	public boolean isRunning() {
		Thread t = thread;
		return t != null && t.isAlive();
	}

	/** What runLoop threw; null when it ended normally or was interrupted by close. */
	public Exception getException() {
		return exception;
	}

	public void close() throws IOException {
		closing = true;
		join(thread);
	}

	/** Interrupts t and waits for its end, keeping the caller's interrupt for afterwards. */
	private static void join(Thread t) {
		boolean interrupted = false;
		while (t != null && t.isAlive()) {
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException ex) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	public String getRemoteName() {
		Discovery d = discovery;
		return d != null ? d.name : null;
	}

	public InputStream getInputStream() {
		IrTransport t = transport;
		return t != null ? t.getInputStream() : null;
	}

	public OutputStream getOutputStream() {
		IrTransport t = transport;
		return t != null ? t.getOutputStream() : null;
	}

	protected String getServiceName() {
		return serviceName;
	}

	/** The connection's main, run on the base's thread. */
	protected abstract void runLoop() throws IOException;

	/** Link, discovery and transport back to none. */
	protected void resetLink() {
		link = null;
		discovery = null;
		closeTransport();
		frameTime = DEFAULT_FRAME_TIME;
		turnaroundMs = DEFAULT_TURNAROUND_MS;
	}

	/** Drops the link as a DISC would and returns the dongle to 9600. */
	protected void disconnect() throws IOException, InterruptedException {
		resetLink();
		device.reset();
	}

	/** End of the primary's run: the link is dropped as after a DISC. */
	protected void finish() throws IOException, InterruptedException {
		disconnect();
	}

	/** Closes and drops the current transport; the link stays. */
	protected void closeTransport() {
		IrTransport t = transport;
		transport = null;
		if (t != null)
			t.close();
	}

	/* SIR framing */

	private void readLoop() {
		byte[] buf = new byte[MAX_FRAME];
		int len = -1; // outside a frame
		boolean escaped = false;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				int c = device.read();
				if (c == -2) { // read timeout
					Thread.sleep(1);
					continue;
				}
				if (c < 0)
					throw new EOFException("device closed.");
				if (c == BOF) {
					len = 0;
					escaped = false;
				} else if (len < 0) {
					// noise between frames
				} else if (c == EOF) {
					deliver(buf, len);
					len = -1;
				} else if (c == CE) {
					escaped = true;
				} else if (len == buf.length) {
					len = -1;
				} else {
					buf[len++] = (byte) (escaped ? c ^ 0x20 : c);
					escaped = false;
				}
			}
		} catch (InterruptedException ex) {
		} catch (IOException ex) {
			if (!Thread.currentThread().isInterrupted()) {
				Log.w("NorvaVioBase", ex);
				readError = ex;
			}
		}
	}

	private void deliver(byte[] buf, int len) {
		if (len < 4 || fcs(buf, len) != 0xf0b8) {
			trace("drop: bad FCS, %d bytes", len);
			return;
		}
		Frame frame = new Frame(len - 2);
		System.arraycopy(buf, 0, frame.data, 0, len - 2);
		frame.length = len - 2;
		lastReceived = System.currentTimeMillis();
		received.add(frame);
	}

	/** CRC-CCITT, reflected (0x8408), preset 0xffff; over a frame with its FCS it gives 0xf0b8. */
	private static int fcs(byte[] buf, int len) {
		int fcs = 0xffff;
		for (int i = 0; i < len; i++) {
			fcs ^= buf[i] & 0xff;
			for (int b = 0; b < 8; b++)
				fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0x8408 : fcs >>> 1;
		}
		return fcs;
	}

	private static void escape(ByteArrayOutputStream out, int b) {
		b &= 0xff;
		if (b == BOF || b == EOF || b == CE) {
			out.write(CE);
			b ^= 0x20;
		}
		out.write(b);
	}

	/** The next received, FCS-checked frame, or null at once when none. */
	protected Frame pollFrame() throws IOException {
		Frame frame = received.poll();
		if (frame == null && readError != null)
			throw readError;
		return frame;
	}

	/**
	 * Waits the turnaround time after the last receive, then stamps Nr (and Ns for an I-frame,
	 * advancing the send sequence) and keeps the frame as link.lastFrame; link.lastFrame itself
	 * goes out unchanged. Interrupted in the wait, the frame is neither stamped nor sent.
	 */
	protected void sendFrame(Frame frame) throws IOException, InterruptedException {
		long wait = lastReceived + turnaroundMs + turnaroundAdditional
				- System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		Link l = link;
		int bofs = 1;
		if (l != null) {
			if (frame != l.lastFrame) {
				int c = frame.data[1];
				if ((c & 0x01) == 0) {
					frame.data[1] = (byte) ((l.receiveSeq << 5) | (c & 0x10) | (l.sendSeq << 1));
					l.sendSeq = (l.sendSeq + 1) & 7;
				} else if ((c & 0x03) == 0x01) {
					frame.data[1] = (byte) ((l.receiveSeq << 5) | (c & 0x1f));
				}
				l.lastFrame = frame;
			}
			if (l.result != null)
				bofs += l.result.additionalBofs * Math.max(l.result.baudRate, 0) / 115200;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length * 2 + bofs + 6);
		for (int i = 0; i < bofs; i++)
			out.write(BOF);
		for (int i = 0; i < frame.length; i++)
			escape(out, frame.data[i]);
		int fcs = ~fcs(frame.data, frame.length);
		escape(out, fcs);
		escape(out, fcs >>> 8);
		out.write(EOF);
		if (frameLogging)
			trace("send: %s", new Frame.FrameInfo(frame));
		device.write(out.toByteArray());
	}

	/* frame builders */

	private byte addressByte(boolean command) {
		Link l = link;
		return (byte) (((l != null ? l.address : 0x7f) << 1) | (command ? 1 : 0));
	}

	/** New U-frame [A][C|P/F]. */
	protected Frame startUFrame(int maxlen, boolean command, byte control) {
		Frame frame = new Frame(maxlen);
		frame.data[frame.length++] = addressByte(command);
		frame.data[frame.length++] = (byte) (control | 0x10);
		return frame;
	}

	/** New I-frame [A][C(P/F; Ns, Nr at send)][DLSAP|0x80 if lmControl][SLSAP]. */
	protected Frame startFrame(int maxlen, boolean command, boolean lmControl, byte dest,
			byte src) {
		Frame frame = new Frame(Math.max(maxlen, 4));
		frame.data[frame.length++] = addressByte(command);
		frame.data[frame.length++] = 0x10;
		frame.data[frame.length++] = (byte) ((dest & 0x7f) | (lmControl ? 0x80 : 0));
		frame.data[frame.length++] = (byte) (src & 0x7f);
		return frame;
	}

	/** I-frame with an LM-IAS control byte: Last | (Ack) | opcode. */
	protected Frame makeFrame(int maxlen, boolean command, byte dest, byte src, byte opcode,
			boolean ack) {
		Frame frame = startFrame(Math.max(maxlen, 5), command, false, dest, src);
		frame.data[frame.length++] = (byte) (0x80 | (ack ? 0x40 : 0) | (opcode & 0x3f));
		return frame;
	}

	/** RR [A][0x01|Nr<<5|P/F]. */
	protected Frame idleFrame(boolean command) {
		Link l = link;
		Frame frame = new Frame(2);
		frame.data[frame.length++] = addressByte(command);
		frame.data[frame.length++] = (byte) (((l != null ? l.receiveSeq : 0) << 5) | 0x11);
		return frame;
	}

	/**
	 * The next TinyTP data PDU from the transport's output while we hold credit, else a dataless
	 * one while credit is owed to the peer, else null.
	 */
	protected Frame dequeue(boolean command) {
		IrTransport t = transport;
		if (t == null)
			return null;
		boolean data = t.ackCount > 0 && t.hasOutput();
		int credit = t.windowSize - t.window;
		if (!data && credit <= 0)
			return null;
		int max = Math.max(frameTime - 3, 1);
		Frame frame = startFrame(max + 5, command, false, t.remoteAddress, t.localAddress);
		frame.data[frame.length++] = (byte) (credit & 0x7f);
		t.window += credit;
		if (data) {
			try {
				int n = t.readOutput(frame.data, frame.length, max);
				frame.length += n;
				if (n > 0)
					t.ackCount--;
			} catch (IOException ex) {
				// closed meanwhile: the PDU still returns the credit
			}
		}
		return frame;
	}

	/* receiving */

	/** -1 for null or a frame acceptFrame refuses, else the result of the kind's hook. */
	protected int handleFrame(Frame frame) throws IOException, InterruptedException {
		if (frame == null || frame.length < 2)
			return -1;
		Frame.FrameInfo info = new Frame.FrameInfo(frame);
		if (frameLogging)
			trace("recv: %s", info);
		if (!acceptFrame(info))
			return -1;
		if ((frame.data[1] & 0x01) == 0)
			return handleIFrame(info);
		if ((frame.data[1] & 0x03) == 0x01)
			return handleSFrame(info);
		return handleUFrame(info);
	}

	protected abstract boolean acceptFrame(Frame.FrameInfo info);

	/**
	 * -1 without a link; bit 0 when the peer's Nr is not our send sequence (our last frame was
	 * lost), bit 1 when its Ns is not our receive sequence; 0 for new in-sequence data.
	 */
	protected int handleIFrame(Frame.FrameInfo info) throws IOException, InterruptedException {
		Link l = link;
		if (l == null)
			return -1;
		int res = 0;
		if (info.receiveSeq != l.sendSeq)
			res |= 1;
		if (((info.frame.data[1] >>> 1) & 7) != l.receiveSeq)
			res |= 2;
		if (res == 0)
			l.receiveSeq = (l.receiveSeq + 1) & 7;
		return res;
	}

	/** -1 without a link, 0 when the peer's Nr acknowledges our frames, else 1. */
	protected int handleSFrame(Frame.FrameInfo info) throws IOException, InterruptedException {
		Link l = link;
		if (l == null)
			return -1;
		return info.receiveSeq == l.sendSeq ? 0 : 1;
	}

	protected int handleUFrame(Frame.FrameInfo info) throws IOException, InterruptedException {
		return 0;
	}

	/* numbers */

	/** Two 32-bit IrLAP addresses, least significant byte first. */
	protected static void writeAddresses(Frame frame, long a, long b) {
		byte[] buf = new byte[8];
		for (int i = 0; i < 4; i++) {
			buf[i] = (byte) (a >>> (8 * i));
			buf[4 + i] = (byte) (b >>> (8 * i));
		}
		frame.writeBytes(buf);
	}

	/** n bytes, least significant first. */
	protected static long readValue(byte[] buf, int off, int n) {
		long value = 0;
		for (int i = n - 1; i >= 0; i--)
			value = (value << 8) | (buf[off + i] & 0xff);
		return value;
	}

	/** An IAS number, most significant byte first. */
	protected static void writeValue(byte[] buf, int off, long value, int n) {
		for (int i = n - 1; i >= 0; i--, value >>>= 8)
			buf[off + i] = (byte) value;
	}

	protected static long readUnsigned(byte[] buf, int off, int n) {
		long value = 0;
		for (int i = 0; i < n; i++)
			value = (value << 8) | (buf[off + i] & 0xff);
		return value;
	}

	/** Discovery info after the hint bytes: charset 0x00 (ASCII) and the nickname. */
	protected static void writeName(Frame frame, String name) {
		byte[] buf;
		try {
			buf = name.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException ex) {
			buf = name.getBytes();
		}
		frame.writeBytes(new byte[] { 0x00 });
		frame.writeBytes(buf);
	}

	/* logging */

	protected void trace(String fmt, Object... args) {
		if (frameLogging)
			Log.d(getClass().getSimpleName(), String.format(fmt, args));
	}

	protected void log(char level, String msg) {
		String tag = getClass().getSimpleName();
		switch (level) {
		case 'v':
			Log.v(tag, msg);
			break;
		case 'd':
			Log.d(tag, msg);
			break;
		case 'i':
			Log.i(tag, msg);
			break;
		case 'w':
			Log.w(tag, msg);
			break;
		default:
			Log.e(tag, msg);
		}
	}
}
