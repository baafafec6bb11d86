/*
 * Runs a background Android service that watches for a particular USB infrared dongle, keeps one
 * worker thread per attached dongle, and drives OBEX file sending or receiving on it. Broadcasts,
 * the bound LocalBinder and onStartCommand all lead into startDevice and startDeviceThread, which
 * check USB and storage permission and then start a WorkerThread wrapping a SendingWorker or
 * ReceivingWorker. Each worker reports protocol events through irObexCallback, which turns them
 * into notifications, toasts and status broadcasts, and it posts registerThread and refreshDevice
 * back to the main looper when it starts and ends. deviceThreads and pendingRequests are the
 * shared state: a device entry with a null thread is idle, and when a worker ends refreshDevice
 * pulls the next queued request or restarts discovery. The service stops itself once no devices
 * remain and no holds are outstanding.
 */
package jp.co.fenvatro.android.irdongleapp;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.norvavio.NorvaVioBase;
import jp.co.fenvatro.android.irobexlib.IrObexWorker;
import jp.co.fenvatro.android.irobexlib.IrObexWorker.Callback;
import jp.co.fenvatro.android.irobexlib.IrObexWorker.ObexFile;
import jp.co.fenvatro.android.irobexlib.IrObexWorkerFactory;
import jp.co.fenvatro.android.irseriallib.IrSerialDeviceManager;
import app.obex.ObexProto;
import vcard.Attachment;
import vcard.BookmarkHtml;

/**
 * The service is both started (onStartCommand) and bound (onBind), and it stops itself only
 * through stopIfIdle; releaseHold and removeDevice call that check right after shrinking the state
 * it looks at.
 */
public class IrDongleService extends Service {
    /**
     * A single LocalBinder is returned from every onBind, so all bound clients share one object
     * that calls straight into this service instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Opens IrDongleMainActivity; it is built in onCreate and used as the tap target of the
     * foreground notification, the per-device status notification and the summary from
     * updateNotification.
     */
    private PendingIntent contentIntent;
    /**
     * Set to null in onDestroy; updateStatus and updateNotification test it for null before
     * posting anything.
     */
    private NotificationManager notificationManager;
    private UsbManager usbManager;
    /**
     * Registered in onCreate without a handler, so onReceive runs on the main thread, the same
     * thread the workers' Handler posts registerThread and refreshDevice to; deviceThreads and
     * pendingRequests changes made on these paths therefore happen on one thread.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("IrDongleService", "onReceive = " + intent);
            if ("jp.co.fenvatro.android.irdongle.service.USB_PERMISSION".equals(action)) {
                // "device" and "permission" are UsbManager's standard device and
                // permission-granted extras. Only the permission request sent by startDeviceThread
                // carries the IRTHREAD_TO_START bundle; the one from handleAttached has none, so
                // its result restarts discovery instead of resuming a specific job.
                IrDongleService.this.onUsbPermissionResult((UsbDevice) intent.getParcelableExtra("device"), intent.getBooleanExtra("permission", false), intent.getBundleExtra("jp.co.fenvatro.android.irdongle.extra.IRTHREAD_TO_START"));
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || "jp.co.fenvatro.android.irdongle.service.USB_IRDONGLE_ATTACHED".equals(action)) {
                // The platform attach action and the service's own attached action are handled the
                // same way; handleAttached ignores anything that is not a matching dongle.
                IrDongleService.this.handleAttached((UsbDevice) intent.getParcelableExtra("device"));
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                IrDongleService.this.handleDetached((UsbDevice) intent.getParcelableExtra("device"));
            } else if ("jp.co.fenvatro.android.irdongle.service.REQUEST".equals(action)) {
                // REQUEST is sent by the notification action buttons built in showNotification:
                // the start-receive button carries a bundle and leads to startDevice, while the
                // stop button carries none and leads to stopWorker.
                String deviceName = intent.getStringExtra("jp.co.fenvatro.android.irdongle.extra.DEVIE_NAME");
                Bundle inputs = intent.getBundleExtra("jp.co.fenvatro.android.irdongle.extra.IRTHREAD_TO_START");
                if (inputs != null) {
                    IrDongleService.this.startDevice(deviceName, inputs);
                } else {
                    IrDongleService.this.stopWorker(deviceName);
                }
            } else if ("jp.co.fenvatro.android.irdongle.ACTION_IRSERVICE_NOTIFICATION".equals(action)) {
                // This action is the content intent of the failure notifications built in
                // notifyFailure, so tapping one repeats its message as a long toast; an intent
                // without a message shows nothing.
                String toastMessage = intent.getStringExtra("jp.co.fenvatro.android.irdongle.extra.IRSERVICE_NOTIFICATION_MESSAGE");
                if (toastMessage != null) {
                    Toast.makeText(IrDongleService.this, toastMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    /**
     * Keyed by UsbDevice.getDeviceName(). A key marks a known dongle; a null value means it is
     * idle, and a non-null value is its running WorkerThread. startWorker puts the thread in
     * before starting it, and refreshDevice resets the value to null when the worker ends.
     */
    private final Map<String, Thread> deviceThreads = new HashMap<>();
    /**
     * Per-device request queue, created empty in handleAttached and removed along with the device.
     * queueRequest inserts at index 0 and refreshDevice takes from the end, so requests run first
     * in, first out; null entries are markers left after a queued request has been started.
     */
    private final Map<String, List<Bundle>> pendingRequests = new HashMap<>();
    /**
     * Number of outstanding acquireHold calls from bound clients; while it is above zero,
     * stopIfIdle will not stop the service even when no devices are known.
     */
    private int holdCount = 0;

    /**
     * In-process binder handed to clients from onBind; its methods call the service's private
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }

        /**
         * Builds a snapshot for each known device. service_running is "receiving" or "sending",
         * taken from the worker thread's name suffix; communicating is present (as "true") only
         * while the worker has a remote device; name is the short form from formatDeviceName;
         * pending_services counts non-null queued requests. Idle devices get only name and
         * pending_services.
         */
        public Map<String, Map<String, String>> getDeviceStatus() {
            Map<String, Map<String, String>> status = new HashMap<>();
            for (String deviceName : IrDongleService.this.deviceThreads.keySet()) {
                Map<String, String> dstat = new HashMap<>();
                Thread thread = IrDongleService.this.deviceThreads.get(deviceName);
                if (thread != null) {
                    String threadName = thread.getName();
                    String runningService = "";
                    // onThreadStart appends " - " and the worker's simple class name to the thread
                    // name, so a thread that has not yet run onThreadStart reports an empty label.
                    if (threadName != null && threadName.endsWith(ReceivingWorker.class.getSimpleName())) {
                        runningService = "receiving";
                    } else if (threadName != null && threadName.endsWith(SendingWorker.class.getSimpleName())) {
                        runningService = "sending";
                    }
                    dstat.put("service_running", runningService);
                    try {
                        // isCommunicating returns false once the worker has detached itself at the
                        // end of run, so a finishing thread reports no connection even before
                        // refreshDevice clears its entry.
                        WorkerThread worker = (WorkerThread) thread;
                        if (worker.isCommunicating()) {
                            dstat.put("communicating", Boolean.TRUE.toString());
                        }
                    } catch (ClassCastException e) {
                    }
                }
                // For example "/dev/bus/usb/001/002" becomes "1-2".
                dstat.put("name", IrDongleService.formatDeviceName(deviceName));
                dstat.put("pending_services", Integer.toString(IrDongleService.this.pendingCount(deviceName)));
                status.put(deviceName, dstat);
            }
            return status;
        }

        public void releaseHold() {
            IrDongleService.this.releaseHold();
        }

        /**
         * This takes the binder's own lock as well as the service lock inside acquireHold;
         * releaseHold takes only the service lock.
         */
        public synchronized void acquireHold() {
            IrDongleService.this.acquireHold();
        }

        /**
         * Reconciles the device map with the USB devices present now; see syncDevices.
         */
        public void syncDevices() {
            IrDongleService.this.syncDevices();
        }

        /**
         * Rejects a null bundle and a device whose worker is running. A device that is absent from
         * the map or idle passes on to the service's startDevice, which returns quietly if the
         * device is no longer connected.
         */
        public void startDevice(String deviceName, Bundle rqParams) {
            if (rqParams == null) {
                throw new IllegalArgumentException("no argument for start.");
            } else if (IrDongleService.this.deviceThreads.get(deviceName) != null) {
                throw new IllegalStateException(String.format("IrDevice(%s) is already working.", deviceName));
            } else {
                IrDongleService.this.startDevice(deviceName, rqParams);
            }
        }

