/*
 * Each test replaces engine.api with a CallManager whose API_Call records its arguments and
 * returns 7, attaches a WpApi to it and starts that server through an AsyncTask. It then polls
 * until the server reports a nonzero port and talks to it over a plain or TLS socket. Command
 * lines are a method name and comma-separated arguments, and the server replies RESULT or ERROR
 * lines.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/** The local API server: command lines call engine.api, events reach the clients. */
class WpApiTest
{
	PhoneEngine engine = new PhoneEngine();
	StringBuilder calls = new StringBuilder();

	int start(int taskType) throws Exception
	{
		engine.logLevel = 1;
		engine.api = new CallManager(engine)
		{
			public int API_Call(int line, String number)
			{
				calls.append(line + " " + number);
				return 7;
			}
		};
		engine.api.wpapi = new WpApi(engine);
		new AsyncTask(engine, taskType);
		// Polls up to 10 s in 10 ms steps; the server binds a free port and the port field stays 0
		// until it has.
		for (int i = 0; i < 1000 && engine.api.wpapi.port == 0; i++) Thread.sleep(10);
		return engine.api.wpapi.port;
	}

	@Test
	void apiLinesCallTheApiAndEventsReachTheClient() throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", start(AsyncTask.TYPE_WPAPI_TCP_SERVER)))
		{
			s.setSoTimeout(5000);
			PrintStream out = new PrintStream(s.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out.print("API_Call,-1,200\r\n");
			// Replies take the form RESULT, method name, return value; 7 is the value the override
			// returns.
			assertEquals("RESULT,API_Call,7", in.readLine());
			assertEquals("-1 200", calls.toString());
			engine.sendEvent("CALL,STATE,1", 1);
			assertEquals("CALL,STATE,1", in.readLine());
			// unknown names, wrong argument counts and methods outside API_ are refused
			out.print("API_Nothing,1\r\nAPI_Call,1\r\nhandleReceived\r\n");
			assertEquals("ERROR,API_Nothing,unknown", in.readLine());
			assertEquals("ERROR,API_Call,unknown", in.readLine());
			assertEquals("ERROR,handleReceived,unknown", in.readLine());
		}
		finally
		{
			engine.api.wpapi.stopServer();
		}
	}

	@Test
	void exitClosesTheConnectedClients() throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", start(AsyncTask.TYPE_WPAPI_TCP_SERVER)))
		{
			s.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// Waits until the server has registered the client, so API_Exit has a connection to
			// close.
			for (int i = 0; i < 500 && engine.api.wpapi.clients.isEmpty(); i++) Thread.sleep(10);
			engine.api.API_Exit();
			// A null line means the server closed the connection.
			assertNull(in.readLine());
		}
	}

	@Test
	void tlsServerUsesTheConfiguredKeystore() throws Exception
	{
		SSLContext ctx = server.TunnelServer.tls("stubs/server/sipserver.p12");
		engine.settings.apiKeystore = "stubs/server/sipserver.p12";
		engine.settings.apiKeystorePassword = server.SipServer.PASSWORD;
		int port = start(AsyncTask.TYPE_WPAPI_TLS_SERVER);
		try (Socket s = ctx.getSocketFactory().createSocket("127.0.0.1", port))
		{
			s.setSoTimeout(5000);
			// A bare LF also ends a command line.
			s.getOutputStream().write("API_Call,2,300\n".getBytes());
			assertEquals("RESULT,API_Call,7", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
			assertEquals("2 300", calls.toString());
		}
		finally
		{
			engine.api.wpapi.stopServer();
		}
	}
}
