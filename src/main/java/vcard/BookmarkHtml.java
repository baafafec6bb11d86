/*
 * Turns VBKM records into URL and title pairs and renders a list of them as a UTF-8 HTML page of
 * links.
 */
package vcard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BookmarkHtml
{
	public static class Bookmark
	{
		public final String url;
		public final String title;

		Bookmark(final String uri, final String name)
		{
			url = uri;
			title = name;
		}
	}

	/**
	 * The ampersand is replaced first so entities added by later replacements are not escaped
	 * again: "a<b&c" becomes "a&lt;b&amp;c".
	 */
	protected static String escapeHtml(final String text)
	{
		return text.
			replaceAll("&", "&amp;").
			replaceAll("<", "&lt;").
			replaceAll(">", "&gt;").
			replaceAll("\"", "&quot;");
	}

	/**
	 * Returns an empty array, not null, when nothing is found; an IOException stops reading and
	 * keeps the bookmarks already collected.
	 */
	public static Bookmark[] parseBookmarks(final byte[] vbkmdata)
	{
		String cururl = null, curname = null;
		List<Bookmark> dest = null;
		ByteArrayInputStream is = new ByteArrayInputStream(vbkmdata);
		VcardProperty p = new VcardProperty();
		try
		{
			while (p.read(is))
			{
				String name = p.getName();
				String value = (p.valueCount() > 0 ? p.getStringValue(0) : null);
				if ("BEGIN".equals(name) && "VBKM".equals(value))
				{
					if (dest == null)
						dest = new ArrayList<Bookmark>();
					// BEGIN clears any URL or title left from an unterminated record.
					cururl = curname = null;
				}
				else if ("END".equals(name) && "VBKM".equals(value))
				{
					// A record without URL is dropped; a missing TITLE leaves title null.
					if (cururl != null)
					{
						if (dest == null)
							dest = new ArrayList<Bookmark>();
						dest.add(new Bookmark(cururl, curname));
					}
					cururl = curname = null;
				}
				else if ("URL".equals(name))
				{
					cururl = value;
				}
				else if ("TITLE".equals(name))
				{
					curname = value;
				}
			}
		}
		catch (IOException e) {}
		return dest == null ? new Bookmark[0] : dest.toArray(new Bookmark[dest.size()]);
	}

	public static byte[] buildHtml(final Bookmark[] bookmarks, final String bookmarkPageName)
	{
		StringBuilder dest = new StringBuilder();

		dest.append("<!DOCTYPE html>\n");
		dest.append("<html lang=\"ja\">\n");
		dest.append("<head>\n");
		dest.append("<meta charset=\"utf-8\">\n");
		if (bookmarkPageName != null && (! bookmarkPageName.isEmpty()))
		{
			dest.append("<title>");
			dest.append(escapeHtml(bookmarkPageName));
			dest.append("</title>\n");
		}
		dest.append("</head>\n");
		dest.append("<body>\n");
		dest.append("<ul>\n");

		// Entries with no URL are skipped, and an empty title falls back to the escaped URL as
		// link text; items are written with no line breaks between them.
		for (final Bookmark bm : bookmarks)
		{
			final String u = bm.url;
			if (u == null || u.isEmpty())
				continue;
			String uri, name;
			uri = escapeHtml(u);
			final String n = bm.title;
			if (n == null || n.isEmpty())
				name = uri;
			else
				name = escapeHtml(bm.title);
			dest.append("<li><a href=\"");
			dest.append(uri);
			dest.append("\" target=\"_blank\">");
			dest.append(name);
			dest.append("</a></li>");
		}

		dest.append("</ul>\n");
		dest.append("</body>\n");
		dest.append("</html>\n");

		try
		{
			return dest.toString().getBytes("utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// The fallback encodes with the platform default charset.
			return dest.toString().getBytes();
		}
	}
}
