package quarivia;

/**
 * Captures audio from the sound device, encodes it and sends it as RTP of a call.
 */
public class AudioRecorder
{
	public PhoneEngine engine = null;
	public CallSession2 call = null;

	public AudioRecorder(PhoneEngine engine, CallSession2 call)
	{
		this.engine = engine;
		this.call = call;
	}

	public void log(int level, String text) { engine.log(level, text); }
	public int preprocess(byte[] data, int length) { return 0; }
	public int encode(byte[] data, int length) { return 0; }
	public int send(byte[] data, int length) { return 0; }
	public void close(boolean wait) { }
}
