package torvenor;

/**
 * Handles telephone events and checks packets of a session.
 */
public interface PacketListener
{
	void handleEvent(String digit, long sampleTS, int packetSize, int seqno) throws java.io.IOException;
	boolean verifyPacket(byte[] data, long sampleTS, boolean discardIt) throws java.io.IOException;
}
