/*
 * Turns files shared into the app, or send requests prepared by other code, into argument bundles
 * and hands them to IrDongleService. onCreate first gets read-storage permission where needed,
 * then prepareAndSend calls collectArguments, which either takes prepared bundles or reads each
 * URI through readSendBundle (naming, MIME lookup, optional image downscaling). If the intent asks
 * for authentication, a stored password or the four-digit password dialog is applied to every
 * bundle before bindSendService runs. bindSendService binds, picks a device, loads any cache-file
 * body into its bundle, queues each bundle on the service and finishes the activity. The
 * sendArguments and targetDevice fields carry state from prepareAndSend to the service callback.
 */
package jp.co.fenvatro.android.irdongleapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The activity finishes in every path: right after binding, on error, or when the password dialog
 * is cancelled or rejected.
 */
public class IrDongleSenderActivity extends Activity {
    /**
     * Both columns are read with index i % 2 in readSendBundle, which relies on this array having
     * exactly two entries.
     */
    private static final String[] nameColumns = {
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
    };
    /**
     * Set by prepareAndSend; applyPassword and the service callback add keys to these same bundles
     * before they are queued.
     */
    protected List<Bundle> sendArguments = null;
    /**
     * Device name requested through the SEND_TARGET_DEVICE extra; null means bindSendService picks
     * a device by status.
     */
    String targetDevice = null;

