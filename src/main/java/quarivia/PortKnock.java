package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A UDP helper for the port knock: opens a local port and sends short texts.
 */
public class PortKnock
{
	PhoneEngine engine = null;
	public int mode = 0;

	public PortKnock(PhoneEngine engine)
	{
		this.engine = engine;
	}

	DatagramSocket socket = null;

	/** Binds a UDP socket on port (0: any); returns the bound port, or -1 when it cannot bind. */
	public int open(int port)
	{
		try
		{
			close();
			socket = new DatagramSocket(port);
			engine.log(5, "EVENT,(portknock) open " + port + " mode " + mode);
			return socket.getLocalPort();
		}
		catch (Throwable t)
		{
			engine.logException(4, "portknock open " + port, t);
			return -1;
		}
	}

	public void send(String host, int port, String text)
	{
		try
		{
			if (socket == null) open(0);
			byte[] data = PhoneEngine.stringToBytes(text);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		}
		catch (Throwable t)
		{
			engine.logException(4, "portknock send " + host, t);
		}
	}

	public void close()
	{
		if (socket != null) socket.close();
		socket = null;
	}
}
