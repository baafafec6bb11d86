package jp.co.fenvatro.android.irobexlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.fenvatro.android.irda.device.ir.IrSerialDevice;

import app.norvavio.IrConnectionServer;
import app.norvavio.NorvaVioBase;
import app.obex.ObexProto;
import app.obex.ObexServer;

/**
 * Server side of OBEX. currentFile holds the file being received from its first progress call
 * until it completes or fails.
 */
public class ReceiverWorker extends IrObexWorkerBase implements ObexServer.FileReceiveListener {
    private final IrConnectionServer connection;

    /**
     * コンストラクタ
     * @param conn 通信デバイス
     * @param tag タグ
     */
    ReceiverWorker(final IrSerialDevice conn, final String tag) {
        super();

        // The connection is built once, and createConnection returns this same instance on every
        // run.
        this.connection = new IrConnectionServer(conn, 0L, tag, "OBEX");
        connection.setHints(IrObexWorkerBase.defaultHints);
    }

    @Override
    protected ObexProto createSession(final InputStream in, final OutputStream out) {
        final ObexServer session = new ObexServer(in, out, level2AuthPass);

        session.setListener(this);

        return session;
    }

    @Override
    protected void onSessionClosing() {
        final ObexFileImpl file = currentFile;

        // A file that was started but never completed is reported as RECEIVING_ERROR when the
        // session ends.
        if (file != null) {
            if ((file.timestamp >= 0) && (file.name != null)) {
                obexFileReceiveFailed(file.timestamp, file.name, file.type, new IOException("connection closed."));
            }
        }

        // Waits up to 25 × 100 ms = 2.5 s for the remote name to clear, stopping early on cancel.
        if (connection.isRunning()) {
            // 通信相手の名称が消えるまで少し待つ
            int retry_count = 0;

            try {
                while ((! cancelled) && (connection.getRemoteName() != null)) {
                    if (retry_count < 25) {
                        ++ retry_count;

                        Thread.sleep(100);
                    } else {
                        break;
                    }
                }
            } catch (final InterruptedException e) {
                // The interrupt flag is restored so the run loop sees it and treats it as a
                // cancel.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected NorvaVioBase createConnection() {
        return this.connection;
    }

    @Override
    public final boolean isReceiver() {
        return true;
    }

    /**
     * 受信完了時コールバック
     * @param timestamp 受信開始時点の時刻
     * @param name 受信したファイル名
     * @param type 受信したファイルのMIMEタイプ
     * @param body 受信したファイルの中身
     */
    @Override
    public void obexFileReceiveCompleted(final long timestamp, final String name, final String type, final byte[] body) {
        notifyCallback(Callback.Type.IROBEXWORKER_RECEIVING_RECEIVED, timestamp, new ObexFile(name, type, body));

        // Cleared so onSessionClosing does not report this file again.
        currentFile = null;
    }

    /**
     * 受信失敗時コールバック
     * @param timestamp 受信開始時点の時刻
     * @param name 受信したファイル名
     * @param type 受信したファイルのMIMEタイプ
     * @param ex 例外
     */
    @Override
    public void obexFileReceiveFailed(final long timestamp, final String name, final String type, final Exception ex) {
        notifyCallback(Callback.Type.IROBEXWORKER_RECEIVING_ERROR, timestamp, new ObexFile(name, type), ex);

        currentFile = null;
    }

    /**
     * 受信中時コールバック
     * @param timestamp 受信開始時点の時刻
     * @param name 受信したファイル名
     * @param type 受信したファイルのMIMEタイプ
     * @param total 合計サイズ
     * @param pos 現在の位置
     */
    @Override
    public void obexFileReceiving(final long timestamp, final String name, final String type, final int total, final int pos) {
        final ObexFileImpl file;

        // A new timestamp marks a new file, so RECEIVING_FILE is sent once per file.
        // RECEIVING_PROGRESS follows on every call, with pos passed before total.
        if ((currentFile == null) || (currentFile.timestamp != timestamp)) {
            file = new ObexFileImpl(name, type, null, timestamp);

            currentFile = file;

            notifyCallback(Callback.Type.IROBEXWORKER_RECEIVING_FILE, timestamp, file);
        }

        notifyCallback(Callback.Type.IROBEXWORKER_RECEIVING_PROGRESS, timestamp, name, pos, total);
    }
}