    public static Bundle createSendArguments(Context context, String sendName, String sendType, byte[] body) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDING", true);
        bundle.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDNAME", sendName);
        if (sendType != null && !sendType.isEmpty() && !sendType.contains("*")) {
            bundle.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDTYPE", sendType);
        }
        if (body != null) {
            // A 1023-byte body is stored inline; a 1024-byte body goes to the file branch.
            if (body.length < 1024) {
                bundle.putByteArray("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDBODY", body);
            } else {
                try {
                    // The random UUID name keeps concurrent requests from sharing a file;
                    // bindSendService later checks that the path is inside this cache directory
                    // and deletes the file.
                    File tempFile = new File(context.getCacheDir(), UUID.randomUUID().toString());
                    OutputStream stream = new FileOutputStream(tempFile);
                    try {
                        stream.write(body);
                    } finally {
                        stream.close();
                    }
                    bundle.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDBODY.FILE", tempFile.getAbsolutePath());
                } catch (IOException ex) {
                    // The checked IOException is rethrown unchecked, so callers get no bundle if
                    // the write fails.
                    throw new RuntimeException(ex);
                }
            }
        }
        return bundle;
    }

    /**
     * Reads the name, MIME type and bytes behind a content or file URI and returns a bundle from
     * createSendBundle; the type from the intent is the fallback whenever the resolver or
     * extension lookup gives nothing. Other schemes open no stream and end in the
     * IllegalArgumentException below.
     */
    private Bundle readSendBundle(Uri uri, String type) {
        try {
            String scheme = uri.getScheme();
            InputStream bodyInput = null;
            String displayName = null;
            byte[] bodyData = null;
            String mimeType = type;
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                ContentResolver contentResolver = getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(uri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        // first pass accepts only names with an extension, second pass accepts any name
                        for (int i = 0; displayName == null && i < nameColumns.length * 2; i++) {
                            try {
                                // With two columns, i = 0 and 1 are the extension-only pass and i
                                // = 2 and 3 retry the same columns accepting any name.
                                String name = cursor.getString(cursor.getColumnIndexOrThrow(nameColumns[i % 2]));
                                if (name != null && !name.isEmpty()) {
                                    // DATA may hold a full path, so only the part after the last
                                    // slash is kept.
                                    int index = name.lastIndexOf('/');
                                    if (index >= 0) {
                                        name = name.substring(index + 1);
                                    }
                                    if (i >= nameColumns.length || name.indexOf('.') >= 0) {
                                        displayName = name;
                                    }
                                }
                            } catch (IllegalArgumentException ex) {
                                // pass
                            }
                        }
                        // A missing MIME_TYPE column raises IllegalArgumentException and falls
                        // back to the intent type, like a null or empty value.
                        try {
                            mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
                            if (mimeType == null || mimeType.isEmpty()) {
                                mimeType = type;
                            }
                        } catch (IllegalArgumentException ex) {
                            mimeType = type;
                        }
                    }
                } catch (Exception ex) {
                    mimeType = type;
                }
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {
                        // pass
                    }
                }
                // The stream is opened after the cursor is closed, even if the query failed.
                bodyInput = contentResolver.openInputStream(uri);
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                try {
                    // For file URIs the type comes from the lower-cased URL extension; if that
                    // lookup returns null, the intent type is kept.
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
                    if (mimeType == null) {
                        mimeType = type;
                    }
                } catch (Exception ex) {
                    mimeType = type;
                }
                bodyInput = openFileUri(uri);
            }
            String sendName = displayName != null ? displayName : uri.getLastPathSegment();
            // Colons, slashes and backslashes are removed, so "x:y/z.txt" becomes "xyz.txt".
            sendName = sendName.replaceAll("[:/\\\\]", "");
            // A name with no dot gets an extension looked up from the MIME type, e.g. "photo" with
            // image/jpeg becomes "photo.jpg".
            if (sendName.indexOf('.') == -1) {
                try {
                    sendName += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                } catch (Exception ex) {
                    // pass
                }
            }
            // NaN stays when the preference is missing or not a number, and NaN > 0 is false, so
            // scaling is then skipped.
            float imageScalePixel = Float.NaN;
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                imageScalePixel = Float.parseFloat(pref.getString("detail_image_pixel_max", null));
            } catch (Exception ex) {
                // pass
            }
            // downscale JPEG/PNG images above the configured megapixel limit
            if (imageScalePixel > 0.0f) {
                // The preference is in megapixels of 1048576 pixels; a value of 2 gives a limit of
                // 2097152 pixels.
                float pixelBorder = imageScalePixel * 1048576f;
                if (bodyInput != null) {
                    try {
                        do {
                            if (!"image/jpeg".equalsIgnoreCase(mimeType) && !"image/png".equalsIgnoreCase(mimeType)) {
                                break;
                            }
                            BitmapFactory.Options option = new BitmapFactory.Options();
                            option.inJustDecodeBounds = true;
                            // The bounds pass reads the stream without decoding pixels, so the
                            // stream is closed and reopened before the real decode or the raw
                            // copy.
                            BitmapFactory.decodeStream(bodyInput, null, option);
                            bodyInput.close();
                            if ("content".equals(scheme)) {
                                bodyInput = getContentResolver().openInputStream(uri);
                            } else if ("file".equals(scheme)) {
                                bodyInput = openFileUri(uri);
                            } else {
                                bodyInput = null;
                            }
                            int width = option.outWidth;
                            int height = option.outHeight;
                            // Images at or under the limit break out with bodyData still null, so
                            // the reopened stream is copied unchanged below.
                            if (width * height <= pixelBorder) {
                                break;
                            }
                            option.inJustDecodeBounds = false;
                            // Example: 4000x3000 is 12000000 pixels; against 2097152 the ratio is
                            // about 5.72, its square root about 2.39, so inSampleSize is 3.
                            option.inSampleSize = (int) Math.ceil(Math.sqrt(width * height / pixelBorder));
                            Bitmap bitmap = BitmapFactory.decodeStream(bodyInput, null, option);
                            bodyInput.close();
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            // The output keeps the input format, with quality 85.
                            Bitmap.CompressFormat fmt = "image/jpeg".equalsIgnoreCase(mimeType)
                                                            ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
                            bitmap.compress(fmt, 85, byteStream);
                            bodyData = byteStream.toByteArray();
                        } while (false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.w("IrDongleSenderActivity", ex);
                        // Any failure during scaling closes the partial stream and reopens the
                        // URI, so the original bytes are sent instead of the scaled image.
                        if (bodyInput != null) {
                            try {
                                bodyInput.close();
                            } catch (Exception iex) {
                                // pass
                            }
                            bodyInput = null;
                        }
                        if ("content".equals(scheme)) {
                            bodyInput = getContentResolver().openInputStream(uri);
                        } else if ("file".equals(scheme)) {
                            bodyInput = openFileUri(uri);
                        }
                    }
                }
            }
            // Copies the whole stream when no scaled image was produced, reading 1024-byte chunks
            // until read returns 0 or -1.
            if (bodyData == null && bodyInput != null) {
                try {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    byte[] tmp = new byte[1024];
                    int recvSize;
                    while ((recvSize = bodyInput.read(tmp, 0, tmp.length)) > 0) {
                        byteStream.write(tmp, 0, recvSize);
                    }
                    bodyData = byteStream.toByteArray();
                } finally {
                    bodyInput.close();
                }
            }
            if (bodyData == null) {
                throw new IllegalArgumentException("Could not retrieve body to sent.");
            }
            return createSendBundle(sendName, mimeType, bodyData);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Appending the separator keeps "/data/app2" from counting as inside "/data/app".
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }

    /**
     * Opens a file URI unless it resolves into the app's own data directory, which raises
     * SecurityException.
     */
    private InputStream openFileUri(Uri uri) throws IOException {
        File file = new File(uri.getPath());
        if (isInside(new File(getApplicationInfo().dataDir), file)) {
            throw new SecurityException("File is not shareable: " + uri);
        }
        return new FileInputStream(file);
    }

    /**
     * Picks a device in priority order: first one whose status has no service_running key, then
     * one receiving but not communicating, then one sending, else the first key. Which device wins
     * a tie depends on the map's iteration order.
     */
    private static String selectDevice(Map<String, Map<String, String>> devices) {
        if (devices == null || devices.isEmpty()) {
            return null;
        }
        for (String dev : devices.keySet()) {
            Map<String, String> stats = devices.get(dev);
            if (!stats.containsKey("service_running")) {
                return dev;
            }
        }
        for (String dev : devices.keySet()) {
            Map<String, String> stats = devices.get(dev);
            if ("receiving".equals(stats.get("service_running"))) {
                if (!Boolean.TRUE.toString().equals(stats.get("communicating"))) {
                    return dev;
                }
            }
        }
        for (String dev : devices.keySet()) {
            if ("sending".equals(devices.get(dev).get("service_running"))) {
                return dev;
            }
        }
        // Reached only when every device is running but none matched, so the map is not empty
        // here.
        return devices.keySet().iterator().next();
    }

    /**
     * The two custom actions carry ready-made bundles; every other action is treated as a share
     * and its URIs are read into new bundles.
     */
    protected List<Bundle> collectArguments(Intent intent) {
        ArrayList<Bundle> sendArguments = new ArrayList<Bundle>();
        String action = intent.getAction();
        if ("jp.co.fenvatro.android.irdongleapp.IrDongleSenderActivity.IRDONGLE_SEND".equals(action)) {
            Bundle bundle = intent.getBundleExtra("SEND_ARGUMENT");
            if (bundle != null) {
                sendArguments.add(bundle);
            }
        } else if ("jp.co.fenvatro.android.irdongleapp.IrDongleSenderActivity.IRDONGLE_SEND_MULTIPLE".equals(action)) {
            ArrayList<Bundle> bundles = intent.getParcelableArrayListExtra("SEND_ARGUMENT");
            if (bundles != null) {
                sendArguments.addAll(bundles);
            }
        } else {
            // The intent type is the MIME fallback for every URI in the share.
            String type = intent.getType();
            ArrayList<Uri> uriMulti = null;
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                uriMulti = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            } else if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    uriMulti = new ArrayList<Uri>();
                    uriMulti.add(uri);
                }
            }
            // Intents without a stream extra, such as a plain view of a data URI, fall back to
            // getData.
            if (uriMulti == null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    uriMulti = new ArrayList<Uri>();
                    uriMulti.add(uri);
                }
            }
            if (uriMulti != null) {
                // Each URI is read separately; a failing one is logged and shown in a toast, and
                // the others are still sent.
                for (Uri uri : uriMulti) {
                    try {
                        sendArguments.add(readSendBundle(uri, type));
                    } catch (Exception ex) {
                        Log.w("IrDongleSenderActivity", ex);
                        Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
        return sendArguments;
    }

    /**
     * Unlike createSendArguments, the body is always stored inline in the bundle.
     */
    protected Bundle createSendBundle(String sendName, String sendType, byte[] bodyData) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDING", true);
        bundle.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDNAME", sendName);
        if (sendType != null && !sendType.isEmpty() && !sendType.contains("*")) {
            bundle.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDTYPE", sendType);
        }
        bundle.putByteArray("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDBODY", bodyData);
        return bundle;
    }

    /**
     * Lets the password dialog end the activity without sending.
     */
    protected void exitActivity() {
        finish();
    }

    /**
     * Called by the password dialog once a four-digit password is entered; it adds the password to
     * every bundle and then sends.
     */
    protected void applyPassword(String password) {
        for (Bundle bundle : sendArguments) {
            bundle.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.LEVEL2_PASSWORD", password);
        }
        bindSendService();
    }

    /**
     * withoutGrant is true only when the storage permission was denied on API 29, and it is passed
     * on to the service in every bundle.
     */
    protected void prepareAndSend(boolean withoutGrant) {
        Intent intent = getIntent();
        sendArguments = collectArguments(intent);
        // An empty list covers an unknown action, missing extras and every URI failing.
        if (sendArguments.isEmpty()) {
            Toast.makeText(this, R.string.error_no_arguments_to_send, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (withoutGrant) {
            for (Bundle bundle : sendArguments) {
                bundle.putBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.WITHOUT_GRANT", true);
            }
        }
        targetDevice = intent.getStringExtra("SEND_TARGET_DEVICE");
        // With an authentication request, sending waits for a password; the stored one is used
        // directly, otherwise the dialog calls applyPassword later.
        if (intent.getBooleanExtra("SEND_REQUIRE_AUTH", false)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String password = IrDongleMainActivity.getAuthPassword(pref);
            if (password == null) {
                // No bind happens here; the dialog's OK, Done or cancel decides whether the
                // activity sends or just finishes.
                PasswordDialogFragment fragment = PasswordDialogFragment.newInstance();
                fragment.show(getFragmentManager(), null);
            } else {
                for (Bundle bundle : sendArguments) {
                    bundle.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.LEVEL2_PASSWORD", password);
                }
                bindSendService();
            }
            return;
        }
        bindSendService();
    }

    /**
     * Starting the service as well as binding keeps it running after the callback unbinds, so
     * queued sends can go on once this activity has finished.
     */
    protected void bindSendService() {
        startService(new Intent(this, IrDongleService.class));
        bindService(new Intent(this, IrDongleService.class), new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IrDongleService.LocalBinder binder = (IrDongleService.LocalBinder)service;
                Map<String, Map<String, String>> devices = binder.getDeviceStatus();
                String targetDevice = null;
                // A requested device missing from the status map leaves targetDevice null and
                // shows an error; there is no fallback to selectDevice.
                if (IrDongleSenderActivity.this.targetDevice != null) {
                    if (devices.containsKey(IrDongleSenderActivity.this.targetDevice)) {
                        targetDevice = IrDongleSenderActivity.this.targetDevice;
                    }
                } else {
                    targetDevice = selectDevice(devices);
                }
                if (targetDevice == null) {
                    Toast.makeText(IrDongleSenderActivity.this, R.string.error_sending_no_device, Toast.LENGTH_LONG).show();
                } else {
                    for (Bundle bundle : IrDongleSenderActivity.this.sendArguments) {
                        try {
                            // Only bundles from createSendArguments with a large body carry this
                            // file key.
                            String bodyFileName = bundle.getString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDBODY.FILE");
                            if (bodyFileName != null) {
                                File bodyFile = new File(bodyFileName);
                                // The path from the bundle must resolve inside this app's cache
                                // directory before it is read or deleted.
                                if (!isInside(IrDongleSenderActivity.this.getCacheDir(), bodyFile)) {
                                    throw new SecurityException("File is not in cache directory: " + bodyFileName);
                                }
                                // An inline body already present takes precedence, and the file is
                                // only deleted.
                                if (bundle.getByteArray("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDBODY") == null) {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    InputStream input = new FileInputStream(bodyFile);
                                    try {
                                        byte[] tmp = new byte[1024];
                                        int size;
                                        while ((size = input.read(tmp, 0, 1024)) > 0) {
                                            stream.write(tmp, 0, size);
                                        }
                                    } finally {
                                        input.close();
                                    }
                                    bundle.putByteArray("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDBODY", stream.toByteArray());
                                }
                                if (!bodyFile.delete()) {
                                    Log.w("IrDongleSenderActivity", "deleting cache failed: " + bodyFile);
                                }
                            }
                            // Each bundle is queued on its own; an exception for one is shown and
                            // the rest still go out.
                            binder.startOrQueue(targetDevice, bundle);
                        } catch (Exception ex) {
                            Log.w("IrDongleSenderActivity", ex);
                            Toast.makeText(IrDongleSenderActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Unbinds right after queuing; the service stays alive because startService was
                // called.
                IrDongleSenderActivity.this.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // donothing
            }

        }, Context.BIND_AUTO_CREATE);
        // Finishes right after the bind request; the queuing happens later, in the connection
        // callback.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Callers can set NOT_STORAGE_FILE to skip the storage permission check.
        boolean shouldCheckPermission = !intent.getBooleanExtra("NOT_STORAGE_FILE", false);
        // The permission is requested only on API 23 to 29.
        if (shouldCheckPermission && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, R.string.message_needs_storage_permission, Toast.LENGTH_LONG).show();
                }
                // Request code 1 is the one onRequestPermissionsResult handles; sending resumes
                // there.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return;
            }
        }
        prepareAndSend(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            boolean withoutGrant = false;
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Below API 29 a denial ends the activity; on API 29 sending continues with the
                // without-grant flag on every bundle.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Toast.makeText(this, R.string.error_needs_read_storage_permission, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                withoutGrant = true;
            }
            prepareAndSend(withoutGrant);
        }
    }

    /**
     * Asks for a four-digit password; OK stays disabled until the text is valid, and a valid entry
     * calls applyPassword on the activity.
     */
    public static class PasswordDialogFragment extends DialogFragment {

        /**
         * Kept as a field so the OK click handler can read the entered text.
         */
        protected EditText passwordInput;

        // a valid password is exactly four digits
        static boolean isValidPassword(String password) {
            char[] chars = password.toCharArray();
            if (chars.length != 4) {
                return false;
            }
            for (char ch : chars) {
                if (ch < '0' || ch > '9') {
                    return false;
                }
            }
            return true;
        }

        public static PasswordDialogFragment newInstance() {
            return new PasswordDialogFragment();
        }

        /**
         * Cancelling the dialog finishes the activity, so nothing is sent.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            ((IrDongleSenderActivity)getActivity()).exitActivity();
        }

        /**
         * Input is limited to numeric password entry and four characters, and each edit re-checks
         * isValidPassword to enable or disable OK.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.level2_password_dialog_title));

            passwordInput = new EditText(activity);
            passwordInput.setHint(R.string.level2_password_dialog_hint);
            passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            passwordInput.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(4)
                    });
            passwordInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // donothing
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // donothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The dialog exists once text can be typed, so the OK button can be looked up
                    // here.
                    AlertDialog dialog = (AlertDialog)getDialog();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValidPassword(s.toString()));
                }

            });
            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done key sends a valid password without OK; an invalid one only shows a
                    // toast and leaves the dialog open.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String password = v.getText().toString();
                        if (isValidPassword(password)) {
                            dismiss();
                            ((IrDongleSenderActivity)getActivity()).applyPassword(password);
                        } else {
                            Toast.makeText(getActivity(), R.string.error_level2_password_string, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Returning false lets the default Done handling still run.
                    return false;
                }

            });
            builder.setView(passwordInput);
            builder.setPositiveButton(activity.getString(R.string.level2_password_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = passwordInput.getText().toString();
                        // OK is enabled only for valid text, but the check is repeated; an invalid
                        // value shows an error and finishes the activity.
                        if (isValidPassword(password)) {
                            ((IrDongleSenderActivity)getActivity()).applyPassword(password);
                        } else {
                            Toast.makeText(getActivity(), R.string.error_level2_password_string, Toast.LENGTH_LONG).show();
                            ((IrDongleSenderActivity)getActivity()).exitActivity();
                        }
                    }
                });
            return builder.create();
        }

        /**
         * AlertDialog buttons exist only after the dialog is shown, so OK is disabled here rather
         * than in onCreateDialog.
         */
        @Override
        public void onStart() {
            super.onStart();
            AlertDialog dialog = (AlertDialog)getDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

    }

}
