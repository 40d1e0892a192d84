/*
 * Runs the SIP stack against a local SipServer over TLS: registration, re-registration after a
 * dropped link, splitting of messages that arrive in one read, a full call, the exit task and
 * SIPREC metadata. Each test gets a fresh server on an ephemeral port and a fresh engine whose
 * CallManager is both the API and the packet handler. stop ends the stack and closes the server
 * afterwards. The stack answers on its own threads, so most checks poll with waitFor.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import server.SipServer;

/** SIP over TLS against the stand-in server: registration, reconnect, calls, stop and exit, SIPREC. */
class SipTest
{
	/**
	 * Used as the server's TLS keystore and, through certFile, as the certificate the engine
	 * trusts.
	 */
	static final String KEYSTORE = "stubs/server/sipserver.p12";

	SipServer server;
	PhoneEngine engine;

	@BeforeEach
	void start() throws Exception
	{
		server = new SipServer(0, KEYSTORE);
		// A short ring time keeps connectedCall quick while leaving the RINGING state long enough
		// to be polled.
		server.ringMs = 300;
		server.start();
		engine = new PhoneEngine();
		engine.logLevel = 1;
		engine.serverDomain = "127.0.0.1";
		engine.settings.serverport = server.port;
		engine.settings.username = "100";
		engine.trustedCertFile = SipServer.certFile(KEYSTORE);
		engine.api = engine.packetHandler = new CallManager(engine);
		engine.mainLogic = new SipStack(engine, engine.api);
	}

	@AfterEach
	void stop()
	{
		engine.api.API_Stop(0);
		server.close();
	}

	/**
	 * Tries up to 100 times with 50 ms between tries, about 5 s in all, then asserts once more so
	 * a timeout fails.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Matching the method followed by a space counts only requests of that method, not responses
	 * that mention it.
	 */
	long count(String method)
	{
		return server.received.stream().filter(m -> m.startsWith(method + " ")).count();
	}

	void register() throws Exception
	{
		engine.mainLogic.register();
		waitFor(() -> engine.registered);
	}

	CallSession connectedCall() throws Exception
	{
		register();
		int line = engine.api.API_Call(-1, "testivr3");
		assertEquals(1, line);
		CallSession call = engine.api.lines[line];
		// the ringback plays from the 180 until the 200
		waitFor(() -> call.state == Endpoint.STATE_RINGING && engine.ringClip != null);
		waitFor(() -> call.state == Endpoint.STATE_CONNECTED && engine.ringClip == null);
		return call;
	}

	@Test
	void registersOverTlsAndAnswersTheProbe() throws Exception
	{
		register();
		assertEquals(2, engine.registrationState);
		assertTrue(server.received.get(0).startsWith("REGISTER sip:127.0.0.1 SIP/2.0\r\n"));
		assertTrue(server.received.get(0).contains("\r\nExpires: 3600\r\n"));
		server.probeAll();
		waitFor(() -> server.probeReplies == 1);
	}

	@Test
	void registersAgainWhenTheServerDropsTheLink() throws Exception
	{
		register();
		// With lastRegisterTime cleared, a dropped link is expected to produce a second REGISTER;
		// the test then waits until none is pending.
		engine.lastRegisterTime = 0;
		server.dropAll();
		waitFor(() -> count("REGISTER") == 2);
		waitFor(() -> engine.registered && engine.pendingRegistrations == 0);
	}

	@Test
	void messagesInOneReadAreCutByContentLength()
	{
		// The buffer opens with a stray CRLF, then a 200 for REGISTER, then a 180 whose body is a
		// whole 403 response sized by its Content-Length. If that body were parsed as its own
		// message the registration would be refused, so staying registered at state 2 shows it was
		// skipped.
		engine.api.regExpires = 3600;
		String ok = "SIP/2.0 200 OK\r\nCall-ID: r\r\nCSeq: 2 REGISTER\r\nContent-Length: 0\r\n\r\n";
		String refusal = "SIP/2.0 403 Forbidden\r\nCall-ID: r\r\nCSeq: 3 REGISTER\r\nContent-Length: 0\r\n\r\n";
		String ringing = "SIP/2.0 180 Ringing\r\nCall-ID: x\r\nCSeq: 1 INVITE\r\nContent-Length: " + refusal.length() + "\r\n\r\n" + refusal;
		byte[] data = PhoneEngine.toRawBytes("\r\n" + ok + ringing);
		assertTrue(engine.api.handleReceived("127.0.0.1", 5061, data, data.length, 0, 2, null, null, null, null));
		assertTrue(engine.registered);
		assertEquals(2, engine.registrationState);
	}

