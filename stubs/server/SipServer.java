package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * STAND-IN for the provider's SIP server: a small registrar and answering end over TLS on 127.0.0.1.
 * It answers REGISTER, SUBSCRIBE, BYE (200), INVITE (100 and 180, then after ringMs 200 with an SDP pointing
 * at its own UDP port, where every RTP packet is echoed back to its sender) and takes ACK, all from what it receives.
 * After 30 s of silence on a connection it sends the "Da6A \r\nDa6A" probe (the client answers "  \r\n").
 * dropAll() (or "drop" typed on its console) closes every connection so the client's reconnect runs.
 * Its self-signed certificate is made with the JDK's keytool when the keystore is missing; the
 * certificate is also written as PEM beside it (.crt), which the program's trustedcert setting names.
 * Start: java -cp CLASSES server.SipServer [port] [keystore] [ringms] (defaults 5061, stubs/server/sipserver.p12, 1000).
 */
public class SipServer extends Thread
{
	public static final String PASSWORD = "changeit";
	public final int port;
	/** Every SIP message received, in order. */
	public final List<String> received = new CopyOnWriteArrayList<String>();
	public volatile int probeReplies = 0;
	/** How long an INVITE rings (180) before its 200 OK. */
	public volatile int ringMs = 1000;
	final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	final SSLServerSocket listener;
	final DatagramSocket rtp;

