/*
 * Runs NatCheckThread synchronously, once against a local NatServer and once against a port with
 * nothing listening, then reads the results it leaves in the engine. runCheck points both STUN
 * hosts at one loopback port and sets the detect mode; restore resets those static fields after
 * each test.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import server.NatServer;

class NatCheckTest
{
	PhoneEngine engine = new PhoneEngine();

	@AfterEach
	void restore()
	{
		PhoneEngine.stunHost1 = "";
		PhoneEngine.stunHost2 = "";
		PhoneEngine.natDetectMode = 1;
	}

	void runCheck(int port)
	{
		engine.logToFile = 0;
		PhoneEngine.stunHost1 = "127.0.0.1:" + port;
		PhoneEngine.stunHost2 = "127.0.0.1:" + port;
		PhoneEngine.natDetectMode = 4;
		// run() is called directly rather than start(), so the check has finished before the
		// assertions read the engine.
		new NatCheckThread(engine).run();
	}

	@Test
	void answerOfTheNatServerGivesThePublicAddress() throws Exception
	{
		NatServer server = new NatServer(0);
		server.start();
		try
		{
			runCheck(server.socket.getLocalPort());
		}
		finally
		{
			server.socket.close();
		}
		assertEquals(2, engine.natCheckState);
		assertFalse(engine.natCheckFailed);
		assertEquals("127.0.0.1", engine.publicIp);
		// On loopback the mapped address equals the bound one, so natMatch is expected to be 1.
		assertEquals(engine.boundPort, engine.publicPort);
		assertEquals(0, engine.boundPort % 2);
		assertEquals("127.0.0.1", engine.stunExternIp);
		assertEquals(engine.publicPort, engine.stunExternPort);
		assertEquals(1, engine.natMatch);
	}

	@Test
	void noAnswerMarksTheCheckFailed() throws Exception
	{
		int port;
		// Binding to port 0 and closing at once yields a port that most likely has no listener.
		try (DatagramSocket free = new DatagramSocket(0))
		{
			port = free.getLocalPort();
		}
		runCheck(port);
		assertTrue(engine.natCheckFailed);
		assertEquals("", engine.publicIp);
		assertEquals(0, engine.lastReceiveTime);
	}
}
