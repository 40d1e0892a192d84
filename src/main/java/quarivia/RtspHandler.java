package quarivia;

/**
 * Answers the RTSP requests of a player for the program's video stream.
 */
public class RtspHandler
{
	PhoneEngine engine = null;

	public RtspHandler(PhoneEngine engine)
	{
		this.engine = engine;
	}

	public String handleRequest(TcpServerClient client, String request) { return ""; }
}
