package quarivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * A ringtone as an AudioClip: 16-bit PCM written to the sound device's playback line by a thread,
 * once (play) or over and over (loop) until stop. The JDK's own AudioClip is not used: on a plain
 * playback line (no Clip) it fails to start its writer thread.
 */
public class RingtoneClip implements java.applet.AudioClip
{
	final PhoneEngine engine;
	final byte[] pcm;
	final AudioFormat format;
	volatile Thread player = null;

	public RingtoneClip(PhoneEngine engine, byte[] pcm, AudioFormat format)
	{
		this.engine = engine;
		this.pcm = pcm;
		this.format = format;
	}

	public void play() { start(false); }
	public void loop() { start(true); }
	public void stop() { player = null; }

	synchronized void start(boolean repeat)
	{
		Thread thread = new Thread(() -> write(repeat), "Ringtone");
		thread.setDaemon(true);
		player = thread;
		thread.start();
	}

	/** Writes in 100 ms pieces, so that a stop ends the sound within one. */
	void write(boolean repeat)
	{
		int piece = (int) format.getSampleRate() / 10 * format.getFrameSize();
		try (SourceDataLine line = AudioSystem.getSourceDataLine(format))
		{
			line.open(format);
			line.start();
			do
			{
				for (int pos = 0; pos < pcm.length && player == Thread.currentThread(); pos += piece) line.write(pcm, pos, Math.min(piece, pcm.length - pos));
			}
			while (repeat && player == Thread.currentThread());
		}
		catch (Throwable t)
		{
			engine.logException(3, "ringtone", t);
		}
	}
}
