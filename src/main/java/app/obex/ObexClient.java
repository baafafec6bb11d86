/*
 * Sends a queue of files to an OBEX server as a client. runProtocol runs on the thread that
 * ObexProto starts. It prepares the shared buffer and connects, authenticating both sides with MD5
 * digests when a password is set. It then asks the listener for each next file and PUTs it in
 * packets no larger than the smaller of the peer's and our maximum, and finally disconnects. The
 * listener is read through synchronized getListener so that onAbort can clear it from another
 * thread, which ends the file loop. An ObexException while sending one file moves on to the next
 * file; other I/O errors end the session.
 */
package app.obex;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

public class ObexClient extends ObexProto {
    /**
     * Callbacks run on the protocol thread. A null from obexFileSendNextFile ends the session, and
     * progress calls give the file id, its total byte count and the bytes acknowledged so far.
     */
    public interface ObexFileSendListener {
        FileInfo obexFileSendNextFile();

        void obexFileSending(long fid, int total, int sent);

        void obexFileSendCompleted(long fid);

        void obexFileSendFailed(long fid, Exception e);

        class FileInfo {
            public long id;
            public String name;
            public String type;
            public byte[] data;
        }
    }

    protected ObexFileSendListener listener = null;

    public ObexClient(InputStream in, OutputStream out, String password) {
        super(in, out);
        setPassword(password);
    }

    protected abstract static class ObexException extends IOException {
        protected ObexException(String message) {
            super(message);
        }
    }

    protected static class AuthFailedException extends ObexException
            implements ObexAuthMarker {
        protected AuthFailedException() {
            super("OBEX Authentication failed.");
        }
    }

    protected static class ResponseException extends ObexException {
        /**
         * code & 0xff turns the signed byte into 0..255, so a reply of 0xC1 prints as c1 rather
         * than a negative number.
         */
        protected ResponseException(String task, byte code) {
            super(String.format("Response of %s is not success: %02x",
                    task, code & 0xff));
        }

        protected ResponseException(String task, String value) {
            super(String.format("Response of %s: %s", task, value));
        }
    }

    /**
     * Not an ObexException, so a timeout while sending a file escapes runProtocol's per-file catch
     * and ends the whole session.
     */
    protected static class ResponseTimeoutException extends IOException {
        protected ResponseTimeoutException() {
            super("OBEX response timed out.");
        }
    }

    /**
     * Sends one file as a PUT sequence, reporting progress after each acknowledged packet; on any
     * IOException the listener gets obexFileSendFailed with this fid before the exception is
     * rethrown.
     */
    protected void sendFile(long fid, String name, String mime, byte[] data)
            throws IOException, InterruptedException {
        try {
            // OBEX PUTヘッダを送る
            int maxDataLength = (maxResponseSize < maxPacketSize)
                    ? maxResponseSize : maxPacketSize;
            // -1 means the first packet, which carries the Name, optional Type and Length headers,
            // is not built yet; starting below data.length also forces one packet for empty data,
            // sent as a final packet with an empty End of Body.
            int writed = -1;
            while (writed < data.length) {
                // Interruption, as set by abort, is only noticed here, between packets.
                if (Thread.interrupted())
                    throw new InterruptedException();

                // OPコード(初回は PUT(0x02)、最後は PUT_FINAL(0x82))
                buffer[0] = 0x02;
                // Bytes 1 and 2 receive the packet length in sendPacket, so headers start at
                // offset 3.
                packetLength = 3; // PKTLEN

                // ヘッダ(初回のみ)を追加
                if (writed < 0) {
                    // ファイル名・MIME Typeヘッダを追加
                    packetLength += appendStringHeader(packetLength, (byte) 0x01, name);
                    if (mime != null) {
                        packetLength += appendByteArrayHeader(packetLength, (byte) 0x42, mime.getBytes());
                    }
                    packetLength += appendIntHeader(packetLength, (byte) 0xC3, data.length);
                    writed = 0;
                    // The listener is fetched again for every callback because onAbort may clear
                    // it at any moment.
                    ObexFileSendListener listener = getListener();
                    if (listener != null)
                        listener.obexFileSending(fid, data.length, writed);
                }

                // Bodyヘッダを追加
                int maxLength = maxDataLength - packetLength - 3;
                // maxLength is what is left after the headers so far and the 3-byte Body prefix;
                // with a limit of 255, a 5-char name (15 bytes) and the Length header (5 bytes)
                // make 23, so 229 body bytes fit first and 249 after, and 500 bytes go out as 229,
                // 249 and a final 22.
                boolean isLast = (data.length - writed <= maxLength);
                int bodyLength = isLast ? (data.length - writed) : maxLength;
                // End of Body (0x49) is used only in the final packet, whose opcode also gets the
                // 0x80 final bit below.
                packetLength += appendByteRangeHeader(packetLength,
                        (byte) (isLast ? 0x49 : 0x48), data, writed, bodyLength);
                if (isLast)
                    buffer[0] |= 0x80;

                // パケット送信
                sendPacket();
                // パケット受信
                readResponse();
                // 0x80|0x20 is 0xA0 (Success) expected for the final packet; 0x80|0x10 is 0x90
                // (Continue) for the others.
                if (buffer[0] != (byte) (0x80 | (isLast ? 0x20 : 0x10)))
                    throw new ResponseException("put", buffer[0]);
                writed += bodyLength;
                ObexFileSendListener listener = getListener();
                if (listener != null)
                    listener.obexFileSending(fid, data.length, writed);
            }
            ObexFileSendListener listener = getListener();
            if (listener != null)
                listener.obexFileSendCompleted(fid);
        } catch (IOException e) {
            // If this exception is not an ObexException, runProtocol reports the failure again
            // with fid -1.
            ObexFileSendListener listener = getListener();
            if (listener != null)
                listener.obexFileSendFailed(fid, e);
            throw e;
        }
    }

