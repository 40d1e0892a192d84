package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Random;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the tunnel end of the SIP server (transports 3, 4 and 5 of TlsConnection): a server on
 * the tunnel port that takes TLS when a connection starts with a TLS handshake, else the bytes as they
 * come (what the phone sends through a CONNECT proxy). A key packet from the phone (anywhere in a read) gives the XOR key
 * of what follows (type 3: less the key offset) and is answered once with the server's own key packet; SIP answers then wait
 * for the phone's key packet that follows it. What the phone sends is cut into SIP messages by Content-Length;
 * SipServer answers each, and each answer goes back as one record ended by "Da6A" (or by the 6-byte
 * separator when one is given), XORed with the server's key once keys were exchanged.
 * Start: java -cp CLASSES server.TunnelServer [port [keyoffset]] (default 5062 7, on 127.0.0.1; key stubs/server/sipserver.p12).
 */
public class TunnelServer extends Thread
{
	static final Pattern LENGTH = Pattern.compile("(?im)^(?:content-length|l)\\s*:\\s*(\\d+)");
	public final ServerSocket server;
	final SSLContext tls;
	final Function<String, String> sip;
	/** null for "Da6A"; else the separator byte and its four keys. */
	final byte[] separator;
	/** What a type 3 key packet's key byte lacks (the phone's keyoffset setting, 7 when it is 0 or 1). */
	final int keyOffset;

	public TunnelServer(int port, SSLContext tls, Function<String, String> sip, byte[] separator, int keyOffset) throws Exception
	{
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		this.tls = tls;
		this.sip = sip;
		this.separator = separator;
		this.keyOffset = keyOffset;
		setDaemon(true);
	}

	/** Key and trust material from SipServer's keystore (made when missing), for the TLS ends of the stand-ins. */
	public static SSLContext tls(String p12) throws Exception
	{
		SipServer.makeKeystore(p12);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) { ks.load(in, SipServer.PASSWORD.toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, SipServer.PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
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
				if (!server.isClosed()) System.out.println("TunnelServer: " + e);
			}
		}
	}

	static boolean isKeyPacket(byte[] b, int at, int n)
	{
		return n - at >= 7 && b[at + 1] == 0 && b[at + 2] == 'K' && b[at + 3] == 'Y' && b[at + 5] == (byte) (b[at] ^ 0x5A) && b[at + 6] == '\n';
	}

	void serve(Socket socket)
	{
		try (Socket plain = socket)
		{
			PushbackInputStream peek = new PushbackInputStream(plain.getInputStream(), 2);
			byte[] start = peek.readNBytes(2);
			peek.unread(start);
			// 22 then 3 (the major version): a TLS handshake record (its first bytes are already taken off the socket);
			// a key packet may start with 22 too, but its second byte is 0
			boolean handshake = start.length == 2 && start[0] == 22 && start[1] == 3;
			Socket s = handshake ? tls.getSocketFactory().createSocket(plain, new ByteArrayInputStream(start), true) : plain;
			InputStream in = handshake ? s.getInputStream() : peek;
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] b = new byte[10000];
			byte rxKey = 0, txKey = 0;
			int n, keyPackets = 0;
			while ((n = in.read(b)) > 0)
			{
				for (int i = 0; i < n; i++)
				{
					// the phone's key packet comes unXORed wherever it stands: first, and again after the server's one
					if (!isKeyPacket(b, i, n))
					{
						pending.write(b[i] ^ rxKey);
						continue;
					}
					rxKey = (byte) (b[i + 4] == 3 ? b[i] + keyOffset : b[i]);
					i += 6;
					keyPackets++;
					if (txKey == 0)
					{
						txKey = (byte) (1 + new Random().nextInt(127));
						out.write(new byte[] { (byte) (txKey - keyOffset), 0, 'K', 'Y', 3, (byte) ((txKey - keyOffset) ^ 0x5A), '\n' });
						out.flush();
					}
					System.out.println("TunnelServer: key packet, phone key " + rxKey);
				}
				String text = new String(pending.toByteArray(), StandardCharsets.ISO_8859_1);
				int used = 0;
				while (true)
				{
					while (text.startsWith("Da6A", used) || text.startsWith("\r\n", used) || text.startsWith(" ", used)) used += text.startsWith("Da6A", used) ? 4 : text.startsWith(" ", used) ? 1 : 2;
					int head = text.indexOf("\r\n\r\n", used);
					// after the server's key packet, answers wait for the phone's second one: the phone drops what comes in the read with a key packet
					if (head < 0 || keyPackets == 1) break;
					Matcher m = LENGTH.matcher(text.substring(used, head));
					int end = head + 4 + (m.find() ? Integer.parseInt(m.group(1)) : 0);
					if (end > text.length()) break;
					String message = text.substring(used, end);
					used = end;
					System.out.println("TunnelServer: got " + message.substring(0, message.indexOf('\r')));
					String answer = sip.apply(message);
					if (answer != null && answer.length() > 0) out.write(record(answer, txKey));
					out.flush();
				}
				pending.reset();
				pending.write(text.substring(used).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		catch (Exception e)
		{
			System.out.println("TunnelServer: connection ended: " + e);
		}
	}

	/** The answer as one record: the text, its end mark, all XORed with key. */
	byte[] record(String answer, byte key)
	{
		byte[] text = answer.getBytes(StandardCharsets.UTF_8);
		byte[] rec = new byte[text.length + (separator == null ? 4 : 6)];
		System.arraycopy(text, 0, rec, 0, text.length);
		if (separator == null) System.arraycopy("Da6A".getBytes(StandardCharsets.UTF_8), 0, rec, text.length, 4);
		else
		{
			byte r = (byte) new Random().nextInt(128);
			rec[text.length] = separator[0];
			rec[text.length + 1] = r;
			for (int k = 1; k <= 4; k++) rec[text.length + 1 + k] = (byte) (r ^ separator[k]);
		}
		for (int i = 0; i < rec.length; i++) rec[i] ^= key;
		return rec;
	}

	public static void main(String[] args) throws Exception
	{
		String keystore = "stubs/server/sipserver.p12";
		SipServer sip = new SipServer(0, keystore);
		TunnelServer server = new TunnelServer(args.length > 0 ? Integer.parseInt(args[0]) : 5062, tls(keystore), sip::answer, null, args.length > 1 ? Integer.parseInt(args[1]) : 7);
		System.out.println("TunnelServer: listening on 127.0.0.1:" + server.server.getLocalPort());
		server.run();
	}
}
