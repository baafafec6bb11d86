/*
 * Runs the answering side of an infrared link on top of NorvaVioBase. runLoop polls frames and
 * hands them to the U-, S- and I-frame handlers; each handler first lets the base class check the
 * frame, then may send one reply. U-frames set the link up: an XID stores the peer in discovery
 * and answers with the params frame, an SNRM aimed at this device creates link and switches the
 * serial speed, and DISC resets it. I-frames then answer connect and disconnect commands and name
 * queries, and create an IrTransport whose input queue receives data frames. The discovery, link
 * and transport fields carry this state between frames.
 */
package app.norvavio;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import app.norvavio.NorvaVioBase.Frame.FrameInfo;
import app.norvavio.NorvaVioBase.Frame.FrameInfo.ParseResult;
import app.norvavio.NorvaVioBase.Qos.QosResult;
import jp.co.fenvatro.android.irda.device.ir.IrSerialDevice;

public class IrConnectionServer extends NorvaVioBase {
	public IrConnectionServer(IrSerialDevice dev, long address, String deviceName,
			String serviceName) {
		super(dev, address, deviceName, serviceName);
	}

	/* helper functions */
	protected Frame pendingFrame() {
		// nextResponse treats a null result as meaning nothing is queued.
		return dequeue(false);
	}

	protected Frame buildIasFrame(int maxlen, byte peer, byte local,
			byte opcode, boolean ack) {
		// Used for replies to queries sent to address 0; the ack flag is passed straight through
		// to makeFrame.
		return makeFrame(maxlen, false, peer, local, opcode, ack);
	}

	protected Frame buildIFrame(int maxlen, byte peer, byte local, byte opcode) {
		Frame res = startFrame(maxlen, false, true, peer, local);
		// The opcode is masked to 7 bits and its top bit is forced on, so a connect request's 0x01
		// is echoed as 0x81.
		res.data[res.length++] = (byte) (0x80 | (opcode & 0x7f));
		return res;
	}

	protected Frame buildIdleFrame() {
		return idleFrame(false);
	}

	/**
	 * Checks that a query frame holds a length-prefixed service name starting at offset 5,
	 * followed by a length-prefixed attribute name, so handleIFrame can read both without going
	 * past frame.length. Example: length 12 and data[5]=3 give attrOff 9; data[9]=2 then needs
	 * 9+1+2=12 <= 12, which passes.
	 */
	private static boolean isQueryInBounds(Frame frame) {
		if (frame.length < 6)
			return false;
		int attrOff = (frame.data[5] & 0xff) + 6;
		if (attrOff >= frame.length)
			return false;
		return attrOff + 1 + (frame.data[attrOff] & 0xff) <= frame.length;
	}

	protected Frame nextResponse() {
		// Sends queued data when there is some and an idle frame otherwise, so a polled frame
		// always gets an answer.
		Frame res = pendingFrame();
		if (res == null)
			res = buildIdleFrame();
		return res;
	}

	protected Frame buildNegotiateFrame() {
		// Writes this device's address, then the discovered peer's. It answers both SNRM and DISC,
		// so discovery must already be set.
		Frame res = startUFrame(64, false, (byte) 0x63);
		writeAddresses(res, deviceAddress, discovery.address);
		return res;
	}

	protected Frame buildParamsFrame() {
		// Reply to a discovery XID: a 0x01 byte, the two addresses, the slot-bit code, the slot
		// number, a zero byte, the hint bytes and the name.
		Frame res = startUFrame(64, false, (byte) 0xaf);
		res.data[res.length++] = 0x01;
		writeAddresses(res, deviceAddress, discovery.address);
		// Encodes the bit count back into the 2-bit code that handleUFrame parses: 16→3, 8→2, 6→1,
		// anything else→0.
		res.data[res.length++] = (byte) (discovery.bits == 16 ? 3 : discovery.bits == 8 ? 2
						: discovery.bits == 6 ? 1 : 0);
		res.data[res.length++] = (byte) discovery.slots;
		res.data[res.length++] = 0x00;
		// Hint bytes are copied until one has its top bit clear, so that byte ends the list; if
		// every hint has 0x80 set, all of them are copied.
		for (int i = 0; i < hints.length; i++) {
			if (((res.data[res.length++] = hints[i]) & 0x80) == 0)
				break;
		}
		writeName(res, deviceName);
		return res;
	}

