/*
 * Checks the phonebook model classes against ContactsProviderStub: OneContactA, OneContact with
 * its name, phone, email, postal and event rows, ContactsHolder, GroupsHolder and UserProfile.
 * Rows go in through the resolver under raw column names, are loaded into the models, changed and
 * saved back, then loaded again to compare. One test compares VcardWriter's whole vCard 2.1 text.
 * The provider is set up before and shut down after each test.
 */
package jp.co.fenvatro.android.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ContactsProviderStub;
import vcard.VcardWriter;

@RunWith(RobolectricTestRunner.class)
public class PhonebookTest {
	/**
	 * Kept so tearDown can shut the stub down.
	 */
	private ContactsProviderStub provider;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		provider = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		provider.shutdown();
	}

	/** Inserts a row of column/value pairs as an app would and returns its id. */
	private String insert(final Uri uri, final Object... pairs) {
		final ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			// byte[] values are stored as blobs and anything else as its toString, so the Integer
			// 2 goes in as "2"; null stays null.
			if (pairs[i + 1] instanceof byte[]) values.put((String) pairs[i], (byte[]) pairs[i + 1]);
			else values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
		}
		// The new row's id is the last path segment of the URI insert returns.
		return resolver.insert(uri, values).getLastPathSegment();
	}

	private String rawContact(final String accountName, final String accountType) {
		return insert(RawContacts.CONTENT_URI, "account_name", accountName, "account_type", accountType);
	}

	/** A data row; data1 is the value and data2 the type of value rows. */
	private String data(final String rawId, final String mimeType, final Object... pairs) {
		// Four extra slots for raw_contact_id and mimetype ahead of the caller's pairs; four pairs
		// entries give an array of eight.
		final Object[] all = new Object[pairs.length + 4];
		all[0] = "raw_contact_id"; all[1] = rawId; all[2] = "mimetype"; all[3] = mimeType;
		System.arraycopy(pairs, 0, all, 4, pairs.length);
		return insert(Data.CONTENT_URI, all);
	}

	private int count(final Uri uri) {
		final Cursor c = resolver.query(uri, null, null, null, null);
		try { return c.getCount(); } finally { c.close(); }
	}

	@Test
	public void storedContactLoadsAsOneContactAAndWritesVcard() throws Exception {
		// The group is inserted first so the membership row can refer to its id.
		final String group = insert(Groups.CONTENT_URI, "title", "Friends");
		final String raw = rawContact(null, null);
		// data7 and data9 are the phonetic given and family names; the expected SOUND line has
		// them family first in half-width kana.
		data(raw, StructuredName.CONTENT_ITEM_TYPE, "data1", "Taro Yamada", "data2", "Taro", "data3", "Yamada", "data7", "タロウ", "data9", "ヤマダ");
		// Types 2 and 1 are expected as TEL;CELL and TEL;HOME;VOICE, written in insertion order.
		data(raw, Phone.CONTENT_ITEM_TYPE, "data1", "090-1234-5678", "data2", 2);
		data(raw, Phone.CONTENT_ITEM_TYPE, "data1", "03-1234-5678", "data2", 1);
		data(raw, Email.CONTENT_ITEM_TYPE, "data1", "taro@example.com", "data2", 1);
		data(raw, Email.CONTENT_ITEM_TYPE, "data1", "yamada@example.jp", "data2", 2);
		// Type 2 is work, so ADR;WORK with empty PO box and extension, then street, city (data7),
		// region, postcode and country.
		data(raw, "vnd.android.cursor.item/postal-address_v2", "data2", 2, "data4", "Ginza1-2-3", "data7", "Chuo-ku", "data8", "Tokyo", "data9", "104-0061", "data10", "Japan");
		data(raw, "vnd.android.cursor.item/organization", "data1", "Acme", "data4", "Manager", "data5", "Sales");
		// Type 3 is the birthday event, expected as BDAY with the dashes removed.
		data(raw, "vnd.android.cursor.item/contact_event", "data1", "1990-04-05", "data2", 3);
		data(raw, "vnd.android.cursor.item/note", "data1", "Met at the fair");
		// The four photo bytes are expected back as the base64 line under PHOTO.
		data(raw, "vnd.android.cursor.item/photo", "data15", new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
		data(raw, "vnd.android.cursor.item/group_membership", "data1", group);
		// Reads the lookup key of the only contact, which OneContactA loads by.
		final Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] {Contacts.LOOKUP_KEY}, null, null, null);
		c.moveToFirst();
		final OneContactA contact = new OneContactA(null, c.getString(0));
		c.close();
		contact.load(resolver);
		final GroupsHolder groups = new GroupsHolder();
		groups.load(resolver);

		// FN and NOTE are quoted-printable with spaces as =20; the group membership comes out as
		// X-GNO 1 and X-GN Friends.
		assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Yamada;Taro;;;\r\nFN;ENCODING=QUOTED-PRINTABLE:Taro=20Yamada\r\n"
			+ "SOUND;CHARSET=UTF-8;X-IRMC-N:ﾔﾏﾀﾞﾀﾛｳ\r\nTEL;CELL:090-1234-5678\r\nTEL;HOME;VOICE:03-1234-5678\r\n"
			+ "EMAIL;HOME:taro@example.com\r\nEMAIL;WORK:yamada@example.jp\r\nADR;WORK:;;Ginza1-2-3;Chuo-ku;Tokyo;104-0061;Japan\r\n"
			+ "ORG:Acme;Sales\r\nTITLE:Manager\r\nBDAY:19900405\r\nNOTE;ENCODING=QUOTED-PRINTABLE:Met=20at=20the=20fair\r\n"
			+ "PHOTO;ENCODING=BASE64;TYPE=JPEG:\r\n /9gBAg==\r\n\r\nX-GNO:1\r\nX-GN:Friends\r\nEND:VCARD\r\n",
			new String(VcardWriter.toVcard(contact, new VcardWriter.GroupIndex(groups), "UTF-8"), "UTF-8"));
	}

	@Test
	public void birthdayIsReadInTheFormItIsWrittenIn() throws Exception {
		// Dashed, slashed and plain forms must each give the same BDAY line.
		for (final String date : new String[] {"1990-04-05", "1990/04/05", "19900405"}) {
			final OneContact contact = new OneContact();
			final OneEvent birthday = new OneEvent();
			birthday.setData(date);
			// The label holds the event type number as a string.
			birthday.setLabel(Integer.toString(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY));
			contact.addEvent(birthday);
			// An empty GroupsHolder, as the contact belongs to no group.
			final String vcard = new String(VcardWriter.toVcard(contact, new VcardWriter.GroupIndex(new GroupsHolder()), "UTF-8"), "UTF-8");
			assertTrue(date, vcard.contains("\r\nBDAY:19900405\r\n"));
		}
	}

	@Test
	public void newContactIsInsertedWithItsSubDataAndReadsBack() {
		final OneContact contact = new OneContact();
		final OneName name = new OneName();
		name.setGivenName("Hanako");
		contact.addName(name);
		final OnePhone phone = new OnePhone();
		phone.setNumber("090-0000-1111");
		phone.setLabel("2");
		contact.addPhone(phone);
		final OneEmail email = new OneEmail();
		email.setAddress("hanako@example.com");
		email.setLabel("0.Private");
		contact.addEmail(email);
		// Saving inserts the raw contact and its data rows and gives the contact and each row an
		// id, read back below.
		contact.save(resolver);

		final OneContact loaded = new OneContact(contact.getId());
		loaded.load(resolver);
		assertEquals("Hanako", loaded.getNameAtIndex(-3).getGivenName());
		// The phone keeps the id it received on save.
		assertEquals(phone.getId(), loaded.getPhoneAtIndex(0).getId());
		assertEquals("090-0000-1111", loaded.getPhoneAtIndex(0).getNumber());
		assertEquals("2", loaded.getPhoneAtIndex(0).getLabel());
		assertEquals("hanako@example.com", loaded.getEmailAtIndex(0).getAddress());
		// A custom label such as "0.Private" is expected back unchanged.
		assertEquals("0.Private", loaded.getEmailAtIndex(0).getLabel());
	}

	@Test
	public void savingLoadedContactWritesOnlyModifiedFieldsAndDeletesRemovedRows() {
		final String raw = rawContact(null, null);
		final String phoneRow = data(raw, Phone.CONTENT_ITEM_TYPE, "data1", "111", "data2", 1);
		data(raw, Email.CONTENT_ITEM_TYPE, "data1", "a@example.com");
		final String postalRow = data(raw, "vnd.android.cursor.item/postal-address_v2", "data8", "Tokyo", "data9", "104-0061", "data10", "Japan");
		final OneContact contact = new OneContact(raw);
		contact.load(resolver);
		// Another writer changes the type, postcode and country meanwhile; the stale values must not be written back.
		final ContentValues type = new ContentValues();
		type.put("data2", 3);
		resolver.update(Data.CONTENT_URI, type, "_id=?", new String[] {phoneRow});
		final ContentValues postal = new ContentValues();
		postal.put("data9", "105-0001");
		postal.put("data10", "Nippon");
		resolver.update(Data.CONTENT_URI, postal, "_id=?", new String[] {postalRow});
		// The only local changes are the number, the region and the removed email; the type,
		// postcode and country the other writer set must survive.
		contact.getPhoneAtIndex(0).setNumber("222");
		contact.getPostalAtIndex(0).setRegion("Kanagawa");
		contact.removeEmail(contact.getEmailAtIndex(0));
		contact.save(resolver);

		// After save, the removed email is also gone from the in-memory contact.
		assertEquals(0, contact.getEmailCount());
		final OneContact loaded = new OneContact(raw);
		loaded.load(resolver);
		assertEquals("222", loaded.getPhoneAtIndex(0).getNumber());
		// Type 3 is the other writer's value, not the 1 loaded before it.
		assertEquals("3", loaded.getPhoneAtIndex(0).getLabel());
		assertEquals(0, loaded.getEmailCount());
		assertEquals("Kanagawa 105-0001 Nippon", loaded.getPostalAtIndex(0).getRegion() + " " + loaded.getPostalAtIndex(0).getPostcode() + " " + loaded.getPostalAtIndex(0).getCountry());
	}

	@Test
	public void nullAccountHolderLoadsAndRemovesOnlyContactsWithoutAccount() throws Exception {
		final String local = rawContact(null, null);
		data(local, Phone.CONTENT_ITEM_TYPE, "data1", "1");
		final String synced = rawContact("a@example.com", "com.example");
		data(synced, Phone.CONTENT_ITEM_TYPE, "data1", "2");
		final ContactsHolder holder = new ContactsHolder();
		// A single space for both account type and name makes the holder load only the contact
		// without account, as the assertions show.
		holder.setAccountType(" ");
		holder.setAccountName(" ");
		holder.load(resolver);
		assertEquals(1, holder.getDataCount());
		assertEquals(local, holder.getDataAtIndex(0).getId());

		// After this the contact without account is gone and only the synced contact's single data
		// row remains.
		holder.removeAllDirectlyOnDatabase(resolver, true);
		final ContactsHolder rest = new ContactsHolder();
		rest.load(resolver);
		assertEquals(1, rest.getDataCount());
		assertEquals(synced, rest.getDataAtIndex(0).getId());
		assertEquals(1, count(Data.CONTENT_URI));

		// With the holder loaded unfiltered, this call leaves both raw contacts and data empty.
		rest.removeAllDirectlyOnDatabase(resolver, false);
		assertEquals(0, count(RawContacts.CONTENT_URI));
		assertEquals(0, count(Data.CONTENT_URI));
	}

	@Test
	public void userProfileIsValidOnlyWithProfileRows() {
		final UserProfile profile = new UserProfile();
		profile.load(resolver);
		// No profile rows, so the profile is not valid.
		assertFalse(profile.isValid());

		// Once a single profile name row exists, the same object reloads as valid.
		insert(Uri.withAppendedPath(Profile.CONTENT_URI, "data"), "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Me");
		profile.load(resolver);
		assertTrue(profile.isValid());
		assertEquals("Me", profile.getNameAtIndex(-3).getDisplayName());
	}
}
