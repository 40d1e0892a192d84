package quarivia;

/**
 * One queued log line for the LogWriter.
 */
public class LogEntry
{
	public int level = 0;
	public String text = "";
	public String details = null;
}
