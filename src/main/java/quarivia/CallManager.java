package quarivia;

/**
 * The SIP logic of the engine: the api object the program and its clients call, and the
 * session that the signaling transports deliver to.
 */
public class CallManager
{
	public PhoneEngine engine = null;
	public volatile int activeCount = 0;
	public int auto_register = 0;
	public WpApi wpapi = null;

	public CallManager(PhoneEngine engine)
	{
		this.engine = engine;
	}

	public boolean handleReceived(String host, int port, byte[] data, int length, int localPort, int mode, Object a, Object b, TlsConnection tls, TcpServerClient tcp) { return false; }

	/** TcpServerClient's name for handleReceived. */
	public boolean handlePacket(String host, int port, byte[] data, int length, int localPort, int mode, Object a, Object b, TlsConnection tls, TcpServerClient tcp)
	{
		return handleReceived(host, port, data, length, localPort, mode, a, b, tls, tcp);
	}

	public void notifyEvent(int event) { }
	public int API_Call(int line, String number) { return 0; }
	public int API_Hangup(int line) { return 0; }
	public int API_Stop(int mode) { return 0; }
	public int API_Exit() { return 0; }
	public int API_ExitEx() { return 0; }
	public void PlayRingToneInner(boolean play, int line, boolean outgoing) { }
}
