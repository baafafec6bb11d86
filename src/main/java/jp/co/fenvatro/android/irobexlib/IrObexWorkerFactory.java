package jp.co.fenvatro.android.irobexlib;

import jp.co.fenvatro.android.irda.device.ir.IrSerialDevice;

/**
 * IrObexワーカーを作成するファクトリ
 */
public class IrObexWorkerFactory {
    /**
     * コンストラクタ
     */
    private IrObexWorkerFactory() {
        // No instances; only the static factory methods are used.
        super();
    }

    /**
     * レシーバーワーカーを作成する．
     * @param conn 通信デバイス
     * @param tag タグ
     * @return レシーバーワーカー
     */
    public static IrObexWorker createReceiver(final IrSerialDevice conn, final String tag) {
        return new ReceiverWorker(conn, tag);
    }

    /**
     * センダーワーカーを作成する．
     * @param conn 通信デバイス
     * @param tag タグ
     * @return センダーワーカー
     */
    public static IrObexWorker createSender(final IrSerialDevice conn, final String tag) {
        return new SenderWorker(conn, tag);
    }

    /**
     * IrObexワーカーを作成する．
     * @param conn 通信デバイス
     * @param tag タグ
     * @param receive レシーバーならtrue．そうでなければfalse．
     * @return IrObexワーカー
     */
    public static IrObexWorker createWorker(final IrSerialDevice conn, final String tag, final boolean receive) {
        // Every call builds a new worker: a receiver when receive is true, otherwise a sender.
        return receive ? createReceiver(conn, tag) : createSender(conn, tag);
    }
}
