package quarivia;

import java.net.Socket;

/**
 * The local API server: clients send "API_Name,arg,..." lines and receive the engine's events.
 */
public class WpApi
{
	PhoneEngine engine = null;

	public WpApi(PhoneEngine engine)
	{
		this.engine = engine;
	}

	public void startServer(int mode) { }
	public void startTcpClient() { }
	public void startTcpUdp() { }
	public void handleClient(AsyncTask task, int port, Socket socket) { }
}
