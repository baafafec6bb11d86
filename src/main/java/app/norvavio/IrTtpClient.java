/*
 * An IrDA client that finds a peer by slotted XID discovery, negotiates link QoS, asks the peer's
 * LM-IAS for a TinyTP LSAP selector by class name, then connects to that LSAP and exchanges frames
 * until the transport ends. runLoop drives the order discover, negotiateXid, connectTtp, the send
 * loop, disconnectTtp, disconnectXid and finish. Each step sets status, sends one request and
 * calls waitForStatus, which drains received frames. The I- and U-frame handlers overridden here
 * are where status, link, ttpService, transport and xidAddress change as replies arrive, so a step
 * only succeeds once its matching reply has moved status to the state it waits for.
 */
package app.norvavio;

import android.util.Log;

import java.io.IOException;

import jp.co.fenvatro.android.irda.device.ir.IrSerialDevice;

public class IrTtpClient extends NorvaVioBase {
    /**
     * Written both by the connect steps before they send and by the frame handlers when replies
     * arrive; waitForStatus compares it with the expected state.
     */
    protected ConnectionStatus status;
    /**
     * Negative means discover keeps running rounds with no limit.
     */
    protected int maxDiscoveryRounds = -1;
    protected int roundInterval = 1000;
    protected int slotCount = 6;
    protected int slotTime = 75;
    /**
     * Base of the resend timeout in waitForStatus; replaced after negotiation with 80 percent of
     * the peer's maxTurnaroundTime.
     */
    protected int responseTimeout = 400;
    protected int linkDelay = 0;
    /**
     * Cleared at the start of each waitForStatus and set only when a ProtocolException ends the
     * wait; the connect steps pass it as the cause of their IOException.
     */
    protected Exception lastError = null;
    /**
     * -1 while no XID exchange is pending; during negotiation or disconnect it holds the link
     * address that acceptFrame and the 0x63 handler must match.
     */
    protected byte xidAddress = -1;
    /**
     * 112 is the resting value; connectTtp uses 1 while talking to the LM-IAS, and handleIFrame
     * derives the TTP local LSAP from it.
     */
    protected byte localAddress = 112;
    /**
     * Created when the IAS reply is parsed and becomes transport when the TTP connect confirm
     * arrives.
     */
    protected IrTransport ttpService = null;
    /**
     * Static, so every client instance draws link addresses from the same counter.
     */
    protected static byte nextSequence = 16;

    public IrTtpClient(IrSerialDevice device, long address, String deviceName, String serviceName) {
        super(device, address, deviceName, serviceName);
    }

    /**
     * Returns the current value, then advances it; once it reaches 0x7f it wraps to 16, so
     * returned values run from 16 through 126. Example: 126 is returned, the counter becomes 127
     * and is reset to 16.
     */
    protected static byte nextSequence() {
        byte seq = nextSequence;
        if (++nextSequence >= 0x7f) nextSequence = 16;
        return seq;
    }

