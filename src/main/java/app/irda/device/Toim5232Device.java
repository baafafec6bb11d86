package app.irda.device;

import android.util.Log;

import app.serial.LineControlPort;
import java.io.IOException;

import jp.co.fenvatro.android.irda.device.ir.IrSerialDevice;

/**
 * TOIM5232のドライバ
 */
public class Toim5232Device extends IrSerialDevice {
    public Toim5232Device(LineControlPort port) {
        super(port);
    }

    /**
     * Drops DTR and RTS before closing; a failure is only logged so that super.close() always
     * runs.
     */
    @Override
    public void close() throws IOException {
        try {
            port.setDtrRts(false, false);
        } catch (IOException e) {
            Log.w("Toim5232Device", e);
        }
        super.close();
    }

    @Override
    public void open() throws IOException, InterruptedException {
        super.open();
        // Opening always ends with the chip and UART at 9600 bps, matching speed.
        reset();
    }

    @Override
    public void reset() throws IOException, InterruptedException {
        // 9600bpsにリセットする

        // TOIM5232をSTOP状態にする
        port.setDtrRts(false, false);
        // The 1 ms pauses give the chip time to react; keep the stop, reconfigure, run order.
        Thread.sleep(1);
        // RS232C速度を9600に変更
        port.setParameters(9600, 8, 0, 0);
        Thread.sleep(1);

        // TOIM5232を動作状態にする
        port.setDtrRts(true, true);
        speed = 9600;
    }

    @Override
    public void setspeed(int newspeed)
            throws IOException, InterruptedException {
        // A repeated 9600 request is skipped; other speeds are always resent, even if speed
        // already matches.
        if (speed == newspeed && speed == 9600)
            return;

        // The command bytes here differ from the other driver for the same speeds; each chip needs
        // its own.
        int comid;
        // 接続速度を切り替える
        switch (newspeed) {
            // Any speed not listed throws before the control lines are touched.
            case 2400:
                comid = 26;
                break;
            case 9600:
                comid = 22;
                break;
            case 19200:
                comid = 19;
                break;
            case 57600:
                comid = 17;
                break;
            case 115200:
                comid = 0;
                break;
            default:
                throw new IOException(String.format(
                        "speed %d is not supported.", newspeed));
        }

        // TOIM5232をSTOP状態にする
        port.setDtrRts(false, true);
        // TOIM5232動作待ち
        Thread.sleep(1);

        // コマンド送信
        outputStream.write(comid);
        // TOIM動作待ち
        Thread.sleep(1);

        // RS232C指定速度に変更
        port.setParameters(newspeed, 8, 0, 0);
        // The UART speed is changed only after the chip has taken the command byte, then the chip
        // is restarted.
        Thread.sleep(1);

        // TOIM5232を動作状態にする
        port.setDtrRts(true, true);
        // speed is set only when the whole sequence succeeded.
        speed = newspeed;
    }
}
