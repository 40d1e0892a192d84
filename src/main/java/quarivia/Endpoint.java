package quarivia;

/**
 * One call as SIPREC and the SIP logic see it: its parties, ids and state.
 */
public class Endpoint
{
	/**
	 * Call states: 0 free, 1 new, 3 INVITE sent, 5 ringing (1xx), 7 answered (200 in, ACK out),
	 * 11 connected (media running: AudioQueue works on 11..14; video and TLS RTP on 7..14),
	 * 15 ended (BYE or CANCEL sent or received, line free again).
	 */
	public static final int STATE_FREE = 0, STATE_NEW = 1, STATE_CALLING = 3, STATE_RINGING = 5, STATE_ANSWERED = 7, STATE_CONNECTED = 11, STATE_ENDED = 15;

	public PhoneEngine engine = null;
	public volatile int state = STATE_FREE;
	public int line = -1;
	public String callId = "";
	public String sipCallId = "";
	public String sipSessionId = "";
	public int reportId = 0;
	public Endpoint peer = null;
	public String localUser = "";
	public String remoteUser = "";
	public String localDisplayName = "";
	public String remoteDisplayName = "";
	public Quarivia settings = null;
	// the SIP dialog: request URI, our From tag, the To header (with the remote tag once answered), CSeq, INVITE branch
	public String remoteUri = "";
	public String localTag = "";
	public String remoteTo = "";
	public int cseq = 1;
	public String branch = "";

	public Endpoint(PhoneEngine engine)
	{
		this.engine = engine;
		this.settings = engine.settings;
	}

	public int getState() { return state; }
	public String getUriWithPrefix() { return "sip:" + localUser + "@" + engine.serverDomain; }
	public String getContactUri() { return remoteUri.length() > 0 ? remoteUri : "sip:" + remoteUser + "@" + engine.serverDomain; }
	public String getLocalPartyDisplayName() { return localDisplayName; }
	public String getOtherPartyFullName() { return remoteDisplayName; }
}