    public synchronized void setListener(ObexFileSendListener listener) {
        this.listener = listener;
    }

    protected synchronized ObexFileSendListener getListener() {
        return listener;
    }

    /**
     * readPacket returns false only when no prefix byte arrived before the read timeout; other
     * read problems already throw.
     */
    protected void readResponse() throws IOException {
        if (!readPacket()) {
            throw new ResponseTimeoutException();
        }
    }

    @Override
    public synchronized void onAbort() {
        // With the listener gone, later getListener calls return null, so runProtocol finds no
        // next file and goes on to disconnect.
        listener = null;
    }

    @Override
    public void runProtocol() {
        // とりあえずプロトコル開始
        try {
            // Resets the peer limit and read timeout left over from an earlier session before
            // connecting.
            prepareBuffers();
            connect();
            for (;;) {
                ObexFileSendListener.FileInfo info = null;
                ObexFileSendListener listener = getListener();
                if (listener != null)
                    info = listener.obexFileSendNextFile();
                if (info == null)
                    break;
                // sendFile has already reported an ObexException for this file, so it is dropped
                // and the next file is tried; an interruption ends the loop but still disconnects.
                try {
                    sendFile(info.id, info.name, info.type, info.data);
                } catch (InterruptedException e) {
                    break;
                } catch (ObexException e) {
                }
            }
            disconnect();
        } catch (Exception e) {
            Log.w("OBEXClientProto", e);
            // Failures from connect, disconnect or a non-ObexException during a file are reported
            // with fid -1, not tied to one file.
            ObexFileSendListener listener = getListener();
            if (listener != null)
                listener.obexFileSendFailed(-1, e);
        }
    }

