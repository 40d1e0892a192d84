package server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * STAND-IN for an HTTPS proxy (TLS towards the phone) that tunnels with CONNECT. It asks for credentials
 * with 407 and a Basic or a Digest (RFC 2617, MD5, qop=auth) challenge, checks the Proxy-Authorization
 * line, then answers 200 and relays the bytes both ways, unchanged, to the host:port of the CONNECT line.
 * Start: java -cp CLASSES server.ConnectProxy [port [user password [basic|digest]]]
 * (default 8443 proxyuser proxysecret digest, on 127.0.0.1; key stubs/server/sipserver.p12).
 */
public class ConnectProxy extends Thread
{
	public final SSLServerSocket server;
	final String user, password;
	final boolean digest;
	final String realm = "quarivia-proxy";
	volatile String nonce = Long.toHexString(new Random().nextLong());

	public ConnectProxy(int port, SSLContext tls, String user, String password, boolean digest) throws Exception
	{
		server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		this.user = user;
		this.password = password;
		this.digest = digest;
		setDaemon(true);
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
			catch (Exception e)
			{
				if (!server.isClosed()) System.out.println("ConnectProxy: " + e);
			}
		}
	}

	void serve(Socket s)
	{
		try
		{
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder head = new StringBuilder();
			int c;
			while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) head.append((char) c);
			String[] first = head.toString().split(" ");
			Matcher auth = Pattern.compile("(?im)^proxy-authorization:\\s*(.*)$").matcher(head);
			if (first.length < 2 || !first[0].equals("CONNECT") || !auth.find() || !accepted(auth.group(1).trim()))
			{
				System.out.println("ConnectProxy: " + first[0] + " " + (first.length > 1 ? first[1] : "") + " asked for credentials");
				String challenge = digest ? "Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5" : "Basic realm=\"" + realm + "\"";
				out.write(("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				s.close();
				return;
			}
			int colon = first[1].lastIndexOf(':');
			Socket up = new Socket(first[1].substring(0, colon), Integer.parseInt(first[1].substring(colon + 1)));
			out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			System.out.println("ConnectProxy: tunnel to " + first[1]);
			new Thread(() -> pump(up, s)).start();
			pump(s, up);
		}
		catch (Exception e)
		{
			System.out.println("ConnectProxy: " + e);
			try { s.close(); } catch (Exception ignored) { }
		}
	}

	/** Copies from a to b until a ends, then closes both. */
	static void pump(Socket a, Socket b)
	{
		try
		{
			byte[] buf = new byte[16384];
			int n;
			while ((n = a.getInputStream().read(buf)) > 0)
			{
				b.getOutputStream().write(buf, 0, n);
				b.getOutputStream().flush();
			}
		}
		catch (Exception ignored) { }
		try { a.close(); b.close(); } catch (Exception ignored) { }
	}

	/** Checks a Proxy-Authorization value against the credentials (Digest with the nonce given out). */
	boolean accepted(String value) throws Exception
	{
		if (!digest) return value.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		if (!value.startsWith("Digest ")) return false;
		Map<String, String> p = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(value);
		while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		if (!user.equals(p.get("username")) || !nonce.equals(p.get("nonce"))) return false;
		String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5("CONNECT:" + p.get("uri"));
		String qop = p.get("qop") == null ? ":" : ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":";
		return md5(ha1 + ":" + nonce + qop + ha2).equals(p.get("response"));
	}

	static String md5(String text) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	public static void main(String[] args) throws Exception
	{
		ConnectProxy proxy = new ConnectProxy(args.length > 0 ? Integer.parseInt(args[0]) : 8443, TunnelServer.tls("stubs/server/sipserver.p12"),
			args.length > 2 ? args[1] : "proxyuser", args.length > 2 ? args[2] : "proxysecret", args.length < 4 || args[3].equals("digest"));
		System.out.println("ConnectProxy: listening on 127.0.0.1:" + proxy.server.getLocalPort());
		proxy.run();
	}
}
