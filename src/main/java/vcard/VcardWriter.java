/*
 * Serializes one contact into vCard 2.1 bytes. toVcard sets the default charset held by
 * VcardProperty, writes BEGIN and VERSION, calls the write helpers in a fixed order, adds optional
 * group properties and closes with END. A GroupIndex passed to several calls numbers each group
 * the first time a contact resolves to it, so one group carries the same number on every card
 * built with that index. Birthday, note and photo each write at most one property; the other
 * helpers write one per usable entry.
 */
package vcard;

import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.fenvatro.android.phonebook.GroupsHolder;
import jp.co.fenvatro.android.phonebook.OneContactBase;
import jp.co.fenvatro.android.phonebook.OneEmail;
import jp.co.fenvatro.android.phonebook.OneEvent;
import jp.co.fenvatro.android.phonebook.OneGroup;
import jp.co.fenvatro.android.phonebook.OneName;
import jp.co.fenvatro.android.phonebook.OneOrganization;
import jp.co.fenvatro.android.phonebook.OnePhone;
import jp.co.fenvatro.android.phonebook.OnePostal;

public class VcardWriter
{
	/**
	 * Maps group ids from OneGroup.getId to 1-based numbers in order of first use.
	 */
	public static class GroupIndex
	{
		public static class GroupEntry
		{
			public final int index;
			public final String title;

			public GroupEntry(final int idx, final String groupTitle)
			{
				index = idx;
				title = groupTitle;
			}
		}

		private final GroupsHolder groupsHolder;
		private final Map<String, GroupEntry> groupsById;

		public GroupIndex(final GroupsHolder groupsHolder)
		{
			groupsById = new HashMap<String, GroupEntry>();
			this.groupsHolder = groupsHolder;
		}

		/**
		 * Any later non-system group replaces the current pick, so the last non-system membership
		 * wins: memberships Google "Contacts", system group S, user "Friends", user "Work" give
		 * "Work". Memberships with no row id or an unknown group are skipped, and null is returned
		 * when none qualify.
		 */
		GroupEntry resolveGroup(final OneContactBase contact)
		{
			final int gmCount = contact.getGroupMembershipCount();
			OneGroup targetGroup = null;
			for (int i = 0; i < gmCount; i++)
			{
				OneGroup group;
				final String rowId = contact.getGroupMembershipAtIndex(i).getGroupRowId();
				if (rowId == null)
					continue;
				group = groupsHolder.getGroupForId(rowId, null);
				if (group == null)
					continue;
				final String systemId = group.getSystemId();
				// a system group is taken only if nothing was found yet and it is not Google's "Contacts" group
				if (systemId != null && (targetGroup != null ||
					("com.google".equals(group.getAccountType()) &&
					"Contacts".equals(systemId))))
				{
					continue;
				}
				targetGroup = group;
			}
			if (targetGroup == null)
				return null;
			final String gId = targetGroup.getId();
			GroupEntry dest = groupsById.get(gId);
			if (dest == null)
			{
				String gTitle = targetGroup.getTitle();
				if (gTitle == null)
					gTitle = "";
				// The first distinct group resolved gets 1, the second 2; a null title is stored
				// as "".
				dest = new GroupEntry(groupsById.size() + 1, gTitle);
				groupsById.put(gId, dest);
			}
			return dest;
		}
	}

	/**
	 * Tried in order, first successful parse wins, and the date is written in yyyyMMdd form:
	 * "1990/04/07" fails the first format, parses with the second and becomes "19900407".
	 */
	protected static final DateFormat[] DATE_FORMATS = new DateFormat[]
	{
		new SimpleDateFormat("yyyy-MM-dd", Locale.US),
		new SimpleDateFormat("yyyy/MM/dd", Locale.US),
		new SimpleDateFormat("yyyyMMdd", Locale.US)
	};
	protected static final DateFormat DATE_FORMAT_BASIC = new SimpleDateFormat("yyyyMMdd", Locale.US);
	
