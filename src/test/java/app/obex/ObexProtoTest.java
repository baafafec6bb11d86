/*
 * Tests OBEX header parsing and the server and client against raw byte streams. Header lengths and
 * values are checked straight on the protocol buffer; the timed input stream is checked at end of
 * stream; whole sessions are fed to an ObexServer from byte arrays; and a client and server are
 * joined with piped streams. The session cases cover a repeated CONNECT under a password, the
 * terminator of a received Type header, and a client whose challenge the server cannot answer.
 */
package app.obex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObexProtoTest {

	@Test
	public void headerKindComesFromTheTwoHighBits() {
		// The streams stay empty; buffer is set directly so the header parsers run on known bytes.
		final ObexServer proto = new ObexServer(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), null);
		// Single Response Mode Parameter (a byte), Destination Name (text "A"), Session Sequence Number (a byte)
		proto.buffer = new byte[] {(byte) 0x97, 1, 0x15, 0, 7, 0, 0x41, 0, 0, (byte) 0x93, 2};
		// OBEX takes a header's kind from its two high bits: 0x97 and 0x93 are 10 (one-byte value,
		// length 2), and 0x15 is 00 (text with a two-byte length: 3 + "A" in UTF-16 + two-byte
		// terminator = 7).
		assertEquals(2, proto.headerLength(0));
		assertEquals(7, proto.headerLength(2));
		assertEquals("A", proto.readHeaderValue(2, -1));
		assertEquals(2L, ((Number) proto.readHeaderValue(9, 2)).longValue());
		// an empty Name header carries no terminator
		proto.buffer = new byte[] {0x01, 0, 3};
		// Length 3 covers only the id and length bytes, so the text is empty and has no terminator
		// to strip.
		assertEquals("", proto.readHeaderValue(0, -1));
	}

	@Test
	public void timedReadStopsAtTheEndOfTheStream() throws Exception {
		final ObexProto.TimeoutInputStream in = new ObexProto.TimeoutInputStream(new ByteArrayInputStream(new byte[] {1, 2}));
		in.setTimeout(30000);
		final long begin = System.nanoTime();
		// Only two bytes exist, so a three-byte read gives 2 and then -1; under 5 s elapsed shows
		// the 30 s timeout was not waited out.
		assertEquals(2, in.read(new byte[3], 0, 3));
		assertEquals(-1, in.read());
		assertTrue(System.nanoTime() - begin < 5_000_000_000L);
	}

	@Test
	public void serverRefusesASecondConnectWithoutAnAnswer() throws Exception {
		// A 28-byte CONNECT (version 0x10, flags 0, max packet 0x0400) carrying a 21-byte
		// Authenticate Challenge header (0x4D) with a 16-byte nonce, then a plain 7-byte CONNECT.
		final byte[] connects = new byte[28 + 7];
		final byte[] head = {(byte) 0x80, 0, 28, 0x10, 0, 4, 0, 0x4D, 0, 21, 0, 16};
		System.arraycopy(head, 0, connects, 0, head.length);
		System.arraycopy(new byte[] {(byte) 0x80, 0, 7, 0x10, 0, 4, 0}, 0, connects, 28, 7);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The server has password "1234"; both CONNECTs must be answered 0xC1, Unauthorized with
		// the final bit.
		new ObexServer(new ByteArrayInputStream(connects), out, "1234").run();
		final byte[] replies = out.toByteArray();
		assertEquals((byte) 0xC1, replies[0]);
		// The first reply's two-byte length at offset 1 is where the second reply starts.
		assertEquals((byte) 0xC1, replies[ObexProto.readBigEndian(replies, 1, 2)]);
	}

	@Test
	public void receivedTypeLosesItsTerminator() throws Exception {
		// A CONNECT, then a final PUT of 28 bytes: Name "a" (7), Type "text/plain" with its zero
		// byte (14) and End of Body "x" (4).
		final byte[] session = {(byte) 0x80, 0, 7, 0x10, 0, 4, 0, (byte) 0x82, 0, 28, 0x01, 0, 7, 0, 'a', 0, 0,
				0x42, 0, 14, 't', 'e', 'x', 't', '/', 'p', 'l', 'a', 'i', 'n', 0, 0x49, 0, 4, 'x'};
		final ObexServer server = new ObexServer(new ByteArrayInputStream(session), new ByteArrayOutputStream(), null);
		final List<String> types = new ArrayList<>();
		server.setListener(new ObexServer.FileReceiveListener() {
			@Override public void obexFileReceiving(long id, String filename, String mimetype, int total, int received) {}
			@Override public void obexFileReceiveCompleted(long id, String filename, String mimetype, byte[] data) { types.add(mimetype); }
			@Override public void obexFileReceiveFailed(long id, String filename, String mimetype, Exception e) {}
		});
		server.run();
		assertEquals(List.of("text/plain"), types);
	}

	@Test
	public void clientRefusesAPeerThatCannotAnswerItsChallenge() throws Exception {
		// Piped streams join the two both ways; only the client has a password, so the server
		// cannot answer its challenge.
		final PipedInputStream toServer = new PipedInputStream(), toClient = new PipedInputStream();
		final ObexServer server = new ObexServer(toServer, new PipedOutputStream(toClient), null);
		final ObexClient client = new ObexClient(toClient, new PipedOutputStream(toServer), "1234");
		final List<Object> events = new ArrayList<>();
		client.setListener(new ObexClient.ObexFileSendListener() {
			@Override public FileInfo obexFileSendNextFile() { events.add("next file"); return null; }
			@Override public void obexFileSending(long fid, int total, int sent) {}
			@Override public void obexFileSendCompleted(long fid) {}
			@Override public void obexFileSendFailed(long fid, Exception e) { events.add(e); }
		});
		server.start();
		try {
			client.run();
		} finally {
			// abort in finally ends the server thread even if the client throws.
			server.abort(0);
		}
		// Only one event, so obexFileSendNextFile was never called: the client fails with
		// ObexAuthMarker before asking for any file.
		assertEquals(1, events.size());
		assertTrue(String.valueOf(events), events.get(0) instanceof ObexProto.ObexAuthMarker);
	}
}
