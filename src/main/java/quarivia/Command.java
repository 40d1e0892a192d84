package quarivia;

import java.io.BufferedReader;

/**
 * One call's video state: the ffmpeg recorder and the ffplay player with their processes,
 * SDP files, ports and the H.264 parameters of the call.
 */
public class Command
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
	public CallSession2 endpoint = null;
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

	public Command(PhoneEngine engine, CallSession2 endpoint, int line)
	{
		this.engine = engine;
		this.endpoint = endpoint;
		this.line = line;
	}

	public Recorder recorder() { return recorderState; }

	public void log(int level, String text) { engine.log(level, text); }

	public String stateName(int state) { return PhoneEngine.intToStr(state); }
	public String typeName(int type) { return PhoneEngine.intToStr(type); }
	public void notifyState() { }
	public void cleanupRecorder() { }
	public void cleanupPlayer() { }
	public void stopVideo(int line, int reason) { }
	public void prepare(CallSession2 ep, int type, String remote, String name) { }
	public String getBinaryPath(boolean ffmpeg, boolean quoted) { return ffmpeg ? ffmpegName : ffplayName; }
	public int getPlayPort() { return 0; }
	public int getRecordPort() { return 0; }
	public String getPlaySdpFile() { return engine.workDir + "mvideo_play.sdp"; }
	public String getRecordSdpFile() { return engine.workDir + "mvideo_rec.sdp"; }
	public String getStreamSdpFile() { return engine.workDir + "mvideo_stream.sdp"; }
	public boolean parseFmtp(String params) { return false; }
	public String getFmtp(CallSession2 ep, int payload, boolean all) { return ""; }
	public String getPacketizationMode(CallSession2 ep, int payload) { return ""; }
	public String getSpropParameterSets(CallSession2 ep, int payload) { return ""; }
	public int getVideoLevel(CallSession2 ep, int payload) { return 0; }
	public int getBandwidth(CallSession2 ep, int payload) { return 0; }
	public int getFps(CallSession2 ep, int payload) { return 0; }
}
