/*
 * Carries one packet of audio bytes and its RTP fields between queue stages; only the first length
 * bytes of data hold audio.
 */
package quarivia;

/**
 * One packet of audio moving through an AudioQueue.
 */
public class AudioPacket
{
	public byte[] data = null;
	public int length = 0;
	public int payloadType = 0;
	public boolean valid = true;
	public boolean marker = false;
	public long timestamp = 0;
	public boolean silent = false;
	public int channel = 0;

	public String describe()
	{
		return "packet pt " + payloadType + " len " + length + " ts " + timestamp;
	}
}
