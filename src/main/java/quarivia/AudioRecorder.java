/*
 * Captures 20 ms frames of 16-bit mono PCM and sends each as an RTP packet to the call's remote
 * side. start picks the codec from the call's payload type, then starts three queues and a daemon
 * capture thread. preprocess passes frames to encodeQueue, encode passes its output to sendQueue,
 * and send adds the RTP header, carrying sequence, timestamp and ssrc over from packet to packet.
 */
package quarivia;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * Captures audio from the sound device in 20 ms frames, encodes it and sends it as RTP of a call:
 * REC_PREPROCESS, REC_ENCODE and REC_SEND queues, one step each.
 */
public class AudioRecorder
{
	public PhoneEngine engine = null;
	public CallSession call = null;
	AudioQueue preprocessQueue = null;
	AudioQueue encodeQueue = null;
	AudioQueue sendQueue = null;
	TargetDataLine line = null;
	Opus opus = null;
	G7221Codec g7221 = null;
	int payloadType = 0;
	int rtpClock = 8000;
	/**
	 * Sequence, timestamp and SSRC start at random values for each recorder; send advances the
	 * first two with every packet.
	 */
	int sequence = (int) (Math.random() * 65536);
	long timestamp = (long) (Math.random() * 0x7fffffffL);
	int ssrc = (int) (Math.random() * 0x7fffffff);
	volatile boolean closed = false;

	public AudioRecorder(PhoneEngine engine, CallSession call)
	{
		this.engine = engine;
		this.call = call;
	}

	public void log(int level, String text) { engine.log(level, text); }

	/** Sets up the call's codec, opens the capture line at its rate and starts the queues and the capture thread. */
	public void start() throws Exception
	{
		payloadType = call.payloadType;
		int rate = 8000;
		if (payloadType == AudioPlayer.PT_OPUS)
		{
			opus = new Opus();
			opus.init(engine, true, -100);
			rate = opus.sampleRate;
			rtpClock = 48000;
		}
		else if (payloadType == AudioPlayer.PT_G7221)
		{
			g7221 = new G7221Codec(engine);
			g7221.initCodec(1, 24000, 16000);
			rate = rtpClock = 16000;
		}
		preprocessQueue = new AudioQueue(null, this, AudioQueue.REC_PREPROCESS);
		encodeQueue = new AudioQueue(null, this, AudioQueue.REC_ENCODE);
		sendQueue = new AudioQueue(null, this, AudioQueue.REC_SEND);
		// The queues run before the line opens, so the capture thread never feeds a queue that has
		// not started.
		preprocessQueue.start();
		encodeQueue.start();
		sendQueue.start();
		AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
		line = AudioSystem.getTargetDataLine(format);
		line.open(format);
		line.start();
		log(5, "EVENT,audio recorder opened " + format);
		// 20 ms of 16-bit mono audio: at 8000 Hz, 160 samples make 320 bytes; at 16000 Hz, 640
		// bytes.
		int frameBytes = rate / 50 * 2;
		Thread capture = new Thread(() -> {
			while (!closed)
			{
				// A new array for each frame, because the queued packet keeps the array and later
				// stages read it after the next capture.
				byte[] frame = new byte[frameBytes];
				int n = line.read(frame, 0, frame.length);
				// Rechecking closed after the blocking read keeps a frame read during close out of
				// the queue.
				if (n > 0 && !closed) preprocessQueue.addPacket(packet(frame, n));
			}
		}, "AudioCapture");
		capture.setDaemon(true);
		capture.start();
	}

	AudioPacket packet(byte[] data, int length)
	{
		AudioPacket pk = new AudioPacket();
		pk.data = data;
		pk.length = length;
		pk.payloadType = payloadType;
		return pk;
	}

	/** Captured PCM on to encoding. */
	public int preprocess(byte[] data, int length)
	{
		return encodeQueue.addPacket(packet(data, length)) ? length : 0;
	}

	/** One frame of PCM in the call's codec, queued for sending. */
	public int encode(byte[] data, int length)
	{
		try
		{
			byte[] out = new byte[9000];
			int n = 0;
			if (payloadType == AudioPlayer.PT_PCMU || payloadType == AudioPlayer.PT_PCMA)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				new G711OutputStream(bytes, payloadType == AudioPlayer.PT_PCMA).write(data, 0, length);
				out = bytes.toByteArray();
				n = out.length;
			}
			else if (opus != null)
			{
				n = opus.encode(data, length, out);
			}
			else if (g7221 != null)
			{
				n = g7221.encode(data, length, out);
			}
			if (n < 1) return 0;
			return sendQueue.addPacket(packet(out, n)) ? n : 0;
		}
		catch (Throwable t)
		{
			engine.logException(3, "AudioRecorder.encode", t);
			return 0;
		}
	}

	/** One payload as an RTP packet to the call's remote side. */
	public int send(byte[] data, int length)
	{
		try
		{
			// each payload is one 20 ms frame
			long ts = timestamp;
			// Advances per 20 ms packet: 160 ticks at an 8000 clock, 320 at 16000, 960 at 48000.
			timestamp += rtpClock / 50;
			byte[] rtp = new byte[12 + length];
			// 0x80 is version 2 with no padding, extension or CSRCs; the second byte leaves the
			// marker bit clear.
			rtp[0] = (byte) 0x80;
			rtp[1] = (byte) payloadType;
			rtp[2] = (byte) (sequence >> 8);
			rtp[3] = (byte) sequence;
			for (int i = 0; i < 4; i++)
			{
				// Only the low 32 bits of the long timestamp reach the header, so it wraps modulo
				// 2^32.
				rtp[4 + i] = (byte) (ts >> (24 - 8 * i));
				rtp[8 + i] = (byte) (ssrc >> (24 - 8 * i));
			}
			System.arraycopy(data, 0, rtp, 12, length);
			sequence = (sequence + 1) & 0xffff;
			call.rtpSocket.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName(call.remoteRtpHost), call.remoteRtpPort));
			return rtp.length;
		}
		catch (Throwable t)
		{
			engine.logException(3, "AudioRecorder.send", t);
			return 0;
		}
	}

	/** Stops capturing, the queues and the codecs. */
	public void close(boolean wait)
	{
		try
		{
			// Set first so the capture loop stops adding frames before the queues shut down.
			closed = true;
			if (line != null) line.close();
			preprocessQueue.shutdown();
			encodeQueue.shutdown();
			sendQueue.shutdown();
			encodeQueue.join(500);
			sendQueue.join(500);
			if (opus != null) opus.destroy();
			if (g7221 != null) g7221.destroy();
		}
		catch (Throwable t)
		{
			engine.logException(3, "AudioRecorder.close", t);
		}
	}
}
