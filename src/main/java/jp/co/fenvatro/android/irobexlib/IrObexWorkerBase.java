/*
 * Drives one OBEX worker over a link: subclasses supply the connection, the session built on its
 * streams, and a hook run when a session closes. run() works on the calling thread. It reports
 * STARTED, then polls in a loop that starts a session once the connection gives both streams,
 * enforces the discovery deadline while no session exists, and after each session either keeps the
 * link for the next one or closes it. It ends with ERROR when an exception was caught, then
 * CANCELLED or FINISHED. cancel() may be called from another thread through the volatile flag.
 * remoteName and currentFile are shared with the subclass callbacks.
 */
package jp.co.fenvatro.android.irobexlib;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.norvavio.NorvaVioBase;
import app.obex.ObexProto;

/**
 * IrLAPで繋ぐ基底クラス
 */
public abstract class IrObexWorkerBase implements IrObexWorker {
    /**
     * ファイルオブジェクト (内部用拡張)
     */
    protected static class ObexFileImpl extends ObexFile {
        /** タイムスタンプ */
        protected final long timestamp;

        /**
         * コンストラクタ
         * @param orig 元となるファイルオブジェクト
         * @param timestamp タイムスタンプ
         */
        protected ObexFileImpl(final ObexFile orig, final long timestamp) {
            // The body reference is taken over as is, so both objects point to the same byte
            // array.
            this(orig.name, orig.type, orig.body, timestamp);
        }

        /**
         * コンストラクタ
         * @param name ファイル名
         * @param type ファイル種別
         * @param body ファイル内容
         * @param timestamp タイムスタンプ
         */
        protected ObexFileImpl(final String name, final String type, final byte[] body, final long timestamp) {
            super(name, type, body);
            this.timestamp = timestamp;
        }
    }

    /** 接続に設定するヒント */
    protected final static byte[] defaultHints = new byte[] { (byte)0x84, (byte)0x20, };

    /** コールバック */
    protected Callback callback = null;
    /** キャンセルされたか */
    protected volatile boolean cancelled = false;
    /** 探索時タイムアウト */
    protected long discoveryTimeout = -1;
    /** レベル2認証のパスワード */
    protected String level2AuthPass = null;

    /** 通信相手の名称 */
    protected String remoteName = null;

    /** 送受信中のファイル */
    protected ObexFileImpl currentFile = null;

    /** セッション終了後に接続を切らずにつなぎっぱなしにするかどうか */
    protected boolean continueSession = false;

    /** フレーム状態ログを有効にするかどうか */
    protected boolean frameLogging = false;

    /** ターンアラウンドタイム補正値 */
    protected int minTurnAroundTimeAdditional = -1;

    /** OBEXパケットの最大値 */
    protected int obexMaxPacketSize = -1;

    /**
     * コンストラクタ
     */
    protected IrObexWorkerBase() {
        super();
    }

    /**
     * 接続を作成する (サーバーもしくはクライアント)
     * @return 接続
     */
    protected abstract NorvaVioBase createConnection();

    /**
     * セッションを作成する．
     * @param in 入力ストリーム
     * @param out 出力ストリーム
     * @return <code>ObexProto</code>のインスタンス
     */
    protected abstract ObexProto createSession(final InputStream in, final OutputStream out);

    /**
     * セッション終了時処理
     */
    protected abstract void onSessionClosing();

    /**
     * キャンセルする．
     */
    @Override
    public void cancel() {
        // Only sets the flag; the run loop sees it on its next pass, and the session is then
        // aborted in the loop's finally block.
        cancelled = true;
    }

    /**
     * 設定されたコールバックを呼び出す
     * @param type イベント種別
     * @param args 引数列
     * @return コールバックの返り値 (コールバックが設定されていなければ<code>null</code>)
     */
    protected Object notifyCallback(final Callback.Type type, final Object ... args) {
        // Reads the field once, so the null check and the call use the same callback even if
        // setCallback runs in between.
        final Callback callback = this.callback;

        if (callback != null) {
            return callback.irObexCallback(type, this, args);
        } else {
            return null;
        }
    }

