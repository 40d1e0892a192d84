package server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the provider's NAT check server: a UDP server that answers each request
 * with the address and port it saw the packet come from, as "GG2 you are at: is IP:PORT;".
 * Start: java -cp CLASSES server.NatServer [port] (default 7070, on 127.0.0.1).
 */
public class NatServer extends Thread
{
	public final DatagramSocket socket;

	public NatServer(int port) throws Exception
	{
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	public void run()
	{
		byte[] buf = new byte[1600];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				socket.receive(in);
				String seen = in.getAddress().getHostAddress() + ":" + in.getPort();
				byte[] answer = ("GG2 you are at: is " + seen + ";").getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
				System.out.println("NatServer: answered " + seen);
			}
			catch (Exception e)
			{
				if (!socket.isClosed()) System.out.println("NatServer: " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		NatServer server = new NatServer(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
		System.out.println("NatServer: listening on 127.0.0.1:" + server.socket.getLocalPort());
		server.run();
	}
}
