package quarivia;

/**
 * STAND-IN for the native G.722.1 codec, which no registry serves. A plain low sub-band packing in
 * its place: a 20 ms frame of 16-bit PCM becomes a packet of the codec's size at the bitrate
 * (bitrate / 400 bytes, 60 at 24 kbit/s), each byte the mean of its stretch of samples as 8 bits;
 * decoding holds each byte over its stretch again.
 */
public class G7221
{
	PhoneEngine engine = null;
	public int ginitok = 0;
	int[] bitrates = new int[10];
	int[] sampleRates = new int[10];

	public G7221(PhoneEngine engine)
	{
		this.engine = engine;
	}

	public boolean init() { ginitok = 1; return true; }

	public int G7221Init(int handle, int isEncoder, int bitrate, int sampleRate)
	{
		if (handle < 1 || handle > 9 || bitrate < 16000 || bitrate > 48000 || (sampleRate != 16000 && sampleRate != 32000)) return 0;
		bitrates[handle] = bitrate;
		sampleRates[handle] = sampleRate;
		return 1;
	}

	public int G7221Destroy(int handle)
	{
		if (handle < 1 || handle > 9 || bitrates[handle] == 0) return 0;
		bitrates[handle] = 0;
		return 1;
	}

	public int G7221Encode(int handle, byte[] pcm, int pcmLength, byte[] out)
	{
		int samples = pcmLength / 2;
		int length = bitrates[handle] / 400;
		if (length < 1 || samples != sampleRates[handle] / 50 || out.length < length) return 0;
		for (int i = 0; i < length; i++)
		{
			int from = i * samples / length, to = (i + 1) * samples / length, sum = 0;
			for (int j = from; j < to; j++) sum += (short) ((pcm[2 * j] & 0xff) | (pcm[2 * j + 1] << 8));
			out[i] = (byte) ((sum / (to - from)) >> 8);
		}
		return length;
	}

	public int G7221Decode(int handle, byte[] packet, int packetLength, byte[] pcm)
	{
		int samples = sampleRates[handle] / 50;
		if (bitrates[handle] == 0 || packetLength != bitrates[handle] / 400 || pcm.length < samples * 2) return 0;
		for (int j = 0; j < samples; j++)
		{
			int value = packet[j * packetLength / samples] << 8;
			pcm[2 * j] = (byte) value;
			pcm[2 * j + 1] = (byte) (value >> 8);
		}
		return samples * 2;
	}
}