    /**
     * Each of the four request steps waits up to 10 seconds and throws IOException with lastError
     * as the cause if its reply never arrives.
     */
    protected void connectTtp() throws InterruptedException, IOException {
        String ttpName;

        // Connect to Primary LSAP(LM-IAS) and find Secondary LSAP(TTP) by name.
        status = ConnectionStatus.STATUS_CONNECTING_0;
        // handleIFrame matches replies by destination, so this must be set before the request is
        // sent.
        localAddress = 0x01;
        // Request connection.
        Frame frame = createLmControlFrame(0x20, (byte)0x00, localAddress, (byte)0x01);
        frame.data[frame.length++] = (byte)0x00;
        sendFrame(frame);
        // waitForDataFrame true means the status change alone is not enough; the frame that sets
        // it must also count as a data response.
        if (!waitForStatus(10000, ConnectionStatus.STATUS_CONNECTED_0, true))
            throw new IOException("Could not connect to LM.", lastError);

        ttpName = getServiceName();
        // A null service name becomes empty, so the class name is sent with a length byte of 0.
        ttpName = ttpName != null ? ttpName : "";

        status = ConnectionStatus.STATUS_FINDING_TTP;
        // handleIFrame parses opcode 4 replies only while status is STATUS_FINDING_TTP.
        frame = createIasFrame(0x40, (byte)0x00, localAddress, (byte)0x04, false);
        byte[] classname = ttpName.getBytes("US-ASCII");
        byte[] attrname = "IrDA:TinyTP:LsapSel".getBytes("US-ASCII");
        // Each name is length-prefixed with one byte. Example: class name "X" writes 1 and then
        // the single byte 'X'.
        writeValue(frame.data, frame.length++, classname.length, 1);
        System.arraycopy(classname, 0, frame.data, frame.length, classname.length);
        frame.length += classname.length;
        writeValue(frame.data, frame.length++, attrname.length, 1);
        System.arraycopy(attrname, 0, frame.data, frame.length, attrname.length);
        frame.length += attrname.length;
        sendFrame(frame);
        // Both checks are needed because a ProtocolException from the reply checks leaves
        // ttpService unset.
        if (!waitForStatus(10000, ConnectionStatus.STATUS_FOUND_TTP, true) || ttpService == null)
            throw new IOException("Could not find TTP Service: " + ttpName, lastError);

        // Disconnect from Primary LSAP and reconnect to Secondary LSAP(TTP).
        status = ConnectionStatus.STATUS_DISCONNECTING_0;
        frame = createLmControlFrame(0x20, (byte)0x00, localAddress, (byte)0x02);
        frame.data[frame.length++] = (byte)0x01;
        sendFrame(frame);
        // A null expected status ends the wait at the first data response, whatever status it
        // leaves.
        if (!waitForStatus(10000, null, true))
            throw new IOException("Could not disconnect from LM.", lastError);
        // ttpService.localAddress was already derived from the IAS value 1, so restoring the
        // default here does not change it.
        localAddress = 112;
        status = ConnectionStatus.STATUS_DISCONNECTED_0;

        status = ConnectionStatus.STATUS_CONNECTING_TTP;
        frame = createLmControlFrame(0x20,
                ttpService.remoteAddress, ttpService.localAddress, (byte)0x01);
        frame.data[frame.length++] = (byte)0x00;
        // The window is masked to 7 bits so it fits the parameter byte.
        frame.data[frame.length++] = (byte)(ttpService.window & 0x7f);
        sendFrame(frame);
        // transport is only assigned when the TTP connect confirm arrives.
        if (!waitForStatus(10000, ConnectionStatus.STATUS_CONNECTED_TTP, true) || transport == null)
            throw new IOException("Could not connect to TTP.", lastError);
    }

    protected void disconnectTtp() throws InterruptedException, IOException {
        // Nothing to do when no TTP connection was confirmed.
        if (transport == null) return;

        status = ConnectionStatus.STATUS_DISCONNECTING_TTP;
        Frame frame = createLmControlFrame(
                0x20, transport.remoteAddress, transport.localAddress, (byte)0x02);
        frame.data[frame.length++] = (byte)0x01;
        sendFrame(frame);
        if (!waitForStatus(1000, null, true))
            throw new IOException("Could not disconnect from TTP.", lastError);

        // Reached only after the peer answers; on timeout the throw leaves transport as it is.
        closeTransport();
        status = ConnectionStatus.STATUS_DISCONNECTED_TTP;
    }

    /**
     * runLoop treats a null result as an empty send queue.
     */
    protected Frame pendingFrame() {
        return dequeue(true);
    }

    protected Frame createIasFrame(
            int maxlen, byte destination, byte source, byte opcode, boolean ack) {
        return makeFrame(maxlen, true, destination, source, opcode, ack);
    }

    /**
     * The opcode's high bit is always cleared before it is written.
     */
    protected Frame createLmControlFrame(int maxlen, byte destination, byte source, byte opcode) {
        Frame frame = startFrame(maxlen, true, true, destination, source);
        frame.data[frame.length++] = (byte)(opcode & 0x7f);
        return frame;
    }

