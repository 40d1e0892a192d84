package torvenor;

/**
 * Receives the payloads a session takes off the network.
 */
public interface PayloadReceiver
{
	void receivePayload(byte[] payload, long sampleTimestamp, long index);
}
