/*
 * Tests RtspServer in its three modes over loopback sockets, and TcpServerClient's framing of
 * signaling messages fed to it directly. The packet handler is replaced by one that queues each
 * delivered message as text, so the tests read deliveries from packets in order. connect starts a
 * server on port 0 and waits for it to publish its port; stop shuts the server after each test.
 * The framing tests call appendAndParse as the read loop would, then inspect parseBuffer and
 * parseLength.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The built-in TCP server and TcpServerClient's framing of signaling messages. */
class TcpServerTest
{
	PhoneEngine engine = new PhoneEngine();
	/**
	 * A blocking queue lets the test thread wait with a timeout for messages delivered on the
	 * server's thread.
	 */
	BlockingQueue<String> packets = new LinkedBlockingQueue<>();
	RtspServer server;

	TcpServerTest()
	{
		engine.logLevel = 1;
		engine.packetHandler = new CallManager(engine)
		{
			public boolean handleReceived(String host, int port, byte[] data, int length, int localPort, int mode, Object a, Object b, TlsConnection tls, TcpServerClient tcp)
			{
				packets.add(new String(data, 0, length));
				return true;
			}
		};
	}

	@AfterEach
	void stop()
	{
		if (server != null) server.stopServer();
	}

	Socket connect(int type) throws Exception
	{
		server = new RtspServer(engine, 0, type);
		server.start();
		// port stays 0 until the server thread has bound; this waits up to 500 × 10 ms = 5 s for
		// it.
		for (int i = 0; i < 500 && server.port == 0; i++) Thread.sleep(10);
		Socket s = new Socket("127.0.0.1", server.port);
		// A read timeout turns a missing answer into an exception instead of a hang.
		s.setSoTimeout(5000);
		return s;
	}

	/**
	 * Reads until the accumulated text contains expect or the stream ends, and returns everything
	 * read, which may run past the expected part.
	 */
	static String send(Socket s, String text, String expect) throws Exception
	{
		s.getOutputStream().write(text.getBytes());
		InputStream in = s.getInputStream();
		StringBuilder got = new StringBuilder();
		byte[] buf = new byte[4096];
		while (!got.toString().contains(expect))
		{
			int n = in.read(buf);
			if (n < 0) break;
			got.append(new String(buf, 0, n));
		}
		return got.toString();
	}

	@Test
	void testModeAnswersHttpGetAndEchoesText() throws Exception
	{
		try (Socket s = connect(TcpServerClient.MODE_TEST))
		{
			String body = "The quarivia built-in server is working correctly.";
			String answer = send(s, "GET / HTTP/1.1\r\nHost: x\r\n\r\n", body);
			assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"), answer);
			assertTrue(answer.contains("Content-Length: " + body.length() + "\r\n\r\n" + body), answer);
			// A text that is not an HTTP request comes back prefixed with "Echo: ".
			assertEquals("Echo: hello", send(s, "hello", "hello"));
		}
	}

