package quarivia;

import java.io.BufferedReader;
import java.net.DatagramSocket;

/**
 * One call's video state: the ffmpeg recorder and the ffplay player with their processes,
 * SDP files, ports and the H.264 parameters of the call.
 */
public class VideoChannel
{
	/** The ffmpeg process that sends the video. */
	public static class Recorder
	{
		public Process process = null;
		public int state = 0;
		public boolean started = false;
		public BufferedReader stdout = null;
		public BufferedReader stderr = null;
	}

	PhoneEngine engine = null;
	public CallSession endpoint = null;
	public int line = -1;
	Recorder recorderState = new Recorder();
	public Process playerProcess = null;
	public int playerState = 0;
	public BufferedReader playerStdout = null;
	public BufferedReader playerStderr = null;
	public int playType = 0;
	public int videoType = 0;
	public int incomingPayload = 0;
	public int outgoingPayload = 0;
	public String remoteName = "";
	public String sessionId = "";
	public String profile = "";
	public String level = "";
	public String pixelFormat = "";
	public String extra = "";
	public String ffmpegName = "ffmpeg";
	public String ffplayName = "ffplay";
	public int recordPort = 0;
	public int playPort = 0;

	public VideoChannel(PhoneEngine engine, CallSession endpoint, int line)
	{
		this.engine = engine;
		this.endpoint = endpoint;
		this.line = line;
	}

	public Recorder recorder() { return recorderState; }

	public void log(int level, String text) { engine.log(level, text); }

	public String stateName(int state)
	{
		String[] names = { "none", "starting", "running", "stopping", "quitting", "waiting", "stopped", "failed" };
		return state >= 0 && state < names.length ? names[state] : PhoneEngine.intToStr(state);
	}

	public String typeName(int type)
	{
		String[] names = { "", "", "remote", "camera", "screen", "direct preview", "stream preview" };
		return type >= 2 && type < names.length ? names[type] : PhoneEngine.intToStr(type);
	}

	/** Sends the video states: recorder, remote player, direct and stream preview. */
	public void notifyState()
	{
		engine.sendEvent("VIDEO,STATE," + line + "," + sessionId + "," + recorderState.state + "," + playerState + ","
			+ engine.directPreviewState + "," + engine.streamPreviewState, 246);
	}

	/** Forgets the ended recorder: its readers (closed by a task, a blocked read holds them) and its SDP file. */
	public void cleanupRecorder()
	{
		recorderState.started = false;
		closeLater(recorderState.stdout);
		closeLater(recorderState.stderr);
		recorderState.stdout = null;
		recorderState.stderr = null;
		engine.deleteFile(getRecordSdpFile());
	}

	/** Forgets the ended player's readers and its SDP file (a new start prepares it again). */
	public void cleanupPlayer()
	{
		closeLater(playerStdout);
		closeLater(playerStderr);
		playerStdout = null;
		playerStderr = null;
		engine.deleteFile(getPlaySdpFile());
	}

	void closeLater(BufferedReader reader)
	{
		if (reader != null) new AsyncTask(engine, AsyncTask.TYPE_STOP_BUFFERED_READER, reader);
	}

	/** Stops one kind of video: 2 remote, 3 or 4 sending, 5 direct preview, 6 stream preview. */
	public void stopVideo(int line, int type)
	{
		new AsyncTask(engine, type == 3 || type == 4 ? AsyncTask.TYPE_STOP_FFMPEG : AsyncTask.TYPE_STOP_FFPLAY, line, type, endpoint);
	}

	/** Writes the play SDP file that ffplay reads for the video of ep (this call when null) coming to the play port. */
	public void prepare(CallSession ep, int type, String remote, String name)
	{
		if (ep == null) ep = endpoint;
		playType = type;
		if (remote.length() > 0) remoteName = remote;
		int payload = engine.getPayloadType(incomingPayload);
		String attributes = ep == null ? "" : ep.sdp.getAttributes(payload);
		if (attributes.indexOf("a=rtpmap:") < 0)
		{
			attributes = "a=rtpmap:" + payload + " H264/90000 a=fmtp:" + payload + " packetization-mode=1";
		}
		engine.saveTextFile("v=0\r\no=- 0 0 IN IP4 " + engine.getLocalIp() + "\r\ns=" + name + "\r\nc=IN IP4 " + engine.getLocalIp()
			+ "\r\nt=0 0\r\nm=video " + getPlayPort() + " RTP/AVP " + payload + "\r\n" + attributes.replace(" a=", "\r\na=").replace(" b=", "\r\nb=") + "\r\n", getPlaySdpFile());
	}