	@Test
	void callIsAnsweredAckedAndHungUpWithBye() throws Exception
	{
		CallSession call = connectedCall();
		String invite = server.received.stream().filter(m -> m.startsWith("INVITE ")).findFirst().get();
		assertTrue(invite.startsWith("INVITE sip:testivr3@127.0.0.1 SIP/2.0\r\n"));
		// The offer lists payload types 0 8 96 97 on the call's own RTP port; payloadType 0 is
		// expected to be chosen.
		assertTrue(invite.contains("\r\nm=audio " + call.rtpSocket.getLocalPort() + " RTP/AVP 0 8 96 97\r\n"));
		waitFor(() -> count("ACK") == 1);
		assertEquals("127.0.0.1", call.remoteRtpHost);
		assertTrue(call.remoteRtpPort > 0);
		assertEquals(0, call.payloadType);
		assertTrue(engine.isInCall());

		// Hanging up line -1 returns 1 here, the line of the only call.
		assertEquals(1, engine.api.API_Hangup(-1));
		waitFor(() -> count("BYE") == 1);
		assertEquals(Endpoint.STATE_ENDED, call.state);
		assertTrue(call.rtpSocket.isClosed());
		assertFalse(engine.isInCall());
	}

	@Test
	void exitTaskUnregistersClosesAndEndsThreads() throws Exception
	{
		engine.logWriter = new LogWriter(engine);
		engine.logWriter.start();
		register();
		// The TLS thread is captured before exit clears engine.api.tls, so its end can still be
		// joined.
		TlsConnection tls = engine.api.tls;
		// Waits up to 5 s for the exit task. Its last message to the server must be a REGISTER
		// with Expires 0.
		new AsyncTask(engine, AsyncTask.TYPE_API_EXIT, engine.mainLogic).join(5000);
		assertTrue(server.received.get(server.received.size() - 1).contains("\r\nExpires: 0\r\n"));
		assertFalse(engine.registered);
		assertNull(engine.api.tls);
		assertNull(engine.mainLogic.owner);
		tls.join(3000);
		engine.logWriter.join(3000);
		assertFalse(tls.isAlive());
		assertFalse(engine.logWriter.isAlive());
	}

	@Test
	void siprecMetadataOfACallRoundTrips() throws Exception
	{
		CallSession call = connectedCall();
		Siprec src = new Siprec(Siprec.RECORD_SRC, call);
		src.otherCall = call;
		src.displayName = "Ann Lee";
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// With the default zone at GMT+05:00, an associate-time written in local time would be
		// five hours off and fail the 10 s check. finally restores the zone for later tests.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+05:00"));
		String xml;
		try
		{
			xml = src.getXml();
		}
		finally
		{
			java.util.TimeZone.setDefault(zone);
		}
		// the associate-time is GMT whatever the machine's time zone
		long associated = java.time.LocalDateTime.parse(src.associateTime, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HHmmss")).toEpochSecond(java.time.ZoneOffset.UTC);
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - associated) < 10, src.associateTime);
		Siprec srs = new Siprec(Siprec.RECORD_SRS, call);
		// A limit of -1 keeps trailing empty fields, so the count is exactly 14.
		String[] f = srs.getNotification(xml, true).split(",", -1);
		assertEquals(14, f.length);
		assertEquals("SRS", f[0]);
		assertEquals(call.sipCallId, f[3]);
		assertEquals(call.sipSessionId, f[4]);
		assertEquals("sip:100@127.0.0.1", f[6]);
		assertEquals("Ann Lee", f[7]);
		assertEquals(call.peer.sipSessionId, f[8]);
		// The peer's session id is 32 characters long.
		assertEquals(32, f[8].length());
		assertEquals("sip:testivr3@127.0.0.1", f[10]);
		assertEquals("CONNECTED", f[12]);
		assertEquals("true", f[13]);
		assertEquals("SIPREC: SRS,sent: 0,recv: 0", srs.describe());
	}
}