	@Override
	public void runLoop() throws IOException {
		long start = System.currentTimeMillis(); // timeout for response after
													// connection
		try {
			while (!Thread.interrupted()) {
				// Once a discovery exists, ten seconds without a handled frame calls disconnect.
				// start is reset after each handled frame, so only idle time counts.
				if ((discovery != null)
						&& (System.currentTimeMillis() > start + 10 * 1000)) // timed
																				// out.
				{
					log('w', "connection-loop timed out.");
					disconnect();
				}
				Frame frm = pollFrame();
				if (frm == null) {
					// Yields instead of blocking, so the interrupt check runs again soon.
					Thread.yield();
				} else {
					try {
						handleFrame(frm);
						start = System.currentTimeMillis(); // activity resets
															// timeout.
					} catch (InterruptedException ex) {
						throw ex;
					} catch (Exception ex) {
						log('d', ex.toString());
						Log.w("IrConnectionServer", ex);
					}
				}
			}
		} catch (InterruptedException ex) {
		}
	}

	/* I-frame */
	@Override
	protected int handleIFrame(FrameInfo info) throws IOException,
			InterruptedException {
		// A negative base result stops here without a reply. A result of 0 takes the three
		// addressed branches below, and the bits 1 and 2 take the last two.
		int res = super.handleIFrame(info);
		if (res < 0)
			return res;
		Frame resp = null;
		// Commands to address 0, or to the current transport's local address, go through the
		// connect/disconnect switch.
		if ((res == 0)
				&& (info.command && (info.destination == 0 || (transport != null && info.destination == transport.localAddress)))) {
			ParseResult parse = info.parse(ParseResult.FieldKind.C);
			trace(" lap_parse_frame: %s", parse);
			if (parse.aBit) {
				log('w', "abit of I frame is set, should not respond.");
			} else
				switch (parse.opcode) {
				case 0x01:
					// connect request
					resp = buildIFrame(32, info.source, info.destination,
							parse.opcode);
					// A zero byte is always appended. For a connect aimed at the current
					// transport, the peer's address is recorded, ackCount is taken from the low 7
					// bits of data[6], the window is refilled, and its size is reported.
					resp.data[resp.length++] = 0x00;
					if (transport != null
							&& info.destination == transport.localAddress) {
						transport.remoteAddress = info.source;
						transport.ackCount = info.frame.data[6] & 0x7f;
						transport.window = transport.windowSize;
						resp.data[resp.length++] = (byte) (transport.window & 0x7f);
					}
					break;
				case 0x02:
					// disconnect request
					if (transport != null
							&& info.destination == transport.localAddress)
						closeTransport();
					resp = buildIdleFrame(); // just respond RR.
					break;
				default:
					log('w', String.format("unsupported I(C) opcode: %02x",
							parse.opcode));
				}
			// A reply goes out only when the frame has the poll bit; otherwise the built response
			// is dropped.
			if (!info.pollFinal)
				resp = null;
		} else if ((res == 0)
				&& (!info.command && info.destination == 0)) {
			// Non-command frames to address 0 are name queries. Each reply starts with the echoed
			// opcode.
			ParseResult parse = info.parse(ParseResult.FieldKind.D);
			trace(" lap_parse_frame: %s", parse);
			resp = buildIasFrame(32, info.source, (byte) 0, parse.opcode,
					false);
			// Only opcode 0x04 is parsed. Any other opcode is answered with 0xff, and a query
			// whose lengths overrun the frame is answered with 0x01.
			if (parse.opcode != 0x04) {
				resp.data[resp.length++] = (byte) 0xff;
			} else if (!isQueryInBounds(info.frame)) {
				// status: can't service
				resp.data[resp.length++] = 0x01;
			} else {
				int serviceLen = info.frame.data[5] & 0xff;
				int attrOff = serviceLen + 6;
				int attrLen = info.frame.data[attrOff] & 0xff;
				String serviceName = new String(info.frame.data, 6, serviceLen,
						"US-ASCII");
				String attrName = new String(info.frame.data, attrOff + 1,
						attrLen, "US-ASCII");
				if ("IrDA:TinyTP:LsapSel".equals(attrName)) {
					String thisServer = getServiceName();
					// When this server has a null or empty service name, any requested service is
					// accepted.
					if (thisServer != null && !thisServer.isEmpty()
							&& !thisServer.equals(serviceName)) {
						// not my service; status: can't service
						resp.data[resp.length++] = 0x01;
						log('w',
								String.format(
										"Service \"%s\" for IrDA:TinyTP:LsapSel is not my service(%s)",
										serviceName, thisServer));
					} else {
						// status: success
						resp.data[resp.length++] = 0x00;
						// Success layout: the value 1 in two bytes, a random two-byte value, a
						// 0x01 byte, then the new transport's local address in four bytes.
						writeValue(resp.data, resp.length, 1L, 2);
						resp.length += 2;
						writeValue(resp.data, resp.length,
								random.nextInt(), 2);
						resp.length += 2;
						// Any previous transport is closed and replaced. The new local address is
						// random within 0x10–0x1f (a low nibble of 0x5 gives 0x15), and later data
						// frames must target it.
						closeTransport();
						transport = new IrTransport();
						transport.localAddress = (byte) ((random.nextInt() & 0x0f) | 0x10);
						resp.data[resp.length++] = 0x01;
						writeValue(resp.data, resp.length,
								transport.localAddress, 4);
						resp.length += 4;
					}
				} else if ("Device".equals(serviceName) && "DeviceName".equals(attrName)) {
					// status: success
					resp.data[resp.length++] = 0x00;
					writeValue(resp.data, resp.length, 1L, 2);
					resp.length += 2;
					writeValue(resp.data, resp.length,
							random.nextInt(), 2);
					resp.length += 2;
					// The bytes 0x03 and 0 come before the one-byte length and the ASCII device
					// name.
					resp.data[resp.length++] = 0x03;
					resp.data[resp.length++] = 0;
					byte[] buf = null;
					try {
						buf = deviceName.getBytes("US-ASCII");
					} catch (UnsupportedEncodingException ex) {
						buf = deviceName.getBytes();// use default charset
					}
					resp.data[resp.length++] = (byte) buf.length;
					resp.writeBytes(buf);
				} else {
					// status: can't service
					resp.data[resp.length++] = 0x01;
				}
			}
			if (!info.pollFinal)
				resp = null;
		} else if ((res == 0) && !info.command
				&& (transport != null && info.destination == transport.localAddress && info.source == transport.remoteAddress)) {
			// Data frames from the connected peer: the parsed size is added to ackCount, any
			// payload after the first five bytes goes to the transport's input queue and uses one
			// window slot, and a poll is answered with queued data or an idle frame.
			ParseResult parse = info.parse(ParseResult.FieldKind.D_TP);
			trace(" lap_parse_frame: %s", parse);
			transport.ackCount += parse.size;
			if (info.frame.length > 5) {
				transport.writeInput(info.frame.data, 5, info.frame.length - 5);
				transport.window--;
			}
			if (info.pollFinal) {
				resp = nextResponse();
			}
		} else if ((res & 1) != 0) {
			// resend request (for dropped response packet)
			if (info.pollFinal)
				if ((link.lastFrame != null)
						&& (info.receiveSeq == ((link.sendSeq - 1) & 7)))
					resp = link.lastFrame;
				else
					resp = buildIdleFrame();
		} else if ((res & 2) != 0) {
			resp = buildIdleFrame();
		}

		if (resp != null) {
			sendFrame(resp);
		}

		return res;
	}

