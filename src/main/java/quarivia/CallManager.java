package quarivia;

import java.net.DatagramSocket;
import java.util.UUID;

/**
 * The SIP logic of the engine: the api object the program and its clients call, and the
 * session that the signaling transports deliver to. Call states are listed in Endpoint.
 */
public class CallManager
{
	public PhoneEngine engine = null;
	public volatile int activeCount = 0;
	public int autoRegister = 0;
	public WpApi wpapi = null;
	/** The main signaling connection to settings.serveraddr:serverport, started by the first send. */
	public TlsConnection tls = null;
	/** The calls by line, 1..16 (null = free). */
	public CallSession[] lines = new CallSession[17];
	int lastLine = -1;
	Endpoint registration = null;
	int regExpires = 0;

	public CallManager(PhoneEngine engine)
	{
		this.engine = engine;
	}

	/** Handles what a transport read: one or more SIP messages, each ending Content-Length bytes after its blank line. */
	public boolean handleReceived(String host, int port, byte[] data, int length, int localPort, int mode, Object a, Object b, TlsConnection tls, TcpServerClient tcp)
	{
		String text = PhoneEngine.bytesToChars(data, 0, length).replaceFirst("^\\s+", "");
		boolean handled = false;
		int end;
		while ((end = text.indexOf("\r\n\r\n")) >= 0)
		{
			int size = Math.min(text.length(), end + 4 + Math.max(0, PhoneEngine.parseInt(header(text.substring(0, end), "Content-Length"), 0)));
			handled |= handleMessage(text.substring(0, size), tcp);
			text = text.substring(size).replaceFirst("^\\s+", "");
		}
		return handled;
	}

	/** TcpServerClient's name for handleReceived. */
	public boolean handlePacket(String host, int port, byte[] data, int length, int localPort, int mode, Object a, Object b, TlsConnection tls, TcpServerClient tcp)
	{
		return handleReceived(host, port, data, length, localPort, mode, a, b, tls, tcp);
	}

	/** 46: the signaling connection came back after a drop, so register again. */
	public void notifyEvent(int event)
	{
		engine.log(4, "EVENT,sip event " + event);
		if (event == 46 && engine.mainLogic != null && !engine.stopping) engine.mainLogic.register();
	}

	/** Calls number on line (-1: the first free one); returns the line or -1. */
	public int API_Call(int line, String number)
	{
		CallSession call = new CallSession(engine);
		synchronized (this)
		{
			if (line < 1) for (line = 1; line < lines.length - 1 && lines[line] != null; line++) { }
			if (line >= lines.length || lines[line] != null)
			{
				engine.log(2, "WARNING,no free line for a call to " + number);
				return -1;
			}
			lines[line] = call;
			lastLine = line;
			activeCount++;
			engine.callCount++;
		}
		engine.lastCallTime = PhoneEngine.now();
		call.line = line;
		call.state = Endpoint.STATE_NEW;
		call.callManager = this;
		call.localUser = engine.settings.username;
		call.localDisplayName = engine.settings.username;
		call.remoteUser = number;
		call.remoteDisplayName = number;
		call.callId = call.sipCallId = newId();
		call.sipSessionId = newId();
		call.localTag = newId().substring(0, 10);
		call.remoteUri = number.startsWith("sip:") ? number : "sip:" + number + "@" + engine.serverDomain;
		call.remoteTo = "<" + call.remoteUri + ">";
		try
		{
			call.rtpSocket = new DatagramSocket(0);
		}
		catch (Throwable t)
		{
			engine.logException(2, "rtp socket", t);
			endCall(call);
			return -1;
		}
		String ip = localAddress();
		String sdp = "v=0\r\no=- " + PhoneEngine.now() + " 1 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
			+ "m=audio " + call.rtpSocket.getLocalPort() + " RTP/AVP 0 8 96 97\r\n"
			+ "a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:96 opus/48000/2\r\na=rtpmap:97 G7221/16000\r\na=fmtp:97 bitrate=24000\r\na=sendrecv\r\n";
		call.state = Endpoint.STATE_CALLING;
		if (!send(request("INVITE", call, "Content-Type: application/sdp\r\nSession-ID: " + call.sipSessionId + "\r\n", sdp), call, null))
		{
			endCall(call);
			return -1;
		}
		engine.showStatus("Calling " + number);
		return line;
	}

