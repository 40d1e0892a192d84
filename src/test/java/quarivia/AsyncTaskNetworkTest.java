/*
 * Runs AsyncTask's DNS, HTTP, contacts, local-address, TCP-connect, file-write and licence tasks
 * against a dnsmasq process, JDK HttpServer, ContactsServer, LicenseServer, loopback sockets and
 * temp files. Each test builds a task, waits for its thread through done, then checks the task's
 * answer or resultCode, the fields it left on the shared PhoneEngine, and the status and event
 * texts that the engine subclass collects.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The network, file and licence tasks against servers started here on 127.0.0.1. */
class AsyncTaskNetworkTest
{
	@TempDir
	File dir;

	/**
	 * The tasks call showStatus and sendEvent from their own threads while the test thread reads
	 * these lists.
	 */
	final List<String> statuses = new CopyOnWriteArrayList<String>();
	final List<String> events = new CopyOnWriteArrayList<String>();
	final PhoneEngine engine = new PhoneEngine()
	{
		public void showStatus(String text) { statuses.add(text); }
		public void sendEvent(String text, int id) { events.add(text); }
	};

	/**
	 * Waits at most 10 s; the assertion makes a stuck task fail the test instead of hanging it.
	 */
	static AsyncTask done(AsyncTask task) throws InterruptedException
	{
		task.join(10000);
		assertFalse(task.isAlive());
		return task;
	}

	@Test
	void dnsTasksAskTheConfiguredServerAndAChangedServerAddressRestartsTheStack() throws Exception
	{
		int port;
		// Binds a socket only to learn a free port number, closes it, and gives that port to
		// dnsmasq.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { port = s.getLocalPort(); }
		Process dns;
		try
		{
			// With no config, resolv file or hosts file, dnsmasq answers only these records; node1
			// has SRV priority 10 and node2 20, so node1 is expected first.
			dns = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--no-resolv", "--no-hosts",
				"--listen-address=127.0.0.1", "--bind-interfaces", "--port=" + port, "--pid-file=",
				"--address=/pbx.test/127.0.0.3", "--address=/node1.test/127.0.0.2",
				"--srv-host=_sips._tcp.pbx.test,node2.test,5062,20", "--srv-host=_sips._tcp.pbx.test,node1.test,5061,10")
				.redirectErrorStream(true).start();
		}
		catch (java.io.IOException e)
		{
			fail("dnsmasq (Debian package dnsmasq) is needed for this test: " + e);
			return;
		}
		try
		{
			// Waits up to 50 × 100 ms until dnsmasq accepts TCP on the port, since start returns
			// before it listens.
			for (int i = 0; i < 50; i++)
			{
				try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) { Thread.sleep(100); }
			}
			engine.dnsLookupMode = 1;
			engine.dnsServer = "127.0.0.1:" + port;
			assertEquals("127.0.0.2", done(new AsyncTask(engine, AsyncTask.TYPE_DNS_LOOKUP_A, "node1.test", "")).answer);
			assertEquals("127.0.0.2", engine.lastAAnswer);
			// A name without an A record gives "-".
			assertEquals("-", done(new AsyncTask(engine, AsyncTask.TYPE_DNS_LOOKUP_A, "nothere.test", "")).answer);
			done(new AsyncTask(engine, AsyncTask.TYPE_DNS_LOOKUP_SRV, "_sips._tcp.pbx.test", ""));
			assertEquals("node1.test:5061,node2.test:5062", engine.lastSrvAnswer);
			assertEquals("", engine.pendingDnsLookups);

