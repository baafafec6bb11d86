/*
 * One aggregated contact read from the contacts table: id, lookup key, display name and ringtone.
 * It also holds a RawContactHolder of its raw contacts, registered as a sub-data holder. load
 * resolves a missing id from the lookup key first. Inserts always create an account-less raw
 * contact, and updates write only a changed ringtone.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class OneContactA extends OneContactBase {
   protected String uniqID = null;
   protected String displayName = null;
   protected String phoneticName = null;
   /**
    * Created and registered in initSubDataMap, so it loads along with the other sub-data holders
    * in queryFields.
    */
   protected RawContactHolder rawContacts;

   @Override
   protected void initSubDataMap() {
      // Calls super first so the base holders are registered before rawContacts.
      super.initSubDataMap();
      rawContacts = new RawContactHolder();
      putSubDataMap(rawContacts);
   }

   public String getUniqID() {
      return (uniqID);
   }

   public String getDisplayName() {
      return (displayName);
   }

   public String getPhoneticName() {
      return (phoneticName);
   }

   /**
    * queryFields reads each of these columns by name.
    */
   protected static final String[] PROJECTION = new String[] {"lookup",
         "display_name", "custom_ringtone"};

   /**
    * Queries go to the aggregated contacts table, while modifications go to raw contacts.
    */
   protected static final Uri CONTENT_URI_FOR_QUERY = ContactsContract.Contacts.CONTENT_URI;
   protected static final Uri CONTENT_URI_FOR_MODIFY = ContactsContract.RawContacts.CONTENT_URI;

   public OneContactA() {
      super();
   }

   public OneContactA(String id, String uniqId) {
      super(id);
      this.uniqID = uniqId;
   }

   /**
    * コンタクトプロバイダーから読み込み。
    * idが無ければ uniqID(lookup key) を用いてidを求める。
    */
   @Override
   public void load(ContentResolver contentResolver) {
      // The lookup key is used only when id is null or empty, and the resolved id is taken only
      // when the lookup returns exactly one row.
      if (id == null || id.length() == 0) {
         if (uniqID != null) {
            Cursor cursor = contentResolver.query(
                  Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_LOOKUP_URI, uniqID),
                  new String[] {ContactsContract.Contacts._ID}, null, null,
                  null);
            if (cursor != null) {
               try {
                  if (cursor.getCount() == 1) {
                     if (cursor.moveToFirst()) {
                        id = cursor.getString(cursor
                              .getColumnIndex("_id"));
                     } // if(cursor.moveToFirst())
                  } // if(cursor.getCount() == 1)
               } finally {
                  cursor.close();
               }
            }
         }
      }
      // A null id at this point, with no usable lookup key, raises RuntimeException.
      if (id == null) {
         throw (new RuntimeException());
      }

      // Unlike OneContact, no deleted=0 filter is added here.
      load(contentResolver, "_id=?", new String[] {id});

   } // public void load(ContentResolver contentResolver)

   @Override
   protected void queryFields(ContentResolver contentResolver, Cursor cursor) {
      super.queryFields(contentResolver, cursor);
      uniqID = cursor.getString(cursor.getColumnIndex("lookup"));
      displayName = cursor.getString(cursor.getColumnIndex("display_name"));
      customRingtone = cursor.getString(cursor
            .getColumnIndex("custom_ringtone"));
      // Each sub-data holder is given this contact's id and runs its own query, unlike OneContact,
      // which shares one data cursor among its holders.
      for (ContactDataHolder dataHolder : getSubDataHolders()) {
         dataHolder.setContactId(id);
         try {
            dataHolder.load(contentResolver);
         } catch (InterruptedException exception) {
            // 中断は無視する。
         }
      } // for(ContactDataHolder dataHolder:contactDataHolderArray)
   } // void queryFields(ContentResolver contentResolver, Cursor cursor)

   /**
    * 書き込み
    */
   @Override
   public void save(ContentResolver contentResolver) {
      save(contentResolver, null, null);
   }

   @Override
   protected boolean insertFields(
         ArrayList<ContentProviderOperation> operationList,
         ContentProviderOperation.Builder builderOfParent) {
      super.insertFields(operationList, builderOfParent);
      // アカウント無しの連絡先を作成。
      builderOfParent.withValue("account_type", null);
      builderOfParent.withValue("account_name", null);
      // Ringtone is added only when set.
      if (customRingtone != null) {
         builderOfParent.withValue("custom_ringtone", customRingtone);
      }
      return (true);
   }

   @Override
   protected boolean updateFields(
         ArrayList<ContentProviderOperation> operationList,
         ContentProviderOperation.Builder builderOfParent) {
      boolean isActionNeeded = super.updateFields(operationList,
            builderOfParent);

      // Only a changed ringtone is written; the account columns are not touched on update by this
      // override.
      if ((flag & MODIFIED_FIELD_CUSTOMRINGTONE) != 0) {
         builderOfParent.withValue("custom_ringtone", customRingtone);
         isActionNeeded = true;
      }
      return (isActionNeeded);
   }

   @Override
   protected StringBuffer toStringBuffer(StringBuffer stringBuffer) {
      super.toStringBuffer(stringBuffer);
      toStringBufferOfField(stringBuffer, "uniqID");
      toStringBufferOfField(stringBuffer, "displayName");
      toStringBufferOfField(stringBuffer, "phoneticName");
      toStringBufferOfDataHolder(stringBuffer, "rawContacts");
      return (stringBuffer);
   }

} // public class OneContactA
