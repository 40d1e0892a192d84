package quarivia;

/**
 * One call as SIPREC and the SIP logic see it: its parties, ids and state.
 */
public class Endpoint
{
	public PhoneEngine engine = null;
	public volatile int state = 0;
	public int line = -1;
	public String callId = "";
	public String callId2 = "";
	public String sipSessionId = "";
	public int reportId = 0;
	public Endpoint peer = null;
	public String localUser = "";
	public String remoteUser = "";
	public String localDisplayName = "";
	public String remoteDisplayName = "";
	public Quarivia settings = null;

	public Endpoint(PhoneEngine engine)
	{
		this.engine = engine;
		this.settings = engine.settings;
	}

	public int getState() { return state; }
	public String getUriWithPrefix() { return "sip:" + localUser + "@" + engine.serverDomain; }
	public String getContactUri() { return "sip:" + remoteUser + "@" + engine.serverDomain; }
	public String getLocalPartyDisplayName() { return localDisplayName; }
	public String getOtherPartyFullName() { return remoteDisplayName; }
}
