/*
 * One raw contact row. It reads contact_id, account fields, version and ringtone from the raw
 * contacts query, then fills its sub-data holders from the data rows of the same raw contact.
 * Inserts write account type and name only as a pair, plus the ringtone if set. Updates add the
 * ringtone only when its modified bit is set. The inherited id keys both the load selection and
 * the data-row query.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class OneContact extends OneContactBase {
   protected String aggregatedId = null;
   protected String accountName = null;
   protected String accountType = null;
   /**
    * Stays -1 until queryFields reads it from a cursor.
    */
   protected int version = -1;

   /**
    * queryFields reads each of these columns by name, so the query must supply all of them.
    */
   protected static final String[] PROJECTION = new String[] {"contact_id",
         "account_name", "account_type", "version", "custom_ringtone"};

   protected static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;

   public OneContact() {
      super();
   }

   public OneContact(String id) {
      super(id);
   }

   /**
    * コンタクトプロバイダーから読み込み。
    */
   @Override
   public void load(ContentResolver contentResolver) {
      // Excludes raw contacts marked deleted as well as matching the id.
      load(contentResolver, "_id=? AND deleted=0",
            new String[] {id});
   }

   @Override
   protected void queryFields(ContentResolver contentResolver, Cursor cursor) {
      super.queryFields(contentResolver, cursor);
      aggregatedId = cursor.getString(cursor
            .getColumnIndex("contact_id"));
      accountName = cursor.getString(cursor
            .getColumnIndex("account_name"));
      accountType = cursor.getString(cursor
            .getColumnIndex("account_type"));
      version = cursor.getInt(cursor.getColumnIndex("version"));
      customRingtone = cursor.getString(cursor
            .getColumnIndex("custom_ringtone"));
      // One query fetches all data rows of this raw contact, and the same cursor is handed to each
      // sub-data holder in turn. cursorSub may be null; it is closed in finally after every holder
      // has had it.
      Cursor cursorSub = contentResolver.query(
            OneData.getContentUriForQuery(OneData.class), null,
            "raw_contact_id=?", new String[] {id}, null);
      try {
         for (ContactDataHolder dataHolder : getSubDataHolders()) {
            try {
               dataHolder.loadFromCursor(contentResolver, cursorSub);
            } catch (InterruptedException exception) {
               // 中断は無視する。
            }
         } // for(ContactDataHolder dataHolder:contactDataHolderArray)
      } finally {
         if (cursorSub != null) {
            cursorSub.close();
         }
      }
      return;
   } // void queryFields(ContentResolver contentResolver, Cursor cursor)

   public void setAccountType(String newAccountType) {
      accountType = newAccountType;
   }

   public String getAccountType() {
      return (accountType);
   }

   public void setAccountName(String newAccountName) {
      accountName = newAccountName;
   }

   public String getAccountName() {
      return (accountName);
   }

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
      // アカウント名とアカウント種別は両方揃っている場合のみ書き込む。
      String myAccountType = accountType;
      // Example: accountType set and accountName null writes null to both columns, so the contact
      // is created without an account.
      if (accountName == null || accountType == null) {
         myAccountType = null;
      }
      builderOfParent.withValue("account_type", myAccountType);
      String myAccountName = accountName;
      if (accountName == null || accountType == null) {
         myAccountName = null;
      }
      builderOfParent.withValue("account_name", myAccountName);
      // Omitted when null, leaving the column unset.
      if (customRingtone != null) {
         builderOfParent.withValue("custom_ringtone",
               customRingtone);
      }
      // Always reports the insert as needed.
      return (true);
   }

   @Override
   protected boolean updateFields(
         ArrayList<ContentProviderOperation> operationList,
         ContentProviderOperation.Builder builderOfParent) {
      boolean isActionNeeded = super.updateFields(operationList,
            builderOfParent);

      // This override adds only the ringtone on update, and only when its modified bit is set.
      if ((flag & MODIFIED_FIELD_CUSTOMRINGTONE) != 0) {
         builderOfParent.withValue("custom_ringtone",
               customRingtone);
         isActionNeeded = true;
      }
      return (isActionNeeded);
   }

   public String getAggregatedId() {
      return (aggregatedId);
   }

   /**
    * The provider's version column, -1 before a load.
    */
   public int getVersion() {
      return (version);
   }

   @Override
   protected StringBuffer toStringBuffer(StringBuffer stringBuffer) {
      super.toStringBuffer(stringBuffer);
      toStringBufferOfField(stringBuffer, "aggregatedId");
      toStringBufferOfField(stringBuffer, "accountName");
      toStringBufferOfField(stringBuffer, "accountType");
      return (stringBuffer);
   }

} // public class OneContact