	@Test
	void signalingModeDeliversTwoMessagesOfOneWrite() throws Exception
	{
		String m1 = "MESSAGE sip:a@x SIP/2.0\r\nCall-ID: 1\r\nContent-Length: 5\r\n\r\nhello";
		String m2 = "OPTIONS sip:a@x SIP/2.0\r\nCall-ID: 2\r\nContent-Length: 0\r\n\r\n";
		try (Socket s = connect(TcpServerClient.MODE_SIGNALING))
		{
			s.getOutputStream().write((m1 + m2).getBytes());
			// One write carries both messages; Content-Length 5 ends m1 after "hello", so they are
			// delivered separately.
			assertEquals(m1, packets.poll(5, TimeUnit.SECONDS));
			assertEquals(m2, packets.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void rtspAnswersOptionsAndDescribeWithTheRecorderSdp(@TempDir File dir) throws Exception
	{
		engine.workDir = dir.getPath() + File.separator;
		try (Socket s = connect(TcpServerClient.MODE_RTSP_VIDEO))
		{
			String url = "rtsp://127.0.0.1:" + server.port + "/video";
			String answer = send(s, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n", "\r\n\r\n");
			// No recorder SDP file exists yet in workDir, so DESCRIBE is refused with 404.
			assertTrue(answer.startsWith("RTSP/1.0 404 Not Found\r\nCSeq: 1\r\n"), answer);
			String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=video\r\nc=IN IP4 127.0.0.1\r\nm=video 5004 RTP/AVP 96\r\n";
			Files.writeString(new File(dir, "mvideo_rec.sdp").toPath(), sdp);
			answer = send(s, "OPTIONS " + url + " RTSP/1.0\r\nCSeq: 2\r\n\r\n", "\r\n\r\n");
			assertTrue(answer.startsWith("RTSP/1.0 200 OK\r\nCSeq: 2\r\n"), answer);
			assertTrue(answer.contains("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n"), answer);
			// Reads until the last SDP line has arrived, so the whole body is in the answer.
			answer = send(s, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 3\r\nAccept: application/sdp\r\n\r\n", "RTP/AVP 96\r\n");
			assertTrue(answer.startsWith("RTSP/1.0 200 OK\r\nCSeq: 3\r\n"), answer);
			assertTrue(answer.endsWith("Content-Length: " + sdp.length() + "\r\n\r\n" + sdp), answer);
			answer = send(s, "SETUP " + url + " RTSP/1.0\r\nCSeq: 4\r\nTransport: RTP/AVP;unicast;client_port=6000-6001\r\n\r\n", "\r\n\r\n");
			// The Transport header is echoed back, followed by a Session header.
			assertTrue(answer.contains("CSeq: 4\r\nServer: quarivia\r\nTransport: RTP/AVP;unicast;client_port=6000-6001\r\nSession: "), answer);
		}
	}

	/** A client of a server that is not started: appendAndParse is called as the read loop does. */
	TcpServerClient parser()
	{
		// The server is built with port 5060 but never started.
		return new TcpServerClient(new RtspServer(engine, 5060, TcpServerClient.MODE_SIGNALING), null);
	}

	static boolean append(TcpServerClient c, String text)
	{
		// The length passed is the character count, which equals the byte count because every
		// string here is ASCII.
		return c.appendAndParse(text.getBytes(), text.length());
	}

	@Test
	void framingWaitsForTheBodyAcrossReads()
	{
		TcpServerClient c = parser();
		String head = "INFO sip:a@x SIP/2.0\r\nContent-Length: 10\r\n\r\n";
		// The head plus 5 of the 10 body bytes is incomplete, so nothing is delivered.
		append(c, head + "01234");
		assertTrue(packets.isEmpty());
		// The other 5 body bytes complete the message. The trailing "INFO" stays in parseBuffer as
		// the start of the next one.
		append(c, "56789INFO");
		assertEquals(head + "0123456789", packets.poll());
		assertEquals("INFO", new String(c.parseBuffer, 0, c.parseLength));
		// the short form "l:" at a line start, any number of spaces
		append(c, " sip:b@x SIP/2.0\r\nl:  2\r\n\r\nok");
		assertEquals("INFO sip:b@x SIP/2.0\r\nl:  2\r\n\r\nok", packets.poll());
		assertEquals(0, c.parseLength);
		// a body of 3000 bytes: more than 1500 bytes wait for the rest
		String big = "MESSAGE sip:a@x SIP/2.0\r\nContent-Length: 3000\r\n\r\n" + "y".repeat(3000);
		// 2000 bytes, more than 1500, are kept because Content-Length says more is due; the
		// remaining 1000+ bytes complete the message.
		append(c, big.substring(0, 2000));
		append(c, big.substring(2000));
		assertEquals(big, packets.poll());
	}

	@Test
	void framingWithoutOrWithBadContentLength()
	{
		TcpServerClient c = parser();
		// no length: kept, nothing delivered, until more than 1500 bytes wait
		String notify = "NOTIFY sip:a@x SIP/2.0\r\nCall-ID: 1\r\n\r\n";
		append(c, notify);
		assertTrue(packets.isEmpty());
		assertEquals(notify.length(), c.parseLength);
		// With no Content-Length, 1500 more bytes push the pending data past 1500. It is discarded
		// without delivery and parseLength returns to 0.
		append(c, "x".repeat(1500));
		assertTrue(packets.isEmpty());
		assertEquals(0, c.parseLength);
		// a length of 10000 or more drops the buffer
		append(c, "NOTIFY sip:a@x SIP/2.0\r\nContent-Length: 10000\r\n\r\nabc");
		assertTrue(packets.isEmpty());
		assertEquals(0, c.parseLength);
		// a short first read is kept and joined with the next
		assertTrue(append(c, "BYE sip:a@x"));
		append(c, " SIP/2.0\r\nContent-Length: 0\r\n\r\n");
		assertEquals("BYE sip:a@x SIP/2.0\r\nContent-Length: 0\r\n\r\n", packets.poll());
	}
}
