package quarivia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The local API server: clients send "API_Name,arg,..." lines, each calls that method of
 * engine.api and gets "RESULT,API_Name,value" back; the engine's events (sendEvent) are
 * written to every connected client as lines.
 */
public class WpApi
{
	PhoneEngine engine = null;
	ServerSocket serverSocket = null;
	/** The port the server listens on once started (settings.apiPort, or a free one for 0). */
	public volatile int port = 0;
	/** Each served connection's writer (accepted ones and the apiclient one) and its socket, closed by stopServer. */
	Map<Writer, Socket> clients = new HashMap<>();
	DatagramSocket udpSocket = null;
	InetSocketAddress udpTarget = null;

	public WpApi(PhoneEngine engine)
	{
		this.engine = engine;
	}

	/** Mode 2 listens on settings.apiPort (127.0.0.1) with TCP, mode 4 with TLS; each client runs in a task of type 26. */
	public void startServer(int mode)
	{
		try
		{
			InetAddress local = InetAddress.getLoopbackAddress();
			serverSocket = mode == 4 ? tlsContext().getServerSocketFactory().createServerSocket(engine.settings.apiPort, 50, local) : new ServerSocket(engine.settings.apiPort, 50, local);
			port = serverSocket.getLocalPort();
			engine.log(4, "EVENT,api server listening on " + port + (mode == 4 ? " (tls)" : ""));
			while (!engine.exiting)
			{
				Socket socket = serverSocket.accept();
				new AsyncTask(engine, AsyncTask.TYPE_WPAPI_SRV_TCP_CLIENT, socket, port);
			}
		}
		catch (Throwable t)
		{
			if (serverSocket == null || !serverSocket.isClosed()) engine.logException(3, "(wpapi) server", t);
		}
	}

	/** Connects to settings.apiClient and serves it like an accepted client. */
	public void startTcpClient()
	{
		String target = engine.settings.apiClient;
		try
		{
			Socket socket = new Socket(engine.hostOf(target), engine.portOf(target, 0));
			handleClient(null, socket.getLocalPort(), socket);
		}
		catch (Throwable t)
		{
			engine.logException(3, "(wpapi) connect " + target, t);
		}
	}

	/** As startTcpClient, and each event also goes as a UDP datagram to the same address. */
	public void startTcpUdp()
	{
		String target = engine.settings.apiClient;
		try
		{
			udpSocket = new DatagramSocket();
			udpTarget = new InetSocketAddress(engine.hostOf(target), engine.portOf(target, 0));
		}
		catch (Throwable t)
		{
			engine.logException(3, "(wpapi) udp " + target, t);
		}
		startTcpClient();
	}

	/** Reads command lines from one client until it closes, answering each. */
	public void handleClient(AsyncTask task, int port, Socket socket)
	{
		Writer out = null;
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			synchronized (clients) { clients.put(out, socket); }
			engine.log(4, "EVENT,api client " + socket.getRemoteSocketAddress() + " on " + port);
			String line;
			while (!engine.exiting && (line = in.readLine()) != null)
			{
				if (line.trim().length() > 0) write(out, call(line.trim()));
			}
		}
		catch (Throwable t)
		{
			if (!socket.isClosed()) engine.logException(5, "(wpapi) client", t);
		}
		synchronized (clients) { clients.remove(out); }
		try { socket.close(); } catch (Throwable t) { }
	}

	/** Calls the engine.api method named by the line's first item with the other items as arguments. */
	public String call(String line)
	{
		String[] parts = line.split(",", -1);
		String name = parts[0].trim();
		try
		{
			for (Method m : engine.api.getClass().getMethods())
			{
				Class<?>[] types = m.getParameterTypes();
				if (!name.startsWith("API_") || !m.getName().equals(name) || types.length != parts.length - 1) continue;
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++)
				{
					String s = parts[i + 1].trim();
					args[i] = types[i] == int.class ? PhoneEngine.parseInt(s, 0) : types[i] == long.class ? Long.parseLong(s) : types[i] == boolean.class ? (s.equals("1") || s.equalsIgnoreCase("true")) : s;
				}
				Object result = m.invoke(engine.api, args);
				return "RESULT," + name + "," + (result == null ? "" : result);
			}
			return "ERROR," + name + ",unknown";
		}
		catch (Throwable t)
		{
			engine.logException(3, "(wpapi) " + line, t);
			return "ERROR," + name + "," + t;
		}
	}

	/** Writes one event line to every client (engine.sendEvent). */
	public void writeEvent(String text)
	{
		List<Writer> all;
		synchronized (clients) { all = new ArrayList<>(clients.keySet()); }
		for (Writer out : all) write(out, text);
		try
		{
			if (udpTarget != null)
			{
				byte[] b = PhoneEngine.toBytes(text);
				udpSocket.send(new DatagramPacket(b, b.length, udpTarget));
			}
		}
		catch (Throwable t)
		{
			engine.logException(5, "(wpapi) udp send", t);
		}
	}

	void write(Writer out, String text)
	{
		try
		{
			synchronized (out) { out.write(text + "\r\n"); out.flush(); }
		}
		catch (Throwable t)
		{
			synchronized (clients) { clients.remove(out); }
		}
	}

	/** Closes the server socket and every connection, so that their tasks end. */
	public void stopServer()
	{
		try { if (serverSocket != null) serverSocket.close(); } catch (Throwable t) { }
		synchronized (clients) { for (Socket s : clients.values()) try { s.close(); } catch (Throwable t) { } }
	}

	/** The server's key from the keystore file of the apikeystore setting (relative to workDir), opened with apikeystorepassword. */
	SSLContext tlsContext() throws Exception
	{
		File file = engine.workFile(engine.settings.apiKeystore);
		char[] password = engine.settings.apiKeystorePassword.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) { ks.load(in, password); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}