	public static byte[] toVcard(final OneContactBase contact, final GroupIndex groupIndex, final String charset)
	{
		final ByteArrayOutputStream dest = new ByteArrayOutputStream();

		try
		{
			// Set before the first property is created, as a default held by VcardProperty rather
			// than per property.
			VcardProperty.setDefaultCharset(charset);
			VcardProperty p = new VcardProperty();
			p.reset("BEGIN").addValue("VCARD").write(dest);
			p.reset("VERSION").addValue("2.1").write(dest);
			writeName(dest, contact);
			writePhones(dest, contact);
			writeEmails(dest, contact);
			writeAddresses(dest, contact);
			writeWebsites(dest, contact);
			writeOrganizations(dest, contact);
			writeBirthday(dest, contact);
			writeNotes(dest, contact);
			writePhoto(dest, contact);
			if (groupIndex != null)
			{
				// X-GNO and X-GN are written only when the index resolves a group, so a card
				// carries at most one group.
				GroupIndex.GroupEntry[] gList = null;
				final GroupIndex.GroupEntry ge = groupIndex.resolveGroup(contact);
				if (ge != null)
					gList = new GroupIndex.GroupEntry[] { ge };
				if (gList != null)
					for (final GroupIndex.GroupEntry group : gList)
					{
						p.reset("X-GNO").addValue(Integer.toString(group.index)).write(dest);
						p.reset("X-GN").setEncoding(VcardProperty.Encoding.QUOTED_PRINTABLE_IF_REQUIRED).addValue(group.title).write(dest);
					}
			}
			p.reset("END").addValue("VCARD").write(dest);
		}
		catch (IOException e)
		{
			// IOException from property writes is rethrown unchecked, so callers see no checked
			// exception.
			throw new RuntimeException(e);
		}

		return dest.toByteArray();
	}

	protected static void writeBirthday(final OutputStream dest, final OneContactBase contact)
		throws IOException
	{
		final int ecount = contact.getEventCount();
		for (int i = 0; i < ecount; i++)
		{
			final OneEvent event = contact.getEventAtIndex(i);
			// Event labels hold the type code as a decimal string; only birthdays are considered,
			// and the first whose date parses is written while the rest are ignored.
			if (! Integer.toString(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY).
				equals(event.getLabel()))
			{
				continue;
			}
			String eventString = event.getStartDate();
			if (eventString == null) continue;
			Date d = null;
			for (final DateFormat f : DATE_FORMATS)
			{
				try
				{
					// A ParseException moves on to the next format; if none parses, the next
					// birthday event is tried.
					if ((d = f.parse(eventString)) != null)
						break;
				}
				catch (ParseException e) {}
			}
			if (d != null)
			{
				(new VcardProperty("BDAY", DATE_FORMAT_BASIC.format(d))).write(dest);
				break;
			}
		}
	}

	protected static void writeEmails(final OutputStream dest, final OneContactBase contact)
		throws IOException
	{
		VcardProperty p = new VcardProperty();
		final int ecount = contact.getEmailCount();
		for (int i = 0; i < ecount; i++)
		{
			final OneEmail email = contact.getEmailAtIndex(i);
			final String address = KanaWidthConverter.
				convert(email.getData(), 7, null, null);
			// Addresses empty after conversion are skipped.
			if (! hasText(address))
				continue;
			p.reset("EMAIL").addValue(address);
			// The label is parsed as an Android type code; a null or non-numeric label, or an
			// unmapped type, writes the email with no type parameter, and TYPE_OTHER maps to
			// INTERNET.
			try
			{
				switch (Integer.parseInt(email.getLabel()))
				{
				case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
					p.addParameter("HOME");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
					p.addParameter("WORK");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
					p.addParameter("INTERNET");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
					p.addParameter("MOBILE");
					break;
				default:
					break;
				}
			}
			catch (NullPointerException e) {}
			catch (NumberFormatException e) {}
			p.write(dest);
		}
	}

