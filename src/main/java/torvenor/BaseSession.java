package torvenor;

/**
 * Base of an RTP session.
 */
public abstract class BaseSession
{
}
