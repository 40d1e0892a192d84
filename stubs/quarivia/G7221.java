package quarivia;

/**
 * STAND-IN for the native G.722.1 codec, which no registry serves.
 */
public class G7221
{
	PhoneEngine engine = null;
	public int ginitok = 0;

	public G7221(PhoneEngine engine)
	{
		this.engine = engine;
	}

	public boolean init() { ginitok = 1; return true; }
	public int G7221Init(int handle, int isEncoder, int bitrate, int sampleRate) { return 0; }
	public int G7221Destroy(int handle) { return 0; }
	public int G7221Encode(int handle, byte[] pcm, int pcmLength, byte[] out) { return 0; }
	public int G7221Decode(int handle, byte[] packet, int packetLength, byte[] pcm) { return 0; }
}
