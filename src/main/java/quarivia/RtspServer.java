package quarivia;

/**
 * The built-in TCP server: one TcpServerClient per accepted connection.
 */
public class RtspServer extends Thread
{
	public PhoneEngine engine = null;
	public int port = 0;
	public int clientType = 0;
	public int transportMode = 0;
	public CallSession2 responder = null;
	public volatile boolean stopped = false;
	public long lastReceiveTime = 0;
	public long lastSendTime = 0;

	public RtspServer(PhoneEngine engine, int port, int clientType)
	{
		this.engine = engine;
		this.port = port;
		this.clientType = clientType;
	}

	public void run() { }

	public void removeClient(TcpServerClient client, boolean closed) { }
}
