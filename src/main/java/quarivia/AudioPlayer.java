package quarivia;

/**
 * Decodes a call's received audio and plays it on the sound device.
 */
public class AudioPlayer
{
	public PhoneEngine engine = null;
	public CallSession2 call = null;

	public AudioPlayer(PhoneEngine engine, CallSession2 call)
	{
		this.engine = engine;
		this.call = call;
	}

	public void log(int level, String text) { engine.log(level, text); }
	public boolean decode(byte[] data, int length, int payloadType, boolean valid, boolean marker, long timestamp, boolean silent, int channel) { return true; }
	public int play(byte[] data, int length, long timestamp) { return 0; }
	public void close(boolean wait) { }
}
