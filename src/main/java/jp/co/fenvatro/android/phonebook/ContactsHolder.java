/*
 * Holds raw contacts as OneContact records for one account. Loads are narrowed to non-deleted rows
 * of that account, and newly added contacts are stamped with the account. It can also delete raw
 * contacts together with their data rows, in batches. getSelection and getSelectionArgs feed the
 * inherited DataHolder load, and both depend on the account type and name being set as a pair.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * コンタクトデータ。OneContactのArrayList。 + いくらかの付加情報。デフォルトのaccount情報などが挙げられる。
 * 
 */
public class ContactsHolder extends ContactsHolderBase<OneContact> {
	/**
	 * アカウントタイプ
	 */
	protected String accountType = null;

	/**
	 * アカウント名
	 */
	protected String accountName = null;

	/**
	 * Base filter that excludes rows marked deleted; the account clauses are appended to it.
	 */
	protected static final String SELECTION = "deleted=0";


    @Override
	protected String getSelection()
	{
		String aSelection = SELECTION;
		// Account clauses are added only when both type and name are set, matching
		// getSelectionArgs, which supplies two arguments in exactly that case; setting just one
		// leaves the query unfiltered by account.
		if (accountType != null && accountName != null) {
			// Example: type " " and name " " yield "deleted=0 AND (account_type IS NULL OR
			// account_type=?) AND (account_name IS NULL OR account_name=?)" with arguments {" ", "
			// "}.
			if (" ".equals(accountType) && " ".equals(accountName)) {
				// Nullの表現。
				aSelection += " AND (account_type IS NULL OR account_type=?)";
				aSelection += " AND (account_name IS NULL OR account_name=?)";
			} else {
				aSelection += " AND account_type=?";
				aSelection += " AND account_name=?";
			}
		}
		return aSelection;
	}

    @Override
	protected String[] getSelectionArgs()
	{
		// Must stay in step with getSelection: two placeholders, bound in the order type then
		// name.
		if (accountType != null && accountName != null) {
			return (new String[]{accountType, accountName});
		}
		return (null);
	}

	public ContactsHolder() {
		super(OneContact.class);
	}

	// アカウントタイプとデフォルトのアカウント名を設定します。
	// addData()で追加されたデータに、データ自体にアカウントタイプとアカウント名が入っていない場合、その値を設定する仕組みを持ちます。
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountType() {
		return (accountType);
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountName() {
		return (accountName);
	}

    @Override
	public void addData(OneContact data) {
		// 追加したcontactデータにデフォルトのaccountType,accountNameを入れる。
		super.addData(data);
		// Defaults apply only when the contact carries neither account field. A contact with just
		// one field set keeps it, and OneContact.insertFields then writes both columns as null.
		if (accountType != null && accountName != null && data != null && data.getAccountType() == null && data.getAccountName() == null) {
			data.setAccountType(accountType);
			data.setAccountName(accountName);
		}
	}
    
    
/**
 * Collects raw contact ids either from a provider query using this holder's account selection
 * (fromDatabase true) or from the held list. For each id it queues a delete of the raw contact row
 * and a delete of its data rows by raw_contact_id. Batches are applied as they fill, and remote or
 * operation failures are rethrown as RuntimeException. The in-memory list is left unchanged.
 */
public void removeAllDirectlyOnDatabase(ContentResolver contentResolver,
      boolean fromDatabase) throws InterruptedException {
   // RawContactsと付随するDataを96件ごとにまとめて削除する。

   Uri rawContactsUri = OneData.getContentUriForModify(OneContact.class);
   Uri dataUri = OneData.getContentUriForModify(OneData.class);
   Thread thread = Thread.currentThread();

   ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
   Cursor cursor = null;

   try {
       if (fromDatabase) {
    	   cursor = contentResolver.query(OneData.getContentUriForQuery(OneContact.class),
    			   new String[]{"_id"}, getSelection(), getSelectionArgs(), null);
          while (cursor.moveToNext()) {
             String id = cursor.getString(cursor.getColumnIndex("_id"));
             String[] args = new String[]{id};
             list.add(ContentProviderOperation.newDelete(rawContactsUri)
                .withSelection("_id=?", args).build());
             list.add(ContentProviderOperation.newDelete(dataUri)
                .withSelection("raw_contact_id=?", args).build());
             // Two operations per contact, so a batch covers 48 contacts. Example: 100 contacts
             // give 200 operations; two batches of 96 are applied in the loop and the last 8 by
             // the final applyBatch.
             if (list.size() >= 96) {
                // The interrupt is checked only when a batch is full; the queued batch is dropped,
                // while batches already applied stay deleted.
                if (thread.isInterrupted()) {
                   cursor.close();
                   throw new InterruptedException();
                }
                contentResolver.applyBatch(ContactsContract.AUTHORITY, list);
                list.clear();
             }
          }
          cursor.close();
       } else {
          Iterator<OneContact> iterator = data.iterator();
          while (iterator.hasNext()) {
             // Every held contact is included, whatever its pending update flag.
             String id = iterator.next().id;
             String[] args = new String[]{id};
             list.add(ContentProviderOperation.newDelete(rawContactsUri)
                .withSelection("_id=?", args).build());
             list.add(ContentProviderOperation.newDelete(dataUri)
                .withSelection("raw_contact_id=?", args).build());
             if (list.size() >= 96) {
                if (thread.isInterrupted()) {
                   throw new InterruptedException();
                }
                contentResolver.applyBatch(ContactsContract.AUTHORITY, list);
                list.clear();
             }
          }
       }
       // Sends whatever remains after the last full batch.
       if (list.size() >= 0) {
          contentResolver.applyBatch(ContactsContract.AUTHORITY, list);
       }
    } catch (RemoteException e) {
       throw new RuntimeException(e);
    } catch (OperationApplicationException e) {
       throw new RuntimeException(e);
    } finally {
       // Covers exceptions thrown from the query loop or from applyBatch before the normal close.
       if (cursor != null) cursor.close();
    }

	}

}