	protected static void writeName(final OutputStream dest, final OneContactBase contact)
		throws IOException
	{
		// N is written even when every part is empty, with parts in order family, given, middle,
		// prefix, suffix; FN only when the display name has text.
		final OneName name = contact.getNameAtIndex(-1);
		VcardProperty p = new VcardProperty("N");
		p.setEncoding(VcardProperty.Encoding.QUOTED_PRINTABLE_IF_REQUIRED);
		p.addValue(name.getFamilyName()).addValue(name.getGivenName()).
			addValue(name.getMiddleName()).addValue(name.getPrefix()).
			addValue(name.getSuffix());
		p.write(dest);
		String text = name.getDisplayName();
		if (hasText(text))
		{
			p.reset("FN").setEncoding(VcardProperty.Encoding.QUOTED_PRINTABLE_IF_REQUIRED).addValue(text).write(dest);
		}
		String textF = KanaWidthConverter.
			convert(name.getPhoneticFamilyName(), 47, null, null);
		String textM = KanaWidthConverter.
			convert(name.getPhoneticMiddleName(), 47, null, null);
		String textG = KanaWidthConverter.
			convert(name.getPhoneticGivenName(), 47, null, null);
		// Phonetic parts are joined with no separator in family, middle, given order, nulls as
		// empty, so "A", null, "B" gives "AB"; SOUND with X-IRMC-N is written only when the result
		// is non-empty.
		text = String.format("%s%s%s",
			textF == null ? "" : textF, textM == null ? "" : textM, textG == null ? "" : textG);
		if (! text.isEmpty())
		{
			p.reset("SOUND").addParameter("X-IRMC-N").addValue(text).write(dest);
		}
	}
	
	protected static void writeNotes(final OutputStream dest, final OneContactBase contact)
		throws IOException
	{
		VcardProperty p = null;
		final int nCount = contact.getNoteCount();
		for (int i = 0; i < nCount; i++)
		{
			final String text = contact.getNoteAtIndex(i).getNote();
			if (! hasText(text))
				continue;
			// Only the first non-empty note is written, always fully quoted-printable rather than
			// only when required.
			p = new VcardProperty("NOTE");
			p.setEncoding(VcardProperty.Encoding.QUOTED_PRINTABLE).addValue(text).write(dest);
			break;
		}
	}
	
	protected static void writeOrganizations(final OutputStream dest, final OneContactBase contact)
		throws IOException
	{
		VcardProperty p = new VcardProperty();
		final int oCount = contact.getOrganizationCount();
		String org, dept, title;
		for (int i = 0; i < oCount; i++)
		{
			final OneOrganization organization = contact.getOrganizationAtIndex(i);
			org = organization.getCompany();
			dept = organization.getDepartment();
			// Each organization writes ORG as company then department when either has text, and
			// TITLE separately, so several organizations give several ORG and TITLE properties.
			if (hasText(org) || hasText(dept))
			{
				p.reset("ORG").
					setEncoding(VcardProperty.Encoding.QUOTED_PRINTABLE_IF_REQUIRED).
					addValue(org).addValue(dept).write(dest);
			}
			if (hasText(title = organization.getTitle()))
			{
				p.reset("TITLE").
					setEncoding(VcardProperty.Encoding.QUOTED_PRINTABLE_IF_REQUIRED).
					addValue(title).write(dest);
			}
		}
	}

	protected static void writePhones(final OutputStream dest, final OneContactBase contact)
		throws IOException
	{
		VcardProperty p = new VcardProperty();
		final int pCount = contact.getPhoneCount();
		for (int i = 0; i < pCount; i++)
		{
			OnePhone phone = contact.getPhoneAtIndex(i);
			final String number = KanaWidthConverter.convert(phone.getNumber(), 1, "#*-+Pp", null);
			if (! hasText(number))
				continue;
			// One TEL per non-empty converted number; the label maps to vCard 2.1 type parameters,
			// e.g. TYPE_WORK_MOBILE gives CELL and WORK, and an unknown or unparsable label gives
			// none.
			p.reset("TEL").addValue(number);
			try
			{
				switch (Integer.parseInt(phone.getLabel()))
				{
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					p.addParameter("HOME").addParameter("VOICE");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					p.addParameter("CELL");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					p.addParameter("WORK").addParameter("VOICE");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
					p.addParameter("FAX").addParameter("WORK");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
					p.addParameter("FAX").addParameter("HOME");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
					p.addParameter("PAGER");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
					p.addParameter("VOICE");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
					p.addParameter("WORK").addParameter("VOICE");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
					p.addParameter("FAX");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
					p.addParameter("CELL").addParameter("WORK");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
					p.addParameter("PAGER").addParameter("WORK");
					break;
				default:
					break;
				}
			}
			catch (NullPointerException e) {}
			catch (NumberFormatException e) {}
			p.write(dest);
		}
	}

