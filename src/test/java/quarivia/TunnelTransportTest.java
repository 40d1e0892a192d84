package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.ConnectProxy;
import server.SipServer;
import server.TunnelServer;

/** Transports 3, 4 and 5 of TlsConnection: records, key packet and XOR, CONNECT through the proxy. */
class TunnelTransportTest
{
	static final String KEYSTORE = "stubs/server/sipserver.p12";

	@TempDir
	File dir;
	PhoneEngine engine = new PhoneEngine();
	SipServer sip;
	TunnelServer tunnel;
	ConnectProxy proxy;

	@BeforeEach
	void setUp()
	{
		engine.logLevel = 1;
		engine.serverDomain = "127.0.0.1";
		engine.settings.username = "100";
		engine.trustedCertFile = SipServer.certFile(KEYSTORE);
		engine.api = engine.packetHandler = new CallManager(engine);
		engine.mainLogic = new SipStack(engine, engine.api);
	}

	@AfterEach
	void tearDown()
	{
		engine.api.API_Stop(0);
		PhoneEngine.tunnelMode = 0;
		PhoneEngine.keyOffset = 0;
		if (sip != null) sip.close();
		close(tunnel == null ? null : tunnel.server);
		close(proxy == null ? null : proxy.server);
	}

	static void close(java.net.ServerSocket s)
	{
		try { if (s != null) s.close(); } catch (Exception e) { }
	}

	void startTunnel(byte[] separator, int keyOffset) throws Exception
	{
		sip = new SipServer(0, KEYSTORE);
		tunnel = new TunnelServer(0, TunnelServer.tls(KEYSTORE), sip::answer, separator, keyOffset);
		tunnel.start();
		engine.tunnelPort = tunnel.server.getLocalPort();
	}

	void registerThrough(int transport) throws Exception
	{
		engine.transport = transport;
		engine.mainLogic.register();
		for (int i = 0; i < 100 && !engine.registered; i++) Thread.sleep(50);
		assertTrue(engine.registered);
		assertEquals(transport, engine.transport);
	}

	@Test
	void transport3RegistersThroughRecordsEndedBySeparator() throws Exception
	{
		startTunnel(new byte[] { engine.separatorByte, engine.separatorKey1, engine.separatorKey2, engine.separatorKey3, engine.separatorKey4 }, 7);
		engine.settings.serverport = engine.tunnelPort;
		registerThrough(3);
	}

	@Test
	void transport4RegistersThroughTheTunnelWithKeyPacketAndXor() throws Exception
	{
		PhoneEngine.keyOffset = 9;
		startTunnel(null, 9);
		PhoneEngine.tunnelMode = 1;
		registerThrough(4);
	}

	@Test
	void transport5RegistersThroughTheProxyWithDigest() throws Exception
	{
		startTunnel(null, 7);
		proxy = new ConnectProxy(0, TunnelServer.tls(KEYSTORE), "proxyuser", "proxysecret", true);
		proxy.start();
		engine.tunnelProxyHost = "127.0.0.1";
		engine.tunnelProxyPort = proxy.server.getLocalPort();
		engine.proxyUser = "proxyuser";
		engine.proxyPassword = "proxysecret";
		PhoneEngine.tunnelMode = 1;
		registerThrough(5);
		assertTrue(engine.proxyAuthHeader.startsWith("Proxy-Authorization: Digest username=\"proxyuser\""));
	}

	@Test
	void recordsAreCutAtBothEndsAcrossReadsAndRtpGoesToTheCallsPlayer()
	{
		List<String> got = new ArrayList<String>();
		CallManager session = new CallManager(engine)
		{
			public boolean handleReceived(String host, int port, byte[] data, int length, int localPort, int mode, Object a, Object b, TlsConnection tls, TcpServerClient tcp)
			{
				got.add(new String(data, 0, length, StandardCharsets.ISO_8859_1));
				return true;
			}
		};
		TlsConnection tls = new TlsConnection(session);
		CallSession call = new CallSession(engine);
		call.state = Endpoint.STATE_CONNECTED;
		call.player = new AudioPlayer(engine, call)
		{
			public boolean receive(byte[] data, int offset, int length, int payloadType, boolean marker, long timestamp)
			{
				got.add("RTP " + payloadType + " " + timestamp + " " + new String(data, offset, length, StandardCharsets.ISO_8859_1));
				return true;
			}
		};
		tls.setEndpoint(call);
		engine.transport = 3;
		String one = "SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\nContent-Length: 0\r\n\r\n";
		String two = "SIP/2.0 180 Ringing\r\nCSeq: 2 INVITE\r\nContent-Length: 0\r\n\r\n";
		String three = "SIP/2.0 100 Trying\r\nCSeq: 3 INVITE\r\nContent-Length: 0\r\n\r\n";
		byte[] sep = { engine.separatorByte, 5, (byte) (5 ^ engine.separatorKey1), (byte) (5 ^ engine.separatorKey2), (byte) (5 ^ engine.separatorKey3), (byte) (5 ^ engine.separatorKey4) };
		feed(tls, (one + "Da").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(0, got.size());
		feed(tls, ("6A" + two).getBytes(StandardCharsets.ISO_8859_1));
		feed(tls, sep);
		String rtp = "g\u0080\u0008\u0000\u0001\u0000\u0000\u0000\u002a\u0000\u0000\u0000\u0001abc";
		feed(tls, (rtp + "Da6A" + three.substring(0, 20)).getBytes(StandardCharsets.ISO_8859_1));
		feed(tls, (three.substring(20) + "Da6A").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(List.of(one, two, "RTP 8 42 abc", three), got);
	}

	static void feed(TlsConnection tls, byte[] data)
	{
		assertTrue(tls.parseReceived(data, data.length));
	}
}
