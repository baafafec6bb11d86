/*
 * Tests three vCard-related parsers: a property survives a write and read, a malformed note yields
 * no attachment, and input without a bookmark block yields an empty bookmark array.
 */
package vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class VcardTest {
	/**
	 * Serializes the property to bytes, parses them into a fresh property, and returns its first
	 * string value.
	 */
	private static String readBack(final VcardProperty written) throws Exception {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		written.write(os);
		final VcardProperty read = new VcardProperty();
		read.read(new ByteArrayInputStream(os.toByteArray()));
		return read.getStringValue(0);
	}

	@Test
	public void valueReadsBackAsWritten() throws Exception {
		assertEquals("山田 太郎", readBack(new VcardProperty("FN", "山田 太郎").setCharset("UTF-8").setEncoding(VcardProperty.Encoding.QUOTED_PRINTABLE)));
		// A CRLF inside the written value is expected to read back as a single LF.
		assertEquals("line1\nline2", readBack(new VcardProperty("X-MEMO", "line1\r\nline2")));
	}

	@Test
	public void noteThatCannotBeParsedGivesNoAttachment() {
		// the base64 body lacks the blank line that ends it
		assertNull(Attachment.parse("BEGIN:VNOTE\r\nX-DCM-FILENAME:a.bin\r\nX-DCM-BODY;ENCODING=BASE64:\r\n AQI=\r\nEND:VNOTE\r\n".getBytes()));
	}

	@Test
	public void dataWithoutBookmarkBlockGivesNoBookmarks() {
		// Both empty input and a bare vCard must give an empty array, not null.
		assertEquals(0, BookmarkHtml.parseBookmarks(new byte[0]).length);
		assertEquals(0, BookmarkHtml.parseBookmarks("BEGIN:VCARD\r\nEND:VCARD\r\n".getBytes()).length);
	}
}