	/** Ends the call on line: BYE when answered, CANCEL before (-1: the last call placed, -2: every line). */
	public int API_Hangup(int line)
	{
		int count = 0;
		for (CallSession call : lines.clone())
		{
			if (call == null || line != -2 && call.line != (line == -1 ? lastLine : line)) continue;
			boolean answered = call.state >= Endpoint.STATE_ANSWERED;
			endCall(call);
			if (answered) call.cseq++;
			send(request(answered ? "BYE" : "CANCEL", call, "", ""), call, null);
			count++;
		}
		if (count > 0) engine.showStatus("Call ended");
		return count;
	}

	/** Hangs up, unregisters (REGISTER with Expires: 0) and closes the signaling connection. */
	public int API_Stop(int mode)
	{
		engine.log(4, "EVENT,sip stop (" + mode + ")");
		engine.stopping = true;
		API_Hangup(-2);
		if (tls != null)
		{
			if (engine.registered)
			{
				register(0);
				for (int i = 0; i < 30 && engine.pendingRegistrations > 0; i++) PhoneEngine.sleepMs(100);
			}
			tls.shutdown();
			tls = null;
		}
		engine.registered = false;
		engine.registering = false;
		engine.registrationState = 0;
		return 0;
	}

	/** API_Stop, then ends the program's threads: API server, built-in server, NAT check and log writer. */
	public int API_Exit()
	{
		API_Stop(PhoneEngine.stopMode);
		engine.exiting = true;
		engine.shuttingDown = true;
		if (wpapi != null) wpapi.stopServer();
		if (engine.rtspServer != null) engine.rtspServer.stopServer();
		if (engine.logWriter != null) engine.logWriter.stopAndFlush();
		return 0;
	}

	/** API_Exit, and the main window closes too. */
	public int API_ExitEx()
	{
		API_Exit();
		if (engine.windowManager != null) engine.windowManager.dispose();
		return 0;
	}

	/** Stops the ringtone playing (AsyncTask TYPE_STOP_AUDIO_CLIP) and, when play, loops a new one. */
	public void PlayRingToneInner(boolean play, int line, boolean outgoing)
	{
		if (engine.ringClip != null) new AsyncTask(engine, AsyncTask.TYPE_STOP_AUDIO_CLIP, engine.ringClip);
		engine.ringClip = play ? engine.loadRingtone(outgoing) : null;
		if (engine.ringClip != null) engine.ringClip.loop();
	}

	// ---------- SIP ----------

	/** REGISTER to the server; expires 0 unregisters. */
	public boolean register(int expires)
	{
		if (registration == null)
		{
			registration = new Endpoint(engine);
			registration.sipCallId = newId();
			registration.localTag = newId().substring(0, 10);
			registration.remoteUri = "sip:" + engine.serverDomain;
		}
		registration.remoteTo = "<sip:" + engine.settings.username + "@" + engine.serverDomain + ">";
		registration.cseq++;
		regExpires = expires;
		engine.registering = true;
		if (expires > 0) engine.registrationState = 1;
		engine.pendingRegistrations = 1;
		engine.lastRegisterTime = PhoneEngine.now();
		return send(request("REGISTER", registration, "Expires: " + expires + "\r\n", ""), null, null);
	}

	/** SUBSCRIBE to the presence of user. */
	public boolean subscribe(String user)
	{
		Endpoint dialog = new Endpoint(engine);
		dialog.sipCallId = newId();
		dialog.localTag = newId().substring(0, 10);
		dialog.remoteUri = "sip:" + user + "@" + engine.serverDomain;
		dialog.remoteTo = "<" + dialog.remoteUri + ">";
		return send(request("SUBSCRIBE", dialog, "Event: presence\r\nAccept: application/pidf+xml\r\nExpires: 3600\r\n", ""), null, null);
	}

