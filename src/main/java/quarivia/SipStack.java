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

	public void register() { }
	public void preInit() { }
	public void restartSipStack(boolean force, int reason) { }
	public void postTask(int type, Object arg, int line, String a, String b) { }
}
