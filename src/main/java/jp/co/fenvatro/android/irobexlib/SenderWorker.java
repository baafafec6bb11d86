package jp.co.fenvatro.android.irobexlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.fenvatro.android.irda.device.ir.IrSerialDevice;

import app.norvavio.NorvaVioBase;
import app.norvavio.IrTtpClient;
import app.obex.ObexClient;
import app.obex.ObexProto;

/**
 * Client side of OBEX. Files to send are pulled one at a time from the callback through
 * IROBEXWORKER_SENDING_FILE.
 */
public class SenderWorker extends IrObexWorkerBase implements ObexClient.ObexFileSendListener {
    private final IrTtpClient connection;

    /** TTP接続のクライアントのパラメータ */
    protected int xidRetryMax = -1;
    /** TTP接続のクライアントのパラメータ */
    protected int xidRetryInterval = -1;
    /** TTP接続のクライアントのパラメータ */
    protected int xidSlotNumberMax = -1;
    /** TTP接続のクライアントのパラメータ */
    protected int xidSlotInterval = -1;
    /** RR送信時間間隔 */
    protected int rrResendInterval = -1;

    /**
     * コンストラクタ
     * @param conn 通信デバイス
     * @param tag タグ
     */
    SenderWorker(final IrSerialDevice conn, final String tag) {
        super();

        this.connection = new IrTtpClient(conn, 0L, tag, "OBEX");
        connection.setHints(IrObexWorkerBase.defaultHints);
    }

    @Override
    protected ObexProto createSession(final InputStream in, final OutputStream out) {
        final ObexClient session = new ObexClient(in, out, level2AuthPass);

        session.setListener(this);

        return session;
    }

    @Override
    protected void onSessionClosing() {
        final ObexFileImpl file = currentFile;

        // A file that was handed out but not finished is reported as SENDING_ERROR when the
        // session ends.
        if (file != null) {
            if ((file.timestamp >= 0) && (file.name != null)) {
                obexFileSendFailed(file.timestamp, new IOException("connection closed."));
            }
        }
    }

    @Override
    protected NorvaVioBase createConnection() {
        // The setters run after construction, so the values are handed on only here.
        connection.configure(xidRetryMax, xidRetryInterval, xidSlotNumberMax, xidSlotInterval);
        connection.setLinkDelay(rrResendInterval);
        return this.connection;
    }

    @Override
    public final boolean isReceiver() {
        return false;
    }

    /**
     * 送信完了時コールバック
     * @param timestamp 送信開始時点の時刻
     */
    @Override
    public void obexFileSendCompleted(final long timestamp) {
        // Passes currentFile, which is null if no file was handed out.
        notifyCallback(Callback.Type.IROBEXWORKER_SENDING_SENT, timestamp, currentFile);

        currentFile = null;
    }

    /**
     * 送信失敗時コールバック
     * @param timestamp 送信開始時点の時刻
     * @param ex 例外
     */
    @Override
    public void obexFileSendFailed(final long timestamp, final Exception ex) {
        notifyCallback(Callback.Type.IROBEXWORKER_SENDING_ERROR, timestamp, currentFile, ex);

        currentFile = null;
    }

    /**
     * 次に送信するファイルを取得する．
     * @return <code>FileInfo</code>のインスタンス．送信するものが無い場合には<code>null</code>．
     */
    @Override
    public FileInfo obexFileSendNextFile() {
        FileInfo file = null;

        // Cleared first so a null reply from the callback leaves no stale file.
        currentFile = null;

        final long timestamp = System.currentTimeMillis();
        // The callback must return an ObexFile or null. Any other type throws ClassCastException
        // here.
        final ObexFile next = (ObexFile)notifyCallback(Callback.Type.IROBEXWORKER_SENDING_FILE, timestamp);
        if (next != null) {
            file = new FileInfo();

            // The same timestamp goes into FileInfo and currentFile, so later callbacks for this
            // file carry a matching value.
            file.id = timestamp;
            file.name = next.name;
            file.type = next.type;
            file.data = next.body;

            currentFile = new ObexFileImpl(next, timestamp);
        }

        return file;
    }

    /**
     * 送信中時コールバック
     * @param timestamp 送信開始時点の時刻
     * @param total 合計サイズ
     * @param pos 現在の位置
     */
    @Override
    public void obexFileSending(final long timestamp, final int total, final int pos) {
        // Name comes from currentFile and is null if none. Pos is passed before total, as in
        // ReceiverWorker.
        notifyCallback(Callback.Type.IROBEXWORKER_SENDING_PROGRESS, timestamp, (currentFile != null) ? currentFile.name : null, pos, total);
    }

    /**
     * RR送信時間間隔
     * @param value 間隔
     */
    public void setRrResendInterval(final int value) {
        this.rrResendInterval = value;
    }

    /**
     * TTP接続のクライアントのパラメータ
     * @param value パラメータ
     */
    public void setXidRetryInterval(final int value) {
        this.xidRetryInterval = value;
    }

    /**
     * TTP接続のクライアントのパラメータ
     * @param value パラメータ
     */
    public void setXidRetryMax(final int value) {
        this.xidRetryMax = value;
    }

    /**
     * TTP接続のクライアントのパラメータ
     * @param value パラメータ
     */
    public void setXidSlotInterval(final int value) {
        this.xidSlotInterval = value;
    }

    /**
     * TTP接続のクライアントのパラメータ
     * @param value パラメータ
     */
    public void setXidSlotNumberMax(final int value) {
        this.xidSlotNumberMax = value;
    }
}
