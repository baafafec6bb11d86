package app.irda.device;

import android.util.Log;

import app.serial.LineControlPort;
import java.io.IOException;

import jp.co.fenvatro.android.irda.device.ir.IrSerialDevice;

/**
 * BU92001KNドライバ
 */
public class Bu92001knDevice extends IrSerialDevice {
    /**
     * The port is only stored here; the chip is set up by open(), which calls reset().
     */
    public Bu92001knDevice(LineControlPort port) {
        super(port);
    }

    /**
     * Drops DTR and RTS first; a failure there is only logged, so super.close() still runs and the
     * port is released.
     */
    @Override
    public void close() throws IOException {
        try {
            port.setDtrRts(false, false);
        } catch (IOException e) {
            Log.w("Bu92001knDevice", e);
        }
        super.close();
    }

    @Override
    public void open() throws IOException, InterruptedException {
        super.open();
        // After opening, the chip and the line are always brought to 9600 bps, so speed matches
        // the real speed from the start.
        reset();
    }

    @Override
    public void reset() throws IOException, InterruptedException {
        // 9600bpsにリセットする

        // BU92001KNをSTOP状態にする
        port.setDtrRts(false, false);
        // Each 1 ms pause lets the chip settle between steps; the order stop, set UART speed, run
        // must be kept.
        Thread.sleep(1);

        port.setParameters(9600, 8, 0, 0);
        Thread.sleep(1);
        // BU92001KNを動作状態にする
        port.setDtrRts(true, true);
        speed = 9600;
    }

    @Override
    public void setspeed(int newspeed)
            throws IOException, InterruptedException {
        // Only a repeated request for 9600 is skipped; any other speed is sent again even when
        // speed already equals it.
        if (speed == newspeed && speed == 9600)
            return;

        // 接続速度を切り替える

        int comid;
        // Unsupported speeds throw before any control line changes, so the chip keeps its current
        // speed.
        switch (newspeed) {
            case 2400:
                comid = 0;
                break;
            case 9600:
                comid = 2;
                break;
            case 19200:
                comid = 3;
                break;
            case 57600:
                comid = 5;
                break;
            case 115200:
                comid = 6;
                break;
            default:
                throw new IOException(String.format(
                        "speed %d is not supported.", newspeed));
        }

        // BU92001KNをSTOP状態にする
        port.setDtrRts(false, true);
        // The command byte is written after the chip is stopped with DTR low and RTS high, and
        // before the UART speed changes.
        Thread.sleep(1);

        // コマンド送信
        outputStream.write(comid);
        // BU92001KN動作待ち
        Thread.sleep(1);

        // RS232C指定速度に変更
        port.setParameters(newspeed, 8, 0, 0);
        Thread.sleep(1);

        // BU92001KNを動作状態にする
        port.setDtrRts(true, true);
        // speed changes only after every step succeeded; an exception leaves the old value.
        speed = newspeed;
    }
}
