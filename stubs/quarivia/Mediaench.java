package quarivia;

/**
 * STAND-IN for the UPnP port mapping on the router (a device that is not here).
 * It goes through the states the NAT check reads (0 new, 2 searched, 5 mapped) and reports them;
 * with no router here no mapping is made, so it stays at 2 with lastStatus -1 (no gateway).
 */
public class Mediaench
{
	public static int lastStatus = 0;
	PhoneEngine engine = null;
	public int state = 0;

	public Mediaench(PhoneEngine engine, int port, boolean start)
	{
		this.engine = engine;
		if (start)
		{
			state = 2;
			lastStatus = -1;
			engine.log(3, "EVENT,mediaench state " + PhoneEngine.intToString(state) + " status " + PhoneEngine.intToString(lastStatus) + ": no UPnP router here, port " + PhoneEngine.intToString(port) + " not mapped");
		}
	}
}