	@Override
	protected boolean acceptFrame(FrameInfo info) {
		// Accepts only addressed frames whose address is 0x7f (which the XID and SNRM cases also
		// require) or, once a link exists, the link's own address.
		if (!info.addressed)
			return false;
		if (info.address != 0x7f && (link == null || info.address != link.address))
			return false;
		return true;
	}

	/* S-frame */
	@Override
	protected int handleSFrame(FrameInfo info) throws IOException, InterruptedException {
		int res = super.handleSFrame(info);
		if (res < 0)
			return res;
		Frame resp = null;
		if (res == 0) {
			// accept response
			link.lastFrame = null;

			switch (info.control) {
			case 0x00:
				if (info.pollFinal)
					resp = nextResponse();
				break;
			default:
				log('w', String.format("unsupported S cmd: %02x", info.control));
				if (info.pollFinal)
					resp = buildIdleFrame();
			}
			res = 0;
		} else {
			// reject resend request (for dropped response packet)
			if (info.pollFinal)
				if ((link.lastFrame != null)
						&& (info.receiveSeq == ((link.sendSeq - 1) & 7)))
					resp = link.lastFrame;
				else
					resp = buildIdleFrame();
		}
		if (resp != null)
			sendFrame(resp);

		return res;
	}

	/* U-frame */
	@Override
	protected int handleUFrame(FrameInfo info) throws IOException, InterruptedException {
		int res = super.handleUFrame(info);
		if (res != 0)
			return res;
		switch (info.control) {
		case 0x2f: // XID
			if (link == null && info.address == 0x7f) {
				// Needs more than 13 bytes, data[2]==0x01 and data[13]==0x00. Only a destination
				// of all ones is answered.
				if ((info.frame.length > 13)
						&& (info.frame.data[2] == 0x01)
						&& (info.frame.data[13] == 0x00)) {
					long source = readValue(info.frame.data, 3, 4);
					long dest = readValue(info.frame.data, 7, 4);
					if (dest == 0xffffffffL) {
						int bits = info.frame.data[11] & 3;
						// Low two bits: 3→16, 2→8, 1→6, 0→1, matching buildParamsFrame's encoding.
						bits = bits == 3 ? 16 : bits == 2 ? 8
								: bits == 1 ? 6 : 1;
						int slots = info.frame.data[12] & 0xff;
						if (discovery != null) {
							// A repeat from the same source with the same bits and a higher slot
							// number only updates slots. Any other change restarts discovery; for
							// example, slots 3 after 5 creates a new Discovery and sends params
							// again.
							if ((source != discovery.address)
									|| (bits != discovery.bits)
									|| (slots <= discovery.slots))
								discovery = null;
							else
								discovery.slots = slots;
						}
						if (discovery == null) {
							discovery = new Discovery(source, bits);
							discovery.slots = slots;
							// Slot 0xff gets no params reply.
							if (slots != 0xff) {
								sendFrame(buildParamsFrame());
							}
						}
						// retrieve device name
						if ((discovery != null) && (discovery.name == null)) {
							// Hint bytes start at 14 and end at the first byte with its top bit
							// clear. The next byte picks UTF-16LE (0xff) or ASCII (0x00), and the
							// rest of the frame is the name; other codes leave name null, so a
							// later XID tries again.
							int p = 14;
							// skip service hint bytes
							while (p < info.frame.length
									&& ((info.frame.data[p++] & 0x80) != 0))
								;
							if (p < info.frame.length) {
								int charCode = info.frame.data[p] & 0xff;
								String charset = null;
								switch (charCode) {
								case 0xff:
									charset = "UTF-16LE";
									break;
								case 0x00:
									charset = "US-ASCII";
									break;
								default:
									break;
								}
								if (charset != null) {
									String name = new String(
											info.frame.data, p + 1, info.frame.length
													- (p + 1), charset);
									discovery.name = name;
								}
							}
						}
					}
				}
			}
			break;
		case (byte) 0x83: // SNRM
			if (link == null && info.address == 0x7f && discovery != null
					&& info.frame.length > 10) {
				long source = readValue(info.frame.data, 2, 4);
				if ((readValue(info.frame.data, 6, 4) == deviceAddress)
						&& (source == discovery.address)) {
					// The connection address is data[10] shifted right by one bit and kept to 7
					// bits.
					byte connectionAddress = (byte) ((info.frame.data[10] >>> 1) & 0x7f);
					Qos remoteQos = new Qos().parse(info.frame, 11);
					log('v', "remote QOS = " + remoteQos.negotiate(null));
					QosResult result = remoteQos.negotiate(localQos);
					log('v', "negotiated QOS = " + result);
					// A negative baud rate or window size from negotiate means no agreement, and
					// the SNRM is ignored.
					if ((result.baudRate >= 0) && (result.windowSize >= 0)) {
						link = new Link(connectionAddress, result);
						transport = null;
						Frame frm = buildNegotiateFrame();
						frm = localQos.writeTo(frm, remoteQos);
						// The reply is sent and one frame is polled and discarded before setspeed
						// switches the rate. frameTime scales dataSize by baudRate/115200, e.g.
						// 2048 at 9600 gives 170.
						sendFrame(frm);
						pollFrame();
						device.setspeed(result.baudRate);
						frameTime = result.dataSize * result.baudRate / 115200;
						// Integer division, so 500 µs gives 0 ms.
						turnaroundMs = result.turnaroundMicros / 1000;
					}
				}
			}
			break;
		case 0x43: // DISC
			if ((discovery != null) && (link != null)
					&& (info.address == link.address)) {
				// Replies, handles one more polled frame, then resets link state and the device.
				Frame frm = buildNegotiateFrame();
				sendFrame(frm);
				handleFrame(pollFrame());
				resetLink();
				device.reset();
			}
			break;
		default:
			log('w', String.format("unsupported U cmd: %02x", info.control));
			// Unsupported controls return -1 instead of 0.
			return -1;
		}
		return 0;
	}
}
