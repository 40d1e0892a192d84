package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the vendor's licence server: a TCP server that reads one request line per
 * connection and refuses it, as "REFUSED code reason" (1 no key, 9 unknown key, 2 anything else).
 * It never accepts a key. Start: java -cp CLASSES server.LicenseServer [port] (default 7071, on 127.0.0.1).
 */
public class LicenseServer extends Thread
{
	public final ServerSocket socket;

	public LicenseServer(int port) throws Exception
	{
		socket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	public void run()
	{
		while (!socket.isClosed())
		{
			try (Socket client = socket.accept())
			{
				String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
				String[] parts = line == null ? new String[] { "" } : line.split(" ", -1);
				String answer = "REFUSED 2 unknown request";
				if (parts[0].equals("CHECK")) answer = parts.length < 2 || parts[1].length() < 1 ? "REFUSED 1 no licence key" : "REFUSED 9 licence key " + parts[1] + " is not known";
				else if (parts[0].equals("GEO")) answer = "REFUSED 2 no geo information";
				client.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
				System.out.println("LicenseServer: " + line + " -> " + answer);
			}
			catch (Exception e)
			{
				if (!socket.isClosed()) System.out.println("LicenseServer: " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 7071);
		System.out.println("LicenseServer: listening on 127.0.0.1:" + server.socket.getLocalPort());
		server.run();
	}
}
