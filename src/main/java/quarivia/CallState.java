package quarivia;

/**
 * A UDP helper for the port knock: opens a local port and sends short texts.
 */
public class CallState
{
	PhoneEngine engine = null;
	public int mode = 0;

	public CallState(PhoneEngine engine)
	{
		this.engine = engine;
	}

	public int open(int port) { return 0; }
	public void send(String host, int port, String text) { }
	public void close() { }
}
