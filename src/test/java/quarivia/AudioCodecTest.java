package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.junit.jupiter.api.Test;

class AudioCodecTest
{
	/** Every 16-bit value through G711OutputStream's table and back through the JDK's G.711 decoder lands within the law's step. */
	@Test
	void g711RoundTripBothLaws() throws Exception
	{
		byte[] pcm = new byte[131072];
		for (int i = 0; i < 65536; i++)
		{
			pcm[2 * i] = (byte) i;
			pcm[2 * i + 1] = (byte) (i >> 8);
		}
		for (boolean alaw : new boolean[] { true, false })
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new G711OutputStream(out, alaw).write(pcm, 0, pcm.length);
			AudioFormat law = new AudioFormat(alaw ? AudioFormat.Encoding.ALAW : AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
			byte[] back = AudioSystem.getAudioInputStream(new AudioFormat(8000, 16, 1, true, false),
				new AudioInputStream(new ByteArrayInputStream(out.toByteArray()), law, 65536)).readAllBytes();
			short[] s = AudioPipelineTest.samples(back, back.length);
			for (int i = 0; i < 65536; i++)
			{
				int error = Math.abs(s[i] - (short) i);
				assertTrue(error <= 16 + Math.abs((short) i) / 8 || Math.abs((short) i) > 32000, (alaw ? "A" : "u") + "-law " + (short) i + " -> " + s[i]);
			}
		}
	}

	@Test
	void opusRoundTripOnTheNativeLibrary() throws Exception
	{
		PhoneEngine engine = new PhoneEngine();
		engine.logLevel = 3;
		Opus encoder = new Opus(), decoder = new Opus();
		encoder.init(engine, true, -100);
		decoder.init(engine, false, -100);
		byte[] frame = AudioPipelineTest.bytes(AudioPipelineTest.tone(440, 16000, 320)), packet = new byte[Opus.MAX_PACKET], pcm = new byte[640];
		long end = System.currentTimeMillis() + 5000;
		int warm = 0;
		while ((warm = encoder.encode(frame, frame.length, packet)) < 1 && System.currentTimeMillis() < end) Thread.sleep(20);
		while (decoder.decode(packet, warm, pcm, 0) < 1 && System.currentTimeMillis() < end) Thread.sleep(20);
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		short[] tone = AudioPipelineTest.tone(440, 16000, 16000);
		for (int f = 0; f < 50; f++)
		{
			byte[] in = AudioPipelineTest.bytes(java.util.Arrays.copyOfRange(tone, f * 320, f * 320 + 320));
			int n = encoder.encode(in, in.length, packet);
			assertTrue(n > 0 && n < 200, "packet " + n);
			int length = decoder.decode(packet, n, pcm, 0);
			assertEquals(640, length);
			decoded.write(pcm, 0, length);
		}
		encoder.destroy();
		decoder.destroy();
		short[] s = AudioPipelineTest.samples(decoded.toByteArray(), decoded.size());
		assertEquals(440, AudioPipelineTest.frequency(java.util.Arrays.copyOfRange(s, 4000, s.length), 16000), 10);
	}
}
