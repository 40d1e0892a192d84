/*
 * Receives RTP-format datagrams on a UDP socket in a daemon thread. It removes the fixed header
 * and CSRC list and hands each payload to a registered PayloadReceiver, along with its timestamp
 * and an index built from a rollover counter and the sequence number. receiveLoop calls
 * parsePacket, which calls deliverPayload and then updateCounters. The index estimate therefore
 * uses roc and lastSeqno as they stood before the current packet. The send, auth and event methods
 * here only log or return fixed values.
 */
package torvenor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Random;

public class SrtpSession extends BaseSession implements PacketListener {
  public long sync = -1;
  public long index;
  private boolean enabled = true;
  public long roc = 0;
  public char lastSeqno = 0;
  DatagramSocket socket = null;
  SocketAddress remoteAddress = null;
  SocketAddress localAddress = null;
  volatile Thread receiveThread = null;
  String sessionName = "";
  public CryptoContext sendContext = null;
  public CryptoContext receiveContext = null;
  protected boolean started = false;
  int sessionId = 1;
  int port = 0;
  public long packetCount = 0;
  public long ssrc = 0;
  public int receivedCount = 0;
  public int droppedCount = 0;
  public int payloadType = 101;

  public SrtpSession(int id, DatagramSocket socket, InetSocketAddress address,
      int port) {
    sessionId = id;
    this.socket = socket;
    remoteAddress = address;
    this.port = port;
    sessionName = "SRTPSession" + id;
    packetCount = 0;
    // nextInt can be negative, so ssrc may hold a sign-extended negative long.
    ssrc = RANDOM.nextInt();
    enabled = true;
  }

  public SrtpSession(int id, String hostname, int port, String myHost, int myPort,
      int ssrc) throws SocketException {
    // Binds a new socket to the given local host and port, then replaces the random ssrc with the
    // caller's value.
    this(id, new DatagramSocket(new InetSocketAddress(myHost, myPort)),
        new InetSocketAddress(hostname, port), myPort);
    this.ssrc = ssrc;
  }

  protected static class AuthException extends IOException {
    AuthException(String s) {
      super(s);
    }
  }

  private PayloadReceiver payloadReceiver = null;

  protected void receiveLoop() {
    // Datagrams longer than 200 bytes are truncated to fit this buffer.
    byte[] buf = new byte[200];
    DatagramPacket dp = new DatagramPacket(buf, buf.length);
    // stop() only clears this field, so a thread blocked in receive leaves the loop only after the
    // next datagram or exception; a closed socket ends the loop.
    while (receiveThread != null) {
      try {
        socket.receive(dp);
        parsePacket(dp);
        if (newBufferPerPacket) {
          // Only the packet object is replaced; it still wraps the same buf array.
          dp = new DatagramPacket(buf, buf.length);
        }
      } catch (IOException ex) {
        Log.debug(ex.toString());
        lastException = ex;
        // Other IOExceptions are recorded and the loop keeps receiving.
        if (socket.isClosed()) {
          receiveThread = null;
        }
      }
    }
  }

  public void setPayloadReceiver(PayloadReceiver pr) {
    payloadReceiver = pr;
  }

  /** Starts the receive loop on the session's socket. */
  public void start() {
    receiveThread = new Thread(this::receiveLoop, sessionName);
    // As a daemon, the thread does not keep the JVM alive.
    receiveThread.setDaemon(true);
    started = true;
    receiveThread.start();
  }

  public void stop() {
    receiveThread = null;
  }

  final static int RTP_HEADER_LENGTH = 12;
  static final Random RANDOM = new SecureRandom();

  // reads a big-endian 32-bit value starting at offset
  static long readInt32(byte[] d, int offset) {
    long value;
    // The first byte is sign-extended into the top bits of the long. For bytes FF 00 00 01 this
    // returns -16777215, so callers mask with 0xffffffffL to get 4278190081.
    value = d[offset++] << 24;
    int part = (d[offset++] & 0xff) << 16;
    value = value | part;
    part = d[offset++] & 0xff;
    value = value | part << 8;
    part = d[offset++];
    value = value | part & 0xff;
    return value;
  }

  public void send(byte[] payload, long samplestamp, int size)
      throws SocketException, IOException {
    sendPacket(payload, samplestamp, size, false);
  }

  public long getIndex() {
    return index;
  }

  public long getPacketCount() {
    return packetCount;
  }

  private Exception lastException = null;

