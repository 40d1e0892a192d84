/*
 * Each test builds an SrtpSession directly, feeds it plain RTP datagrams over loopback or calls
 * its index methods, and checks the sequence-number roll-over counter (roc). Received payloads
 * reach a lambda that puts them in a blocking queue, polled with a 2 s timeout. Sessions are built
 * from an existing socket or from host and port numbers.
 */
package torvenor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SrtpSessionTest
{
	@Test
	void receiveLoopDeliversPayloadsWithTheirIndexAcrossTheRollOver() throws Exception
	{
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket sender = new DatagramSocket())
		{
			SrtpSession session = new SrtpSession(1, socket, null, 0);
			session.setPayloadReceiver((payload, ts, index) -> got.add(new String(payload) + " " + ts + " " + index));
			session.start();
			int[] seqnos = { 65534, 65535, 0, 1 };
			for (int seq : seqnos)
			{
				// Version 2, sequence number in bytes 2 and 3, timestamp 0x90000007 in bytes 4 to
				// 7, SSRC 1, payload "hi".
				byte[] rtp = { (byte) 0x80, 0, (byte) (seq >> 8), (byte) seq, (byte) 0x90, 0, 0, 7, 0, 0, 0, 1, 'h', 'i' };
				sender.send(new DatagramPacket(rtp, rtp.length, socket.getLocalSocketAddress()));
				// After 65534 and 65535, sequence numbers 0 and 1 follow the wrap, so their
				// indexes are 65536 and 65537.
				assertEquals("hi " + 0x90000007L + " " + (seq < 2 ? 65536 + seq : seq), got.poll(2, TimeUnit.SECONDS));
			}
			assertEquals(1, session.roc);
			session.stop();
		}
	}

	@Test
	void hostAndPortSessionReceivesOnItsOwnSocketAndReportsTheReceiveError() throws Exception
	{
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
		SrtpSession session = new SrtpSession(3, "127.0.0.1", 5004, "127.0.0.1", 0, 1234);
		// The last constructor argument becomes the SSRC.
		assertEquals(1234, session.ssrc);
		session.setPayloadReceiver((payload, ts, index) -> got.add(new String(payload)));
		session.start();
		try (DatagramSocket sender = new DatagramSocket())
		{
			byte[] rtp = { (byte) 0x80, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0, 1, 'h', 'i' };
			sender.send(new DatagramPacket(rtp, rtp.length, session.getSocket().getLocalSocketAddress()));
			assertEquals("hi", got.poll(2, TimeUnit.SECONDS));
		}
		// Closing the socket under the receive loop makes its next receive fail; the loop is
		// expected to keep that SocketException, polled for up to about 2 s.
		session.getSocket().close();
		Exception error = null;
		for (int i = 0; i < 100 && error == null; i++)
		{
			Thread.sleep(20);
			error = session.getLastError();
		}
		assertInstanceOf(java.net.SocketException.class, error);
	}

	@Test
	void indexCounterAndSyncRules() throws Exception
	{
		SrtpSession session = new SrtpSession(2, (DatagramSocket) null, null, 0);
		// With 65530 as the last sequence number, 3 reads as a wrap ahead, giving 65539, while
		// 65529 stays at roll-over 0.
		session.updateCounters((char) 65530);
		// a wrap ahead takes the next roll-over; a late packet from before the wrap the one before, never below 0
		assertEquals(3 + 65536, session.estimateIndex(3));
		assertEquals(65529, session.estimateIndex(65529));
		session.updateCounters((char) 3);
		assertEquals(1, session.roc);
		assertEquals(65531, session.estimateIndex(65531));
		assertEquals(65536 + 10, session.estimateIndex(10));
		session.roc = 0;
		// With roc back at 0, 65531 cannot take roll-over -1, so it stays 65531.
		assertEquals(65531, session.estimateIndex(65531));
		session.setSync(5);
		// A second setSync with the same value is refused with AuthException.
		assertThrows(SrtpSession.AuthException.class, () -> session.setSync(5));
	}
}
