/*
 * Runs IrDongleVCardGeneratorActivity under Robolectric against ContactsProviderStub and checks
 * which vCard it hands to IrDongleSenderActivity. A contact lookup URI as intent data gives
 * contact.vcf, no data gives the phonebook as telecom/pb.vcf, and the user_profile extra gives
 * Contact.vcf; with several accounts, a dialog asks which to send. Each test adds rows through the
 * resolver, starts the screen, and uses sent to wait for it to finish and to take the started
 * intent, whose SEND_ARGUMENT bundle holds name, type and body. An empty source or a refused
 * permission ends in a toast instead.
 */
package jp.co.fenvatro.android.irdongleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.co.fenvatro.android.irdongleapp.MainLooper.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class IrDongleVCardGeneratorActivityTest {
	private static final String ARG = "jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.";
	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		// Each test gets a fresh stub provider and READ_CONTACTS granted; the refusal test denies
		// it again.
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
	}

	/**
	 * pairs alternate column and value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last value.
	 */
	private void insert(Uri uri, String... pairs) {
		final ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		resolver.insert(uri, values);
	}

	/** Adds a contact with its name as an app would; returns its lookup URI, as a contact picker gives it. */
	private Uri contact(String name, String accountName) {
		final ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, accountName);
		// The account type is set only with a name, so a null name gives a contact without
		// account.
		values.put(RawContacts.ACCOUNT_TYPE, accountName == null ? null : "com.example");
		final String raw = resolver.insert(RawContacts.CONTENT_URI, values).getLastPathSegment();
		insert(Data.CONTENT_URI, Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
		// Looks up the aggregate contact under the raw contact's id and builds the lookup URI from
		// that id and its lookup key.
		final Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts.LOOKUP_KEY }, Contacts._ID + "=?", new String[] { raw }, null);
		try {
			c.moveToFirst();
			return Contacts.getLookupUri(Long.parseLong(raw), c.getString(0));
		} finally {
			c.close();
		}
	}


	private static Activity start(Intent intent) {
		// setup() takes the activity through creation up to resume.
		return Robolectric.buildActivity(IrDongleVCardGeneratorActivity.class, intent).setup().get();
	}

	/** Waits until the screen finishes; returns the intent it starts IrDongleSenderActivity with, or null. */
	private static Intent sent(Activity activity) throws InterruptedException {
		idleUntil(10000, activity::isFinishing);
		// Null when the screen finished without starting another; the tests then expect a toast.
		final Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			assertEquals(IrDongleSenderActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("jp.co.fenvatro.android.irdongleapp.IrDongleSenderActivity.IRDONGLE_SEND", next.getAction());
			assertEquals("text/x-vcard", next.getBundleExtra("SEND_ARGUMENT").getString(ARG + "SENDTYPE"));
		}
		return next;
	}

	private static String name(Intent sent) {
		return sent.getBundleExtra("SEND_ARGUMENT").getString(ARG + "SENDNAME");
	}

	private static String body(Intent sent) {
		// Decoded with the platform default charset; the checked names are plain ASCII.
		return new String(sent.getBundleExtra("SEND_ARGUMENT").getByteArray(ARG + "SENDBODY"));
	}

	@Test
	public void contactUriSendsContactVcf() throws Exception {
		// Ann is added so the test can check that only the picked contact is sent.
		contact("Ann", null);
		final Uri bob = contact("Bob", null);
		final Intent sent = sent(start(new Intent().setData(bob).putExtra("SEND_TARGET_DEVICE", "/dev/bus/usb/001/001")));
		assertEquals("contact.vcf", name(sent));
		assertTrue(body(sent).contains("FN:Bob\r\n"));
		assertFalse(body(sent).contains("Ann"));
		// A single contact is sent without SEND_REQUIRE_AUTH, unlike the phonebook below.
		assertFalse(sent.hasExtra("SEND_REQUIRE_AUTH"));
		assertEquals("/dev/bus/usb/001/001", sent.getStringExtra("SEND_TARGET_DEVICE"));
	}

	@Test
	public void phonebookOfOneAccountIsSentWithoutAskingAndEmptyOneGivesMessage() throws Exception {
		// With no contacts, nothing is started and a message is shown.
		assertNull(sent(start(new Intent())));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.error_no_arguments_to_send)));

		contact("Ann", null);
		contact("Bob", null);
		final Intent sent = sent(start(new Intent()));
		assertEquals("telecom/pb.vcf", name(sent));
		assertTrue(body(sent).contains("FN:Ann\r\n") && body(sent).contains("FN:Bob\r\n"));
		assertTrue(sent.getBooleanExtra("SEND_REQUIRE_AUTH", false));
	}

	@Test
	public void phonebookOfTwoAccountsAsksWhichToSend() throws Exception {
		contact("Ann", "ann@example.com");
		contact("Bob", "bob@example.com");
		contact("Cid", null);
		// select the second account, select all, cancel
		final String[] sentNames = { "Bob", "AnnBobCid", "" };
		for (int choice = 0; choice < 3; choice++) {
			final Activity activity = start(new Intent());
			// A ProgressDialog is also an AlertDialog, so the wait skips it until the account list
			// appears.
			idleUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Three items: two accounts plus contacts without account; the positive button stays
			// disabled until an item is picked.
			assertEquals(3, dialog.getListView().getCount());
			assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
			if (choice == 0) {
				shadowOf(dialog).clickOnItem(1);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else if (choice == 1) {
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			} else {
				dialog.cancel();
			}
			final Intent sent = sent(activity);
			String names = "";
			for (String name : new String[] { "Ann", "Bob", "Cid" }) {
				// Appends each name found, so an empty string means no intent or none of the three
				// in the body.
				names += sent != null && body(sent).contains("FN:" + name + "\r\n") ? name : "";
			}
			assertEquals(sentNames[choice], names);
			// Cleared so the next round does not find this round's dialog.
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void profileSendsContactVcfAndMissingProfileGivesMessage() throws Exception {
		final Intent intent = new Intent().putExtra("user_profile", true);
		// No profile rows yet, so the screen ends with the missing-profile message.
		assertNull(sent(start(intent)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.error_no_profile)));

		// A profile data row is inserted under Profile.CONTENT_URI plus "data".
		insert(Uri.withAppendedPath(Profile.CONTENT_URI, "data"), Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Me");
		final Intent sent = sent(start(intent));
		// The profile file name starts with a capital C, unlike the contact.vcf of a picked
		// contact.
		assertEquals("Contact.vcf", name(sent));
		assertTrue(body(sent).contains("FN:Me\r\n"));
	}

	@Test
	public void refusedReadContactsGivesMessage() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		final Activity activity = start(new Intent());
		// The screen requested READ_CONTACTS itself; the denial is then handed back with request
		// code 1.
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.error_needs_read_contacts_permission)));
	}
}