    protected Frame createPollFrame() {
        return idleFrame(true);
    }

    protected Frame createXidDisconnectFrame() {
        // Two-byte U frame with control 0x43; the 0x43 case in handleUFrame handles the same
        // control arriving from the peer.
        return startUFrame(2, true, (byte)0x43);
    }

    protected Frame createXidNegotiateFrame(byte linkAddress) {
        Frame frame = startUFrame(64, true, (byte)0x83);
        writeAddresses(frame, deviceAddress, discovery.address);
        // The link address goes in the upper seven bits. Example: link address 16 is written as
        // 32.
        frame.data[frame.length++] = (byte)(linkAddress << 1);
        return frame;
    }

    /**
     * A slot inside 0 to slotCount-1 makes a plain slot frame; any other slot makes the final
     * frame that also carries hints and the device name.
     */
    protected Frame createXidDiscoveryFrame(int slot, int slotCount) {
        Frame frame = startUFrame(64, true, (byte)0x2f);
        frame.data[frame.length++] = (byte)0x01;                                              // version
        writeAddresses(frame, deviceAddress, -1L);
        // Maps 16, 8 and 6 to 3, 2 and 1 and any other count to 0, the inverse of the decoding in
        // handleUFrame.
        frame.data[frame.length++] = (byte)(
                slotCount == 16 ? 3 : slotCount == 8 ? 2 : slotCount == 6 ? 1 : 0);          // S
        frame.data[frame.length++] = (byte)(slot >= 0 && slot < slotCount ? slot : -1);       // Slot Nr.
        frame.data[frame.length++] = (byte)(0);                                               // Version
        if (slot < 0 || slot >= slotCount) {
            // Copies hint bytes up to and including the first one with its high bit clear, which
            // ends the hint list; the receiver skips hints by the same rule.
            for (int i = 0; i < hints.length; i++) {
                if ((frame.data[frame.length++] = hints[i]) >= 0) break;
            }
            writeName(frame, deviceName);
        }
        return frame;
    }

    public void setLinkDelay(int delay) {
        // The two extreme int values are ignored and leave the current delay.
        if (delay == Integer.MAX_VALUE || delay == Integer.MIN_VALUE) return;
        linkDelay = delay;
    }

    /**
     * Zero leaves maxDiscoveryRounds unchanged and a negative value makes discovery unlimited;
     * non-positive intervals and slot times and unsupported slot counts are ignored.
     */
    public void configure(
            int maxDiscoveryRounds, int roundInterval,
            int slotCount, int slotTime) {
        if (maxDiscoveryRounds != 0) this.maxDiscoveryRounds = maxDiscoveryRounds;
        if (roundInterval > 0) this.roundInterval = roundInterval;
        if (slotCount == 1 || slotCount == 6 || slotCount == 8 || slotCount == 16) this.slotCount = slotCount;
        if (slotTime > 0) this.slotTime = slotTime;
    }

