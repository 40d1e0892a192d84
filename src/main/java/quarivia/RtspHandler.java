package quarivia;

/**
 * Answers the RTSP requests of a player for the program's video stream: OPTIONS, DESCRIBE
 * (the SDP file the video recorder writes), SETUP, PLAY and TEARDOWN, each echoing CSeq.
 */
public class RtspHandler
{
	PhoneEngine engine = null;
	String session = "";

	public RtspHandler(PhoneEngine engine)
	{
		this.engine = engine;
		session = PhoneEngine.intToStr(engine.randomInt(10000000, 99999999));
	}

	/** Sends the answer to one request to the client and returns it. */
	public String handleRequest(TcpServerClient client, String request)
	{
		String[] lines = request.split("\r?\n");
		String[] first = lines[0].trim().split(" ");
		String method = first[0];
		String url = first.length > 1 ? first[1] : "*";
		String cseq = "0";
		String transport = "";
		for (String l : lines)
		{
			int c = l.indexOf(':');
			if (c < 0) continue;
			String name = l.substring(0, c).trim();
			if (name.equalsIgnoreCase("CSeq")) cseq = l.substring(c + 1).trim();
			else if (name.equalsIgnoreCase("Transport")) transport = l.substring(c + 1).trim();
		}
		String status = "200 OK";
		String headers = "";
		String body = "";
		if (method.equals("OPTIONS"))
		{
			headers = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
		}
		else if (method.equals("DESCRIBE"))
		{
			body = readSdp();
			if (body.length() < 1) status = "404 Not Found";
			else headers = "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\nContent-Length: " + PhoneEngine.toBytes(body).length + "\r\n";
		}
		else if (method.equals("SETUP"))
		{
			headers = "Transport: " + transport + "\r\nSession: " + session + "\r\n";
		}
		else if (method.equals("PLAY") || method.equals("TEARDOWN"))
		{
			headers = "Session: " + session + "\r\n";
		}
		else
		{
			status = "501 Not Implemented";
		}
		String answer = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nServer: quarivia\r\n" + headers + "\r\n" + body;
		if (engine.logLevel >= 5) engine.log(5, "EVENT,rtsp " + method + " -> " + status);
		if (client != null) client.sendText(answer);
		return answer;
	}

	/** The recorder's SDP file of the default video, else mvideo_rec.sdp in the work folder. */
	String readSdp()
	{
		VideoChannel video = engine.getDefaultVideo(-1);
		String file = video != null ? video.getRecordSdpFile() : engine.workDir + "mvideo_rec.sdp";
		return engine.fileExists(file) ? engine.readTextFile(file, true) : "";
	}
}
