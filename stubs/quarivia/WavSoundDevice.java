/*
 * The provider hands out one shared Device, and each getLine call on it builds a new WavLine,
 * either playback or capture.
 */
package quarivia;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN for the computer's sound device, which this machine lacks: a javax.sound.sampled mixer
 * (registered in META-INF/services) with 16-bit little-endian PCM lines. A playback line writes
 * what is played to the WAV file named by the system property sounddevice.play (default
 * quarivia-played.wav in the temp directory, begun anew at each open); a capture line reads the
 * WAV file sounddevice.capture (default capture.wav, in the line's format; silence after its end
 * or without it). Both go at the pace of real time.
 */
public class WavSoundDevice extends MixerProvider
{
	static final Mixer.Info INFO = new Mixer.Info("WAV file sound device", "quarivia", "plays to and captures from WAV files", "1.0") { };
	static final Device DEVICE = new Device();

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info != null && info != INFO) throw new IllegalArgumentException("no mixer " + info);
		return DEVICE;
	}

	/** What lines and mixers share: no controls, no listeners. */
	abstract static class Part implements Line
	{
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type type) { return false; }
		public Control getControl(Control.Type type) { throw new IllegalArgumentException("no control " + type); }
		/**
		 * Listeners are dropped, so no OPEN, START, STOP or CLOSE LineEvents reach them, unlike
		 * javax.sound.sampled lines, which send these events.
		 */
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	static class Device extends Part implements Mixer
	{
		static final AudioFormat PCM = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
		final DataLine.Info playInfo = new DataLine.Info(SourceDataLine.class, PCM);
		final DataLine.Info captureInfo = new DataLine.Info(TargetDataLine.class, PCM);

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { playInfo }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[] { captureInfo }; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(playInfo) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(captureInfo) ? getTargetLineInfo() : new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.matches(playInfo) || info.matches(captureInfo); }
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		/**
		 * Always empty, even while lines from this mixer are open, whereas a Mixer reports its
		 * open lines here.
		 */
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() { }
		public void close() { }
		/**
		 * The mixer counts as open at all times, since open and close do nothing.
		 */
		public boolean isOpen() { return true; }

		public Line getLine(Line.Info info) throws LineUnavailableException
		{
			if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
			return new WavLine(info.matches(playInfo) ? playInfo : captureInfo);
		}
	}

	static class WavLine extends Part implements SourceDataLine, TargetDataLine
	{
		final DataLine.Info info;
		final boolean playback;
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		volatile boolean open = false;
		boolean running = false;
		RandomAccessFile out = null;
		AudioInputStream in = null;
		long bytes = 0;
		long startTime = 0;

		WavLine(DataLine.Info info)
		{
			this.info = info;
			playback = info.getLineClass() == SourceDataLine.class;
		}

		public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException
		{
			if (!format.matches(Device.PCM)) throw new IllegalArgumentException("not 16-bit little-endian PCM: " + format);
			this.format = format;
			try
			{
				if (playback)
				{
					out = new RandomAccessFile(System.getProperty("sounddevice.play", new File(System.getProperty("java.io.tmpdir"), "quarivia-played.wav").getPath()), "rw");
					out.setLength(0);
					writeHeader();
				}
				else
				{
					File file = new File(System.getProperty("sounddevice.capture", "capture.wav"));
					if (file.exists()) in = AudioSystem.getAudioInputStream(file);
				}
			}
			catch (Exception e)
			{
				throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
			}
			bytes = 0;
			open = true;
		}

		public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
		public void open() throws LineUnavailableException { open(format); }

		/** The WAV header with the sizes of what is written so far. */
		void writeHeader() throws IOException
		{
			int data = (int) out.length() - 44;
			int frame = format.getFrameSize();
			ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			h.put("RIFF".getBytes()).putInt(36 + Math.max(0, data)).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1);
			h.putShort((short) format.getChannels()).putInt((int) format.getSampleRate()).putInt((int) format.getSampleRate() * frame);
			h.putShort((short) frame).putShort((short) 16).put("data".getBytes()).putInt(Math.max(0, data));
			out.seek(0);
			out.write(h.array());
		}

		/** Waits until the bytes moved so far are due in real time. */
		void pace(int length)
		{
			if (bytes == 0) startTime = System.nanoTime();
			bytes += length;
			long due = startTime + (long) (bytes * 1e9 / (format.getSampleRate() * format.getFrameSize()));
			long ms = (due - System.nanoTime()) / 1000000;
			if (ms > 0) AppCore.sleepMs(ms);
		}

		public int write(byte[] b, int off, int len)
		{
			synchronized (this)
			{
				if (!open || !playback) return 0;
				try
				{
					out.seek(out.length());
					out.write(b, off, len);
					writeHeader();
				}
				catch (IOException e)
				{
					return 0;
				}
			}
			pace(len);
			return len;
		}

		public int read(byte[] b, int off, int len)
		{
			len -= len % format.getFrameSize();
			int n = 0;
			synchronized (this)
			{
				if (!open || playback) return 0;
				try
				{
					int r = 0;
					while (in != null && n < len && (r = in.read(b, off + n, len - n)) > 0) n += r;
				}
				catch (IOException e)
				{
				}
			}
			Arrays.fill(b, off + n, off + len, (byte) 0);
			pace(len);
			return len;
		}

		public synchronized void close()
		{
			open = false;
			running = false;
			try
			{
				if (out != null) out.close();
				if (in != null) in.close();
			}
			catch (IOException e)
			{
			}
			out = null;
			in = null;
		}

		public boolean isOpen() { return open; }
		public Line.Info getLineInfo() { return info; }
		/**
		 * Returns at once, unlike DataLine.drain, which blocks until queued data has played; write
		 * here has already waited for real time.
		 */
		public void drain() { }
		public void flush() { }
		public void start() { running = true; }
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return (int) format.getSampleRate() * format.getFrameSize() / 5; }
		public int available() { return getBufferSize(); }
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public long getLongFramePosition() { return bytes / format.getFrameSize(); }
		public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getSampleRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	}
}
