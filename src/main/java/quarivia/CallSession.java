package quarivia;

import java.net.DatagramSocket;

/**
 * One call's session: its signaling transport, SDP and media.
 */
public class CallSession extends Endpoint
{
	/** The call's SDP. */
	public static class Sdp
	{
		public String text = "";
		public String mediaLine = "";

		/** Takes a new SDP text and its m=video line. */
		public void set(String sdpText)
		{
			text = sdpText;
			mediaLine = "";
			for (String l : sdpText.split("\r?\n"))
			{
				if (l.startsWith("m=video ")) mediaLine = l.trim();
			}
		}

		/** The video section's a= and b= lines that are for payload or for no payload, joined by spaces. */
		public String getAttributes(int payload)
		{
			StringBuilder sb = new StringBuilder();
			boolean video = false;
			for (String l : text.split("\r?\n"))
			{
				if (l.startsWith("m=")) video = l.startsWith("m=video ");
				else if (video && (l.startsWith("a=") || l.startsWith("b="))
					&& !l.matches("a=(rtpmap|fmtp|rtcp-fb):(?!" + payload + "\\b)\\d+\\b.*"))
				{
					sb.append(sb.length() > 0 ? " " : "").append(l.trim());
				}
			}
			return sb.toString();
		}
	}

	public CallManager callManager = null;
	public Sdp sdp = new Sdp();
	public VideoChannel videoChannel = null;
	public DatagramSocket videoRelay = null;
	// media: the SIP logic opens rtpSocket and fills the remote side from the answer's SDP
	public DatagramSocket rtpSocket = null;
	public String remoteRtpHost = "";
	public int remoteRtpPort = 0;
	public int payloadType = 0;
	public volatile AudioPlayer player = null;
	public AudioRecorder recorder = null;

	public CallSession(PhoneEngine engine)
	{
		super(engine);
	}

	/** The call's video state (the argument names the caller, the call keeps its own line). */
	public VideoChannel getVideoChannel(int caller)
	{
		if (videoChannel == null) videoChannel = new VideoChannel(engine, this, line);
		return videoChannel;
	}

	/** The call's audio: player and recorder started, and a thread that hands RTP from rtpSocket to receiveRtp. */
	public int startMedia(int mode, String info)
	{
		if (rtpSocket == null || player != null) return 0;
		try
		{
			AudioPlayer starting = new AudioPlayer(engine, this);
			starting.start();
			player = starting;
			recorder = new AudioRecorder(engine, this);
			recorder.start();
		}
		catch (Throwable t)
		{
			engine.logException(2, "startMedia", t);
		}
		DatagramSocket socket = rtpSocket;
		Thread receiver = new Thread(() -> {
			byte[] buf = new byte[2048];
			java.net.DatagramPacket dp = new java.net.DatagramPacket(buf, buf.length);
			while (!socket.isClosed())
			{
				try
				{
					socket.receive(dp);
					receiveRtp(dp.getAddress().getHostAddress(), dp.getPort(), buf, dp.getLength(), socket.getLocalPort(), null, false);
				}
				catch (Throwable t)
				{
					if (!socket.isClosed()) engine.logException(3, "rtp receive", t);
				}
			}
		}, "RtpReceive");
		receiver.setDaemon(true);
		receiver.start();
		return 1;
	}

	/** One RTP packet of the call (localPort -1: it came over the signaling connection): its payload (after header, CSRCs and extension) to the player. */
	public boolean receiveRtp(String host, int port, byte[] data, int length, int localPort, Object from, boolean tcp)
	{
		if (player == null || length < 12 || (data[0] & 0xc0) != 0x80) return false;
		int head = 12 + 4 * (data[0] & 0x0f);
		if ((data[0] & 0x10) != 0 && head + 4 <= length) head += 4 + 4 * (((data[head + 2] & 0xff) << 8) | (data[head + 3] & 0xff));
		if (head >= length) return false;
		long ts = ((data[4] & 0xffL) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
		return player.receive(data, head, length - head, data[1] & 0x7f, (data[1] & 0x80) != 0, ts);
	}
	/** The remote party's video address (host:port) from its SDP: the session's or the video section's c= line and the m=video port. */
	public String getVideoTarget()
	{
		String host = "";
		boolean other = false;
		for (String l : sdp.text.split("\r?\n"))
		{
			if (l.startsWith("m=")) other = !l.startsWith("m=video ");
			else if (l.startsWith("c=IN ") && !other) host = l.substring(l.lastIndexOf(' ') + 1).trim();
		}
		String[] media = sdp.mediaLine.split(" ");
		return media.length < 2 ? "" : engine.formatAddress(host, PhoneEngine.parseInt(media[1], 0));
	}

	/** The local address the call's remote video is played from. */
	public String getPlayTarget() { return engine.formatAddress(engine.getLocalIp(), getVideoChannel(0).getPlayPort()); }

	/** Stops relaying: the relay socket no longer sends to the remote party. */
	public void stopVideoRelay() { if (videoRelay != null) videoRelay.disconnect(); }
}
