package torvenor;

/**
 * The keys of one direction of an SRTP session.
 */
public class CryptoContext
{
}