	boolean handleMessage(String msg, TcpServerClient tcp)
	{
		engine.log(5, "EVENT,sip received:\r\n" + msg);
		String first = msg.substring(0, Math.max(0, msg.indexOf("\r\n")));
		CallSession call = findCall(header(msg, "Call-ID"));
		if (first.startsWith("SIP/2.0 "))
		{
			int code = PhoneEngine.parseInt(AppCore.substringBetween(first, " ", " ", false), 0);
			String method = AppCore.substringAfter(header(msg, "CSeq"), " ", false).trim();
			if (method.equals("REGISTER") && code >= 200) onRegisterAnswer(code);
			else if (method.equals("INVITE") && call != null) onInviteAnswer(call, code, msg);
			return true;
		}
		String method = AppCore.substringBefore(first, " ", false);
		if (method.equals("ACK")) return true;
		if (call != null && (method.equals("BYE") || method.equals("CANCEL"))) endCall(call);
		String status = method.equals("INVITE") ? "486 Busy Here" : "200 OK";
		send("SIP/2.0 " + status + "\r\nVia: " + header(msg, "Via") + "\r\nFrom: " + header(msg, "From") + "\r\nTo: " + header(msg, "To")
			+ "\r\nCall-ID: " + header(msg, "Call-ID") + "\r\nCSeq: " + header(msg, "CSeq") + "\r\nContent-Length: 0\r\n\r\n", call, tcp);
		return true;
	}

	void onRegisterAnswer(int code)
	{
		engine.pendingRegistrations = 0;
		engine.registering = false;
		engine.registered = code < 300 && regExpires > 0;
		engine.registrationState = engine.registered ? 2 : 0;
		engine.sipStackStarted = true;
		engine.showStatus(engine.registered ? "Registered" : code < 300 ? "Unregistered" : "Registration failed: " + code);
	}

	void onInviteAnswer(CallSession call, int code, String msg)
	{
		if (code < 200)
		{
			if (code < 180 || call.state >= Endpoint.STATE_RINGING) return;
			call.state = Endpoint.STATE_RINGING;
			ringback(call, true);
			return;
		}
		call.remoteTo = header(msg, "To");
		send(request("ACK", call, "", ""), call, null);
		if (call.state == Endpoint.STATE_RINGING && code < 300) ringback(call, false);
		if (code >= 300)
		{
			endCall(call);
			engine.showStatus("Call failed: " + code);
			return;
		}
		if (call.state >= Endpoint.STATE_ANSWERED) return;
		call.state = Endpoint.STATE_ANSWERED;
		String body = AppCore.substringAfter(msg, "\r\n\r\n", false);
		String[] media = AppCore.substringBetween("\r\n" + body, "\r\nm=audio ", "\r\n", false).trim().split(" ");
		call.sdp.set(body);
		call.remoteRtpHost = AppCore.substringAfter(AppCore.substringBetween("\r\n" + body, "\r\nc=IN ", "\r\n", false).trim(), " ", false);
		if (call.remoteRtpHost.length() < 1) call.remoteRtpHost = engine.settings.serveraddr;
		call.remoteRtpPort = PhoneEngine.parseInt(media[0], 0);
		call.payloadType = media.length > 2 ? PhoneEngine.parseInt(media[2], 0) : 0;
		String name = AppCore.substringBefore(call.remoteTo, "<", false).replace("\"", "").trim();
		if (name.length() > 0) call.remoteDisplayName = name;
		call.peer = new Endpoint(engine);
		call.peer.peer = call;
		call.peer.sipCallId = call.sipCallId;
		call.peer.localUser = call.remoteUser;
		call.peer.remoteUser = call.localUser;
		call.peer.sipSessionId = AppCore.substringBefore(header(msg, "Session-ID") + ";", ";", false).trim();
		call.state = Endpoint.STATE_CONNECTED;
		engine.showStatus("Connected to " + call.remoteUser);
		new AsyncTask(engine, AsyncTask.TYPE_START_MEDIA, call, body);
	}

