package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioPipelineTest
{
	static short[] tone(int freq, int rate, int samples)
	{
		short[] s = new short[samples];
		for (int i = 0; i < samples; i++) s[i] = (short) (10000 * Math.sin(2 * Math.PI * freq * i / rate));
		return s;
	}

	static byte[] bytes(short[] s)
	{
		byte[] b = new byte[s.length * 2];
		for (int i = 0; i < s.length; i++)
		{
			b[2 * i] = (byte) s[i];
			b[2 * i + 1] = (byte) (s[i] >> 8);
		}
		return b;
	}

	static short[] samples(byte[] b, int length)
	{
		short[] s = new short[length / 2];
		for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
		return s;
	}

	/** The frequency of the tone between the first and the last loud sample, from its zero crossings (past ±1000). */
	static double frequency(short[] s, int rate)
	{
		int first = -1, last = 0, crossings = 0;
		for (int i = 0; i < s.length; i++)
		{
			if (Math.abs(s[i]) < 2000) continue;
			if (first < 0) first = i;
			last = i;
		}
		boolean high = s[first] > 0;
		for (int i = first + 1; i <= last; i++)
		{
			if (Math.abs(s[i]) < 1000 || (s[i] > 0) == high) continue;
			high = !high;
			crossings++;
		}
		return crossings / 2.0 * rate / (last - first);
	}

	@Test
	void callPlaysTheEchoedCapture(@TempDir Path dir) throws Exception
	{
		File capture = dir.resolve("capture.wav").toFile(), played = dir.resolve("played.wav").toFile();
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes(tone(500, 8000, 8000))), format, 8000), AudioFileFormat.Type.WAVE, capture);
		System.setProperty("sounddevice.capture", capture.getPath());
		System.setProperty("sounddevice.play", played.getPath());
		PhoneEngine engine = new PhoneEngine();
		engine.logLevel = 3;
		CallSession call = new CallSession(engine);
		try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> {
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				try
				{
					while (true)
					{
						echo.receive(p);
						echo.send(p);
					}
				}
				catch (IOException e)
				{
				}
			}).start();
			call.rtpSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			call.remoteRtpHost = "127.0.0.1";
			call.remoteRtpPort = echo.getLocalPort();
			call.payloadType = AudioPlayer.PT_PCMU;
			new AsyncTask(engine, AsyncTask.TYPE_START_MEDIA, call).join();
			Thread.sleep(1300);
			new AsyncTask(engine, AsyncTask.TYPE_AUDIO_CLOSE_RECORDER, call.recorder).join();
			new AsyncTask(engine, AsyncTask.TYPE_AUDIO_CLOSE_PLAYER, call.player).join();
			call.rtpSocket.close();
		}
		AudioInputStream in = AudioSystem.getAudioInputStream(played);
		assertEquals(8000f, in.getFormat().getSampleRate());
		byte[] pcm = in.readAllBytes();
		assertTrue(pcm.length >= 12000, "played " + pcm.length + " bytes");
		assertEquals(500, frequency(samples(pcm, pcm.length), 8000), 25);
	}
}
