package quarivia;

/**
 * The engine's main logic: starts, registers and restarts the SIP stack and posts its tasks.
 */
public class SipStack
{
	public PhoneEngine owner = null;
	public CallManager api = null;

	public SipStack(PhoneEngine owner, CallManager api)
	{
		this.owner = owner;
		this.api = api;
	}

	/** REGISTER to settings.serveraddr:serverport over the main TLS connection (started by the first send). */
	public void register()
	{
		if (owner.sslContext == null) preInit();
		api.register(3600);
	}

	/** Makes the signaling TLS trust the configured certificate (trustedcert). */
	public void preInit()
	{
		owner.installTrustedCerts();
	}

	/** Closes the signaling connection and registers anew (not during a call unless forced). */
	public void restartSipStack(boolean force, int reason)
	{
		if (!force && owner.isInCall()) return;
		owner.log(3, "EVENT,restart sip stack (" + reason + ")");
		owner.restartReason = reason;
		if (api.tls != null) api.tls.shutdown();
		api.tls = null;
		owner.registered = false;
		owner.registrationState = 0;
		register();
	}

	/** 27: SUBSCRIBE to the presence of each user in owner.presenceUsers (comma list). */
	public void postTask(int type, Object arg, int line, String a, String b)
	{
		if (type != 27 || !owner.presenceEnabled) return;
		for (String user : owner.presenceUsers.split(","))
		{
			if (user.trim().length() > 0) api.subscribe(user.trim());
		}
	}
}