    /**
     * OBEXクライアント: CONNECT を行う.
     *
     * @throws IOException
     */
    protected void connect() throws IOException {
        // CONNECT layout: opcode, two length bytes filled in by sendPacket, version, flags, and
        // our maximum packet size in bytes 5 and 6, making 7 bytes before any header.
        packetLength = 0;
        buffer[0] = (byte) 0x80; // CONNECT(0x80)
        buffer[3] = 0x10; // OBEXバージョン(0x10)
        buffer[4] = 0x00; // フラグ
        writeBigEndian(buffer, 5, maxPacketSize, 2);
        packetLength += 7;

        // 認証ヘッダを追加
        // The peer must answer this nonce with a response header (0x4E) before files are sent.
        byte[] nonce = null;
        boolean peerAuthenticated = false;
        if (password != null) {
            // For a 16-byte MD5 nonce, the two length bytes written below are 0x00 and 0x10, which
            // read as a tag 0, length 16 entry, the form findDigestHeader looks for.
            nonce = newNonce();
            byte[] header = new byte[nonce.length + 2];
            writeBigEndian(header, 0, nonce.length, 2);
            System.arraycopy(nonce, 0, header, 2, nonce.length);
            packetLength += appendByteArrayHeader(packetLength, (byte) 0x4D, header);
        }

        // パケット送信
        sendPacket();
        // 応答受信
        readResponse();

        // 認証チャレンジを処理する
        if (password != null) {
            // パケットを読み込んで処理する.
            if (buffer[0] != (byte) 0xC1) // CONNECT RESPONSE の確認
                throw new ResponseException("connect", buffer[0]);
            // With a password, the first reply must be 0xC1 with the peer's own 0x4D challenge;
            // the digest of the peer's nonce and our password becomes a 0x4E response header in
            // the same tag 0, length 16 layout.
            byte[] challengeHeader = null;
            // The reply's headers start after its 7 fixed bytes, and headerLength steps from one
            // header to the next.
            for (int p = 7; p < packetLength; p += headerLength(p)) {
                if (buffer[p] == 0x4D) {
                    try {
                        int digestPos = findDigestHeader(p + 3, headerLength(p) - 3);
                        if (digestPos >= 0) {
                            byte[] digest = computeAuthDigest(buffer,
                                    p + 3 + digestPos + 2, digestLength);
                            // ヘッダを作ってあれこれ
                            if (digest != null) {
                                challengeHeader = new byte[digest.length + 2];
                                writeBigEndian(challengeHeader, 0, digest.length, 2);
                                System.arraycopy(digest, 0, challengeHeader, 2, digest.length);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        throw new ResponseException("connect", "Auth. Challenge");
                    }
                }
                // The peer may already answer our nonce in this first reply; the final reply is
                // checked as well.
                if (buffer[p] == 0x4E)
                    peerAuthenticated |= isAuthResponse(p, nonce);
            }
            if (challengeHeader == null)
                throw new ResponseException("connect", "no auth challenge.");

            // CONNECT パケットを作って送信
            packetLength = 0;
            // The second CONNECT carries only the response header, not a new challenge, so the
            // peer must still answer the first nonce.
            buffer[0] = (byte) 0x80; // CONNECT(0x80)
            buffer[3] = 0x10; // OBEXバージョン(0x10)
            buffer[4] = 0x00; // フラグ
            writeBigEndian(buffer, 5, maxPacketSize, 2);
            packetLength += 7;
            packetLength += appendByteArrayHeader(packetLength, (byte) 0x4E, challengeHeader);

            // パケット送信
            sendPacket();
            // 応答受信 ここで再び認証が失敗することがある.
            readResponse();
        }

        // CONNECT RESPONSE を読み込む
        if (buffer[0] != (byte) 0xA0) {
            // 0xC1 は認証失敗だろう
            if (buffer[0] == (byte) 0xC1)
                throw new AuthFailedException();
            throw new ResponseException("connect", buffer[0]);
        }
        // OBEXバージョンはみないが最大パケット長を見る
        if (packetLength < 7)
            throw new ResponseException("connect",
                    String.format("length is less than 7(%d)", packetLength));
        // The loop condition skips the scan when no password is set, so nonce is never null inside
        // isAuthResponse.
        for (int p = 7; password != null && p < packetLength; p += headerLength(p)) {
            if (buffer[p] == 0x4E)
                peerAuthenticated |= isAuthResponse(p, nonce);
        }
        if (password != null && !peerAuthenticated)
            throw new AuthFailedException();
        // 最大パケット長を見る.
        maxResponseSize = readBigEndian(buffer, 5, 2);
        // The peer maximum from bytes 5 and 6 limits later PUT packets; the buffer grows when it
        // is larger so that a full-size reply still fits in readPacket.
        if (maxResponseSize > buffer.length) // 大きすぎる場合は適当に調節する.
            buffer = new byte[maxResponseSize];
    }

    /**
     * True when the response header at offset holds the digest of nonce and our password.
     */
    protected boolean isAuthResponse(int offset, byte[] nonce) throws IOException {
        // Recomputes MD5 over our own nonce, a colon and the password, and compares it with the 16
        // bytes after the tag and length found in the header; a malformed header counts as a
        // mismatch.
        try {
            int digestPos = findDigestHeader(offset + 3, headerLength(offset) - 3);
            return digestPos >= 0 && MessageDigest.isEqual(computeAuthDigest(nonce, 0, nonce.length),
                    Arrays.copyOfRange(buffer, offset + 3 + digestPos + 2, offset + 3 + digestPos + 2 + digestLength));
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * OBEXクライアント: DISCONNECT を行う.
     *
     * @throws IOException
     */
    protected void disconnect() throws IOException {
        // DISCONNECT has no headers, so the packet is just the 3-byte prefix; the 5 s wait
        // replaces the 30 s session timeout only for this reply.
        buffer[0] = (byte) 0x81; // DISCONNECT(0x81)
        packetLength = 3;
        sendPacket();
        setReadTimeout(5000);
        readResponse();
        if (buffer[0] != (byte) 0xA0)
            throw new ResponseException("disconnect", buffer[0]);
    }

}