	public String getBinaryPath(boolean ffmpeg, boolean quoted)
	{
		String name = ffmpeg ? ffmpegName : ffplayName;
		return quoted ? "\"" + name + "\"" : name;
	}

	/** The local port ffplay gets the remote video on; without a call the record port (the own camera). */
	public int getPlayPort()
	{
		if (playPort < 1) playPort = endpoint == null ? getRecordPort() : freePort();
		return playPort;
	}

	/** The local port ffmpeg sends the video to: the videoport setting, else a free one kept for the call. */
	public int getRecordPort()
	{
		if (recordPort < 1) recordPort = engine.videoPort > 0 ? engine.videoPort : freePort();
		return recordPort;
	}

	static int freePort()
	{
		try (DatagramSocket s = new DatagramSocket(0))
		{
			return s.getLocalPort();
		}
		catch (Throwable t)
		{
			return 0;
		}
	}

	public String getPlaySdpFile() { return engine.workDir + "mvideo_play.sdp"; }
	public String getRecordSdpFile() { return engine.workDir + "mvideo_rec.sdp"; }
	public String getStreamSdpFile() { return engine.workDir + "mvideo_stream.sdp"; }

	/** Takes profile, level and pixel format from the fmtp's profile-level-id (false when it has none). */
	public boolean parseFmtp(String params)
	{
		String id = value(params, "profile-level-id");
		try
		{
			int profileIdc = Integer.parseInt(id.substring(0, 2), 16);
			int levelIdc = Integer.parseInt(id.substring(4, 6), 16);
			profile = profileIdc == 66 ? "baseline" : profileIdc == 77 ? "main" : "high";
			level = levelIdc / 10 + "." + levelIdc % 10;
			pixelFormat = "yuv420p";
			extra = "";
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/** The call's fmtp parameters for payload (all: every SDP attribute of it). */
	public String getFmtp(CallSession ep, int payload, boolean all)
	{
		if (ep == null) return "";
		return all ? ep.sdp.getAttributes(payload) : attribute(ep, payload, "a=fmtp:" + payload);
	}

	public String getPacketizationMode(CallSession ep, int payload) { return value(getFmtp(ep, payload, false), "packetization-mode"); }
	public String getSpropParameterSets(CallSession ep, int payload) { return value(getFmtp(ep, payload, false), "sprop-parameter-sets"); }

	/** The H.264 level of the fmtp's profile-level-id as 1 (1.0) ... 19 (6.2); 0 without one. */
	public int getVideoLevel(CallSession ep, int payload)
	{
		int[] levels = { 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62 };
		try
		{
			int levelIdc = Integer.parseInt(value(getFmtp(ep, payload, false), "profile-level-id").substring(4, 6), 16);
			for (int i = 0; i < levels.length; i++)
			{
				if (levels[i] == levelIdc) return i + 1;
			}
		}
		catch (Throwable t)
		{
		}
		return 0;
	}

	/** The call's video bandwidth (b=AS, kbit/s), 0 when not given. */
	public int getBandwidth(CallSession ep, int payload) { return PhoneEngine.parseInt(attribute(ep, payload, "b=AS:"), 0); }
	/** The call's video frame rate (a=framerate), 0 when not given. */
	public int getFps(CallSession ep, int payload) { return PhoneEngine.parseInt(attribute(ep, payload, "a=framerate:"), 0); }

	// the rest of the SDP attribute that starts with prefix ("" when there is none)
	String attribute(CallSession ep, int payload, String prefix)
	{
		for (String a : ep == null ? new String[0] : ep.sdp.getAttributes(payload).split(" (?=[ab]=)"))
		{
			if (a.startsWith(prefix)) return a.substring(prefix.length()).trim();
		}
		return "";
	}

	// the value of name in "name=value; name=value" parameters ("" when absent)
	static String value(String params, String name)
	{
		for (String p : params.split(";"))
		{
			int i = p.indexOf('=');
			if (i > 0 && p.substring(0, i).trim().equalsIgnoreCase(name)) return p.substring(i + 1).trim();
		}
		return "";
	}
}