	public SipServer(int port, String keystore) throws Exception
	{
		SSLContext context = TunnelServer.tls(keystore);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, local);
		this.port = listener.getLocalPort();
		rtp = new DatagramSocket(0, local);
		setDaemon(true);
		Thread echo = new Thread(this::echo, "SipServerRtp");
		echo.setDaemon(true);
		echo.start();
	}

	/** The PEM certificate file beside the keystore. */
	public static String certFile(String keystore)
	{
		return keystore.replaceFirst("\\.p12$", "") + ".crt";
	}

	static synchronized void makeKeystore(String keystore) throws Exception
	{
		if (new File(keystore).isFile() && new File(certFile(keystore)).isFile()) return;
		new File(keystore).delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		keytool(keytool, "-genkeypair", "-alias", "sipserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
			"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore, "-storepass", PASSWORD);
		keytool(keytool, "-exportcert", "-rfc", "-alias", "sipserver", "-keystore", keystore, "-storepass", PASSWORD, "-file", certFile(keystore));
	}

	static void keytool(String... command) throws Exception
	{
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", command));
	}

	@Override
	public void run()
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket s = listener.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "SipServerClient");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e) { }
		}
	}

	void serve(Socket s)
	{
		try
		{
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			StringBuilder buf = new StringBuilder();
			byte[] b = new byte[8192];
			while (true)
			{
				int n;
				try
				{
					n = in.read(b);
				}
				catch (SocketTimeoutException e)
				{
					probe(s);
					continue;
				}
				if (n < 0) break;
				buf.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
				String msg;
				while ((msg = next(buf)) != null)
				{
					received.add(msg);
					System.out.println("SipServer << " + msg.substring(0, msg.indexOf("\r\n")));
					String reply = answer(msg);
					int ok = msg.startsWith("INVITE ") ? reply.indexOf("SIP/2.0 200 ") : -1;
					if (reply.length() > 0) write(s, ok > 0 ? reply.substring(0, ok) : reply);
					if (ok > 0) answerLater(s, reply.substring(ok));
				}
			}
		}
		catch (IOException e) { }
		clients.remove(s);
		try { s.close(); } catch (IOException e) { }
	}

	/** Takes the next whole message (head, blank line, Content-Length bytes) from buf, or null. */
	String next(StringBuilder buf)
	{
		if (buf.indexOf("  \r\n") == 0) probeReplies++;
		while (buf.length() > 0 && buf.charAt(0) <= ' ') buf.deleteCharAt(0);
		int end = buf.indexOf("\r\n\r\n");
		if (end < 0) return null;
		int size = end + 4 + Math.max(0, parseInt(header(buf.substring(0, end + 2), "Content-Length")));
		if (buf.length() < size) return null;
		String msg = buf.substring(0, size);
		buf.delete(0, size);
		return msg;
	}

	/** Writes an INVITE's 200 OK after it has rung for ringMs. */
	void answerLater(Socket s, String ok)
	{
		Thread t = new Thread(() -> {
			try
			{
				Thread.sleep(ringMs);
				write(s, ok);
			}
			catch (Exception e) { }
		}, "SipServerAnswer");
		t.setDaemon(true);
		t.start();
	}

	/** The reply text for one SIP message ("" for ACK and answers); all of an INVITE's replies (serve delays its 200). */
	public String answer(String message)
	{
		int eol = message.indexOf("\r\n");
		String method = message.substring(0, Math.max(0, message.indexOf(' ')));
		if (eol < 0 || method.startsWith("SIP/") || method.equals("ACK")) return "";
		if (method.equals("INVITE"))
		{
			String callId = header(message, "Call-ID");
			String session = UUID.nameUUIDFromBytes(callId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
			String caller = header(message, "Session-ID").replaceFirst(";.*", "");
			String extra = "Contact: <sip:echo@127.0.0.1:" + port + ";transport=tls>\r\nContent-Type: application/sdp\r\n"
				+ "Session-ID: " + session + ";remote=" + caller + "\r\n";
			return reply(message, "100 Trying", "", "") + reply(message, "180 Ringing", "", "") + reply(message, "200 OK", extra, answerSdp(message.substring(message.indexOf("\r\n\r\n") + 4)));
		}
		String expires = header(message, "Expires");
		return reply(message, "200 OK", expires.length() > 0 ? "Expires: " + expires + "\r\n" : "", "");
	}

	/** An SDP answer that takes the offer's first audio payload and points at the echo port. */
	String answerSdp(String offer)
	{
		String[] media = between(offer, "m=audio ", "\r\n").split(" ");
		String payload = media.length > 2 ? media[2] : "0";
		StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=echo\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n");
		sdp.append("m=audio ").append(rtp.getLocalPort()).append(" RTP/AVP ").append(payload).append("\r\n");
		for (String line : offer.split("\r\n"))
		{
			if (line.startsWith("a=rtpmap:" + payload + " ") || line.startsWith("a=fmtp:" + payload + " ")) sdp.append(line).append("\r\n");
		}
		return sdp.append("a=sendrecv\r\n").toString();
	}

	String reply(String request, String status, String extra, String body)
	{
		String head = request.substring(0, request.indexOf("\r\n\r\n") + 2);
		String to = header(head, "To");
		if (!status.startsWith("1") && !to.contains(";tag=")) to += ";tag=" + Integer.toHexString(header(head, "Call-ID").hashCode());
		StringBuilder sb = new StringBuilder("SIP/2.0 " + status + "\r\n");
		for (String line : head.split("\r\n"))
		{
			if (line.regionMatches(true, 0, "Via:", 0, 4)) sb.append(line).append("\r\n");
		}
		sb.append("From: ").append(header(head, "From")).append("\r\nTo: ").append(to);
		sb.append("\r\nCall-ID: ").append(header(head, "Call-ID")).append("\r\nCSeq: ").append(header(head, "CSeq")).append("\r\n");
		return sb.append(extra).append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body).toString();
	}

	static String header(String head, String name)
	{
		for (String line : head.split("\r\n"))
		{
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return line.substring(name.length() + 1).trim();
		}
		return "";
	}

	static String between(String text, String start, String end)
	{
		int i = text.indexOf(start);
		if (i < 0) return "";
		int j = text.indexOf(end, i + start.length());
		return j < 0 ? text.substring(i + start.length()) : text.substring(i + start.length(), j);
	}

	static int parseInt(String s)
	{
		try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	void write(Socket s, String text) throws IOException
	{
		synchronized (s)
		{
			s.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
			s.getOutputStream().flush();
		}
	}

	void echo()
	{
		byte[] b = new byte[4096];
		while (!rtp.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(b, b.length);
				rtp.receive(p);
				rtp.send(p);
			}
			catch (IOException e) { }
		}
	}

	/** Sends the probe to one connection. */
	void probe(Socket s)
	{
		try { write(s, "Da6A \r\nDa6A"); } catch (IOException e) { }
	}

	/** Sends the probe to every connection now. */
	public void probeAll()
	{
		for (Socket s : clients) probe(s);
	}

	/** Closes every client connection (the listener stays). */
	public void dropAll()
	{
		for (Socket s : clients)
		{
			try { s.close(); } catch (IOException e) { }
		}
	}

	public void close()
	{
		try { listener.close(); } catch (IOException e) { }
		rtp.close();
		dropAll();
	}

	public static void main(String[] args) throws Exception
	{
		SipServer server = new SipServer(args.length > 0 ? Integer.parseInt(args[0]) : 5061, args.length > 1 ? args[1] : "stubs/server/sipserver.p12");
		if (args.length > 2) server.ringMs = Integer.parseInt(args[2]);
		server.start();
		System.out.println("SipServer on 127.0.0.1:" + server.port + " (type drop, probe or quit)");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("quit"))
		{
			if (line.trim().equals("drop")) server.dropAll();
			if (line.trim().equals("probe")) server.probeAll();
		}
		if (line != null) System.exit(0);
		server.join();
	}
}