	protected static void writePhoto(final OutputStream dest, final OneContactBase contact)
		throws IOException
	{
		VcardProperty p;

		final int phCount = contact.getPhotoCount();
		for (int i = 0; i < phCount; i++)
		{
			final byte[] photoData = contact.getPhotoAtIndex(i).getPhoto();
			if (photoData == null || photoData.length <= 0)
				continue;
			p = new VcardProperty("PHOTO");
			p.setEncoding(VcardProperty.Encoding.BASE64);
			// The image type is set from the data's signature: FF D8 for JPEG, the 8-byte PNG
			// signature, or GIF87a and GIF89a; other data is written as BASE64 with no TYPE. Only
			// the first non-empty photo is written.
			if (photoData.length >= 2 && photoData[0] == (byte) 0xFF && photoData[1] == (byte) 0xD8)
			{
				p.addParameter("TYPE=JPEG");
			}
			else if (photoData.length >= 8 && photoData[0] == (byte) 0x89 && photoData[1] == 'P' &&
				photoData[2] == 'N' && photoData[3] == 'G' && photoData[4] == '\r' && photoData[5] == '\n' &&
				photoData[6] == '\u001a' && photoData[7] == '\n')
			{
				p.addParameter("TYPE=PNG");
			}
			else if (photoData.length >= 6 && photoData[0] == 'G' && photoData[1] == 'I' && photoData[2] == 'F' &&
				photoData[3] == '8' && (photoData[4] == '7' || photoData[4] == '9') && photoData[5] == 'a')
			{
				p.addParameter("TYPE=GIF");
			}
			p.addValue(photoData);
			p.write(dest);
			break;
		}
	}

	protected static void writeAddresses(final OutputStream dest, final OneContactBase contact)
		throws IOException
	{
		VcardProperty p = new VcardProperty();
		final int pCount = contact.getPostalCount();
		for (int i = 0; i < pCount; i++)
		{
			OnePostal postal = contact.getPostalAtIndex(i);
			final String postalPobox = postal.getPobox();
			final String postalNeighborhood = postal.getNeighborhood();
			final String postalStreet = postal.getStreet();
			final String postalCity = postal.getCity();
			final String postalRegion = postal.getRegion();
			final String postalPostcode = KanaWidthConverter.
				convert(postal.getPostcode(), 1, "-", null);
			final String postalCountry = postal.getCountry();
			// An address is written only if at least one of its seven parts has text.
			if (! (hasText(postalPobox) || hasText(postalNeighborhood) ||
				hasText(postalStreet) || hasText(postalCity) || hasText(postalRegion) ||
				hasText(postalPostcode) || hasText(postalCountry)))
			{
				continue;
			}
			// ADR component order: PO box, neighborhood in the extended-address slot, street,
			// city, region, postcode, country.
			p.reset("ADR").
				setEncoding(VcardProperty.Encoding.QUOTED_PRINTABLE_IF_REQUIRED).
				addValue(postalPobox).addValue(postalNeighborhood).
				addValue(postalStreet).addValue(postalCity).
				addValue(postalRegion).addValue(postalPostcode).
				addValue(postalCountry);
			try
			{
				// Only home and work labels add a parameter.
				switch (Integer.parseInt(postal.getLabel()))
				{
				case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
					p.addParameter("HOME");
					break;
				case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
					p.addParameter("WORK");
					break;
				default:
					break;
				}
			}
			catch (NullPointerException e) {}
			catch (NumberFormatException e) {}
			p.write(dest);
		}
	}

	protected static void writeWebsites(final OutputStream dest, final OneContactBase contact)
		throws IOException
	{
		VcardProperty p = new VcardProperty();
		final int wsCount = contact.getWebsiteCount();
		for (int i = 0; i < wsCount; i++)
		{
			final String url = KanaWidthConverter.
				convert(contact.getWebsiteAtIndex(i).getData(), 7, null, null);
			if (! hasText(url))
				continue;
			// One URL property per website that is non-empty after conversion.
			p.reset("URL").addValue(url).write(dest);
		}
	}

	/**
	 * True for any non-null, non-empty string; whitespace-only counts as text.
	 */
	protected static boolean hasText(final String s)
	{
		return s != null && (! s.isEmpty());
	}
}
