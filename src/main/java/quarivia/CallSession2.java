package quarivia;

import java.net.DatagramSocket;

/**
 * One call's session: its signaling transport, SDP and media.
 */
public class CallSession2 extends Endpoint
{
	/** The call's SDP. */
	public static class Sdp
	{
		public String text = "";
		public String mediaLine = "";

		public String getAttributes(int payload) { return ""; }
	}

	public CallManager transport2 = null;
	public Sdp sdp = new Sdp();
	public Command videoChannel = null;
	public DatagramSocket videoRelay = null;
	// media: the SIP logic opens rtpSocket and fills the remote side from the answer's SDP
	public DatagramSocket rtpSocket = null;
	public String remoteRtpHost = "";
	public int remoteRtpPort = 0;
	public int payloadType = 0;
	public AudioPlayer player = null;
	public AudioRecorder recorder = null;

	public CallSession2(PhoneEngine engine)
	{
		super(engine);
	}

	public Command getOrCreateSession(int line)
	{
		if (videoChannel == null) videoChannel = new Command(engine, this, line);
		return videoChannel;
	}

	public int startMedia(int mode, String info) { return 0; }
	public boolean receiveRtp(String host, int port, byte[] data, int offset, int length, Object from, boolean tcp) { return false; }
	public String getVideoTarget() { return ""; }
	public String getPlayTarget() { return ""; }
	public void stopVideoRelay() { }
}