    /**
     * ワーカースレッドを実行
     */
    @Override
    public void run() {
        Exception ex = null;

        // Clears any earlier cancel, so a cancel() made before run() reaches this point has no
        // effect.
        cancelled = false;

        notifyCallback(Callback.Type.IROBEXWORKER_STARTED);

        try {
            final NorvaVioBase connection = createConnection();

            connection.setFrameLogging(frameLogging);
            // Both settings are handed to the connection before start(), so changing them while
            // running has no effect until the next run.
            connection.setMinTurnAroundTimeAdditional(minTurnAroundTimeAdditional);

            connection.start();
            try {
                ObexProto session = null;

                long discoveryDeadline;
                // A timeout of 0 or less becomes -1, meaning no limit; a timeout of 30000 started
                // at time 1000 gives a deadline of 31000.
                if (discoveryTimeout > 0) {
                    discoveryDeadline = System.currentTimeMillis() + discoveryTimeout;
                } else {
                    discoveryDeadline = -1;
                }

                try {
                    while (! cancelled) {
                        // Thread.interrupted() also clears the interrupt flag; an interrupt is
                        // treated as a cancel.
                        if (Thread.interrupted()) {
                            cancelled = true;
                            break;
                        }

                        if (! connection.isRunning()) {
                            // 接続が動作していなければセッションを中断して終了する
                            if (session != null) {
                                session.abort(5000);
                                session = null;
                            }
                            break;
                        }

                        // Until the connection gives both streams, no session exists and the loop
                        // keeps polling.
                        if (session == null) {
                            // セッションが無い状態ならObexセッションを生成する
                            updateRemote(connection.getRemoteName());

                            final InputStream in = connection.getInputStream();
                            final OutputStream out = connection.getOutputStream();

                            if ((in != null) && (out != null)) {
                                if (remoteName == null) {
                                    updateRemote(connection.getRemoteName());
                                }

                                session = createSession(in, out);
                                // A value of 0 or less leaves the session's own packet size.
                                if (obexMaxPacketSize > 0) {
                                    session.setMaxPacketSize(obexMaxPacketSize);
                                }

                                session.start();
                            }
                        }

                        // The deadline is checked only while no session exists, so a running
                        // session is never cut off by it.
                        if (session == null) {
                            if (discoveryDeadline > 0) {
                                if (System.currentTimeMillis() > discoveryDeadline) {
                                    throw new NorvaVioBase.StopException();
                                }
                            }
                        }
                        if (session != null) {
                            if (! session.isRunning()) {
                                // After the hook, updateRemote(null) reports LOST_REMOTE. With
                                // continueSession set, a fresh deadline starts and the next pass
                                // builds a new session on the same connection; otherwise the
                                // connection is closed and the loop ends.
                                session = null;

                                onSessionClosing();

                                updateRemote(null);

                                if (continueSession) {
                                    if (discoveryTimeout > 0) {
                                        discoveryDeadline = System.currentTimeMillis() + discoveryTimeout;
                                    } else {
                                        discoveryDeadline = -1;
                                    }
                                } else {
                                    try {
                                        connection.close();
                                    } catch (final IOException e) {
                                        Log.w("IrObexWorkerBase", e);
                                    }
                                    break;
                                }
                            }
                        }

                        // The loop polls without sleeping and only yields the thread between
                        // passes.
                        Thread.yield();
                    }
                } finally {
                    // Covers exits by cancel, interrupt or exception, so a session still open is
                    // always aborted.
                    if (session != null) {
                        session.abort(5000);
                    }
                }

                // An exception recorded by the connection is rethrown here, so it is reported as
                // ERROR.
                final Exception e = connection.getException();
                if (e != null) {
                    throw e;
                }

                if (connection.isRunning()) {
                    connection.close();
                }
            } finally {
                // A close that still has to happen after an exception swallows its own
                // IOException, so the first failure is the one reported.
                if (connection.isRunning()) {
                    try {
                        connection.close();
                    } catch (final IOException e2) {
                        // 終了処理のため無視する
                    }
                }
            }
        } catch (final InterruptedException e) {
            // An interrupt is reported as CANCELLED, not as ERROR.
            cancelled = true;
        } catch (final Exception e) {
            Log.w("IrObexWorkerBase", e);
            ex = e;
        }

        if (ex != null) {
            // エラー発生
            notifyCallback(Callback.Type.IROBEXWORKER_ERROR, ex);
        }

        // After an ERROR, FINISHED still follows unless the worker was cancelled.
        notifyCallback(cancelled ? Callback.Type.IROBEXWORKER_CANCELLED : Callback.Type.IROBEXWORKER_FINISHED);
    }

    /**
     * コールバックインスタンスを設定する．
     * @param callback 新しいコールバックインスタンス
     */
    @Override
    public void setCallback(final Callback callback) {
        this.callback = callback;
    }

    /**
     * セッション終了後も接続を保つかどうか
     * @param persist 接続を保つ場合には<code>true</code>，そうでない場合には<code>false</code>
     */
    public void setContinue(final boolean persist) {
        this.continueSession = persist;
    }

    /**
     * 探索時タイムアウト値
     * @param timeout タイムアウト値 (ミリ秒，0以下：無制限)
     */
    @Override
    public void setDiscoveryTimeout(final long timeout) {
        // Read when run() starts and again each time a session ends with continueSession on.
        this.discoveryTimeout = timeout;
    }

    /**
     * フレーム状態ログ有効/無効
     * @param enable 有効にする場合には<code>true</code>，そうでない場合には<code>false</code>
     */
    public void setFrameLogging(final boolean enable) {
        this.frameLogging = enable;
    }

    /**
     * レベル2認証のパスワードを設定する．
     * @param pass パスワード
     */
    @Override
    public void setLevel2AuthPass(final String pass) {
        // Subclasses pass this value to each session they create.
        this.level2AuthPass = pass;
    }

    /**
     * ターンアラウンドタイム補正値を設定する 
     * @param value 補正値
     */
    public void setMinTurnAroundTimeAdditional(final int value) {
        this.minTurnAroundTimeAdditional = value;
    }

    /**
     * OBEXパケットの最大サイズ
     * @param value パケットの最大サイズ (0以下：設定しない)
     */
    public void setObexMaxPacketSize(final int value) {
        // Read each time a new session is created.
        this.obexMaxPacketSize = value;
    }

    /**
     * 通信相手を通知する
     * @param remote 通信相手の名称
     */
    protected void updateRemote(final String remote) {
        // Null-safe comparison. For example, null to "A" sends FOUND_REMOTE, "A" to "A" sends
        // nothing, and "A" to null sends LOST_REMOTE.
        if ((remoteName != null) ? ! remoteName.equals(remote) : (remote != null)) {
            remoteName = remote;
            
            notifyCallback((remote != null) ? Callback.Type.IROBEXWORKER_FOUND_REMOTE : Callback.Type.IROBEXWORKER_LOST_REMOTE, remoteName);
        }
    }
}