    /**
     * Polls received frames until status reaches the expected state, a data response arrives with
     * a null expectation, a ProtocolException occurs or timeoutMillis passes, resending or polling
     * whenever no frame has been sent for the response timeout.
     */
    protected boolean waitForStatus(
            long timeoutMillis,
            ConnectionStatus expectedStatus, boolean waitForDataFrame)
            throws InterruptedException, IOException {
        long start = System.currentTimeMillis();
        long last = start, sent = last;
        // Example: with responseTimeout 400 and linkDelay 0 a resend happens after more than 400
        // ms without a send.
        int timeout = responseTimeout + linkDelay;
        // Becomes true after the first data response, after which timeouts send a poll instead of
        // repeating link.lastFrame.
        boolean isReRequest = false;
        lastError = null;
        do {
            if (last > sent + timeout) {
                // On timeout, poll again or resend the unacknowledged frame.
                if (isReRequest) sendFrame(createPollFrame());
                else if (link != null && link.lastFrame != null) sendFrame(link.lastFrame);

                sent = last;
            }

            for (Frame frame; null != (frame = pollFrame()); ) {
                try {
                    // An even result from handleFrame counts as a data response.
                    boolean isDataResponse = (handleFrame(frame) & 1) == 0;
                    // With a null expectedStatus, any such data frame ends the wait. Passing 0 as
                    // timeoutMillis still runs the loop once, which drains queued frames
                    // without waiting.
                    if (status == expectedStatus && (isDataResponse || !waitForDataFrame)) return true;
                    if (expectedStatus == null && isDataResponse) return true;
                    isReRequest |= isDataResponse;
                } catch (IOException ex) {
                    log('d', ex.toString());
                    Log.w("IrConnectionClient", ex);
                    // Only ProtocolException ends the wait; other IOExceptions are logged and the
                    // next frame is read.
                    if (ex instanceof ProtocolException) {
                        lastError = ex;
                        return false;
                    }
                }
                // Checked after every frame, so a long burst of frames can still be interrupted.
                if (Thread.interrupted()) throw new InterruptedException();
            }

            // The loop busy-waits with a yield rather than sleeping between polls.
            Thread.yield();
            last = System.currentTimeMillis();
        } while ((last - start) < timeoutMillis);
        return false;
    }

    protected void disconnectXid() throws InterruptedException, IOException {
        if (link == null) return;

        status = ConnectionStatus.STATUS_XID_DISCONNECTING;
        // Setting xidAddress lets acceptFrame admit the reply and the 0x63 handler recognise it as
        // the disconnect answer.
        xidAddress = link.address;
        sendFrame(createXidDisconnectFrame());
        // waitForDataFrame is false because the disconnect reply only needs to change status.
        if (!waitForStatus(1000, ConnectionStatus.STATUS_XID_DISCONNECTED, false))
            throw new IOException("Could not disconnect a link.", lastError);
    }

    /**
     * Each round sends one frame per slot, waits slotTime after each, then sends the final frame;
     * it returns true as soon as a discovery reply has been recorded, or false when
     * maxDiscoveryRounds rounds pass without one.
     */
    protected boolean discover() throws InterruptedException, IOException {
        long last, sent;
        status = ConnectionStatus.STATUS_XID_DISCOVERY;
        int round = 0;
        // The post-increment means maxDiscoveryRounds 3 runs exactly three rounds.
        while (maxDiscoveryRounds < 0 || round++ < maxDiscoveryRounds) {
            for (int i = 0; i < slotCount; i++) {
                sendFrame(createXidDiscoveryFrame(i, slotCount));
                sent = System.currentTimeMillis();

                do {
                    // A zero timeout makes waitForStatus drain waiting replies once without
                    // blocking.
                    waitForStatus(0, null, false);
                    // Sleeps in sixteenths of the slot time. Example: 75 ms gives 4 ms steps by
                    // integer division.
                    Thread.sleep(slotTime / 16);
                    last = System.currentTimeMillis();
                } while (last - sent < slotTime);
            }

            sendFrame(createXidDiscoveryFrame(-1, slotCount));

            waitForStatus(0, null, false);
            // discovery is checked only after the final frame, so a reply in an early slot still
            // waits out the whole round.
            if (discovery != null) {
                return true;
            }
            sent = System.currentTimeMillis();
            do {
                waitForStatus(0, null, false);
                // Example: the default 1000 ms interval is waited out in steps of 62 ms.
                Thread.sleep(roundInterval / 16);
                last = System.currentTimeMillis();
            } while (last - sent < roundInterval);
        }
        return false;
    }

    protected void negotiateXid() throws InterruptedException, IOException {
        status = ConnectionStatus.STATUS_XID_NEGOTIATING;
        // The new address is kept in xidAddress so acceptFrame admits the negotiation reply sent
        // to it.
        Frame frame = createXidNegotiateFrame(xidAddress = nextSequence());

        // Link Negotiation
        frame = localQos.writeTo(frame, localQos);
        sendFrame(frame);
        // link is created by the 0x63 handler when negotiation succeeds, so a status match without
        // it is still a failure.
        if (!waitForStatus(10000, ConnectionStatus.STATUS_XID_NEGOTIATED, false) || link == null)
            throw new IOException("Could not negotiate link.", lastError);

        // The first poll on the new link must get a data response before the link counts as
        // established.
        sendFrame(createPollFrame());
        if (!waitForStatus(10000, null, true)) throw new IOException("Could not establish link.", lastError);
    }

