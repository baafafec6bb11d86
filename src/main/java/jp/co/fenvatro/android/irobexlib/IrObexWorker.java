package jp.co.fenvatro.android.irobexlib;

/**
 * Worker run on its own thread. It reports events through Callback.irObexCallback, whose extra
 * args depend on the event type. For IROBEXWORKER_SENDING_FILE, the return value is taken as the
 * next ObexFile to send, and null means none.
 */
public interface IrObexWorker extends Runnable {
    /**
     * ファイルオブジェクト
     */
    public static class ObexFile {
        /** ファイル名 */
        public final String name;
        /** ファイル種別 */
        public final String type;
        /** ファイル内容 */
        public byte[] body;

        /**
         * コンストラクタ
         * @param name ファイル名
         * @param type ファイル種別
         */
        public ObexFile(final String name, final String type) {
            // body stays null. This form is used where only the name and type are known.
            super();
            this.name = name;
            this.type = type;
        }

        /**
         * コンストラクタ
         * @param name ファイル名
         * @param type ファイル種別
         * @param body ファイル内容
         */
        public ObexFile(final String name, final String type, final byte[] body) {
            super();
            this.name = name;
            this.type = type;
            // The array is stored by reference, so later changes by the caller show through.
            this.body = body;
        }
    }

    /**
     * コールバック
     */
    public static interface Callback {
        /**
         * イベントタイプ
         */
        static enum Type {
            /** ワーカーが起動した (スレッド開始) */
            IROBEXWORKER_STARTED,
            /** ワーカーが終了した (スレッド終了) */
            IROBEXWORKER_FINISHED,
            /** ワーカーがキャンセルされた (スレッドをキャンセルした) */
            IROBEXWORKER_CANCELLED,
            /** ワーカーでエラーが起きた (スレッドを中断した) */
            IROBEXWORKER_ERROR,

            /** 通信相手 (レシーバーから見れば送信側デバイス, センダーから見れば受信側デバイス) が見つかった */
            IROBEXWORKER_FOUND_REMOTE,
            /** 通信相手が居なくなった */
            IROBEXWORKER_LOST_REMOTE,

            /** 受信ファイルが開始された */
            IROBEXWORKER_RECEIVING_FILE,
            /** 受信時の進捗表示 */
            IROBEXWORKER_RECEIVING_PROGRESS,
            /** 受信ファイルを受け取った */
            IROBEXWORKER_RECEIVING_RECEIVED,
            /** 受信エラーが発生した (途中切断を含む) */
            IROBEXWORKER_RECEIVING_ERROR,

            /** 送信ファイルの取得 */
            IROBEXWORKER_SENDING_FILE,
            /** 送信時の進捗表示 */
            IROBEXWORKER_SENDING_PROGRESS,
            /** 送信完了 */
            IROBEXWORKER_SENDING_SENT,
            /** 送信エラーが発生した (途中切断を含む) */
            IROBEXWORKER_SENDING_ERROR,
        }

        /**
         * コールバック
         * @param type イベントタイプ
         * @param src 通知する側のインスタンス
         * @param args コールバック固有引数
         * @return 状況に応じた結果
         */
        public Object irObexCallback(Type type, IrObexWorker src, Object ... args);
    }

    /**
     * ワーカーをキャンセルする．
     */
    public void cancel();

    /**
     * コールバックインスタンスを設定する.
     * @param callback 新しいコールバックインスタンス
     */
    public void setCallback(Callback callback);

    /**
     * レシーバーかどうかを取得する．
     * @return レシーバーの場合には<code>true</code>，センダーの場合には<code>false</code>
     */
    public boolean isReceiver();

    /**
     * 探索時タイムアウト値
     * @param timeout タイムアウト値 (ミリ秒，0以下：無制限)
     */
    public void setDiscoveryTimeout(long timeout);

    /**
     * レベル2認証のパスワードを設定する．
     * @param pass パスワード
     */
    public void setLevel2AuthPass(String pass);
}
