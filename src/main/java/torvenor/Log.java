package torvenor;

/**
 * The SRTP session's debug log (off unless enabled).
 */
public class Log
{
	public static boolean enabled = false;

	public static void debug(String text)
	{
		if (enabled) System.out.println("SRTP " + text);
	}

	public static void verbose(String text)
	{
		debug(text);
	}
}