    @Override
    protected void resetLink() {
        super.resetLink();

        // Clears the client's connection state to its starting values; responseTimeout and the
        // shared sequence counter are left as they are.
        status = ConnectionStatus.STATUS_NONE;
        xidAddress = -1;
        localAddress = 112;
        ttpService = null;
    }

    @Override
    public void runLoop() throws IOException {
        try {
            if (!discover()) throw new StopException();
            negotiateXid();

            connectTtp();
            try {
                Frame frame;
                // Runs until transport is null or the thread is interrupted.
                while (transport != null && !Thread.interrupted()) {
                    frame = pendingFrame();
                    if (frame == null) {
                        Thread.yield();
                        frame = pendingFrame();
                        // When nothing is queued even after a yield, a poll is sent so the peer
                        // can answer.
                        if (frame == null) frame = createPollFrame();
                    }
                    sendFrame(frame);
                    // frame is never null at this point, so each wait requires a data response.
                    if (!waitForStatus(10000, null, frame != null))
                        throw new InterruptedException("data frame timed out.");
                }
            } catch (InterruptedException ex) {
                // Drains already queued frames up to the first data response before disconnecting;
                // errors here are logged and skipped.
                for (Frame frame; null != (frame = pollFrame()); ) {
                    try {
                        if ((handleFrame(frame) & 1) == 0) {
                            break;
                        }
                    } catch (IOException frameError) {
                        log('d', frameError.toString());
                        Log.w("IrConnectionClient", frameError);
                    }
                }
            }
            // Each step has its own try, so a failed TTP disconnect still lets the XID disconnect
            // and finish run.
            try { disconnectTtp(); } catch (Exception ex) { log('d', ex.toString()); Log.w("IrConnectionClient", ex); }
            try { disconnectXid(); } catch (Exception ex) { log('d', ex.toString()); Log.w("IrConnectionClient", ex); }
            finish();
        } catch (InterruptedException ex) {
            return;
        }
    }

