/*
 * Tests the IR link base over a loopback dongle: each byte written is queued and read back, so
 * every frame the base sends is also received by it. setUp starts an IrConnectionServer whose
 * runLoop only sleeps, so the tests drive sending and polling themselves. The cases cover framing
 * bytes inside a frame body, a frame with a broken checksum, QoS speed negotiation, and a
 * transport input stream that blocks until data is written.
 */
package app.norvavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.norvavio.NorvaVioBase.Frame;
import app.norvavio.NorvaVioBase.Qos;
import jp.co.fenvatro.android.irda.device.ir.IrSerialDevice;

@RunWith(RobolectricTestRunner.class)
public class NorvaVioBaseTest {
	/** A dongle that hears what it sends. */
	static class Loopback extends IrSerialDevice {
		/**
		 * Bytes on the air as unsigned values 0 to 255; read takes from here.
		 */
		final LinkedBlockingQueue<Integer> air = new LinkedBlockingQueue<>();
		/**
		 * Copy of the last buffer written, so a test can resend a damaged version of it.
		 */
		byte[] sent;

		Loopback() {
			// No underlying device is given; open, close, setspeed, reset, read and write are all
			// overridden here.
			super(null);
		}

		@Override public void open() {}
		@Override public void close() {}
		@Override public void setspeed(int baudRate) {}
		@Override public void reset() {}

		@Override
		public int read() {
			try {
				Integer b = air.poll(20, TimeUnit.MILLISECONDS);
				// Gives -2 when no byte arrives within 20 ms.
				return b != null ? b : -2;
			} catch (InterruptedException ex) {
				// Restores the interrupt flag so the calling thread still sees it.
				Thread.currentThread().interrupt();
				return -2;
			}
		}

		@Override
		public void write(byte[] buf, int off, int len) {
			sent = Arrays.copyOfRange(buf, off, off + len);
			for (int i = 0; i < len; i++)
				air.add(buf[off + i] & 0xff);
		}
	}

	private final Loopback device = new Loopback();
	private NorvaVioBase base;

	@Before
	public void setUp() throws Exception {
		// runLoop just sleeps for up to a minute, and an interrupt ends it quietly.
		base = new IrConnectionServer(device, 1L, "n", "OBEX") {
			@Override
			public void runLoop() {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException ex) {
				}
			}
		};
		base.start();
	}

	@After
	public void tearDown() throws Exception {
		base.close();
	}

	/**
	 * Polls up to 200 times, 10 ms apart (about 2 s), and gives null if nothing arrived.
	 */
	private Frame receive() throws Exception {
		for (int i = 0; i < 200; i++) {
			Frame frame = base.pollFrame();
			if (frame != null)
				return frame;
			Thread.sleep(10);
		}
		return null;
	}

	private Frame sendXid(byte... body) throws Exception {
		// Builds a U frame with the byte 0x2f, appends the body and sends it through the loopback.
		Frame frame = base.startUFrame(16, true, (byte) 0x2f);
		frame.writeBytes(body);
		base.sendFrame(frame);
		return frame;
	}

	@Test
	public void frameWithFramingBytesArrivesIntact() throws Exception {
		// In IrDA SIR, 0xc0, 0xc1 and 0x7d are framing and escape bytes, so the body must be
		// escaped on the air and restored on receipt.
		Frame sent = sendXid((byte) 0xc0, (byte) 0xc1, (byte) 0x7d, (byte) 0x01);
		Frame got = receive();
		assertNotNull(got);
		assertArrayEquals(Arrays.copyOf(sent.data, sent.length), Arrays.copyOf(got.data, got.length));
	}

	@Test
	public void frameWithBrokenFcsIsDropped() throws Exception {
		sendXid((byte) 0x01, (byte) 0x02);
		// Receiving the first frame leaves its raw wire bytes in device.sent.
		receive();
		byte[] broken = device.sent.clone();
		// Flipping one bit makes the checksum fail; the next frame received must be the good 0x05
		// one, with nothing else left pending.
		broken[3] ^= 0x01;
		device.write(broken, 0, broken.length);
		sendXid((byte) 0x05);
		assertEquals(0x05, receive().data[2]);
		assertNull(base.pollFrame());
	}

	/**
	 * A peer QoS block holding a baud-rate parameter whose bit mask is baudBits, then one more
	 * one-byte parameter, parsed from offset 0.
	 */
	private static Qos offer(int baudBits) {
		Frame frame = new Frame(3);
		frame.writeBytes(new byte[] { 0x01, 0x01, (byte) baudBits, (byte) 0x84, 0x01, 0x01 });
		return new Qos().parse(frame, 0);
	}

	@Test
	public void qosPicksHighestCommonSpeed() {
		// 38400 and 576000 are offered by the peer but not by the chip drivers
		assertEquals(19200, offer(0x4f).negotiate(base.localQos).baudRate);
	}

	@Test
	public void qosWithoutCommonSpeedIsRefused() {
		// 0x08 sets only bit 3, a speed the local QoS lacks, so negotiation gives a negative baud
		// rate.
		assertTrue(offer(0x08).negotiate(base.localQos).baudRate < 0);
	}

	@Test
	public void byteReadWaitsForTheLink() throws Exception {
		final IrTransport transport = new IrTransport();
		final InputStream in = transport.getInputStream();
		// The byte is written 100 ms later, so in.read must block until then and not return early.
		new Thread(() -> {
			try {
				Thread.sleep(100);
				transport.writeInput(new byte[] { 'x' }, 0, 1);
			} catch (Exception ex) {
			}
		}).start();
		assertEquals('x', in.read());
	}
}