			List<Integer> restarts = new CopyOnWriteArrayList<Integer>();
			// The restart only records its reason here.
			engine.mainLogic = new SipStack(engine, null)
			{
				public void restartSipStack(boolean force, int reason) { restarts.add(reason); }
			};
			engine.serverDomain = "pbx.test";
			done(new AsyncTask(engine, AsyncTask.TYPE_DNS_LOOKUP_G, "pbx.test", "", 5061));
			assertEquals("127.0.0.3", engine.getKnownAddress("pbx.test"));
			assertTrue(restarts.isEmpty(), "a first answer is no change");
			// Registered and started: the state in which the next lookup is expected to restart
			// the stack.
			engine.registered = true;
			engine.registrationState = 2;
			engine.sipStackStarted = true;
			done(new AsyncTask(engine, AsyncTask.TYPE_DNS_LOOKUP_G, "pbx.test", "1", 5061));
			assertEquals("127.0.0.2", engine.settings.serveraddr, "mode 1 takes the first SRV target");
			assertEquals(List.of(1), restarts);
		}
		finally
		{
			// Waits for the process to end so that dnsmasq does not outlive the test.
			dns.destroy();
			dns.waitFor();
		}
	}

	@Test
	void httpAndContactsTasksGiveTheirEventsAndLists() throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		// Echoes the method, a space and the body, so a GET without a body gives "GET ".
		http.createContext("/echo", ex -> {
			byte[] answer = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		http.start();
		StringBuilder contacts = new StringBuilder();
		StringBuilder names = new StringBuilder("zed");
		// The file holds user10 to user21 as online; names also starts with zed, which the file
		// lacks.
		for (int i = 10; i < 22; i++)
		{
			contacts.append("user").append(i).append(":online\n");
			names.append(",user").append(i);
		}
		File file = new File(dir, "contacts.txt");
		Files.writeString(file.toPath(), contacts);
		server.ContactsServer contactsServer = new server.ContactsServer(0, file.getPath());
		contactsServer.http.start();
		try
		{
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/echo";
			done(new AsyncTask(engine, AsyncTask.TYPE_HTTP_REQUEST, url, ""));
			assertEquals("ANSWER,RESULT:GET , REQUEST:" + url + ",EOFANSWER", events.get(0));
			assertEquals("POST a=1", done(new AsyncTask(engine, AsyncTask.TYPE_HTTP_REQ_SCURL, url, "a=1")).answer);
			// Nothing listens on loopback port 1, so the request fails and the event reports the
			// error.
			done(new AsyncTask(engine, AsyncTask.TYPE_HTTP_REQUEST, "http://127.0.0.1:1/none", ""));
			assertTrue(events.get(1).startsWith("ANSWER,RESULT:ERROR: no answers"));

			engine.contactsUrl = "http://127.0.0.1:" + contactsServer.http.getAddress().getPort() + "/contacts";
			engine.contactList = names.toString();
			done(new AsyncTask(engine, AsyncTask.TYPE_API_REQUEST, "users=" + names));
			assertEquals("SERVERCONTACTS," + contacts.toString().trim().replace('\n', ','), events.get(2));
			// substring(4) drops "zed,", so the known users are user10 to user21 and zed is the
			// only unknown one.
			assertEquals("," + names.substring(4) + ",", engine.existingContacts);
			assertEquals(",zed,", engine.unknownContacts);
		}
		finally
		{
			http.stop(0);
			contactsServer.http.stop(0);
		}
	}

	@Test
	void localAddressAndTcpConnectTasks() throws Exception
	{
		engine.localIpProbeHost = "127.0.0.1";
		done(new AsyncTask(engine, AsyncTask.TYPE_LOCAL_IP_FROM_GOOGLE));
		assertEquals("127.0.0.1", engine.localIpFromGoogle);
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			// resultCode 1 means connected; the socket stays open on the engine, so the test
			// closes it.
			AsyncTask task = done(new AsyncTask(engine, AsyncTask.TYPE_TCP_CONNECT, "127.0.0.1", "local", server.getLocalPort(), 0));
			assertEquals(1, task.resultCode);
			assertTrue(engine.tcpSocket.isConnected());
			assertEquals("127.0.0.1:" + server.getLocalPort(), engine.tcpTarget);
			engine.tcpSocket.close();
		}
	}

	@Test
	void fileWriteTasksWriteAndClearTheirPendingEntry() throws Exception
	{
		File text = new File(dir, "a.txt"), bin = new File(dir, "b.bin");
		// Each finished write removes its own path from this list, leaving "," once both are done.
		engine.pendingFileWrites = "," + text.getPath() + "," + bin.getPath() + ",";
		done(new AsyncTask(engine, AsyncTask.TYPE_WRITE_TEXT_FILE, "one ", text.getPath()));
		AsyncTask append = new AsyncTask(engine);
		// With playback set, the text is appended: "one " and "two" give "one two".
		append.playback = true;
		append.stringArg1 = "two";
		append.stringArg2 = text.getPath();
		append.launch(engine, AsyncTask.TYPE_WRITE_TEXT_FILE);
		done(append);
		assertEquals("one two", Files.readString(text.toPath()));
		assertEquals("," + bin.getPath() + ",", engine.pendingFileWrites);
		AsyncTask binary = new AsyncTask(engine);
		binary.data = new byte[] { 1, 2, 3, 4 };
		// intArg1 3 writes only the first three of the four bytes.
		binary.intArg1 = 3;
		binary.stringArg1 = bin.getPath();
		binary.launch(engine, AsyncTask.TYPE_WRITE_BINARY_FILE);
		done(binary);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(bin.toPath()));
		assertEquals(",", engine.pendingFileWrites);
	}

	@Test
	void refusedLicenceLeavesDemoMode() throws Exception
	{
		server.LicenseServer licence = new server.LicenseServer(0);
		licence.start();
		try
		{
			engine.licenseServer = "127.0.0.1:" + licence.socket.getLocalPort();
			// The delayed startup tasks contact the licence server; a result of 1 brings the
			// demo-mode status and marks the startup tasks done.
			done(new AsyncTask(engine, AsyncTask.TYPE_DELAYED_STARTUP_TASKS));
			assertEquals(1, engine.licenseResult);
			assertEquals(List.of("Switched to demo mode on user abort"), statuses);
			assertTrue(engine.startupTasksDone);

			done(new AsyncTask(engine, AsyncTask.TYPE_CHECK_LICENSE, "ABCD-1234"));
			assertEquals(9, engine.licenseResult);
			// The status can arrive after the task thread has ended, so this polls for up to 5 s.
			for (int i = 0; i < 50 && statuses.size() < 2; i++) Thread.sleep(100);
			assertEquals("Licence Invalid: licence key ABCD-1234 is not known", statuses.get(1));
		}
		finally
		{
			licence.socket.close();
		}
	}
}