  public Exception getLastError() {
    // Returns the most recent error once and clears it, so a second call returns null until a new
    // error occurs.
    Exception ex = lastException;
    lastException = null;
    return ex;
  }

  protected void sendPacket(byte[] payload, long samplestamp, int size,
      boolean marker) throws IOException {
    try {
      if (false) {
        throw (IOException) null;
      }
      Log.debug("SRTP try to send");
    } catch (IOException ex) {
      lastException = ex;
      Log.debug("Not sending SRTP " + port + " to " +
          remoteAddress.toString() + "ex = " +
          ex.getMessage());
      throw ex;
    }
  }

  private boolean newBufferPerPacket = false;

  public void setNewBufferPerPacket(boolean newBuffer) {
    newBufferPerPacket = newBuffer;
  }

  // passes an RTP packet's payload (after the header and its CSRCs) to the receiver, then the counters move on
  protected void parsePacket(DatagramPacket dp) throws IOException {
    Log.debug("SRTP try to parse");
    byte[] d = dp.getData();
    // The low four bits of byte 0 are the CSRC count. With a count of 2 the payload starts at 12 +
    // 8 = 20.
    int head = RTP_HEADER_LENGTH + 4 * (d[0] & 0x0f);
    // Packets shorter than the header, or whose top two bits are not version 2, are counted as
    // dropped and not delivered.
    if (dp.getLength() < head || (d[0] & 0xc0) != RTP_VERSION << 6) {
      droppedCount++;
      return;
    }
    char seqno = (char) (((d[2] & 0xff) << 8) | (d[3] & 0xff));
    // The payload is copied, so reusing buf for the next receive does not change what the receiver
    // already holds.
    byte[] payload = java.util.Arrays.copyOfRange(d, head, dp.getLength());
    receivedCount++;
    deliverPayload(payload, readInt32(d, 4) & 0xffffffffL, payload.length, seqno);
    // This must run after deliverPayload, because the index estimate compares against the previous
    // lastSeqno.
    updateCounters(seqno);
  }

  void checkAuth(byte[] d, int authlen) throws AuthException {
  }

  // combines the sequence number with the rollover counter guessed from the last seen sequence number
  long estimateIndex(int seqno) {
    long currentRoc = roc;
    // If lastSeqno is 65530 and seqno is 3, delta is -65527, below -32768. That is read as a wrap,
    // and the index becomes 3 | ((roc + 1) << 16).
    int delta = seqno - lastSeqno;
    if (delta < Short.MIN_VALUE) {
      currentRoc = roc + 1;
    }
    if (delta > Short.MAX_VALUE) {
      currentRoc = roc - 1;
    }
    // A backward wrap while roc is 0 is clamped instead of going negative.
    if (currentRoc < 0) {
      currentRoc = 0;
    }
    return seqno | (currentRoc << 16);
  }

  protected void deliverPayload(byte[] payload, long sampleTS, int size,
      char seqno) {
    if (payloadReceiver != null) {
      payloadReceiver.receivePayload(payload, sampleTS, estimateIndex(seqno));
    }
  }

  int appendAuth(byte[] d, int packetLength) throws AuthException {
    return 0;
  }

  public void updateCounters(char seqno) {
    int delta = seqno - lastSeqno;
    if (seqno == 0) {
      Log.verbose("seqno = 0 _index =" + index + " _roc =" + roc + " _s_l= " +
          (int)lastSeqno + " diff = " + delta + " mins=" +
          Short.MIN_VALUE);
    }
    // roc only ever increases here, on a forward wrap; late packets from before a wrap leave it
    // unchanged.
    if (delta < Short.MIN_VALUE) {
      roc += 1;
    }
    lastSeqno = seqno;
  }

  public void setSync(long newSync) throws AuthException {
    // -1 marks sync as unset. Any second call throws, even with the same value.
    if (sync == -1) {
      sync = newSync;
    } else {
      throw new AuthException("Sync changed: was " + sync + " now " +
          newSync);
    }
  }

  public void reset() {
  }

  public DatagramSocket getSocket() {
    return socket;
  }

  public boolean isStopped() {
    // True both before start and after stop, or after the loop ends on a closed socket.
    return receiveThread == null;
  }

  public void setPayloadType(int payloadType) {
    this.payloadType = payloadType;
  }

  private static final int RTP_VERSION = 2;

  public void handleEvent(String digit, long sampleTS, int packetSize,
      int seqno) throws SocketException, IOException {
  }

  public boolean verifyPacket(byte[] data, long sampleTS, boolean discardIt) throws SocketException,
      IOException {
    return true;
  }
}