        /**
         * If the device is busy, the request is queued and the running worker is cancelled; when
         * that thread ends, refreshDevice starts the queued bundle. It throws
         * IllegalStateException when the device is busy but has no queue. A null bundle still
         * throws IllegalArgumentException from startDevice, because only IllegalStateException is
         * caught.
         */
        public void startOrQueue(String deviceName, Bundle rqParams) {
            try {
                startDevice(deviceName, rqParams);
            } catch (IllegalStateException ise) {
                if (!IrDongleService.this.queueRequest(deviceName, rqParams)) {
                    throw new IllegalStateException();
                }
                // Cancelling is what releases the queued work: the worker's run returns, posts
                // refreshDevice, and that pops the request just added.
                try {
                    ((WorkerThread) IrDongleService.this.deviceThreads.get(deviceName)).cancelWork();
                } catch (ClassCastException cce) {
                    Log.w("IrDongleService", cce);
                }
            }
        }

        /**
         * Unknown devices throw; for a known but idle device, stopWorker finds a null thread and
         * does nothing.
         */
        public void stopDevice(String deviceName) {
            if (!IrDongleService.this.deviceThreads.containsKey(deviceName)) {
                throw new IllegalStateException("no such device: " + deviceName);
            }
            IrDongleService.this.stopWorker(deviceName);
        }
    }

    /**
     * Thread subclass that keeps a link to the DeviceWorker it runs, so the service and the binder
     * can ask whether the worker is connected, or cancel it, while holding only the Thread from
     * deviceThreads.
     */
    private class WorkerThread extends Thread {
        DeviceWorker owner;

        WorkerThread(DeviceWorker worker) {
            super(worker);
            this.owner = worker;
        }

        /**
         * Called by DeviceWorker.run just before it finishes; after that, isCommunicating is false
         * and cancelWork does nothing.
         */
        synchronized void detach() {
            this.owner = null;
        }

        /**
         * A null owner after detach raises NullPointerException, which is turned into false.
         */
        boolean isCommunicating() {
            try {
                return this.owner.isConnected();
            } catch (NullPointerException e) {
                return false;
            }
        }

        /**
         * Sets the worker's stopping flag and cancels its OBEX worker; after detach the null owner
         * makes this a no-op.
         */
        void cancelWork() {
            try {
                this.owner.cancelTransfer();
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Sends one file. The file comes from the request bundle through setPendingFile and is handed
     * to the OBEX worker the first time it asks for a file in the IROBEXWORKER_SENDING_FILE
     * callback.
     */
    private class SendingWorker extends DeviceWorker {
        private ObexFile pendingFile;

        private SendingWorker(UsbDevice device) {
            super(device, false);
            this.pendingFile = null;
            // Each optional tuning setter is looked up by reflection, so an IrObexWorker
            // implementation without it is skipped with a logged warning and construction still
            // succeeds. The integer preferences are passed as read, including the default -1 when
            // a preference is unset.
            try {
                this.worker.getClass().getMethod("setXidRetryMax", int.class).invoke(this.worker, IrDongleMainActivity.getIntPreference(this.prefs, "detail_int_irdongle_xid_retryMax", -1));
            } catch (Exception e) {
                Log.w("IrDongleService", e);
            }
            try {
                this.worker.getClass().getMethod("setXidRetryInterval", int.class).invoke(this.worker, IrDongleMainActivity.getIntPreference(this.prefs, "detail_int_irdongle_xid_retryInterval", -1));
            } catch (Exception e) {
                Log.w("IrDongleService", e);
            }
            try {
                this.worker.getClass().getMethod("setXidSlotNumberMax", int.class).invoke(this.worker, IrDongleMainActivity.getIntPreference(this.prefs, "detail_int_irdongle_xid_slotNumberMax", -1));
            } catch (Exception e) {
                Log.w("IrDongleService", e);
            }
            try {
                this.worker.getClass().getMethod("setXidSlotInterval", int.class).invoke(this.worker, IrDongleMainActivity.getIntPreference(this.prefs, "detail_int_irdongle_xid_slotInterval", -1));
            } catch (Exception e) {
                Log.w("IrDongleService", e);
            }
            try {
                this.worker.getClass().getMethod("setRrResendInterval", int.class).invoke(this.worker, IrDongleMainActivity.getIntPreference(this.prefs, "detail_int_irdongle_rrResendInterval", -1));
            } catch (Exception e) {
                Log.w("IrDongleService", e);
            }
        }

        @Override
        protected String serviceLabel() {
            return "sending";
        }

        /**
         * Swaps the generic message resources for sender wording and returns any other id
         * unchanged; the receiving worker has the same mapping with receiver strings.
         */
        @Override
        protected int mapStringRes(int stringRes) {
            if (stringRes == R.string.message_notification_text) {
                return R.string.message_notification_text_sender;
            }
            if (stringRes == R.string.message_notification_ticker) {
                return R.string.message_notification_ticker_sender;
            }
            if (stringRes == R.string.message_communicating__with) {
                return R.string.message_sending__to;
            }
            if (stringRes == R.string.message_failed) {
                return R.string.message_failed_sender;
            }
            return stringRes == R.string.message_toast_failed ? R.string.message_toast_failed_sender : stringRes;
        }

        @Override
        public Object irObexCallback(Callback.Type type, IrObexWorker worker, Object... args) {
            switch (type) {
                // args[0] is the transfer id. Only a completion for the current transfer produces
                // the "sent" notification and toast; a stale id is only logged.
                case IROBEXWORKER_SENDING_SENT: {
                    if (this.state == null) {
                        return null;
                    }
                    long id = (Long) args[0];
                    Log.i("IrDongleService", String.format("obexFileSendCompleted: %d", id));
                    TransferState.Transfer transfer = this.state.transfer;
                    if (transfer != null && transfer.id == id) {
                        String message = IrDongleService.this.getString(R.string.message_sent__to, this.state.transfer.fileName, this.state.remoteDevice);
                        Builder builder = new Builder(IrDongleService.this).setContentTitle(this.state.transfer.fileName).setContentText(message).setTicker(message).setSmallIcon(R.drawable.ic_sent).setOngoing(false).setAutoCancel(true).setContentIntent(PendingIntent.getBroadcast(IrDongleService.this, this.state.transferId, new Intent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                        // Result notifications use id transferId + 10 under the device tag. A
                        // Transfer always sets transferId to at least 1, so the id is at least 11
                        // and does not replace the status notification with id 1.
                        notifyDefault(this.state.transferId + 10, builder);
                        showToast(IrDongleService.this.getString(R.string.message_toast_sent, this.state.transfer.fileName), Toast.LENGTH_SHORT);
                        this.state.transfer = null;
                        updateStatus(false);
                        return null;
                    }
                    Log.w("IrDongleService", String.format("obexFileSendCompleted: received id(%d) is not current one.", id));
                    return null;
                }
                // args[2] and args[3] are the position and the total; progress for a transfer
                // other than the current one is dropped.
                case IROBEXWORKER_SENDING_PROGRESS: {
                    if (this.state == null) {
                        return null;
                    }
                    long id = (Long) args[0];
                    int pos = (Integer) args[2];
                    int max = (Integer) args[3];
                    TransferState.Transfer transfer = this.state.transfer;
                    if (transfer == null || transfer.id != id) {
                        Log.w("IrDongleService", String.format("obexFileSending: received id(%d) is not current one.", id));
                        return null;
                    }
                    notifyProgress(pos, max, false);
                    return null;
                }
                // The worker is asking for the next file to send. The pending file is handed out
                // once and then cleared, so a second request returns null, clears the transfer and
                // updates the status. A new Transfer also sets a fresh transferId before the
                // indeterminate progress notification is posted.
                case IROBEXWORKER_SENDING_FILE: {
                    if (this.state == null) {
                        return null;
                    }
                    long id = (Long) args[0];
                    if (this.pendingFile == null) {
                        this.state.transfer = null;
                        updateStatus(false);
                        return null;
                    }
                    ObexFile ret = this.pendingFile;
                    this.pendingFile = null;
                    this.state.transfer = this.state.new Transfer(id);
                    this.state.transfer.fileName = ret.name;
                    this.state.transfer.mimeType = ret.type;
                    notifyProgress(0, -1, true);
                    return ret;
                }
                // args[2] is the exception. An error for the current transfer posts a failure
                // notification; one with a non-negative but different id is only logged; a
                // negative id is reported as a general error toast with no transfer involved.
                case IROBEXWORKER_SENDING_ERROR: {
                    if (this.state == null) {
                        return null;
                    }
                    long id = (Long) args[0];
                    Exception error = (Exception) args[2];
                    Log.w("IrDongleService", String.format("obexFileSendFailed: %d", id), error);
                    TransferState.Transfer transfer = this.state.transfer;
                    if (transfer != null && transfer.id == id) {
                        notifyFailure(error);
                        this.state.transfer = null;
                        updateStatus(false);
                        return null;
                    } else if (id >= 0) {
                        Log.w("IrDongleService", String.format("obexFileSendFailed: received id(%d) is not current one.", id));
                        return null;
                    } else {
                        showToast(IrDongleService.this.getString(R.string.error_irobex, errorMessage(error)), Toast.LENGTH_LONG);
                        return null;
                    }
                }
                default:
                    return super.irObexCallback(type, worker, args);
            }
        }

        /**
         * A null name or body leaves no pending file, so the first SENDING_FILE callback ends the
         * transfer with nothing sent. The type may be null.
         */
        public void setPendingFile(String fn, String type, byte[] body) {
            this.pendingFile = null;
            if (fn != null && body != null) {
                this.pendingFile = new ObexFile(fn, type, body);
            }
        }
    }

    /**
     * Receives files and stores each completed one, either through MediaStore Downloads on Android
     * 10 and later or as a plain file in the public Downloads directory registered with
     * DownloadManager.
     */
    private class ReceivingWorker extends DeviceWorker {
        private final File downloadDir;
        private final DownloadManager downloadManager;
        private final MediaScannerConnection mediaScanner;

        private ReceivingWorker(UsbDevice device) {
            super(device, true);
            try {
                // setContinue reads the same detail_discovery_next_enable preference that
                // startNextDiscovery uses; it is invoked reflectively and skipped with a warning
                // if the worker has no such method.
                this.worker.getClass().getMethod("setContinue", boolean.class).invoke(this.worker, this.prefs.getBoolean("detail_discovery_next_enable", true));
            } catch (Exception e) {
                Log.w("IrDongleService", e);
            }
            this.downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            this.downloadManager = (DownloadManager) IrDongleService.this.getSystemService(Context.DOWNLOAD_SERVICE);
            // The client callbacks are empty: the connection is used only to request scans of
            // files written to the Downloads directory.
            this.mediaScanner = new MediaScannerConnection(IrDongleService.this, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                }

                @Override
                public void onScanCompleted(String s, Uri uri) {
                }
            });
        }

        @Override
        protected String serviceLabel() {
            return "receiving";
        }

        @Override
        protected int mapStringRes(int stringRes) {
            if (stringRes == R.string.message_notification_text) {
                return R.string.message_notification_text_receiver;
            }
            if (stringRes == R.string.message_notification_ticker) {
                return R.string.message_notification_ticker_receiver;
            }
            if (stringRes == R.string.message_communicating__with) {
                return R.string.message_receiving__from;
            }
            if (stringRes == R.string.message_failed) {
                return R.string.message_failed_receiver;
            }
            return stringRes == R.string.message_toast_failed ? R.string.message_toast_failed_receiver : stringRes;
        }

        @Override
        protected void onThreadStart() {
            super.onThreadStart();
            // Connecting here and disconnecting in onThreadFinished ties the scanner to the worker
            // thread's lifetime; scanFile is called only if the connection is up by the time a
            // file completes.
            this.mediaScanner.connect();
        }

        @Override
        protected void onThreadFinished() {
            super.onThreadFinished();
            this.mediaScanner.disconnect();
        }

        @Override
        public Object irObexCallback(Callback.Type type, IrObexWorker worker, Object... args) {
            switch (type) {
                case IROBEXWORKER_RECEIVING_FILE: {
                    // a file transfer begins
                    if (this.state == null) {
                        return null;
                    }
                    // args[0] is the transfer id and args[1] the announced file. A different
                    // current transfer is dropped as lost; the same id keeps its Transfer, and
                    // only its name and type are refreshed.
                    long tid = (Long) args[0];
                    ObexFile obf = (ObexFile) args[1];
                    if (this.state.transfer != null && this.state.transfer.id != tid) {
                        Log.w("IrDongleService", String.format("lost transfer: %d: %s, %s", this.state.transfer.id, this.state.transfer.fileName, this.state.transfer.mimeType));
                        this.state.transfer = null;
                    }
                    if (this.state.transfer == null) {
                        this.state.transfer = this.state.new Transfer(tid);
                    }
                    this.state.transfer.fileName = obf.name;
                    this.state.transfer.mimeType = obf.type;
                    notifyProgress(0, -1, true);
                    break;
                }
                case IROBEXWORKER_RECEIVING_PROGRESS: {
                    // progress of the current transfer
                    if (this.state == null) {
                        return null;
                    }
                    long tid = (Long) args[0];
                    String fn = (String) args[1];
                    int pos = (Integer) args[2];
                    int max = (Integer) args[3];
                    boolean isNew = false;
                    // Progress for the current id, or with no transfer yet, updates the
                    // notification; a missing transfer is created from the progress file name and
                    // shown with a ticker. A different id replaces the current transfer.
                    if (this.state.transfer == null || this.state.transfer.id == tid) {
                        if (this.state.transfer == null) {
                            Log.w("IrDongleService", String.format("receiving file suddenly: %d, %s", tid, fn));
                            this.state.transfer = this.state.new Transfer(tid);
                            this.state.transfer.fileName = fn;
                            isNew = true;
                        }
                        notifyProgress(pos, max, isNew);
                        break;
                    } else {
                        Log.w("IrDongleService", String.format("lost transfer: %d: %s, %s", this.state.transfer.id, this.state.transfer.fileName, this.state.transfer.mimeType));
                        this.state.transfer = null;
                        this.state.transfer = this.state.new Transfer(tid);
                        this.state.transfer.fileName = fn;
                        notifyProgress(pos, max, true);
                        break;
                    }
                }
                case IROBEXWORKER_RECEIVING_ERROR: {
                    // a transfer failed
                    if (this.state == null) {
                        return null;
                    }
                    long tid = (Long) args[0];
                    ObexFile obf = (ObexFile) args[1];
                    Exception error = (Exception) args[2];
                    String fn = obf.name;
                    String mimeType = obf.type;
                    Log.w("IrDongleService", String.format("obexFileReceiveFailed: %d: %s, %s: %s", tid, fn, mimeType, error));
                    TransferState.Transfer transfer = this.state.transfer;
                    // Only an error for the current transfer posts a failure notification and
                    // clears it; other non-negative ids are logged, and negative ids become a
                    // general error toast.
                    if (transfer != null && transfer.id == tid) {
                        notifyFailure(error);
                        this.state.transfer = null;
                        updateStatus(false);
                        break;
                    } else if (tid >= 0) {
                        Log.w("IrDongleService", String.format("obexFileReceiveFailed: received id(%d) is not current one.", tid));
                        break;
                    } else {
                        showToast(IrDongleService.this.getString(R.string.error_irobex, errorMessage(error)), Toast.LENGTH_LONG);
                        break;
                    }
                }
                case IROBEXWORKER_RECEIVING_RECEIVED: {
                    // a file was received completely
                    if (this.state == null) {
                        return null;
                    }
                    long tid = (Long) args[0];
                    ObexFile obf = (ObexFile) args[1];
                    String fn = obf.name;
                    String mimeType = obf.type;
                    byte[] body = obf.body;
                    Log.i("IrDongleService", String.format("obexFileReceiveCompleted: %d: %s, %s", tid, fn, mimeType));
                    TransferState.Transfer transfer = this.state.transfer;
                    // A completion without a matching current transfer still saves the file, after
                    // creating a Transfer for it; this also sets a new transferId.
                    if (transfer == null || transfer.id != tid) {
                        Log.w("IrDongleService", String.format("obexFileReceiveCompleted: received id(%d) is not current one.", tid));
                        this.state.transfer = this.state.new Transfer(tid);
                        this.state.transfer.fileName = obf.name;
                        this.state.transfer.mimeType = obf.type;
                    }
                    // Name fallbacks, in order: the name in the completion, then the name recorded
                    // when the transfer began, then "Ir-received.dat".
                    if (fn == null || fn.isEmpty()) {
                        fn = this.state.transfer.fileName;
                    }
                    if (fn == null || fn.isEmpty()) {
                        fn = "Ir-received.dat";
                    }
                    // Slashes become underscores so the name stays a single path component and
                    // display name, e.g. "a/b.txt" becomes "a_b.txt".
                    String fileName = fn.replace('/', '_');
                    // With detail_expand_vnt on (the default), a .vnt body that Attachment.parse
                    // accepts is replaced by the attachment's own name and bytes, and the MIME
                    // type is reset so it is derived from the new extension below. If parsing
                    // returns null, the original file is kept.
                    if (fileName.toLowerCase().endsWith(".vnt") && this.prefs.getBoolean("detail_expand_vnt", true)) {
                        Attachment att = Attachment.parse(body);
                        if (att != null) {
                            fileName = att.name.replace('/', '_');
                            body = att.body;
                            mimeType = null;
                            Log.d("IrDongleService", String.format("vNote parsed: %s, %d", fileName, body.length));
                        }
                    }
                    // The same preference controls bookmark conversion. The check uses the
                    // possibly renamed file, so an attachment unpacked from a .vnt that is itself
                    // a .url or .vbm is converted too. Any exception leaves the current name and
                    // body unchanged.
                    if ((fileName.toLowerCase().endsWith(".url") || fileName.toLowerCase().endsWith(".vbm")) && this.prefs.getBoolean("detail_expand_vnt", true)) {
                        try {
                            BookmarkHtml.Bookmark[] bmList = BookmarkHtml.parseBookmarks(body);
                            if (bmList != null && bmList.length > 0) {
                                // Both suffixes are four characters long, so cutting four drops
                                // the extension: "links.vbm" gives baseName "links" and is saved
                                // as "links.html" with type text/html.
                                String baseName = fileName.substring(0, fileName.length() - 4);
                                byte[] html = BookmarkHtml.buildHtml(bmList, baseName);
                                fileName = baseName + ".html";
                                mimeType = "text/html";
                                body = html;
                                Log.d("IrDongleService", String.format("vBookmark parsed: %s, %d", fileName, body.length));
                            }
                        } catch (Exception e) {
                            Log.w("IrDongleService", e);
                        }
                    }
                    // ext is taken from the final name and is reused below for naming numbered
                    // copies.
                    int ext = fileName.lastIndexOf('.');
                    // The MIME type is looked up by lowercase extension only when the sender gave
                    // none or an expansion cleared it, e.g. "Photo.JPG" looks up "jpg". No match,
                    // or no dot in the name, falls back to application/octet-stream.
                    if (mimeType == null && ext >= 0) {
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        mimeType = mimeTypeMap.getMimeTypeFromExtension(fileName.toLowerCase().substring(ext + 1));
                    }
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    String contentType = mimeType.toLowerCase();
                    Uri sharedUri = null;
                    // On Android 10 and later the file is inserted into MediaStore Downloads; any
                    // exception there clears sharedUri, so the plain-file path below runs instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put("mime_type", contentType);
                            values.put("_display_name", fileName);
                            values.put("title", fileName);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // is_download is written only on Android 11 and later.
                                values.put("is_download", 1);
                            }
                            // The row is created with is_pending 1, the bytes are written, and
                            // only then is is_pending set to 0, so the entry is published once its
                            // content is complete.
                            values.put("is_pending", 1);
                            ContentResolver resolver = IrDongleService.this.getContentResolver();
                            sharedUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                            try (OutputStream os = resolver.openOutputStream(sharedUri)) {
                                os.write(body);
                            }
                            values.clear();
                            values.put("is_pending", 0);
                            resolver.update(sharedUri, values, null, null);
                            Log.i("IrDongleService", String.format("obexFileReceiveCompleted: addCompletedDownload: name = %s, type = %s", fileName, contentType));
                        } catch (Exception e) {
                            Log.w("IrDongleService", e);
                            // fall back to the download directory
                            sharedUri = null;
                        }
                    }
                    // Plain-file path, used below Android 10 or when the MediaStore write failed.
                    if (sharedUri == null) {
                        try {
                            File ret = new File(this.downloadDir, fileName);
                            // A name that already exists gets a counter before the extension,
                            // trying 1, 2, and so on until one is free: "memo.txt" becomes
                            // "memo-1.txt", then "memo-2.txt"; a name without a dot, such as
                            // "data", becomes "data-1".
                            if (ret.exists()) {
                                String base = ext >= 0 ? fileName.substring(0, ext) : fileName;
                                String suffix = ext >= 0 ? fileName.substring(ext) : "";
                                int i = 1;
                                while (true) {
                                    ret = new File(this.downloadDir, String.format(Locale.getDefault(), "%s-%d%s", base, i, suffix));
                                    if (!ret.exists()) {
                                        break;
                                    }
                                    i++;
                                }
                            }
                            // A failed mkdirs is only logged; the write that follows then fails
                            // and takes the error path.
                            if (!this.downloadDir.isDirectory() && !this.downloadDir.mkdirs()) {
                                Log.w("IrDongleService", "mkdir failed: " + this.downloadDir);
                            }
                            OutputStream os = new FileOutputStream(ret);
                            try {
                                os.write(body);
                            } finally {
                                os.close();
                            }
                            // Registers the written file with DownloadManager, with a "received
                            // from <remote>" description, the notification flag set, and the byte
                            // length just written.
                            this.downloadManager.addCompletedDownload(ret.getName(), String.format(IrDongleService.this.getString(R.string.message_received_from), this.state.remoteDevice), true, contentType, ret.getAbsolutePath(), ret.length(), true);
                            if (this.mediaScanner.isConnected()) {
                                this.mediaScanner.scanFile(ret.getAbsolutePath(), null);
                            }
                            // Turns the file into a content URI under the "<package>.fileprovider"
                            // authority for the optional viewer launch below.
                            sharedUri = FileProvider.getUriForFile(IrDongleService.this, IrDongleService.this.getApplicationContext().getPackageName() + ".fileprovider", ret);
                            Log.i("IrDongleService", String.format("obexFileReceiveCompleted: addCompletedDownload: name = %s, type = %s", ret.getAbsolutePath(), contentType));
                        } catch (Exception e) {
                            Log.w("IrDongleService", e);
                            // Any failure on this path is reported through the error branch with
                            // the same transfer id, which matches the current transfer, so the
                            // user gets the failure notification and the transfer is cleared;
                            // nothing after this point runs.
                            return irObexCallback(Callback.Type.IROBEXWORKER_RECEIVING_ERROR, worker, tid, obf, e);
                        }
                    }
                    // auto_open (off by default) opens the saved file with a VIEW intent;
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service, and
                    // the read grant lets the viewer open the content URI. A missing viewer app is
                    // only logged.
                    if (this.prefs.getBoolean("auto_open", false)) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(sharedUri, contentType);
                        try {
                            IrDongleService.this.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Log.w("IrDongleService", ex);
                        }
                    }
                    // Clearing the transfer and refreshing the status returns the notification to
                    // the waiting state for the next file.
                    this.state.transfer = null;
                    updateStatus(false);
                    break;
                }
                default:
                    return super.irObexCallback(type, worker, args);
            }
            return null;
        }
    }

    /**
     * Shared base for both workers: it owns the IrObexWorker, runs it on the WorkerThread in
     * run(), keeps per-session TransferState, and turns callbacks into notifications, toasts and
     * ACTION_IRSERVICE_STATUS_UPDATE broadcasts. Subclasses supply their wording through
     * mapStringRes and their status label through serviceLabel.
     */
    private abstract class DeviceWorker implements Runnable, Callback {
        /**
         * Main-looper handler: toasts and the registerThread and refreshDevice calls are posted
         * through it so they run on the main thread rather than on the worker thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * When true, a discovery StopException at the end of run is not reported as "remote device
         * not found"; startNextDiscovery sets it for its automatic receive sessions.
         */
        private boolean ignoreDiscoveryError = false;
        private final UsbDevice device;
        protected final String deviceName;
        protected final String displayName;
        /**
         * Set from the IROBEXWORKER_ERROR callback and read once the worker returns in run.
         */
        protected Exception lastError = null;
        protected final SharedPreferences prefs;
        /**
         * Non-null only between createState and the end of run; callbacks arriving outside that
         * window see null and return early.
         */
        protected TransferState state = null;
        /**
         * Set by cancelTransfer. It is checked before the OBEX worker runs and on each callback,
         * where any non-terminal event cancels the worker again.
         */
        protected boolean stopping = false;
        protected final IrObexWorker worker;

        /**
         * remoteDevice is the peer reported by FOUND_REMOTE or LOST_REMOTE; transfer is the file
         * currently in flight, or null; transferId keys the per-file notifications and their
         * pending intents.
         */
        protected class TransferState {
            public String remoteDevice = null;
            public Transfer transfer;
            public int transferId = 0;

            protected class Transfer {
                public String fileName = null;
                public final long id;
                public String mimeType = null;

                protected Transfer(long id) {
                    this.id = id;
                    // Creating a Transfer sets a new transferId in the enclosing state: seconds
                    // since the epoch modulo 31536000, plus 1, so it lies between 1 and 31536000.
                    // At 1,000,000,000,500 ms, for example, it is 1,000,000,000 % 31536000 + 1 =
                    // 22,384,001. Two transfers started within the same second get the same id.
                    TransferState.this.transferId = (int) (((System.currentTimeMillis() / 1000) % 31536000) + 1);
                }
            }
        }

        protected abstract int mapStringRes(int stringRes);

        protected abstract String serviceLabel();

        /**
         * Builds the OBEX worker from a serial device over the USB dongle, passing the
         * irdongle_device_name preference (which may be null) and the receive flag chosen by the
         * subclass, and registers this object as its callback before applying the optional
         * settings.
         */
        protected DeviceWorker(UsbDevice device, boolean receive) {
            this.device = device;
            this.deviceName = device.getDeviceName();
            this.displayName = IrDongleService.formatDeviceName(this.deviceName);
            this.prefs = PreferenceManager.getDefaultSharedPreferences(IrDongleService.this);
            this.worker = IrObexWorkerFactory.createWorker(IrSerialDeviceManager.createIrSerialDevice(IrDongleService.this, device), this.prefs.getString("irdongle_device_name", null), receive);
            this.worker.setCallback(this);
            try {
                // Optional settings go through reflection, so worker types that lack a setter are
                // skipped with a warning. The packet size is applied only when its preference is
                // positive, and frame logging only when it is enabled.
                this.worker.getClass().getMethod("setMinTurnAroundTimeAdditional", int.class).invoke(this.worker, IrDongleMainActivity.getIntPreference(this.prefs, "detail_int_additional_turn_around_time", -1));
            } catch (Exception e) {
                Log.w("IrDongleService", e);
            }
            int maxPacketSize = IrDongleMainActivity.getIntPreference(this.prefs, "detail_int_obex_maxPacketSize", -1);
            if (maxPacketSize > 0) {
                try {
                    this.worker.getClass().getMethod("setObexMaxPacketSize", int.class).invoke(this.worker, maxPacketSize);
                } catch (Exception e) {
                    Log.w("IrDongleService", e);
                }
            }
            if (this.prefs.getBoolean("detail_ir_frame_logging", false)) {
                try {
                    this.worker.getClass().getMethod("setFrameLogging", boolean.class).invoke(this.worker, true);
                } catch (Exception e) {
                    Log.w("IrDongleService", e);
                }
            }
            // Defaults to 60000 when unset; setDiscoveryTimeout ignores non-positive values, so
            // the worker then keeps its own default.
            setDiscoveryTimeout(IrDongleMainActivity.getIntPreference(this.prefs, "detail_discovery_timeout", 60000));
        }

        protected TransferState createState() {
            return new TransferState();
        }

        /**
         * Returns "(<auth error text>)" only for OBEX authentication failures, detected by the
         * marker type or the exact message; every other error, and null, gives an empty string, so
         * callers can append the result directly.
         */
        protected String errorMessage(Exception error) {
            String result = "";
            if (error == null) {
                return result;
            }
            String msg = error.getLocalizedMessage();
            if ((error instanceof ObexProto.ObexAuthMarker) || "OBEX Authentication failed.".equals(msg)) {
                result = IrDongleService.this.getString(R.string.error_obex_auth);
            }
            if (!result.isEmpty()) {
                return "(" + result + ")";
            }
            return result;
        }

        /**
         * Cycles through four icons by the current time in 250 ms steps, so repeated progress
         * notifications animate. For example, at 1,000,600 ms, 1,000,600 / 250 = 4002 and 4002 % 4
         * = 2, which gives ic_status_2.
         */
        protected int notificationIcon() {
            switch ((int) ((System.currentTimeMillis() / 250) % 4)) {
                case 0:
                    return R.drawable.ic_status_0;
                case 1:
                    return R.drawable.ic_status_1;
                case 2:
                    return R.drawable.ic_status_2;
                case 3:
                    return R.drawable.ic_status;
                default:
                    return R.drawable.ic_status;
            }
        }

        /**
         * Reads state once into a local, so a concurrent reset to null by run between the check
         * and the field access does not matter; connected means a remote device is known.
         */
        protected boolean isConnected() {
            TransferState transferState = this.state;
            return transferState != null && transferState.remoteDevice != null;
        }

        /**
         * Posted to the main thread so that refreshDevice updates deviceThreads there and starts
         * the next queued request or discovery.
         */
        protected void onThreadFinished() {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    IrDongleService.this.refreshDevice(DeviceWorker.this.device);
                }
            });
        }

        /**
         * Appends the subclass name to the thread name, which getDeviceStatus reads to label the
         * service, then posts registerThread to the main thread; if the device's entry was cleared
         * in the meantime, registerThread interrupts this thread.
         */
        protected void onThreadStart() {
            Thread thread = Thread.currentThread();
            String name = thread.getName();
            if (name == null) {
                name = "";
            }
            thread.setName(name + " - " + getClass().getSimpleName());
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    IrDongleService.this.registerThread(DeviceWorker.this.device, thread);
                }
            });
        }

        @Override
        public Object irObexCallback(Callback.Type type, IrObexWorker obexWorker, Object... args) {
            // Once cancelTransfer has run, any callback other than cancelled, finished or error
            // cancels the OBEX worker again, but the event is still processed below.
            if (this.stopping && type != Callback.Type.IROBEXWORKER_CANCELLED && type != Callback.Type.IROBEXWORKER_FINISHED && type != Callback.Type.IROBEXWORKER_ERROR) {
                Log.d("IrDongleService", "callback on stopping thread.");
                obexWorker.cancel();
            }
            switch (type) {
                // Both events overwrite remoteDevice with args[0] and refresh the status
                // notification; isConnected depends on this value being non-null.
                case IROBEXWORKER_FOUND_REMOTE:
                case IROBEXWORKER_LOST_REMOTE:
                    this.state.remoteDevice = (String) args[0];
                    updateStatus(false);
                    break;
                // Only the latest error is kept; run reports it after the worker returns.
                case IROBEXWORKER_ERROR:
                    this.lastError = (Exception) args[0];
                    break;
                default:
                    break;
            }
            return null;
        }

        /**
         * Posts a failure notification for the current transfer (id transferId + 10) whose tap
         * re-shows the message through the service's ACTION_IRSERVICE_NOTIFICATION receiver, and
         * also shows a long toast. Callers need a non-null state.transfer, since it supplies the
         * file name.
         */
        protected void notifyFailure(Exception error) {
            String errorMessage = errorMessage(error);
            String failureMessage = IrDongleService.this.getString(mapStringRes(R.string.message_failed), this.state.transfer.fileName, errorMessage);
            Intent popupIntent = new Intent("jp.co.fenvatro.android.irdongle.ACTION_IRSERVICE_NOTIFICATION");
            popupIntent.setPackage(IrDongleService.this.getPackageName());
            popupIntent.putExtra("jp.co.fenvatro.android.irdongle.extra.IRSERVICE_NOTIFICATION_MESSAGE", failureMessage);
            notifyDefault(this.state.transferId + 10, new Builder(IrDongleService.this).setContentTitle(this.state.transfer.fileName).setContentText(failureMessage).setTicker(IrDongleService.this.getString(DeviceWorker.this.mapStringRes(R.string.message_failed), this.state.transfer.fileName, "")).setSmallIcon(R.drawable.ic_alert).setOngoing(false).setAutoCancel(true).setContentIntent(PendingIntent.getBroadcast(IrDongleService.this, this.state.transferId, popupIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)));
            showToast(IrDongleService.this.getString(mapStringRes(R.string.message_toast_failed), this.state.transfer.fileName), Toast.LENGTH_LONG);
        }

        protected void notifyDefault(int nid, Builder builder) {
            postNotification(nid, builder, false);
        }

        /**
         * On Android 8 and later, a non-cancelable id 1 post withdraws the device-tagged
         * notification instead of showing it, leaving the service's untagged foreground
         * notification in place; per-file ids, cancelable posts and older versions are shown. An
         * idle receiving worker with no remote device, for example, has its per-device
         * notification removed on Android 8+.
         */
        protected void postNotification(int nid, Builder builder, boolean cancelable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || nid != 1 || cancelable) {
                IrDongleService.this.showNotification(this.deviceName, nid, builder);
            } else {
                IrDongleService.this.cancelNotification(this.deviceName, nid);
            }
        }

        /**
         * Updates the ongoing id 1 notification with the file and the peer, and broadcasts the
         * position and total. A ticker is shown only when cancelable is true, which callers pass
         * for the first event of a file.
         */
        protected void notifyProgress(int pos, int max, boolean cancelable) {
            String contentText = String.format(IrDongleService.this.getString(mapStringRes(R.string.message_communicating__with)), this.state.transfer.fileName, this.state.remoteDevice);
            // A total of zero or less makes the bar indeterminate with max 0: notifyProgress(0,
            // -1, true) at the start of a file shows an indeterminate bar, while (512, 2048,
            // false) shows one a quarter full.
            postNotification(1, new Builder(IrDongleService.this).setContentTitle(this.state.transfer.fileName).setContentText(contentText).setTicker(cancelable ? contentText : null).setSmallIcon(notificationIcon()).setOngoing(true).setAutoCancel(false).setProgress(max > 0 ? max : 0, pos, max <= 0), true);
            Intent intent = new Intent("jp.co.fenvatro.android.irdongle.ACTION_IRSERVICE_STATUS_UPDATE");
            intent.setPackage(IrDongleService.this.getPackageName());
            intent.putExtra("name", this.deviceName);
            intent.putExtra("service_running", serviceLabel());
            intent.putExtra("jp.co.fenvatro.android.irdongle.extra.REMOTE_DEVICE", this.state.remoteDevice);
            intent.putExtra("jp.co.fenvatro.android.irdongle.extra.CURRENT_FILE", this.state.transfer.fileName);
            intent.putExtra("jp.co.fenvatro.android.irdongle.extra.PROGRESS_CURRENT", pos);
            intent.putExtra("jp.co.fenvatro.android.irdongle.extra.PROGRESS_MAX", max);
            IrDongleService.this.sendBroadcast(intent);
        }

        /**
         * Toasts need a looper thread, so they are posted to the main looper rather than shown on
         * the worker thread.
         */
        protected void showToast(final String msg, final int length) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(IrDongleService.this, msg, length).show();
                }
            });
        }

        /**
         * If this is called before run reaches the OBEX worker, the stopping flag makes run skip
         * the session entirely.
         */
        protected void cancelTransfer() {
            this.stopping = true;
            this.worker.cancel();
        }

        /**
         * Only positive values apply. startDeviceThread passes Long.MIN_VALUE when the request has
         * no timeout; that value is ignored, and the preference value set in the constructor
         * stays.
         */
        protected void setDiscoveryTimeout(long timeout) {
            if (timeout > 0) {
                this.worker.setDiscoveryTimeout(timeout);
            }
        }

        protected void setIgnoreDiscoveryError(boolean ignore) {
            this.ignoreDiscoveryError = ignore;
        }

        /**
         * An empty string selects the stored password from preferences; any other value, including
         * null from a bundle without the key, is passed to the worker as is.
         */
        public void setLevel2Password(String password) {
            String authPass;
            if ("".equals(password)) {
                authPass = IrDongleMainActivity.getAuthPassword(this.prefs);
            } else {
                authPass = password;
            }
            this.worker.setLevel2AuthPass(authPass);
        }

        /**
         * With a live state, it posts the id 1 status notification: "connecting with <peer>" when
         * a remote is known, otherwise the subclass's waiting text, with a ticker only if
         * updateVisible is true. With no state (after run), it restores the device notification
         * through updateNotification. The status broadcast is sent even when notifications are
         * unavailable.
         */
        protected void updateStatus(boolean updateVisible) {
            if (IrDongleService.this.notificationManager != null) {
                if (this.state != null) {
                    Builder builder = new Builder(IrDongleService.this).setContentTitle(IrDongleService.this.getString(R.string.message_notification_device, DeviceWorker.this.displayName));
                    String contentText = null;
                    if (this.state.remoteDevice != null) {
                        contentText = IrDongleService.this.getString(R.string.message_connecting_with, DeviceWorker.this.state.remoteDevice);
                    } else {
                        contentText = IrDongleService.this.getString(mapStringRes(R.string.message_notification_text));
                    }
                    // Cancelable is true when a peer is known or for a sending worker, so on
                    // Android 8+ postNotification withdraws only an idle receiving worker's
                    // notification.
                    postNotification(1, builder.setContentText(contentText).setTicker(updateVisible ? IrDongleService.this.getString(mapStringRes(R.string.message_notification_ticker)) : null).setSmallIcon(R.drawable.ic_status).setOngoing(true).setAutoCancel(false), this.state.remoteDevice != null || (this instanceof SendingWorker));
                } else {
                    IrDongleService.this.updateNotification(this.deviceName, false);
                }
            }
            // Unlike the broadcast in notifyProgress, this one carries no file or progress extras,
            // and its remote device extra is null once state has been cleared.
            Intent intent = new Intent("jp.co.fenvatro.android.irdongle.ACTION_IRSERVICE_STATUS_UPDATE");
            intent.setPackage(IrDongleService.this.getPackageName());
            intent.putExtra("name", this.deviceName);
            intent.putExtra("service_running", serviceLabel());
            TransferState transferState = this.state;
            intent.putExtra("jp.co.fenvatro.android.irdongle.extra.REMOTE_DEVICE", transferState != null ? transferState.remoteDevice : null);
            IrDongleService.this.sendBroadcast(intent);
        }

        @Override
        public void run() {
            onThreadStart();
            this.state = createState();
            showToast(IrDongleService.this.getString(mapStringRes(R.string.message_notification_text)), Toast.LENGTH_LONG);
            updateStatus(true);
            // A cancel that arrived before this point skips the session; otherwise the OBEX worker
            // runs on this thread, and everything below runs after it returns.
            if (!this.stopping) {
                this.worker.run();
            }
            Exception exception = this.lastError;
            if (exception != null) {
                Log.w("IrDongleService", exception);
                // Error reporting: a discovery StopException means no remote answered, unless this
                // session ignores discovery errors (automatic receive); if the USB device is still
                // listed, the error text is shown; otherwise the dongle is gone and a short
                // "disconnected" toast appears.
                if (this.lastError instanceof NorvaVioBase.StopException && !this.ignoreDiscoveryError) {
                    showToast(IrDongleService.this.getString(R.string.error_irthread_remote_device_not_found), Toast.LENGTH_LONG);
                } else if (IrDongleService.this.usbManager.getDeviceList().containsKey(this.device.getDeviceName())) {
                    showToast(IrDongleService.this.getString(R.string.error_irthread, errorMessage(this.lastError)), Toast.LENGTH_LONG);
                } else {
                    showToast(IrDongleService.this.getString(R.string.error_irthread_device_disconnected), Toast.LENGTH_SHORT);
                }
            }
            this.state = null;
            try {
                WorkerThread thread = (WorkerThread) Thread.currentThread();
                thread.detach();
            } catch (ClassCastException e) {
            }
            // Because state is null here, updateStatus takes its no-state branch and refreshes the
            // device notification through updateNotification.
            updateStatus(false);
            // Last step: posts refreshDevice, which marks the device idle and may start the next
            // request.
            onThreadFinished();
        }
    }

    /**
     * Accepts one USB vendor id with two product ids; attach, detach and permission handling
     * ignore every other device.
     */
    private static boolean isIrDongle(UsbDevice device) {
        if (device.getVendorId() != 2082) {
            return false;
        }
        if (device.getProductId() == 32786 || device.getProductId() == 32788) {
            return true;
        }
        return false;
    }

    /**
     * Registers a dongle as idle with an empty queue, replacing any earlier queue under that name,
     * refreshes notifications and broadcasts STATUS_CHANGED. It then either asks for USB
     * permission or starts the automatic receive session. The permission intent carries no request
     * bundle, so a grant leads back to startNextDiscovery.
     */
    private void handleAttached(UsbDevice device) {
        if (isIrDongle(device)) {
            Log.v("IrDongleService", "onIrDeviceAttached: " + device);
            String deviceName = device.getDeviceName();
            this.deviceThreads.put(deviceName, null);
            this.pendingRequests.put(deviceName, new ArrayList<>());
            updateNotification(deviceName, true);
            Intent intent = new Intent("jp.co.fenvatro.android.irdongle.STATUS_CHANGED");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            if (!this.usbManager.hasPermission(device)) {
                PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("jp.co.fenvatro.android.irdongle.service.USB_PERMISSION").setPackage(getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                this.usbManager.requestPermission(device, pi);
                return;
            }
            startNextDiscovery(deviceName);
        }
    }

    /**
     * Detach events for non-dongle devices are ignored.
     */
    private void handleDetached(UsbDevice device) {
        if (isIrDongle(device)) {
            Log.v("IrDongleService", "onIrDeviceDetached: " + device);
            removeDevice(device.getDeviceName());
        }
    }

    /**
     * The queue is dropped before the worker is stopped, so when the interrupted thread ends,
     * refreshDevice finds nothing to start; the map entry is removed at once rather than waiting
     * for that thread.
     */
    private void removeDevice(String deviceName) {
        this.pendingRequests.remove(deviceName);
        stopWorker(deviceName);
        this.deviceThreads.remove(deviceName);
        updateNotification(deviceName, false);
        Intent intent = new Intent("jp.co.fenvatro.android.irdongle.STATUS_CHANGED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        stopIfIdle();
    }

    /**
     * A denial only shows a toast; a grant resumes the request bundle carried in the permission
     * intent, or starts automatic receiving when there was none.
     */
    private void onUsbPermissionResult(UsbDevice device, boolean granted, Bundle inputs) {
        if (isIrDongle(device)) {
            if (!granted) {
                Toast.makeText(this, R.string.error_usb_permission_denied, Toast.LENGTH_SHORT).show();
            } else if (inputs != null) {
                startDeviceThread(device, inputs);
            } else {
                startNextDiscovery(device.getDeviceName());
            }
        }
    }

    /**
     * Runs on the main thread after a worker starts. startWorker has already stored this thread,
     * so a non-null entry is simply refreshed; a null or missing entry means the device was
     * cleared or removed before the thread got here, so the thread is interrupted.
     */
    private void registerThread(UsbDevice device, Thread thread) {
        String deviceName = device.getDeviceName();
        if (this.deviceThreads.get(deviceName) != null) {
            this.deviceThreads.put(deviceName, thread);
        } else {
            Log.i("IrDongleService", String.format("Thread %s for %s should be stopped.", thread, deviceName));
            thread.interrupt();
        }
        Intent intent = new Intent("jp.co.fenvatro.android.irdongle.STATUS_CHANGED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Runs on the main thread after a worker ends. A device that is no longer connected loses its
     * entry and its queue; otherwise the device is marked idle and its queue is consulted.
     */
    private void refreshDevice(UsbDevice device) {
        Bundle next;
        String deviceName = device.getDeviceName();
        if (!this.usbManager.getDeviceList().containsKey(deviceName)) {
            this.pendingRequests.remove(deviceName);
            this.deviceThreads.remove(deviceName);
        } else {
            this.deviceThreads.put(deviceName, null);
            List<Bundle> pending = this.pendingRequests.get(deviceName);
            boolean consumed = false;
            if (pending != null) {
                next = null;
                // take queued requests from the end, skipping null markers
                int i = pending.size() - 1;
                while (true) {
                    if (i < 0) {
                        break;
                    }
                    consumed = true;
                    Bundle p = pending.remove(i);
                    if (p != null) {
                        next = p;
                        break;
                    }
                    i--;
                }
            } else {
                next = null;
            }
            if (next != null) {
                // A null marker is left at the head when a queued request starts. Trace: queueing
                // A and then B gives [B, A]; the first refresh removes A and starts it ([null,
                // B]); the next removes B ([null, null]); the third removes both nulls, sets
                // consumed and restarts discovery. An empty queue with no markers starts nothing.
                pending.add(0, null);
                startDevice(deviceName, next);
            } else if (consumed) {
                startNextDiscovery(deviceName);
            }
        }
        updateNotification(deviceName, false);
        Intent intent = new Intent("jp.co.fenvatro.android.irdongle.STATUS_CHANGED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Only the per-device status notification (id 1) gets the large icon, the main-activity tap
     * target and the action buttons, and actions are added only for devices still in
     * deviceThreads. Idle devices offer start-receive and send; busy ones offer send and stop.
     */
    private void showNotification(String deviceName, int nid, Builder builder) {
        if (nid == 1) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            builder.setContentIntent(this.contentIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && this.deviceThreads.containsKey(deviceName)) {
                Intent request = new Intent("jp.co.fenvatro.android.irdongle.service.REQUEST");
                request.setPackage(getPackageName());
                request.putExtra("jp.co.fenvatro.android.irdongle.extra.DEVIE_NAME", deviceName);
                Intent actionIntent = new Intent(this, IrDongleMainActivity.class);
                actionIntent.setAction("jp.co.fenvatro.android.irdongleapp.ACTION_SELECT_SEND");
                actionIntent.putExtra("targetDevice", deviceName);
                if (this.deviceThreads.get(deviceName) == null) {
                    Bundle inputs = new Bundle();
                    inputs.putBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDING", false);
                    inputs.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.LEVEL2_PASSWORD", "");
                    request.putExtra("jp.co.fenvatro.android.irdongle.extra.IRTHREAD_TO_START", inputs);
                    // Each device uses its name's hash as the request code together with
                    // FLAG_CANCEL_CURRENT, so every rebuild replaces that device's pending intents
                    // and their extras. The receive button's REQUEST carries a receiving bundle
                    // with an empty password, which selects the stored one.
                    addNotificationAction(builder, R.drawable.ic_status, getString(R.string.notification_action_start_receive), PendingIntent.getBroadcast(this, deviceName.hashCode(), request, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_CANCEL_CURRENT));
                    addNotificationAction(builder, R.drawable.ic_sent, getString(R.string.notification_action_start_send), PendingIntent.getActivity(this, deviceName.hashCode(), actionIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_CANCEL_CURRENT));
                } else {
                    addNotificationAction(builder, R.drawable.ic_sent, getString(R.string.notification_action_start_send), PendingIntent.getActivity(this, deviceName.hashCode(), actionIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_CANCEL_CURRENT));
                    // The stop button sends the same REQUEST with no bundle, which the receiver
                    // turns into stopWorker.
                    addNotificationAction(builder, R.drawable.ic_stop, getString(R.string.notification_action_stop), PendingIntent.getBroadcast(this, deviceName.hashCode(), request, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_CANCEL_CURRENT));
                }
            }
        }
        // JELLY_BEAN and later build the notification with build(); older versions use
        // getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notifyWithChannel(deviceName, nid, builder);
        } else {
            notifyLegacy(deviceName, nid, builder);
        }
    }

    private void notifyLegacy(String tag, int nid, Builder builder) {
        this.notificationManager.notify(tag, nid, builder.getNotification());
    }

    /**
     * On Android 8+ the builder is bound to the channel created in onCreate, since builders made
     * with the one-argument constructor have no channel.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void notifyWithChannel(String tag, int nid, Builder builder) {
        String channelId = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "irDongleNotification";
        }
        if (channelId != null) {
            builder.setChannelId(channelId);
        }
        this.notificationManager.notify(tag, nid, builder.build());
    }

    /**
     * Returns false for a device with no queue (not attached, or already removed). New requests go
     * to index 0, and refreshDevice takes them from the end.
     */
    private boolean queueRequest(String deviceName, Bundle rqParams) {
        List<Bundle> pending = this.pendingRequests.get(deviceName);
        if (pending == null) {
            return false;
        }
        pending.add(0, rqParams);
        return true;
    }

    /**
     * Any release may drop the last thing keeping the service alive, so stopIfIdle is checked at
     * once; extra releases can push the count below zero, which stopIfIdle still treats as idle.
     */
    private synchronized void releaseHold() {
        this.holdCount--;
        stopIfIdle();
    }

    private synchronized void acquireHold() {
        this.holdCount++;
    }

    /**
     * Compares deviceThreads with UsbManager's current list: entries whose device is gone are
     * removed, and listed devices not yet known go through handleAttached, which drops
     * non-dongles. Names to remove are collected first, because removeDevice deletes from the map
     * being iterated, which would otherwise throw ConcurrentModificationException.
     */
    private void syncDevices() {
        Map<String, UsbDevice> currentDevices = this.usbManager.getDeviceList();
        List<String> oldDeviceNames = null;
        for (String oldDeviceName : this.deviceThreads.keySet()) {
            if (!currentDevices.containsKey(oldDeviceName)) {
                if (oldDeviceNames == null) {
                    oldDeviceNames = new ArrayList<>();
                }
                oldDeviceNames.add(oldDeviceName);
            }
        }
        if (oldDeviceNames != null) {
            for (String oldDeviceName : oldDeviceNames) {
                removeDevice(oldDeviceName);
            }
        }
        for (String newDeviceName : currentDevices.keySet()) {
            if (!this.deviceThreads.containsKey(newDeviceName)) {
                handleAttached(currentDevices.get(newDeviceName));
            }
        }
    }

    /**
     * Without USB permission it asks for it and returns. The request bundle rides along in the
     * permission intent (FLAG_UPDATE_CURRENT refreshes its extras) so onUsbPermissionResult can
     * resume it. With permission, it builds a sending or receiving worker from the bundle and
     * hands it to startWorker.
     */
    private void startDeviceThread(UsbDevice device, Bundle rqParams) {
        DeviceWorker worker;
        if (!this.usbManager.hasPermission(device)) {
            Intent intent = new Intent("jp.co.fenvatro.android.irdongle.service.USB_PERMISSION");
            intent.setPackage(getPackageName());
            intent.putExtra("jp.co.fenvatro.android.irdongle.extra.IRTHREAD_TO_START", rqParams);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, device.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            this.usbManager.requestPermission(device, pendingIntent);
            return;
        }
        if (rqParams.getBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDING", false)) {
            SendingWorker w = new SendingWorker(device);
            w.setPendingFile(rqParams.getString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDNAME"), rqParams.getString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDTYPE"), rqParams.getByteArray("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDBODY"));
            worker = w;
        } else {
            worker = new ReceivingWorker(device);
        }
        // A missing timeout becomes Long.MIN_VALUE, which setDiscoveryTimeout ignores; a missing
        // password becomes null, which is passed to the worker unchanged.
        worker.setDiscoveryTimeout(rqParams.getLong("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.DISCOVERY_TIMEOUT", Long.MIN_VALUE));
        worker.setIgnoreDiscoveryError(rqParams.getBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.IGNORE_DISCOVERY_ERROR", false));
        worker.setLevel2Password(rqParams.getString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.LEVEL2_PASSWORD"));
        // WITHOUT_GRANT lets startWorker skip the storage-permission check on Android 10.
        startWorker(device.getDeviceName(), worker, rqParams.getBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.WITHOUT_GRANT", false));
    }

    /**
     * A device that is no longer listed is only logged. A listed device missing from the map is
     * added as idle if it is a dongle; a non-dongle throws IllegalArgumentException.
     */
    private void startDevice(String deviceName, Bundle rqParams) {
        UsbDevice device = this.usbManager.getDeviceList().get(deviceName);
        if (device == null) {
            Log.w("IrDongleService", String.format("Device %s is not connected.", deviceName));
            return;
        }
        if (!this.deviceThreads.containsKey(deviceName)) {
            if (!isIrDongle(device)) {
                throw new IllegalArgumentException("Not a IrDevice: " + deviceName);
            }
            Log.d("IrDongleService", String.format("Device %s should be in deviceMap", deviceName));
            this.deviceThreads.put(device.getDeviceName(), null);
        }
        startDeviceThread(device, rqParams);
    }

    /**
     * Interrupts a running worker thread when called from another thread; called on the worker
     * thread itself, it only marks the device idle. Idle or unknown devices are ignored. The entry
     * is not cleared here for another thread's worker; refreshDevice does that when the worker
     * ends.
     */
    private void stopWorker(String deviceName) {
        Thread thread = this.deviceThreads.get(deviceName);
        if (thread != null) {
            if (thread.equals(Thread.currentThread())) {
                this.deviceThreads.put(deviceName, null);
            } else if (thread.isAlive()) {
                thread.interrupt();
            }
        }
    }

    /**
     * Android 6+ uses the Icon-based action builder, Android 4.1 to 5.1 the int-icon addAction,
     * and older versions get no actions.
     */
    private void addNotificationAction(Builder builder, int iconId, CharSequence caption, PendingIntent action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addActionApi23(builder, iconId, caption, action);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            addActionLegacy(builder, iconId, caption, action);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addActionLegacy(Builder builder, int iconId, CharSequence caption, PendingIntent action) {
        builder.addAction(iconId, caption, action);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void addActionApi23(Builder builder, int iconId, CharSequence caption, PendingIntent action) {
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, iconId), caption, action).build());
    }

    /**
     * Automatic receive session, run only when detail_discovery_next_enable is on (the default).
     * The empty password selects the stored one, and discovery errors are not reported, since this
     * session starts on its own.
     */
    private void startNextDiscovery(String deviceName) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("detail_discovery_next_enable", true)) {
            Bundle inputs = new Bundle();
            inputs.putBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.SENDING", false);
            inputs.putString("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.LEVEL2_PASSWORD", "");
            inputs.putBoolean("jp.co.fenvatro.android.irdongle.IRTHREAD_ARGUMENT.IGNORE_DISCOVERY_ERROR", true);
            startDevice(deviceName, inputs);
        }
    }

    /**
     * Joins every path token that parses as a base-10 integer with "-", dropping leading zeros:
     * "/dev/bus/usb/001/002" gives "1-2". A name with no numeric token is returned unchanged.
     */
    private static String formatDeviceName(String deviceName) {
        String result = null;
        for (String token : deviceName.split("/")) {
            try {
                int number = Integer.parseInt(token, 10);
                result = result != null ? result + "-" + number : Integer.toString(number);
            } catch (NumberFormatException e) {
            }
        }
        if (result != null) {
            return result;
        }
        return deviceName;
    }

    /**
     * Counts only non-null entries, so the markers refreshDevice leaves behind are not reported as
     * pending.
     */
    private int pendingCount(String deviceName) {
        List<Bundle> pending = this.pendingRequests.get(deviceName);
        if (pending == null) {
            return 0;
        }
        int count = 0;
        for (Bundle b : pending) {
            if (b != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Stops when no device entries remain and no holds are outstanding; on Android 8+ the
     * foreground notification is removed first.
     */
    private void stopIfIdle() {
        if (this.deviceThreads.isEmpty() && this.holdCount <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        }
    }

    private void cancelNotification(String deviceName, int nid) {
        this.notificationManager.cancel(deviceName, nid);
    }

    /**
     * Storage check: below Android 6 and above Android 10 nothing is checked; from 6 to 10
     * WRITE_EXTERNAL_STORAGE must be granted, except that on 10 skipStorageCheck also passes. For
     * example, Android 9 without the permission opens IrDongleRequestReceiverPermissionsActivity
     * with the device name and starts no worker, while Android 10 with skipStorageCheck starts it.
     */
    void startWorker(String deviceName, DeviceWorker worker, boolean skipStorageCheck) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && skipStorageCheck)) {
            // A second start for a busy device is logged and dropped, so the earlier worker keeps
            // running and the new worker object is discarded.
            if (this.deviceThreads.get(deviceName) != null) {
                Log.w("IrDongleService", String.format("Thread for %s is already running.", deviceName));
            } else {
                Thread thread = new WorkerThread(worker);
                // The thread is stored before start(), so registerThread, posted from the new
                // thread, finds a non-null entry and keeps it.
                this.deviceThreads.put(deviceName, thread);
                thread.start();
            }
        } else {
            Intent request = new Intent(this, IrDongleRequestReceiverPermissionsActivity.class);
            request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            request.putExtra("deviceName", deviceName);
            startActivity(request);
        }
    }

    /**
     * On Android 8+ it rewrites the untagged id 1 foreground notification, whose text depends on
     * whether any device is known. On older versions it shows or cancels the device-tagged id 1
     * notification, with a ticker only when update is true.
     */
    protected void updateNotification(String deviceName, boolean update) {
        if (this.notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.notificationManager.notify(1, new Builder(this, "irDongleNotification").setContentText(getString(this.deviceThreads.isEmpty() ? R.string.message_notification_service : R.string.message_notification_service_device)).setSmallIcon(R.drawable.ic_status_2).setContentIntent(this.contentIntent).build());
            } else if (this.deviceThreads.containsKey(deviceName)) {
                String displayName = formatDeviceName(deviceName);
                showNotification(deviceName, 1, new Builder(this).setContentTitle(getString(R.string.message_notification_device, displayName)).setContentText(getString(R.string.message_notification_detail_device, displayName)).setTicker(update ? getString(R.string.message_notification_ticker_device) : null).setSmallIcon(R.drawable.ic_status_2).setOngoing(true).setAutoCancel(false));
            } else {
                this.notificationManager.cancel(deviceName, 1);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.holdCount = 0;
        this.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.fenvatro.android.irdongle.service.USB_PERMISSION");
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction("jp.co.fenvatro.android.irdongle.service.REQUEST");
        intentFilter.addAction("jp.co.fenvatro.android.irdongle.ACTION_IRSERVICE_NOTIFICATION");
        // RECEIVER_NOT_EXPORTED means only this app's broadcasts reach the receiver; the service's
        // own intents set their package to match.
        ContextCompat.registerReceiver(this, this.usbReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN channel without a badge, used by every notification on Android 8+.
            NotificationChannel channel = new NotificationChannel("irDongleNotification", getString(R.string.notification_name), NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // FLAG_MUTABLE is required on Android 12 and later, where a PendingIntent must declare its
        // mutability; older versions pass no flag.
        this.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, IrDongleMainActivity.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        this.deviceThreads.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Notifications are cleared first and the manager is nulled, so status updates from
        // threads still ending skip notification work; then every worker thread still running is
        // interrupted.
        this.notificationManager.cancelAll();
        this.notificationManager = null;
        unregisterReceiver(this.usbReceiver);
        for (String deviceName : this.deviceThreads.keySet()) {
            Thread thread = this.deviceThreads.get(deviceName);
            if (thread != null) {
                if (thread.equals(Thread.currentThread())) {
                    this.deviceThreads.put(deviceName, null);
                } else if (thread.isAlive()) {
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * On Android 8+ the service enters the foreground with untagged id 1 right away. An intent
     * with a "device" extra attaches that device; any other start, including a sticky restart with
     * a null intent, syncs with all connected USB devices.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UsbDevice device = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new Builder(this, "irDongleNotification").setContentText(getString(R.string.message_notification_service)).setSmallIcon(R.drawable.ic_status_2).setContentIntent(this.contentIntent).build());
        }
        if (intent != null) {
            device = (UsbDevice) intent.getParcelableExtra("device");
        }
        if (device != null) {
            handleAttached(device);
        } else {
            syncDevices();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart's
        // null intent leads to syncDevices.
        return START_STICKY;
    }
}
