package quarivia;

/**
 * The account and server settings that the signaling reads.
 */
public class Quarivia
{
	public String serveraddr = "127.0.0.1";
	public int serverport = 5061;
	public String serverdomainandport = "";
	public String proxyaddr = "";
	public int proxyport = 0;
	public String username = "";
	public int tcpServerPort = 0;
	public int tcpServerMode = 0;
	public int apiPort = 0;
	/** The API task: 2 TCP server, 4 TLS server (with the keystore apiKeystore), 24 TCP client to apiClient, 25 the same with the events also as UDP. */
	public int apiMode = 2;
	public String apiKeystore = "";
	public String apiKeystorePassword = "";
	/** Where startTcpClient / startTcpUdp connect to (host:port). */
	public String apiClient = "127.0.0.1:7091";
	public boolean realtime = true;
	/** Proxy credential prompt: 1 asked, 3 done, 4 cancelled, 0 error. */
	public volatile int asyncneedproxyauthui = 0;
}
