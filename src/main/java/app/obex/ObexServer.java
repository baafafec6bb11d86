/*
 * Runs the server side of one OBEX session as a state machine over a packet loop. It waits for
 * CONNECT, may trade challenge and response digests keyed by the password, then takes PUT
 * operations and gathers body headers into one byte array per transfer. The session ends on
 * DISCONNECT, thread interruption or an IOException. Each packet is answered in place in the
 * buffer shared with ObexProto, with packetLength set before sendPacket. Callbacks go to a
 * listener read under the object lock, so setListener and onAbort may run on other threads.
 */
package app.obex;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObexServer extends ObexProto
{
	public interface FileReceiveListener
	{
		void obexFileReceiving(long id, String filename, String mimetype, int total, int received);
		void obexFileReceiveCompleted(long id, String filename, String mimetype, byte[] data);
		void obexFileReceiveFailed(long id, String filename, String mimetype, Exception e);
	}

	/**
	 * Passed to obexFileReceiveFailed with Integer.MIN_VALUE as id and no name or type when a
	 * packet fails authentication outside any transfer.
	 */
	protected static class AuthFailedException extends IOException implements ObexAuthMarker
	{
		protected AuthFailedException()
		{
			super("OBEX Authentication failed.");
		}
	}

	/**
	 * PUT_COMPLETED lasts only from the final PUT packet until its completion callback, after
	 * which the loop resets to WAITING_PUT.
	 */
	private enum ServerState
	{
		WAITING_CONNECT,
		WAITING_AUTHENTICATE,
		WAITING_PUT,
		DATA_RECEIVING,
		DATA_RECEIVED,
		PUT_COMPLETED,
		CLOSED
	};

	protected FileReceiveListener listener = null;

	public ObexServer(InputStream i, OutputStream o, final String password)
	{
		super(i, o);
		setPassword(password);
	}

	/**
	 * Only drops the listener, so later packets get no callbacks; the loop itself keeps running.
	 */
	@Override
	public synchronized void onAbort()
	{
		listener = null;
	}

	@Override
	public void runProtocol()
	{
		try
		{
			prepareBuffers();

			ServerState state = ServerState.WAITING_CONNECT;
			byte[] sentNonce = null;
			// The value of the response header answering the peer's own challenge (a 2-byte length,
			// then the digest), sent with this server's challenge.
			byte[] peerResponse = null;
			boolean handled, authfailed;
			String filename = null;
			String mimetype = null;
			// Transfer id passed to every callback, taken from the clock at a transfer's first PUT
			// packet; 0 between transfers.
			long generation = 0;
			byte[] data = null;
			// -1 means no length header was seen; it is passed unchanged as the total in progress
			// callbacks.
			int length = -1;
			ByteArrayOutputStream data_os = null;
			int h_length, headersOffset;
			
			while (state != ServerState.CLOSED && (! Thread.interrupted()))
			{
				if (readPacket())
				{
					handled = false;
					authfailed = false;
					
					// CONNECT (0x80)
					if (buffer[0] == (byte) 0x80 && (state == ServerState.WAITING_CONNECT || state == ServerState.WAITING_AUTHENTICATE))
					{
						// Set when the client sent its own challenge; the reply is then
						// Unauthorized plus this server's challenge instead of OK.
						boolean peerChallenged = false;
						boolean authResponseReceived = false;
						// With a password set, a CONNECT answering our challenge must carry a valid
						// response header.
						authfailed = state == ServerState.WAITING_AUTHENTICATE && password != null;
						// CONNECT has opcode, 2-byte length, version, flags and 2-byte maximum
						// packet size before its headers, so headers start at offset 7.
						headersOffset = 7;
						for (int h = headersOffset; h < packetLength; h += h_length)
						{
							// headerLength gives the full size of the header at h and also
							// advances the loop; 0x4D and 0x4E values are read from h + 3, past
							// the id and 2-byte length.
							h_length = headerLength(h);
							// authentication challenge header (0x4D)
							if (state == ServerState.WAITING_CONNECT && buffer[h] == 0x4D)
							{
								peerChallenged = true;
								try
								{
									// The digest covers digestLength bytes starting two bytes past
									// the position findDigestHeader returns; a negative position
									// or an out-of-range index leaves peerResponse null, so no
									// response header is sent.
									final int nonceOffset = findDigestHeader(h + 3, h_length - 3);
									final byte[] digest = nonceOffset < 0 ? null : computeAuthDigest(buffer, h + 3 + nonceOffset + 2, digestLength);
									peerResponse = digest == null ? null : new byte[digest.length + 2];
									if (digest != null)
									{
										writeBigEndian(peerResponse, 0, digest.length, 2);
										System.arraycopy(digest, 0, peerResponse, 2, digest.length);
									}
								}
								catch (IndexOutOfBoundsException e)
								{
									peerResponse = null;
								}
							}
							// authentication response header (0x4E)
							if (state == ServerState.WAITING_AUTHENTICATE && buffer[h] == 0x4E)
							{
								authResponseReceived = true;
								peerChallenged = false;
								if (password == null)
								{
									authfailed = false;
								}
								else if (sentNonce != null)
								{
									// Expected digest from the nonce this server sent, compared
									// byte by byte with the digest two bytes past the found
									// position; a mismatch, no digest or an out-of-range index all
									// fail.
									final byte[] md5 = computeAuthDigest(sentNonce, 0, sentNonce.length);
									final int valueOffset = h + 3;
									try
									{
										final int digestOffset = findDigestHeader(valueOffset, h_length - 3);
										if (digestOffset >= 0)
										{
											int i;
											for (i = 0; i < md5.length && buffer[valueOffset + digestOffset + 2 + i] == md5[i]; i++) {}
											authfailed = (i != md5.length);
										}
										else
										{
											authfailed = true;
										}
									}
									catch (IndexOutOfBoundsException e)
									{
										authfailed = true;
									}
								}
								else
								{
									authfailed = true;
								}
								// Cleared whatever the outcome, so each nonce is checked once; a
								// later response with no stored nonce fails.
								sentNonce = null;
							}
						}
						peerChallenged = peerChallenged && (! authResponseReceived);
						if (! authfailed)
						{
							// The client's maximum packet size at offset 5 limits replies; the
							// buffer is enlarged to that size when it is smaller.
							maxResponseSize = readBigEndian(buffer, 5, 2);
							if (maxResponseSize > buffer.length)
								buffer = new byte[maxResponseSize];
							packetLength = 0; // 0 for response's header
							handled = true;
							state = ServerState.WAITING_PUT;
							// 0x41: unauthorized, 0x20: OK
							buffer[0] = (byte) (0x80 | (peerChallenged ? 0x41 : 0x20));
							buffer[3] = (byte) 0x10; // OBEX version
							buffer[4] = 0; // flags
							writeBigEndian(buffer, 5, maxPacketSize, 2);
							packetLength = 7;
							if (peerChallenged)
							{
								state = ServerState.WAITING_AUTHENTICATE;
								sentNonce = newNonce();
								// Challenge header: id, 2-byte total length, then the nonce with
								// its own 2-byte length; the total counts 3 header bytes plus
								// those 2, so a 16-byte nonce gives 21.
								buffer[packetLength++] = 0x4D;
								writeBigEndian(buffer, packetLength, sentNonce.length + 5, 2);
								packetLength += 2;
								writeBigEndian(buffer, packetLength, sentNonce.length, 2);
								packetLength += 2;
								System.arraycopy(sentNonce, 0, buffer, packetLength, sentNonce.length);
								packetLength += sentNonce.length;
								// The response header (0x4E) proves this server knows the password too.
								if (peerResponse != null)
									packetLength += appendByteArrayHeader(packetLength, (byte) 0x4E, peerResponse);
							}
							else
							{
								state = ServerState.WAITING_PUT;
							}
						}
					}
					// DISCONNECT (0x81)
					else if (buffer[0] == (byte) 0x81 && state != ServerState.WAITING_CONNECT && state != ServerState.CLOSED)
					{
						buffer[0] = (byte) 0xA0;
						packetLength = 3;
						handled = true;
						state = ServerState.CLOSED;
					}
					// PUT (0x02)
					else if ((buffer[0] & 0x7F) == 0x02 &&
						(state == ServerState.WAITING_PUT || state == ServerState.DATA_RECEIVING || state == ServerState.DATA_RECEIVED))
					{
						if (state == ServerState.WAITING_PUT)
						{
							state = ServerState.DATA_RECEIVING;
							generation = System.currentTimeMillis();
						}
						headersOffset = 3;
						for (int h = headersOffset; h < packetLength; h += h_length)
						{
							h_length = headerLength(h);
							// name header (0x01)
							if (filename == null && buffer[h] == 0x01)
								filename = (String) readHeaderValue(h, h_length);
							// type header (0x42), null-terminated ASCII
							if (mimetype == null && buffer[h] == 0x42)
								mimetype = new String((byte[]) readHeaderValue(h, h_length)).replace("\0", "");
							// length header (0xC3)
							if (length < 0 && buffer[h] == (byte) 0xC3)
								length = ((Integer) readHeaderValue(h, h_length)).intValue();
							// body (0x48) / end of body (0x49) headers
							if (state != ServerState.DATA_RECEIVED &&
								(buffer[h] == 0x48 || buffer[h] == 0x49))
							{
								// Body chunks append to data_os; end-of-body snapshots them into
								// data and moves to DATA_RECEIVED, after which further body
								// headers are ignored.
								if (data_os == null)
									data_os = new ByteArrayOutputStream();
								data_os.write(buffer, h + 3, h_length - 3);
								if (buffer[h] == 0x49)
								{
									state = ServerState.DATA_RECEIVED;
									data = data_os.toByteArray();
									data_os = null;
								}
							}
							// Fires once per header, not per packet, with bytes gathered so far:
							// body chunks of 1000 then 500 bytes ending in end-of-body report
							// 1000, then 1500.
							FileReceiveListener l = getListener();
							if (l != null)
							{
								l.obexFileReceiving(generation, filename, mimetype, length,
									state == ServerState.DATA_RECEIVED && data != null ? data.length :
									(data_os != null ? data_os.size() : 0));
							}
						}
						// The final bit on the PUT opcode completes the transfer; without an
						// end-of-body header, data is still null at the completion callback.
						if ((buffer[0] & 0x80) != 0)
							state = ServerState.PUT_COMPLETED;
						// 0x20: OK, 0x10: continue
						buffer[0] = (byte) (0x80 | (state == ServerState.PUT_COMPLETED ? 0x20 : 0x10));
						packetLength = 3;
						handled = true;
					}
					if (! handled)
					{
						// Unhandled packets get Unauthorized (0xC1) after a failed authentication
						// check, otherwise 0xD3, both with the final bit.
						if (authfailed)
							buffer[0] = (byte) 0xC1;
						else
							buffer[0] = (byte) 0xD3;
						packetLength = 3;
					}
					sendPacket();
					// Completion is reported after the reply is sent, then every transfer field
					// resets so the session can take another PUT.
					if (state == ServerState.PUT_COMPLETED)
					{
						FileReceiveListener l;
						if ((l = getListener()) != null)
							l.obexFileReceiveCompleted(generation, filename, mimetype, data);
						state = ServerState.WAITING_PUT;
						filename = null;
						mimetype = null;
						generation = 0;
						data = null;
						data_os = null;
						length = -1;
					}
					else if ((state == ServerState.DATA_RECEIVING || state == ServerState.DATA_RECEIVED) && (! handled))
					{
						FileReceiveListener l;
						if ((l = getListener()) != null)
							l.obexFileReceiveFailed(generation, filename, mimetype, new IOException("OBEX authentication failed."));
						state = ServerState.WAITING_PUT;
						filename = null;
						mimetype = null;
						generation = 0;
						data = null;
						data_os = null;
						length = -1;
					}
					else if (! handled && authfailed)
					{
						FileReceiveListener l;
						if ((l = getListener()) != null)
							l.obexFileReceiveFailed(Integer.MIN_VALUE, null, null, new AuthFailedException());
					}
				}
				Thread.yield();
			}
		}
		catch (IOException e)
		{
			// An IOException ends the session; it is only logged, with no listener callback.
			Log.w("OBEXServerProto", e);
		}
	}

	protected synchronized FileReceiveListener getListener()
	{
		return listener;
	}

	public synchronized void setListener(final FileReceiveListener listener)
	{
		this.listener = listener;
	}
}