    @Override
    protected int handleIFrame(Frame.FrameInfo frameInfo) throws IOException, InterruptedException {
        int returnValue = super.handleIFrame(frameInfo);
        if (returnValue < 0) return returnValue;
        if (returnValue != 0) return returnValue;

        // Starts as the current status so a frame that matches nothing leaves status unchanged.
        ConnectionStatus defaultFinalStatus = status;
        if (frameInfo.command) {
            // A command is examined only when it is addressed to one of the three local LSAPs this
            // client may be using.
            if (frameInfo.destination == localAddress
                    || ttpService != null && frameInfo.destination == ttpService.localAddress
                    || transport != null && frameInfo.destination == transport.localAddress) {
                Frame.FrameInfo.ParseResult result = frameInfo.parse(Frame.FrameInfo.ParseResult.FieldKind.C);
                trace(" lap_parse_frame: %s", result);
                if (result.valid && result.opcode == 1) {
                    if (status == ConnectionStatus.STATUS_CONNECTING_0 && ttpService == null && transport == null
                            && frameInfo.destination == localAddress && frameInfo.source == 0x00) {
                        defaultFinalStatus = ConnectionStatus.STATUS_CONNECTED_0;
                    } else if (status == ConnectionStatus.STATUS_CONNECTING_TTP && ttpService != null && transport == null
                            && frameInfo.destination == ttpService.localAddress
                            && frameInfo.source == ttpService.remoteAddress) {
                        // The low 7 bits of byte 6 become ackCount and the window is refilled to
                        // windowSize before the service becomes the transport.
                        ttpService.ackCount = frameInfo.frame.data[6] & 0x7f;
                        ttpService.window = ttpService.windowSize;
                        transport = ttpService;
                        defaultFinalStatus = ConnectionStatus.STATUS_CONNECTED_TTP;
                    } else {
                        // A connect confirm that fits neither state returns here without touching
                        // status.
                        return returnValue;
                    }
                }
            }
        }
        // For data on the transport, ackCount grows by the parsed size; payload starts at byte 5
        // and only a frame longer than 5 bytes is written to input and uses up one window.
        // Example: length 9 writes 4 bytes.
        if (!frameInfo.command && transport != null
                && frameInfo.destination == transport.localAddress && frameInfo.source == transport.remoteAddress) {
            Frame.FrameInfo.ParseResult result = frameInfo.parse(Frame.FrameInfo.ParseResult.FieldKind.D_TP);
            trace(" lap_parse_frame: %s", result);
            transport.ackCount += result.size;
            if (frameInfo.frame.length > 5) {
                transport.writeInput(frameInfo.frame.data, 5, frameInfo.frame.length - 5);
                transport.window--;
            }
        }
        if (!frameInfo.command && frameInfo.destination == localAddress) {
            Frame.FrameInfo.ParseResult result = frameInfo.parse(Frame.FrameInfo.ParseResult.FieldKind.D);
            trace(" lap_parse_frame: %s", result);
            if (result.opcode == 4 && status == ConnectionStatus.STATUS_FINDING_TTP) {
                // Each check throws ProtocolException, which makes waitForStatus return false with
                // lastError set.
                if (frameInfo.frame.data[5] != 0)
                    throw new ProtocolException("Return Code of LM_GetValueByClass is not Success: " + frameInfo.frame.data[5]);
                else if (readUnsigned(frameInfo.frame.data, 6, 2) != 1)
                    throw new ProtocolException("Length of Results of LM_GetValueByClass is not 1: " + readUnsigned(frameInfo.frame.data, 6, 2));
                else if (frameInfo.frame.data[10] != 1)
                    throw new ProtocolException("Type of Results of LM_GetValueByClass is not 1(Integer): " + frameInfo.frame.data[10]);
                else {
                    // The selector is a 4-byte value at offset 11 and only its low 7 bits are
                    // kept. Example: 0x00000003 gives remote LSAP 3.
                    long ttpAddress = readUnsigned(frameInfo.frame.data, 11, 4);
                    ttpService = new IrTransport();
                    // While localAddress is 1 during the lookup this gives local LSAP 2.
                    ttpService.localAddress = (byte)(localAddress + 1);
                    ttpService.remoteAddress = (byte)(ttpAddress & 0x7f);
                    defaultFinalStatus = ConnectionStatus.STATUS_FOUND_TTP;
                }
            }
        }
        status = defaultFinalStatus;
        return returnValue;
    }

    @Override
    protected boolean acceptFrame(Frame.FrameInfo frameInfo) {
        // Frames with addressed set are always rejected; otherwise only address 127, the pending
        // xidAddress or the current link's address get through.
        if (frameInfo.addressed) return false;
        if (frameInfo.address != 127 && frameInfo.address != xidAddress)
            return link != null && frameInfo.address == link.address;
        return true;
    }

