package app.obex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObexProtoTest {

	@Test
	public void headerKindComesFromTheTwoHighBits() {
		final ObexServer proto = new ObexServer(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), null);
		// Single Response Mode Parameter (a byte), Destination Name (text "A"), Session Sequence Number (a byte)
		proto.buffer = new byte[] {(byte) 0x97, 1, 0x15, 0, 7, 0, 0x41, 0, 0, (byte) 0x93, 2};
		assertEquals(2, proto.headerLength(0));
		assertEquals(7, proto.headerLength(2));
		assertEquals("A", proto.readHeaderValue(2, -1));
		assertEquals(2L, ((Number) proto.readHeaderValue(9, 2)).longValue());
	}
}