	synchronized CallSession findCall(String callId)
	{
		for (CallSession call : lines) if (call != null && call.sipCallId.equals(callId)) return call;
		return null;
	}

	/** Frees the call's line and closes its media, then its RTP socket. */
	void endCall(CallSession call)
	{
		synchronized (this)
		{
			if (call.line < 0 || lines[call.line] != call) return;
			lines[call.line] = null;
			activeCount--;
			engine.callCount--;
		}
		if (call.state == Endpoint.STATE_RINGING) ringback(call, false);
		call.state = Endpoint.STATE_ENDED;
		if (call.player != null) new AsyncTask(engine, AsyncTask.TYPE_AUDIO_CLOSE_PLAYER, call.player);
		// the recorder stops sending before its socket closes
		try { if (call.recorder != null) new AsyncTask(engine, AsyncTask.TYPE_AUDIO_CLOSE_RECORDER, call.recorder).join(2000); } catch (InterruptedException e) { }
		if (call.rtpSocket != null) call.rtpSocket.close();
	}

	/** Starts (play) or stops the ringback tone of an outgoing call: the ringtone task, muted by the window's box. */
	void ringback(CallSession call, boolean play)
	{
		AsyncTask task = new AsyncTask(engine);
		task.playback = play;
		task.intArg1 = call.line;
		task.stringArg2 = "outgoingcall";
		task.launch(engine, AsyncTask.TYPE_PLAY_RINGTONE);
	}

	/** A request in the dialog of ep (CANCEL reuses the INVITE's branch). */
	String request(String method, Endpoint ep, String extra, String body)
	{
		String local = engine.formatAddress(localAddress(), tls != null ? tls.localPort : 0);
		if (!method.equals("CANCEL")) ep.branch = "z9hG4bK" + newId();
		return method + " " + ep.remoteUri + " SIP/2.0\r\n"
			+ "Via: SIP/2.0/TLS " + local + ";branch=" + ep.branch + ";rport\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "From: <sip:" + engine.settings.username + "@" + engine.serverDomain + ">;tag=" + ep.localTag + "\r\n"
			+ "To: " + ep.remoteTo + "\r\n"
			+ "Call-ID: " + ep.sipCallId + "\r\n"
			+ "CSeq: " + ep.cseq + " " + method + "\r\n"
			+ "Contact: <sip:" + engine.settings.username + "@" + local + ";transport=tls>\r\n"
			+ "User-Agent: " + engine.versionInfo + "\r\n"
			+ extra
			+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	/** Sends a SIP message back over the TCP client it came from, or over the main TLS connection. */
	synchronized boolean send(String text, CallSession call, TcpServerClient tcp)
	{
		engine.log(5, "EVENT,sip send:\r\n" + text);
		if (tcp != null) return tcp.sendText(text);
		if (tls == null)
		{
			tls = new TlsConnection(this);
			byte[] bytes = PhoneEngine.stringToBytes(text);
			return tls.startThreadedSend(engine.settings.serveraddr, engine.settings.serverport, bytes, bytes.length, call, false, 0, engine.serverDomain);
		}
		return tls.sendString(engine.settings.serveraddr, engine.settings.serverport, text, call, false);
	}

	/** Our address as the server sees it: the signaling socket's local address. */
	String localAddress()
	{
		TlsConnection t = tls;
		java.net.Socket s = t != null ? t.socket : null;
		return s != null && s.isConnected() ? s.getLocalAddress().getHostAddress() : engine.getLocalIp();
	}

	/** The value of the first header called name (case ignored), "" when there is none. */
	static String header(String msg, String name)
	{
		int end = msg.indexOf("\r\n\r\n");
		return AppCore.substringBetween("\r\n" + (end < 0 ? msg : msg.substring(0, end)) + "\r\n", "\r\n" + name + ":", "\r\n", true).trim();
	}

	static String newId()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}
}
