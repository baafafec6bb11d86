/*
 * Builds a vCard from the device's contacts on a background loader and passes it to
 * IrDongleSenderActivity. onCreate secures READ_CONTACTS, then loadSource picks one of three paths
 * from the launching intent: the owner's profile or a single contact URI (both loader 11), or the
 * whole phonebook. The phonebook path first lists accounts (loader 21), may ask the user to pick
 * some in AccountChoiceDialog, and then writes every chosen account's contacts into one vCard
 * stream (loader 22). Loader results are posted to the main thread, where the "progress" dialog is
 * dismissed, the sender is started with the result Bundle and this activity finishes. Cancelling
 * the progress dialog cancels the loader whose id matches its request code and finishes the
 * activity.
 */
package jp.co.fenvatro.android.irdongleapp;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenvatro.android.phonebook.ContactsHolder;
import jp.co.fenvatro.android.phonebook.GroupsHolder;
import jp.co.fenvatro.android.phonebook.OneContact;
import jp.co.fenvatro.android.phonebook.OneContactA;
import jp.co.fenvatro.android.phonebook.UserProfile;
import vcard.VcardWriter;

public class IrDongleVCardGeneratorActivity extends Activity implements ProgressDialogFragment.ProgressCancelListener
{
    /**
     * Reads the "detail_vcard_charset" preference and returns the canonical name of that charset.
     * Charset.forName throws on a null, illegal or unsupported name, and any such failure falls
     * through to the SHIFT_JIS default.
     */
    protected static String getVCardCharset(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return Charset.forName(pref.getString("detail_vcard_charset", null)).name();
        }
        catch (Exception e) {
        }
        return "SHIFT_JIS";
    }

    /**
     * Immutable account description. It is Serializable so that a list of them can be stored in
     * AccountChoiceDialog's arguments Bundle. label is the authenticator's display label, or null
     * when none could be loaded. synced is true when a contacts sync adapter is registered for
     * accountType. AccountListLoader uses null name and type for raw contacts that lack a complete
     * account.
     */
    protected static class AccountInfo implements Serializable {
        public final String accountName;
        public final String accountType;
        public final String label;
        public final boolean synced;
        protected AccountInfo(String accountName, String accountType, String label, boolean synced) {
            this.accountName = accountName;
            this.accountType = accountType;
            this.label = label;
            this.synced = synced;
        }
    }

    /**
     * Common loader base that records its worker thread so cancelLoad can interrupt it. Subclasses
     * put their work in computeResult. Any exception from computeResult is logged and turned into
     * a null result, which the activity treats as "nothing to send".
     */
    protected static abstract class BaseTaskLoader<D> extends AsyncTaskLoader<D> {
        /**
         * Set only while loadInBackground runs and cleared in its finally block, so cancelLoad
         * interrupts only a thread that is still working for this loader.
         */
        protected Thread loadThread = null;
        /**
         * Fallback cancellation flag, read by isLoadCanceled only when the platform query is
         * unavailable. It is reset at the start of every loadInBackground run.
         */
        protected boolean cancelled = false;

        protected BaseTaskLoader(Context context) {
            super(context);
        }

        public boolean cancelLoading() {
            return cancelLoad();
        }

        /**
         * From API 16 this asks AsyncTaskLoader directly. On older releases it looks the same
         * public method up by reflection, and if that lookup or call throws, it returns the
         * cancelled flag set by cancelLoad.
         */
        public boolean isLoadCanceled() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return super.isLoadInBackgroundCanceled();
            }
            try {
                Method method = getClass().getMethod("isLoadInBackgroundCanceled");
                return (Boolean)method.invoke(this);
            }
            catch (Exception e) {
            }
            return cancelled;
        }

        protected abstract D computeResult() throws Exception;

        /**
         * Marks the load as cancelled and interrupts the worker so that blocking work may end
         * early, then lets AsyncTaskLoader do its own cancellation. Any exception from interrupt,
         * such as a SecurityException, is ignored so the superclass call still happens.
         */
        @Override
        public boolean cancelLoad() {
            cancelled = true;
            try {
                if (loadThread != null) {
                    loadThread.interrupt();
                }
            }
            catch (Exception e) {
            }
            return super.cancelLoad();
        }

        /**
         * Loaders run off the main thread, but a Toast must be created on a Looper thread, so
         * creation and display are posted to the main looper.
         */
        protected void showToast(final CharSequence text, final int duration) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getContext(), text, duration);
                    toast.show();
                }
            });
        }

        /**
         * Cancellation points in subclasses throw InterruptedException, which lands in this catch
         * like any other failure. The loader then yields null, and the activity finishes without
         * sending anything.
         */
        @Override
        public D loadInBackground() {
            cancelled = false;
            loadThread = Thread.currentThread();
            try {
                return computeResult();
            }
            catch (Exception e) {
                Log.w("AsyncTaskVCardGenerator", e);
            }
            finally {
                loadThread = null;
            }
            return null;
        }
    }

    /**
     * Base type for loaders whose result is the argument Bundle built by
     * IrDongleSenderActivity.createSendArguments.
     */
    protected static abstract class BundleSendLoader extends BaseTaskLoader<Bundle> {
        protected BundleSendLoader(Context context) {
            super(context);
        }
    }

    /**
     * Sends one contact: it resolves the contact URI to its _ID and LOOKUP_KEY, loads the full
     * record through OneContactA and encodes it as "contact.vcf" in the configured charset.
     */
    protected static class ContactVCardLoader extends BundleSendLoader {
        protected final Uri uri;

        ContactVCardLoader(Context context, Uri uri) {
            super(context);
            this.uri = uri;
        }

        @Override
        protected Bundle computeResult() {
            ContentResolver cp = getContext().getContentResolver();
            Cursor c = cp.query(uri, new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
            }, null, null, null);
            String id = null;
            String lookup = null;
            try {
                // Only the first row is read. getColumnIndex returns -1 for a missing column, and
                // in that case id or lookup stays null.
                c.moveToFirst();
                int col = -1;
                if ((col = c.getColumnIndex(ContactsContract.Contacts._ID)) >= 0) {
                    id = c.getString(col);
                }
                if ((col = c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)) >= 0) {
                    lookup = c.getString(col);
                }
            }
            finally {
                c.close();
            }
            OneContactA contact = new OneContactA(id, lookup);
            contact.load(cp);
            // Here no group index is given, while VCardGenerateLoader passes a GroupIndex built
            // for each account.
            byte[] buff = VcardWriter.toVcard(contact, null, getVCardCharset(getContext()));
            return IrDongleSenderActivity.createSendArguments(getContext(), "contact.vcf", "text/x-vcard", buff);
        }
    }

    /**
     * Sends the device owner's profile. If UserProfile reports itself invalid, a toast is shown
     * and null is returned, so launchSenderActivity finishes without starting the sender.
     */
    protected static class ProfileVCardLoader extends BundleSendLoader {
        ProfileVCardLoader(Context context) {
            super(context);
        }

        @Override
        protected Bundle computeResult() {
            ContentResolver cp = getContext().getContentResolver();
            UserProfile profile = new UserProfile();
            profile.load(cp);
            if (!profile.isValid()) {
                showToast(getContext().getString(R.string.error_no_profile), Toast.LENGTH_LONG);
                return null;
            }
            byte[] buff = VcardWriter.toVcard(profile, null, getVCardCharset(getContext()));
            return IrDongleSenderActivity.createSendArguments(getContext(), "Contact.vcf", "text/x-vcard", buff);
        }
    }

    /**
     * Writes the contacts of the given accounts into one concatenated vCard stream named
     * "telecom/pb.vcf". A null list produces no result. An empty list means a single pass with no
     * account set on the holders.
     */
    protected static class VCardGenerateLoader extends BundleSendLoader {
        final List<AccountInfo> accounts;

        VCardGenerateLoader(Context context, List<AccountInfo> accounts) {
            super(context);
            this.accounts = accounts;
        }

        @Override
        public Bundle computeResult() throws InterruptedException, IOException {
            // The stream starts with the vCard of an empty OneContact. vcardLength records its
            // size so the code can later tell whether any real contact was appended. For example,
            // if that card is 40 bytes and no contact is found, the size stays 40 and the "nothing
            // to send" path is taken.
            String charset = getVCardCharset(getContext());
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(VcardWriter.toVcard(new OneContact(), null, charset));
            int vcardLength = os.size();
            List<AccountInfo> accounts = this.accounts;
            if (accounts == null) {
                return null;
            }
            // The empty list is replaced by a one-element list holding null. The loop then runs
            // once, and the null entry skips the account setters below.
            if (accounts.size() == 0) {
                accounts = new ArrayList<AccountInfo>(1);
                accounts.add(null);
            }
            for (AccountInfo accountInfo: accounts) {
                // Cancellation is checked before each account and before each contact, so a
                // cancelled load stops within one vCard. The exception ends up in
                // loadInBackground, which returns null.
                if (isLoadCanceled()) {
                    throw new InterruptedException();
                }
                GroupsHolder g = new GroupsHolder();
                ContactsHolder c = new ContactsHolder();
                if (accountInfo != null) {
                    // A null account name or type is replaced by a single space, so the holders
                    // are never given null. AccountListLoader's entries for contacts without an
                    // account take this branch with both values null.
                    g.setAccountName(accountInfo.accountName != null ? accountInfo.accountName : " ");
                    g.setAccountType(accountInfo.accountType != null ? accountInfo.accountType : " ");

                    c.setAccountName(accountInfo.accountName != null ? accountInfo.accountName : " ");
                    c.setAccountType(accountInfo.accountType != null ? accountInfo.accountType : " ");
                }
                ContentResolver cp = getContext().getContentResolver();
                g.load(cp);
                c.load(cp);
                // Built from this account's groups and shared by every contact of the same account
                // when it is encoded.
                VcardWriter.GroupIndex groups = new VcardWriter.GroupIndex(g);
                int count = c.getDataCount();
                for (int i = 0; i < count; ++i) {
                    if (isLoadCanceled()) {
                        throw new InterruptedException();
                    }
                    os.write(VcardWriter.toVcard(c.getDataAtIndex(i), groups, charset));
                }
            }
            if (isLoadCanceled()) {
                throw new InterruptedException();
            }
            // Nothing beyond the leading empty card was written, so the user is told and null is
            // returned.
            if (os.size() == vcardLength) {
                showToast(getContext().getString(R.string.error_no_arguments_to_send), Toast.LENGTH_LONG);
                return null;
            }
            Bundle b = IrDongleSenderActivity.createSendArguments(getContext(), "telecom/pb.vcf", "text/x-vcard", os.toByteArray());
            // An empty LEVEL2_PASSWORD entry is what launchSenderActivity checks to add
            // SEND_REQUIRE_AUTH. Of the three loaders, only this phonebook loader sets it.
            b.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.LEVEL2_PASSWORD", "");
            return b;
        }
    }

    /**
     * Lists the accounts that own non-deleted raw contacts, in order of first appearance. Each one
     * is tagged with its authenticator label and with whether a contacts sync adapter exists for
     * its type.
     */
    protected static class AccountListLoader extends BaseTaskLoader<List<AccountInfo>> {
        AccountListLoader(Context context) {
            super(context);
        }

        @Override
        public List<AccountInfo> computeResult() throws InterruptedException {
            final Context context = getContext();
            List<Account> accounts = new ArrayList<Account>();
            {
                Cursor c = context.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, },
                    String.format("%s=0", RawContacts.DELETED),
                    null,
                    null
                );
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            if (isLoadCanceled()) {
                                throw new InterruptedException();
                            }
                            String accountName = null;
                            String accountType = null;
                            int col = -1;
                            if ((col = c.getColumnIndex(RawContacts.ACCOUNT_NAME)) >= 0) {
                                accountName = c.getString(col);
                            }
                            if ((col = c.getColumnIndex(RawContacts.ACCOUNT_TYPE)) >= 0) {
                                accountType = c.getString(col);
                            }
                            Account account = null;
                            // A name and a type that are both non-empty are needed for a real
                            // Account. Otherwise null stands for "no account". Account.equals
                            // compares name and type, so contains() removes duplicates, and a null
                            // entry is added at most once.
                            if (accountName != null && !accountName.isEmpty() && accountType != null && !accountType.isEmpty()) {
                                 account = new Account(accountName, accountType);
                            }
                            if (!accounts.contains(account)) {
                                accounts.add(account);
                            }
                        }
                    }
                    finally {
                        c.close();
                    }
                }
            }
            // Account types with a sync adapter for the contacts authority. If the reflective
            // lookup fails in any way other than cancellation, the list stays empty and every
            // account is reported as not synced.
            List<String> syncAccounts = new ArrayList<String>();
            try {
                // ContentResolver.getContentService() is hidden, so it is called by reflection
                Method method = ContentResolver.class.getMethod("getContentService");
                Object service = method.invoke(null);
                method = service.getClass().getMethod("getSyncAdapterTypes");
                SyncAdapterType adapterTypes[] = (SyncAdapterType[])method.invoke(service);
                if (adapterTypes != null) {
                    for (SyncAdapterType adapterType: adapterTypes) {
                        if (isLoadCanceled()) {
                            throw new InterruptedException();
                        }
                        if (ContactsContract.AUTHORITY.equals(adapterType.authority)) {
                            syncAccounts.add(adapterType.accountType);
                        }
                    }
                }
            }
            catch (InterruptedException e) {
                // Rethrown so that cancellation is not swallowed by the generic catch below.
                throw e;
            }
            catch (Exception e) {
            }
            Map<String, String> accountLabels = new HashMap<String, String>();
            // Labels are read from each authenticator's own package resources. If the package
            // context or string cannot be loaded, that type is skipped and its accounts get a null
            // label.
            for (AuthenticatorDescription desc: AccountManager.get(context).getAuthenticatorTypes()) {
                if (isLoadCanceled()) {
                    throw new InterruptedException();
                }
                try {
                    Context accountContext = context.createPackageContext(desc.packageName, 0);
                    String label = accountContext.getString(desc.labelId);
                    accountLabels.put(desc.type, label);
                }
                catch (Exception e) {
                }
            }
            List<AccountInfo> result = new ArrayList<AccountInfo>();
            for (Account account: accounts) {
                if (isLoadCanceled()) {
                    throw new InterruptedException();
                }
                // A null Account becomes an AccountInfo with every field null rather than a null
                // element, so this result never contains null entries.
                if (account == null) {
                    result.add(new AccountInfo(null, null, null, false));
                    continue;
                }
                result.add(new AccountInfo(
                    account.name,
                    account.type,
                    accountLabels.get(account.type),
                    syncAccounts.contains(account.type)
                ));
            }
            return result;
        }
    }

    /**
     * Multi-choice dialog over the loaded accounts. Its state lives in the arguments Bundle:
     * "accounts" is the list, and "selected" is a boolean array with one entry per account at the
     * same indexes. The click listener writes into the array held by that Bundle, so onStart and
     * the positive button read the same checks.
     */
    public static class AccountChoiceDialog extends DialogFragment {
        /**
         * Gives the fragment an empty arguments Bundle. setAccounts writes into getArguments(), so
         * it must be called on an instance made here, before show().
         */
        public static AccountChoiceDialog newInstance() {
            AccountChoiceDialog f = new AccountChoiceDialog();
            Bundle args = new Bundle();
            f.setArguments(args);
            return f;
        }

        @SuppressWarnings("unchecked")
        protected List<AccountInfo> getAccounts() {
            return (List<AccountInfo>)getArguments().getSerializable("accounts");
        }

        public void setAccounts(List<AccountInfo> accounts) {
            // ArrayList is already Serializable and is stored as it is. Other list types are
            // copied into an ArrayList first.
            Serializable accountList = (accounts instanceof Serializable) ? (Serializable)accounts : null;
            if (accountList == null) {
                accountList = new ArrayList<IrDongleVCardGeneratorActivity.AccountInfo>(accounts);
            }
            getArguments().putSerializable("accounts", accountList);
            // A new all-false array, so no account starts checked and the positive button starts
            // disabled.
            getArguments().putBooleanArray("selected", new boolean[accounts.size()]);
        }

        /**
         * Cancelling passes null, which makes startVCardGeneration finish the activity without
         * sending.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            ((IrDongleVCardGeneratorActivity)getActivity()).startVCardGeneration(null);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(context.getString(R.string.vcard_account_choice_dialog_title));
            List<AccountInfo> accounts = getAccounts();
            String [] accountNames = new String[accounts.size()];
            // Each item reads "name (detail)". The name falls back to account_no_name. The detail
            // is the authenticator label if present; otherwise, for a synced account, its type or
            // account_sync; otherwise account_no_sync. For example, an account "a" of type "x"
            // with no label but with a sync adapter shows "a (x)". A null entry shows
            // account_nothing.
            for (int i = 0; i < accountNames.length; ++i) {
                AccountInfo account = accounts.get(i);
                if (account == null) {
                    accountNames[i] = context.getString(R.string.account_nothing);
                }
                else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(account.accountName != null && !account.accountName.isEmpty() ? account.accountName : context.getString(R.string.account_no_name));
                    sb.append(" (");
                    sb.append(
                        account.label != null && !account.label.isEmpty() ? account.label :
                        (account.synced ? (account.accountType != null && !account.accountType.isEmpty() ? account.accountType : context.getString(R.string.account_sync)) : context.getString(R.string.account_no_sync))
                    );
                    sb.append(")");
                    accountNames[i] = sb.toString();
                }
            }
            // Records the toggled item, then reuses isChecked as "is any item checked". It scans
            // the array until it finds a true entry and enables the positive button only in that
            // case.
            b.setMultiChoiceItems(accountNames, getArguments().getBooleanArray("selected"), new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    boolean[] selected = getArguments().getBooleanArray("selected");
                    if (selected != null) {
                        selected[which] = isChecked;
                        isChecked = false;
                        for (int i = 0; !isChecked && i < selected.length; ++i) {
                            isChecked = selected[i];
                        }
                    }
                    ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
                }
            });
            // Collects the checked accounts in list order. An empty selection is passed on as
            // null, which finishes the activity.
            b.setPositiveButton(R.string.button_accounts_selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    List<AccountInfo> accountList = new ArrayList<AccountInfo>();
                    List<AccountInfo> allAccounts = getAccounts();
                    boolean[] selected = getArguments().getBooleanArray("selected");
                    if (selected != null) {
                        for (int i = 0; i < selected.length; ++i) {
                            if (selected[i]) {
                                accountList.add(allAccounts.get(i));
                            }
                        }
                    }
                    ((IrDongleVCardGeneratorActivity)AccountChoiceDialog.this.getActivity()).startVCardGeneration(
                            accountList.size() <= 0 ? null : accountList
                    );
                }
            });
            // Sends every listed account, whatever is checked.
            b.setNeutralButton(R.string.button_accounts_selected_all, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((IrDongleVCardGeneratorActivity)AccountChoiceDialog.this.getActivity()).startVCardGeneration(
                            getAccounts()
                    );
                }
            });
            return b.create();
        }

        /**
         * The dialog's buttons exist only once the dialog is started, so the positive button's
         * initial enabled state is set here from the stored selection. The same scan as the click
         * listener is used, which keeps a restored selection consistent.
         */
        @Override
        public void onStart() {
            super.onStart();
            boolean enabled = false;
            boolean[] selected = getArguments().getBooleanArray("selected");
            if (selected != null) {
                for (int i = 0; !enabled && i < selected.length; ++i) {
                    enabled = selected[i];
                }
            }
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    /**
     * The request code is the loader id given to the progress dialog (11, 21 or 22), so the loader
     * behind that dialog is the one cancelled. The activity finishes even if no such loader
     * exists.
     */
    @Override
    public void onProgressCancelled(ProgressDialogFragment dialog, int requestCode) {
        Loader<?> loader = getLoaderManager().getLoader(requestCode);
        if (loader instanceof BaseTaskLoader<?>) {
            ((BaseTaskLoader<?>)loader).cancelLoading();
        }
        finish();
    }

    /**
     * Activity.isDestroyed exists only from API 17 and is called by reflection. On older releases
     * this reports true only while the activity is finishing. Posted callbacks use it so they do
     * nothing once the activity is gone.
     */
    protected boolean isActivityDestroyed() {
        if (isFinishing()) {
            return true;
        }
        boolean result = false;
        try {
            Method method = getClass().getMethod("isDestroyed");
            result = (Boolean)method.invoke(this);
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * A null list means the account listing failed or was cancelled, and the activity finishes.
     * With zero or one account there is nothing to choose, so generation starts at once. An empty
     * list leads to a single pass with no account set.
     */
    protected void onAccountsLoaded(List<AccountInfo> accounts) {
        if (isActivityDestroyed()) {
            return;
        }
        Fragment f = getFragmentManager().findFragmentByTag("progress");
        if (f instanceof DialogFragment) {
            ((DialogFragment)f).dismiss();
        }
        if (accounts == null) {
            finish();
        }
        else {
            if (accounts.size() <= 1) {
                startVCardGeneration(accounts);
            }
            else {
                AccountChoiceDialog dialog = AccountChoiceDialog.newInstance();
                dialog.setAccounts(accounts);
                dialog.show(getFragmentManager(), null);
            }
        }
    }

    /**
     * A null list finishes the activity. Otherwise loader 22 is started. Because initLoader reuses
     * an existing loader with the same id, onCreateLoader runs only when none exists yet.
     */
    protected void startVCardGeneration(final List<AccountInfo> accounts) {
        if (isActivityDestroyed()) {
            return;
        }
        if (accounts == null) {
            finish();
            return;
        }
        getLoaderManager().initLoader(22, null, new LoaderManager.LoaderCallbacks<Bundle>() {
            @Override
            public Loader<Bundle> onCreateLoader(final int id, Bundle args) {
                // forceLoad starts the background work immediately. The progress dialog is posted
                // so that it is shown on a later main-loop pass, after initLoader returns. Its
                // "progress" tag is what launchSenderActivity uses to dismiss it.
                Loader<Bundle> loader = new VCardGenerateLoader(IrDongleVCardGeneratorActivity.this, accounts);
                loader.forceLoad();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogFragment f = ProgressDialogFragment.newInstance();
                        f.setRequestCode(id);
                        f.setProgressTitle(getString(R.string.progress_title_vcard));
                        f.setProgressMessage(getString(R.string.progress_message_vcard));
                        f.setCancelable(true);
                        f.show(getFragmentManager(), "progress");
                    }
                });
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Bundle> loader, final Bundle result) {
                // The result is handled on a later main-loop pass, where launchSenderActivity
                // checks again that the activity is still alive.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        launchSenderActivity(result);
                    }
                });
            }

            @Override
            public void onLoaderReset(Loader<Bundle> loader) {
            }
        });
    }

    /**
     * Dismisses the progress dialog and, when a result exists, starts IrDongleSenderActivity with
     * it as SEND_ARGUMENT. The activity finishes in either case, so a null result simply ends it.
     */
    protected void launchSenderActivity(Bundle result) {
        if (isActivityDestroyed()) {
            return;
        }
        Fragment f = getFragmentManager().findFragmentByTag("progress");
        if (f instanceof DialogFragment) {
            ((DialogFragment)f).dismiss();
        }
        if (result != null) {
            Intent intent = new Intent(IrDongleVCardGeneratorActivity.this, IrDongleSenderActivity.class);
            intent.setAction("jp.co.fenvatro.android.irdongleapp.IrDongleSenderActivity.IRDONGLE_SEND");
            intent.putExtra("SEND_ARGUMENT", result);
            // Only an exactly empty LEVEL2_PASSWORD, as set by VCardGenerateLoader, asks the
            // sender for authentication. An absent entry gives null here and no flag.
            if ("".equals(result.getString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.LEVEL2_PASSWORD", null))) {
                intent.putExtra("SEND_REQUIRE_AUTH", true);
            }
            // Passes on a target device chosen by whoever launched this activity, if one was
            // given.
            String targetId = getIntent().getStringExtra("SEND_TARGET_DEVICE");
            if (targetId != null) {
                intent.putExtra("SEND_TARGET_DEVICE", targetId);
            }
            startActivity(intent);
        }
        finish();
    }

    /**
     * Chooses the source from the launching intent. The "user_profile" extra takes precedence over
     * a data URI, and with neither the whole phonebook is offered. The profile and single-contact
     * paths share loader id 11 and, unlike the phonebook paths, leave the progress dialog's
     * cancelable setting at its default.
     */
    protected void loadSource() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (intent.getBooleanExtra("user_profile", false)) {
            getLoaderManager().initLoader(11, null, new LoaderManager.LoaderCallbacks<Bundle>() {
                @Override
                public Loader<Bundle> onCreateLoader(final int id, Bundle args) {
                    Loader<Bundle> loader = new ProfileVCardLoader(IrDongleVCardGeneratorActivity.this);
                    loader.forceLoad();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogFragment f = ProgressDialogFragment.newInstance();
                            f.setRequestCode(id);
                            f.setProgressTitle(getString(R.string.progress_title_profile));
                            f.setProgressMessage(getString(R.string.progress_message_profile));
                            f.show(getFragmentManager(), "progress");
                        }
                    });
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<Bundle> loader, final Bundle result) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            launchSenderActivity(result);
                        }
                    });
                }

                @Override
                public void onLoaderReset(Loader<Bundle> loader) {
                }
            });
        }
        else {
            if (uri != null) {
                Bundle uriArgs = new Bundle();
                uriArgs.putParcelable("uri", uri);
                // The URI travels in the loader args Bundle and is read back in onCreateLoader
                // instead of being captured from this method.
                getLoaderManager().initLoader(11, uriArgs, new LoaderManager.LoaderCallbacks<Bundle>() {
                    @Override
                    public Loader<Bundle> onCreateLoader(final int id, Bundle args) {
                        Loader<Bundle> loader = new ContactVCardLoader(IrDongleVCardGeneratorActivity.this, (Uri)args.getParcelable("uri"));
                        loader.forceLoad();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDialogFragment f = ProgressDialogFragment.newInstance();
                                f.setRequestCode(id);
                                f.setProgressTitle(getString(R.string.progress_title_vcard));
                                f.setProgressMessage(getString(R.string.progress_message_vcard));
                                f.show(getFragmentManager(), "progress");
                            }
                        });
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Bundle> loader, final Bundle result) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                launchSenderActivity(result);
                            }
                        });
                    }

                    @Override
                    public void onLoaderReset(Loader<Bundle> loader) {
                    }
                });
            }
            else {
                // Loader 21 only lists accounts. Its result goes to onAccountsLoaded, which
                // decides whether to ask the user before loader 22 generates the vCard.
                getLoaderManager().initLoader(21, null, new LoaderManager.LoaderCallbacks<List<AccountInfo>>() {
                    @Override
                    public Loader<List<AccountInfo>> onCreateLoader(final int id, Bundle args) {
                        Loader<List<AccountInfo>> loader = new AccountListLoader(IrDongleVCardGeneratorActivity.this);
                        loader.forceLoad();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDialogFragment f = ProgressDialogFragment.newInstance();
                                f.setRequestCode(id);
                                f.setProgressTitle(getString(R.string.progress_title_vcard));
                                f.setProgressMessage(getString(R.string.progress_message_vcard));
                                f.setCancelable(true);
                                f.show(getFragmentManager(), "progress");
                            }
                        });
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<List<AccountInfo>> loader, final List<AccountInfo> result) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onAccountsLoaded(result);
                            }
                        });
                    }

                    @Override
                    public void onLoaderReset(Loader<List<AccountInfo>> loader) {
                    }
                });
            }
        }
    }

    /**
     * From API 23 READ_CONTACTS must be granted at runtime. Without it, the request is sent with
     * code 1 and loading waits for onRequestPermissionsResult. A rationale toast is shown first
     * when the platform asks for one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    Toast.makeText(this, R.string.message_needs_read_contacts_permission, Toast.LENGTH_LONG).show();
                }
                requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 1);
                return;
            }
        }
        loadSource();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial: the user is told and the activity finishes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadSource();
            }
            else {
                Toast.makeText(this, R.string.error_needs_read_contacts_permission, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
