/*
 * Provides the framing shared by OBEX endpoints. One byte buffer holds both the packet being built
 * and the packet just received, and packetLength tracks its size. Helpers append headers, send
 * with the length patched into bytes 1 and 2, read one whole packet under a read timeout, and walk
 * or decode headers. Subclasses implement runProtocol, which run executes on the thread that start
 * creates. The thread field, guarded by this object's lock, lets start refuse a second run, lets
 * isRunning and joinThread observe the thread, and lets abort interrupt it after onAbort. MD5
 * digest helpers support OBEX authentication.
 */
package app.obex;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public abstract class ObexProto implements Runnable {
    /**
     * With a positive timeout, a multi-byte read keeps reading until it has the full length; with
     * zero or less, reads pass straight through.
     */
    static class TimeoutInputStream extends InputStream {
        final InputStream in;
        long timeout = 0;

        TimeoutInputStream(InputStream in) {
            this.in = in;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        @Override
        public int read() throws IOException {
            if (timeout <= 0)
                return in.read();
            byte[] b = new byte[1];
            // No byte within the limit, or the end of the stream, is reported as -1.
            return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (timeout <= 0)
                return in.read(b, off, len);
            // Reads until len bytes arrive, the limit passes or the stream ends, so the count
            // returned can be short and callers must check it; -1 when it ended before any byte.
            int rd = 0;
            long beg = System.currentTimeMillis();
            while (rd < len) {
                int r = in.read(b, off + rd, len - rd);
                if (r < 0)
                    return rd == 0 ? -1 : rd;
                rd += r;
                // The limit is compared only after an inner read returns, so it does not cut short
                // a single read that blocks.
                if (beg + timeout < System.currentTimeMillis())
                    break;
                // A read that returned no bytes yields the CPU before the next attempt.
                if (r == 0)
                    Thread.yield();
            }
            return rd;
        }
    }

    /**
     * MD5 digest size, set by the static block at the end; it stays -1 if MD5 is unavailable.
     */
    protected static int digestLength = -1;
    protected static final Random random = new SecureRandom();
    protected final TimeoutInputStream input;
    protected final OutputStream output;
    /**
     * Shared by outgoing and incoming packets: sending overwrites the last reply, so any field of
     * a reply must be read before the next packet is built.
     */
    protected byte[] buffer = null;
    /**
     * Size of the packet in buffer, including the 3-byte prefix; readPacket sets it to -1 until a
     * packet is complete.
     */
    protected int packetLength = 0;
    /**
     * Our maximum, advertised in CONNECT and used as the buffer size.
     */
    protected int maxPacketSize = 1024;
    /**
     * The peer's maximum; it is 255 until a CONNECT response supplies it.
     */
    protected int maxResponseSize = 255;
    protected String password;
    private Thread thread = null;

    /**
     * コンストラクター.
     *
     * @param in  入力ストリーム
     * @param out 出力ストリーム
     */
    public ObexProto(InputStream in, OutputStream out) {
        input = new TimeoutInputStream(in);
        output = out;
        buffer = new byte[maxPacketSize];
    }

    /**
     * Example: bytes 0x04 0x00 with length 2 give 1024; with length 1 it returns one unsigned
     * byte.
     */
    protected static int readBigEndian(byte[] buf, int offset, int length) {
        int rv = 0;
        for (int i = 0; i < length; i++) {
            rv |= (buf[offset + i] & 0xFF) << ((length - i - 1) * 8);
        }
        return rv;
    }

    /**
     * Writes the low length bytes of value, most significant first; higher bits are dropped, so
     * 0x12345 with length 2 writes 0x23 0x45.
     */
    protected static void writeBigEndian(byte[] buf, int offset, int value, int length) {
        for (int i = 0; i < length; i++) {
            buf[offset + i] = (byte) ((value >>> ((length - i - 1) * 8)) & 0xFF);
        }
    }

    public abstract void onAbort();

    protected byte[] newNonce() {
        byte[] rv = new byte[digestLength];
        random.nextBytes(rv);
        return rv;
    }

    /**
     * MD5 over the nonce range, a colon and the UTF-8 password; returns null when no password is
     * set.
     */
    protected byte[] computeAuthDigest(byte[] nonce, int nonceOffset, int nonceLength)
            throws IOException {
        if (password == null)
            return null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(nonce, nonceOffset, nonceLength);
            md.update(":".getBytes("UTF-8"));
            md.update(password.getBytes("UTF-8"));
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Walks tag, length, value entries in a header value and returns the position of the first
     * entry with tag 0 and digestLength bytes; callers add 2 to reach its value. An entry that
     * runs past length throws IndexOutOfBoundsException, and -1 means no such entry. Example: 0x00
     * 0x10 followed by 16 bytes returns 0.
     */
    protected int findDigestHeader(int offset, int length) throws IndexOutOfBoundsException {
        int position = 0;
        while (position < length) {
            int type = readBigEndian(buffer, offset + position, 1);
            int vlen = readBigEndian(buffer, offset + position + 1, 1);
            if (position + vlen + 2 > length)
                throw new IndexOutOfBoundsException();
            if (type == 0 && vlen == digestLength)
                return position;
            position += vlen + 2;
        }
        return -1;
    }

    /**
     * Total size of the header at offset, including its ID byte. The top two ID bits choose the
     * encoding; text and byte headers store that total, prefix included, in their next two bytes.
     */
    protected int headerLength(int offset) {
        switch (buffer[offset] & 0xC0) {
            case 0x00: // 文字列
            case 0x40: // バイト列
                return readBigEndian(buffer, offset + 1, 2);

            case 0x80: // Byte (1)
                // 1 byte
                return 2;

            case 0xC0: // Integer (4)
                // 4 byte
                return 5;
            default:
                throw new IllegalArgumentException(String.format(
                        "unknown header type: %02X", buffer[offset] & 0xFF));
        }
    }

    /**
     * Decodes the header at offset into a String, byte[] or Integer; a negative hsize means the
     * size is read from the header itself.
     */
    protected Object readHeaderValue(int offset, int hsize) {
        switch (buffer[offset] & 0xC0) {
            case 0x00: {
                // 文字列
                if (hsize < 0)
                    hsize = headerLength(offset);
                // UTF-16 big-endian text after the 3-byte prefix; the last char is the null
                // terminator and is dropped. An empty header (length 3) has neither.
                char[] text = new char[(hsize - 3) / 2];
                for (int i = 0; i < text.length; i++) {
                    text[i] = (char) ((buffer[offset + 3 + i * 2] & 0xFF) << 8
                            | (buffer[offset + 3 + i * 2 + 1] & 0xFF));
                }
                return new String(text, 0, Math.max(text.length - 1, 0));
            }
            case 0x40: {
                // バイト列
                if (hsize < 0)
                    hsize = headerLength(offset);
                byte[] rv = new byte[hsize - 3];
                System.arraycopy(buffer, offset + 3, rv, 0, hsize - 3);
                return rv;
            }
            case 0x80: // Byte (1)
                // 1 byte
                return readBigEndian(buffer, offset + 1, 1);
            case 0xC0: // Integer (4)
                // 4 byte
                return readBigEndian(buffer, offset + 1, 4);
        }
        throw new IllegalArgumentException(String.format(
                "unknown header type: %02X", buffer[offset] & 0xFF));
    }

    /**
     * Drops a peer limit learned in an earlier session, regrows the buffer if setMaxPacketSize
     * raised the size, and sets a 30 s read timeout.
     */
    protected void prepareBuffers() {
        maxResponseSize = 255;
        if (buffer == null || buffer.length < maxPacketSize)
            buffer = new byte[maxPacketSize];
        setReadTimeout(30000);
    }

    public boolean isRunning() {
        synchronized (this) {
            Thread th = thread;
            if (th == null || !th.isAlive())
                return false;
        }
        return true;
    }

    /**
     * A positive millis waits at most that long, a negative one waits until the thread ends, and
     * zero returns at once. The thread is read under the lock but joined outside it, because run
     * needs the lock to clear the field before it can finish.
     */
    public void joinThread(long millis) throws InterruptedException {
        // プロトコルのスレッドが停止するまで待機する.
        Thread th;
        synchronized (this) {
            th = thread;
        }
        if (th != null) {
            if (millis > 0) {
                th.join(millis);
            } else if (millis < 0) {
                th.join();
            }
        }
    }

    /**
     * Reads the 3-byte prefix, then exactly the rest of the packet. The length in bytes 1 and 2
     * counts the prefix, so a 20-byte packet needs 17 more bytes. False means nothing arrived
     * before the timeout; a short read or the end of the stream throws.
     */
    protected boolean readPacket() throws IOException {
        packetLength = -1;
        int size = input.read(buffer, 0, 3);
        if (size != 3) {
            if (size == 0)
                return false;
            throw new IOException("receiving packet header failed: " + size);
        }

        int length = readBigEndian(buffer, 1, 2);
        if (length > buffer.length)
            throw new IOException(String.format(
                    "packet length(%d) > buffer length(%d).",
                    length, buffer.length));
        size = input.read(buffer, 3, length - 3);
        if (size != length - 3)
            throw new IOException("receiving packet body failed: " + size);
        packetLength = length;
        return true;
    }

    protected abstract void runProtocol();

    /**
     * Patches packetLength into bytes 1 and 2 before writing, so packet builders only need to set
     * the opcode and packetLength.
     */
    protected void sendPacket() throws IOException {
        writeBigEndian(buffer, 1, packetLength, 2);
        output.write(buffer, 0, packetLength);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Each append helper writes one header at offset and returns its size, which the caller adds
     * to packetLength; a type of the wrong kind is only logged and is still written.
     */
    protected int appendIntHeader(int offset, byte type, int value) {
        if ((type & 0xF0) != 0xC0) {
            Log.w("OBEXProto", String.format(
                    "OBEX Header type %02X is not a integer.", type & 0xFF));
        }
        buffer[offset] = type;
        writeBigEndian(buffer, offset + 1, value, 4);
        return 5;
    }

    protected int appendStringHeader(int offset, byte type, String value) {
        if ((type & 0xF0) != 0x00) {
            Log.w("OBEXProto", String.format(
                    "OBEX Header type %02X is not string.", type & 0xFF));
        }
        buffer[offset] = type;
        char[] utf16 = value.toCharArray();
        // Length covers the 3-byte prefix, two bytes per UTF-16 unit and a two-byte null
        // terminator; for example, a.txt gives 3 + 10 + 2 = 15.
        writeBigEndian(buffer, offset + 1, utf16.length * 2 + 3 + 2, 2);
        for (int i = 0; i < utf16.length; i++) {
            writeBigEndian(buffer, offset + 3 + i * 2, utf16[i], 2);
        }
        writeBigEndian(buffer, offset + 3 + utf16.length * 2, 0, 2);
        return 3 + utf16.length * 2 + 2;
    }

    protected int appendByteArrayHeader(int offset, byte type, byte[] value) {
        return appendByteRangeHeader(offset, type, value, 0, value.length);
    }

    /**
     * Copies rangeLength bytes of value starting at rangeBase, which lets sendFile send a slice of
     * the file without copying it first.
     */
    protected int appendByteRangeHeader(int offset, byte type, byte[] value, int rangeBase, int rangeLength) {
        if ((type & 0xF0) != 0x40) {
            Log.w("OBEXProto", String.format(
                    "OBEX Header type %02X is not bytes.", type & 0xFF));
        }
        buffer[offset] = type;
        writeBigEndian(buffer, offset + 1, rangeLength + 3, 2);
        System.arraycopy(value, rangeBase, buffer, offset + 3, rangeLength);
        return 3 + rangeLength;
    }

    /**
     * Records the running thread, also when run is called directly, and clears it when runProtocol
     * returns or throws, so that start can be used again.
     */
    @Override
    public void run() {
        synchronized (this) {
            thread = Thread.currentThread();
        }
        try {
            runProtocol();
        } finally {
            synchronized (this) {
                thread = null;
            }
        }
    }

    /**
     * Zero or negative selects 1024; the new size takes effect at the next prepareBuffers and
     * CONNECT.
     */
    public void setMaxPacketSize(int s) {
        if (s <= 0)
            s = 1024;
        maxPacketSize = s;
    }

    protected void setReadTimeout(long millis) {
        // InputStream#read() に対して読み込み継続待ち時間を指定する.
        input.setTimeout(millis);
    }

    /** 別スレッドでプロトコルを実行 */
    public void start() {
        Thread th;
        // Checking and setting thread under one lock keeps two concurrent start calls from both
        // launching a thread.
        synchronized (this) {
            if (thread != null) {
                throw new IllegalStateException("already running: " + this);
            }
            thread = th = new Thread(this);
        }
        th.start();
    }

    /** プロトコルを中断する */
    public void abort(long timeout) {
        // onAbort runs first, even when no thread is running. A timeout of 0 returns without
        // waiting, and a negative one waits until the thread ends.
        onAbort();
        synchronized (this) {
            Thread th = thread;
            if (th == null)
                return;
            th.interrupt();
        }
        if (timeout != 0) {
            try {
                joinThread(timeout);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * ObexClient's AuthFailedException implements this, so callers can recognise an authentication
     * failure with instanceof.
     */
    public static interface ObexAuthMarker {
    }

    static {
        try {
            digestLength = MessageDigest.getInstance("MD5").getDigestLength();
        } catch (NoSuchAlgorithmException e) {
            Log.w("OBEXProto", e);
        }
    }

}
