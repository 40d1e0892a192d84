package quarivia;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The built-in TCP server: one TcpServerClient per accepted connection. clientType is the
 * TcpServerClient mode of every client: 0 signaling, 4 RTSP video, 5 test.
 */
public class RtspServer extends Thread
{
	public PhoneEngine engine = null;
	public int port = 0;
	public int clientType = TcpServerClient.MODE_SIGNALING;
	/** The transport handed with each signaling packet: 1 TCP (TlsConnection hands 2). */
	public int transportMode = 1;
	public CallSession responder = null;
	public volatile boolean stopped = false;
	public long lastReceiveTime = 0;
	public long lastSendTime = 0;
	ServerSocket serverSocket = null;
	List<TcpServerClient> clients = new ArrayList<>();

	public RtspServer(PhoneEngine engine, int port, int clientType)
	{
		this.engine = engine;
		this.port = port;
		this.clientType = clientType;
		setName("RtspServer");
	}

	/** Listens on port (0 picks a free one, then port tells which) until stop(). */
	public void run()
	{
		engine.registerThread("RtspServer");
		try
		{
			serverSocket = new ServerSocket(port, 50, engine.toAddress(engine.bindIp));
			port = serverSocket.getLocalPort();
			engine.log(4, "EVENT,built-in tcp server listening on " + port + " (type " + clientType + ")");
			while (!stopped)
			{
				Socket socket = serverSocket.accept();
				TcpServerClient client = new TcpServerClient(this, socket);
				if (clientType == TcpServerClient.MODE_RTSP_VIDEO) client.rtspHandler = new RtspHandler(engine);
				synchronized (clients) { clients.add(client); }
				client.startClient();
			}
		}
		catch (Throwable t)
		{
			if (!stopped) engine.logException(3, "(RtspServer) listen " + port, t);
		}
	}

	public void removeClient(TcpServerClient client, boolean closed)
	{
		synchronized (clients) { clients.remove(client); }
		if (closed) client.close(false);
	}

	public void stopServer()
	{
		stopped = true;
		try { if (serverSocket != null) serverSocket.close(); } catch (Throwable t) { }
		List<TcpServerClient> all;
		synchronized (clients) { all = new ArrayList<>(clients); clients.clear(); }
		for (TcpServerClient c : all) c.close(false);
	}
}