    @Override
    protected int handleUFrame(Frame.FrameInfo frameInfo) throws IOException, InterruptedException {
        // Returns Integer.MAX_VALUE for a handled reply, -1 for a rejected or unknown frame, and
        // for FRMR a mismatch mask from 0 to 3.
        int returnValue = super.handleUFrame(frameInfo);
        if (returnValue != 0) return returnValue;
        switch (frameInfo.control) {
            case (byte)0xaf: {
                // A discovery reply is taken only during discovery, before any link exists, and on
                // broadcast address 127.
                if (status != ConnectionStatus.STATUS_XID_DISCOVERY || link != null || frameInfo.address != 127) {
                    return -1;
                }
                if (frameInfo.frame.data[2] != 0x01 || frameInfo.frame.data[13] != 0x00) return -1;
                // Source and destination are 4-byte values at offsets 3 and 7; replies meant for
                // another device are dropped.
                long sourceAddress = readValue(frameInfo.frame.data, 3, 4);
                long destinationAddress = readValue(frameInfo.frame.data, 7, 4);
                if (destinationAddress != deviceAddress) return -1;

                int slotCount;
                switch (frameInfo.frame.data[11] & 0x03) {
                    case 0x03: slotCount = 16; break;
                    case 0x02: slotCount = 8; break;
                    case 0x01: slotCount = 6; break;
                    default: slotCount = 1; break;
                }
                int slot = frameInfo.frame.data[12] & 0xff;
                String nickname = null;
                int cur;
                // Skip over hint bytes.
                for (cur = 14; cur < frameInfo.frame.length; ) {
                    // Stops after the first byte with its high bit clear. Example: hints 0x84 0x04
                    // starting at 14 leave cur at 16.
                    if ((frameInfo.frame.data[cur++] & 0x80) == 0) break;
                }

                // The byte after the hints selects the charset of the name.
                if (cur < frameInfo.frame.length) {
                    // 0x00 selects ASCII and 0xff UTF-16LE, with the name running to the end of
                    // the frame; any other value leaves nickname null.
                    switch (frameInfo.frame.data[cur++]) {
                        case (byte)0x00: nickname = new String(frameInfo.frame.data, cur, frameInfo.frame.length - cur, "US-ASCII"); break;
                        case (byte)0xff: nickname = new String(frameInfo.frame.data, cur, frameInfo.frame.length - cur, "UTF-16LE"); break;
                    }
                }
                // A second valid reply before discover checks this field replaces the first.
                discovery = new Discovery(sourceAddress, slotCount);
                discovery.slots = slot;
                if (nickname != null) discovery.name = nickname;

                return Integer.MAX_VALUE;
            }
            case 0x63: {
                ConnectionStatus defaultFinalStatus;
                if (status == ConnectionStatus.STATUS_XID_NEGOTIATING && discovery != null && link == null
                        && frameInfo.address == xidAddress) {
                    // Addresses sit at offsets 2 and 6 here, one byte earlier than in the
                    // discovery reply.
                    long sourceAddress = readValue(frameInfo.frame.data, 2, 4);
                    long destinationAddress = readValue(frameInfo.frame.data, 6, 4);
                    if (destinationAddress != deviceAddress || sourceAddress != discovery.address) return -1;

                    Qos theirQos = new Qos().parse(frameInfo.frame, 10);

                    // Negotiating against null gives the peer's own parameters, whose turnaround
                    // time sets responseTimeout below.
                    Qos.QosResult negotiatedTheirs = theirQos.negotiate(null);
                    log('v', "remote QOS = " + negotiatedTheirs);

                    // Calculate Protocol Parameters.
                    Qos.QosResult negotiatedMine = theirQos.negotiate(localQos);
                    log('v', "negotiated QOS = " + negotiatedMine);
                    // A negative baudRate or windowSize means no common setting was found.
                    if (negotiatedMine.baudRate < 0 || negotiatedMine.windowSize < 0) {
                        log('w', "could not negotiate link.");
                        return -1;
                    }

                    // Calculate time values.
                    device.setspeed(negotiatedMine.baudRate);
                    link = new Link(xidAddress, negotiatedMine);
                    // Clearing xidAddress is safe because acceptFrame now matches the address
                    // through link.
                    xidAddress = -1;
                    ttpService = null;
                    transport = null;
                    // For example, dataSize 2048 at baudRate 115200 gives 2048.
                    frameTime = negotiatedMine.dataSize * negotiatedMine.baudRate / 115200;
                    // Integer division. Example: 10000 microseconds gives 10 ms and anything under
                    // 1000 gives 0.
                    turnaroundMs = negotiatedMine.turnaroundMicros / 1000;
                    // Example: a maxTurnaroundTime of 500 gives a responseTimeout of 400.
                    responseTimeout = (int)(negotiatedTheirs.maxTurnaroundTime * 0.8);

                    defaultFinalStatus = ConnectionStatus.STATUS_XID_NEGOTIATED;
                } else {
                    // Otherwise the frame must be the disconnect reply: status
                    // STATUS_XID_DISCONNECTING, an existing link, the address set by disconnectXid
                    // and a frame of exactly 10 bytes.
                    if (status != ConnectionStatus.STATUS_XID_DISCONNECTING
                            || discovery == null || link == null
                            || frameInfo.address != xidAddress) {
                        return -1;
                    }
                    long sourceAddress = readValue(frameInfo.frame.data, 2, 4);
                    long destinationAddress = readValue(frameInfo.frame.data, 6, 4);
                    if (destinationAddress != deviceAddress || sourceAddress != discovery.address
                            || frameInfo.frame.length != 10) {
                        return -1;
                    }
                    xidAddress = -1;
                    defaultFinalStatus = ConnectionStatus.STATUS_XID_DISCONNECTED;
                }

                status = defaultFinalStatus;
                return Integer.MAX_VALUE;
            }
            case 0x43: {
                log('d', "Request disconnect, force disconnecting ttp_transport.");
                // A peer disconnect closes the transport at once, whatever state the client is in.
                closeTransport();

                status = ConnectionStatus.STATUS_DISCONNECTED_TTP;
                return -1;
            }
            case (byte)0x87: {
                // An FRMR frame must be exactly 5 bytes long.
                if (frameInfo.frame.length != 5) return -1;

                // Nr is taken from bits 7 to 5 and Ns from bits 3 to 1 of byte 3. Example: 0xA4
                // gives nr 5 and ns 2.
                int nr = (frameInfo.frame.data[3] >>> 5) & 0x07;
                int ns = (frameInfo.frame.data[3] >>> 1) & 0x07;
                trace(" lap_parse_frame: U: FRMR: nr=%d(%d), ns=%d(%d)",
                        nr,
                        link != null ? link.sendSeq & 0x07 : -1,
                        ns,
                        link != null ? link.receiveSeq & 0x07 : -1);

                // With no link there are no sequence numbers to compare, so the frame counts as
                // handled.
                if (link == null) return Integer.MAX_VALUE;

                int mismatch;
                // Bit 0 flags an Nr mismatch and bit 1 an Ns mismatch. The pending frame is
                // dropped only when the peer's Nr matches our send sequence.
                if (nr != (link.sendSeq & 0x07)) {
                    log('w', String.format("received Nr(%d) != my Ns(%d)", nr, link.sendSeq & 0x07));
                    mismatch = 1;
                } else {
                    link.lastFrame = null;
                    mismatch = 0;
                }
                if (ns != (link.receiveSeq & 0x07)) {
                    log('w', String.format("received Ns(%d) != my Nr(%d)", ns, link.receiveSeq & 0x07));
                    mismatch |= 2;
                }
                return mismatch;
            }
        }
        log('w', String.format("unsupported U cmd: %02x", frameInfo.control));
        return -1;
    }

    /**
     * waitForStatus ends at once for this subtype, while other IOExceptions are only logged.
     */
    protected static class ProtocolException extends IOException {
        ProtocolException(String message) {
            super(message);
        }
    }

    /**
     * Connect steps set the -ING states before sending, and the frame handlers set the matching
     * completed states when replies arrive.
     */
    protected enum ConnectionStatus {
        STATUS_NONE,
        STATUS_XID_DISCOVERY,
        STATUS_XID_NEGOTIATING,
        STATUS_XID_NEGOTIATED,
        STATUS_CONNECTING_0,
        STATUS_CONNECTED_0,
        STATUS_FINDING_TTP,
        STATUS_FOUND_TTP,
        STATUS_DISCONNECTING_0,
        STATUS_DISCONNECTED_0,
        STATUS_CONNECTING_TTP,
        STATUS_CONNECTED_TTP,
        STATUS_DISCONNECTING_TTP,
        STATUS_DISCONNECTED_TTP,
        STATUS_XID_DISCONNECTING,
        STATUS_XID_DISCONNECTED
    }
}
