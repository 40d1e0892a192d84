package quarivia;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * Decodes a call's received audio and plays it on the sound device: RTP payloads go through the
 * PLAY_DECODE queue to decode, the 16-bit PCM through the PLAY_IO queue to play.
 */
public class AudioPlayer
{
	/** The RTP payload types of the codecs, as the SDP offers them. */
	public static final int PT_PCMU = 0;
	public static final int PT_PCMA = 8;
	public static final int PT_OPUS = 96;
	public static final int PT_G7221 = 97;

	public PhoneEngine engine = null;
	public CallSession call = null;
	AudioQueue decodeQueue = null;
	AudioQueue playQueue = null;
	SourceDataLine line = null;
	Opus opus = null;
	G7221Codec g7221 = null;
	int sampleRate = 8000;
	volatile boolean closed = false;

	public AudioPlayer(PhoneEngine engine, CallSession call)
	{
		this.engine = engine;
		this.call = call;
	}

	public void log(int level, String text) { engine.log(level, text); }

	public void start()
	{
		decodeQueue = new AudioQueue(this, null, AudioQueue.PLAY_DECODE);
		playQueue = new AudioQueue(this, null, AudioQueue.PLAY_IO);
		decodeQueue.start();
		playQueue.start();
	}

	/** Queues a received RTP payload for decoding. */
	public boolean receive(byte[] data, int offset, int length, int payloadType, boolean marker, long timestamp)
	{
		AudioPacket pk = new AudioPacket();
		pk.data = Arrays.copyOfRange(data, offset, offset + length);
		pk.length = length;
		pk.payloadType = payloadType;
		pk.marker = marker;
		pk.timestamp = timestamp;
		return !closed && decodeQueue.addPacket(pk);
	}

	/** One payload to 16-bit PCM by its payload type, queued for playing; false when it is not audio this player decodes. */
	public boolean decode(byte[] data, int length, int payloadType, boolean valid, boolean marker, long timestamp, boolean silent, int channel)
	{
		try
		{
			byte[] pcm = new byte[9000];
			int n = 0;
			if (payloadType == PT_PCMU || payloadType == PT_PCMA)
			{
				AudioFormat law = new AudioFormat(payloadType == PT_PCMU ? AudioFormat.Encoding.ULAW : AudioFormat.Encoding.ALAW, 8000, 8, 1, 1, 8000, false);
				pcm = AudioSystem.getAudioInputStream(new AudioFormat(8000, 16, 1, true, false), new AudioInputStream(new ByteArrayInputStream(data, 0, length), law, length)).readAllBytes();
				n = pcm.length;
			}
			else if (payloadType == PT_OPUS)
			{
				if (opus == null)
				{
					opus = new Opus();
					opus.init(engine, false, -100);
				}
				sampleRate = opus.sampleRate;
				n = opus.decode(data, length, pcm, 0);
			}
			else if (payloadType == PT_G7221)
			{
				if (g7221 == null)
				{
					g7221 = new G7221Codec(engine);
					g7221.initCodec(0, 24000, 16000);
				}
				sampleRate = 16000;
				n = g7221.decode(data, length, pcm);
			}
			if (n < 1) return false;
			AudioPacket pk = new AudioPacket();
			pk.data = pcm;
			pk.length = n;
			pk.payloadType = payloadType;
			pk.timestamp = timestamp;
			return playQueue.addPacket(pk);
		}
		catch (Throwable t)
		{
			engine.logException(3, "AudioPlayer.decode", t);
			return false;
		}
	}

	/** Writes PCM to the sound device, opening its playback line at the codec's rate first. */
	public int play(byte[] data, int length, long timestamp)
	{
		try
		{
			if (line == null)
			{
				AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
				line = AudioSystem.getSourceDataLine(format);
				line.open(format);
				line.start();
				log(5, "EVENT,audio player opened " + format);
			}
			return closed ? 0 : line.write(data, 0, length);
		}
		catch (Throwable t)
		{
			engine.logException(3, "AudioPlayer.play", t);
			return 0;
		}
	}

	/** Stops the queues and the device line (drained first when wait), then the codecs. */
	public void close(boolean wait)
	{
		try
		{
			closed = true;
			decodeQueue.shutdown();
			playQueue.shutdown();
			decodeQueue.join(500);
			playQueue.join(500);
			if (line != null)
			{
				if (wait) line.drain();
				line.close();
			}
			if (opus != null) opus.destroy();
			if (g7221 != null) g7221.destroy();
		}
		catch (Throwable t)
		{
			engine.logException(3, "AudioPlayer.close", t);
		}
	}
}
