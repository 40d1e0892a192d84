package quarivia;

/**
 * STAND-IN for the UPnP port mapping on the router (a device that is not here).
 */
public class Mediaench
{
	public static int lastStatus = 0;
	PhoneEngine engine = null;
	public int state = 0;

	public Mediaench(PhoneEngine engine, int port, boolean start)
	{
		this.engine = engine;
	}
}
