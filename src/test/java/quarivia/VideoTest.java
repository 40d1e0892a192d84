/*
 * Each test gets a fresh engine whose sendEvent is overridden to collect event strings, and one
 * temp directory, shared by all tests, holds a 2 s test movie made once before them. Work is
 * started by constructing an AsyncTask of a given type, which runs on its own, and the test then
 * polls engine and recorder state fields through waitFor. The assertions expect state 2 once a
 * process runs, 6 after a stop and 7 for the aborted preview. After each test, tearDown asks the
 * engine to kill ffmpeg and ffplay.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ffmpeg sends the test movie as RTP, ffplay shows the previews (needs DISPLAY: Xvfb), the stop tasks end them. */
class VideoTest
{
	@TempDir
	static File dir;
	/**
	 * Task threads add events while the test thread reads and streams the list, so it must
	 * tolerate concurrent access.
	 */
	List<String> events = new CopyOnWriteArrayList<String>();
	PhoneEngine engine;

	@BeforeAll
	static void makeMovie() throws Exception
	{
		// The lavfi testsrc source gives 2 s at 15 fps, which is 30 frames of 320x240; exit code 0
		// is asserted so a missing ffmpeg fails here and not later.
		Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=15",
			"-pix_fmt", "yuv420p", new File(dir, "movie.mp4").getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@BeforeEach
	void setUp()
	{
		engine = new PhoneEngine()
		{
			@Override
			public void sendEvent(String text, int id)
			{
				events.add(text);
			}
		};
		// A trailing separator is appended so the engine's work directory ends in one.
		engine.workDir = dir.getPath() + File.separator;
		engine.localIp = "127.0.0.1";
		engine.videoInput = new File(dir, "movie.mp4").getPath();
	}

	@AfterEach
	void tearDown()
	{
		engine.killProcess("ffmpeg");
		engine.killProcess("ffplay");
	}

	/**
	 * Polls every 50 ms until the condition holds or the deadline passes, then returns the
	 * condition itself, so one that turns true at the last moment still passes.
	 */
	static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
		return done.getAsBoolean();
	}

	@Test
	void ffmpegSendsTheMovieAsRtpToTheRecordPortWritesTheSdpAndStops() throws Exception
	{
		try (DatagramSocket rtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			int port = rtp.getLocalPort();
			engine.videoPort = port;
			rtp.setSoTimeout(5000);
			new AsyncTask(engine, AsyncTask.TYPE_START_FFMPEG, 1);
			DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
			rtp.receive(packet);
			// The top two bits of the first byte hold the RTP version; 0x80 masked with 0xC0 means
			// version 2.
			assertEquals(0x80, packet.getData()[0] & 0xC0, "RTP version 2");
			// The marker bit is masked off, leaving the 7-bit payload type, which must match the
			// rtpmap line asserted below.
			assertEquals(96, packet.getData()[1] & 0x7F, "payload type");

			VideoChannel video = engine.getDefaultVideo(0);
			assertEquals(2, video.recorder().state);
			String sdp = engine.readTextFile(video.getRecordSdpFile(), false);
			assertTrue(sdp.contains("c=IN IP4 127.0.0.1\r\n") && sdp.contains("m=video " + port + " RTP/AVP 96\r\na=rtpmap:96 H264/90000"), sdp);
			assertTrue(events.get(0).startsWith("VIDEO,START,3,1,,127.0.0.1," + port + ","), events.toString());

			Process ffmpeg = video.recorder().process;
			// an ffmpeg that is not this program's: the stop task's kill by name spares it
			Process launcher = new ProcessBuilder("sh", "-c", "ffmpeg -loglevel quiet -f lavfi -i testsrc -f null - >/dev/null 2>&1 </dev/null & echo $!").start();
			ProcessHandle other = ProcessHandle.of(Long.parseLong(new String(launcher.getInputStream().readAllBytes()).trim())).orElseThrow();
			new AsyncTask(engine, AsyncTask.TYPE_STOP_FFMPEG, 1);
			// Waits up to 8 s for a state event carrying 6, the same value asserted on the
			// recorder afterwards.
			assertTrue(waitFor(() -> events.stream().anyMatch(e -> e.startsWith("VIDEO,STATE,-1,,6,")), 8000), events.toString());
			assertTrue(other.isAlive());
			other.destroy();
			assertEquals(6, video.recorder().state);
			assertFalse(ffmpeg.isAlive());
			assertNull(video.recorder().process);
			assertTrue(events.contains("VIDEO,STOP,3,1,,"), events.toString());
			assertFalse(engine.fileExists(video.getRecordSdpFile()), "the SDP of an ended stream is removed");
		}
	}

	@Test
	void ffplayPreviewsStartAndStopUnderXvfbAndTheRecorderEndsTheDirectOne() throws Exception
	{
		// Fails at once with a hint instead of waiting out the timeouts when no X display is set.
		assertNotNull(System.getenv("DISPLAY"), "ffplay needs a display: start Xvfb and set DISPLAY");
		// The last argument picks the preview: 5 is followed through directPreviewState and 6
		// through streamPreviewState.
		new AsyncTask(engine, AsyncTask.TYPE_START_FFPLAY, 1, 5);
		assertTrue(waitFor(() -> engine.directPreviewState == 2, 5000));
		Process direct = engine.directPreviewProcess;
		assertTrue(engine.isProcessRunning("ffplay"));

		// the camera is the recorder's now: starting it stops the direct preview
		VideoChannel video = engine.getDefaultVideo(0);
		new AsyncTask(engine, AsyncTask.TYPE_START_FFMPEG, 1);
		assertTrue(waitFor(() -> engine.directPreviewState == 6 && video.recorder().state == 2, 8000));
		assertFalse(direct.isAlive());
		assertTrue(events.contains("VIDEO,STOP,5,-1,,"), events.toString());

		// the stream preview plays ffmpeg's SDP moved to the video port
		assertTrue(waitFor(() -> engine.fileExists(video.getRecordSdpFile()), 3000));
		new AsyncTask(engine, AsyncTask.TYPE_START_FFPLAY, 1, 6);
		assertTrue(waitFor(() -> engine.streamPreviewState == 2, 5000));
		Process stream = engine.streamPreviewProcess;
		String sdp = engine.readTextFile(video.getStreamSdpFile(), false);
		// The leading newline and the trailing carriage return make each check match a whole
		// CRLF-ended SDP line, not part of another.
		assertTrue(sdp.contains("\nm=video " + engine.getVideoPort() + " RTP") && sdp.contains("\nc=IN IP4 127.0.0.1\r"), sdp);

		new AsyncTask(engine, AsyncTask.TYPE_STOP_FFPLAY, 1, 6);
		assertTrue(waitFor(() -> engine.streamPreviewState == 6 && !stream.isAlive(), 8000));
		assertTrue(events.contains("VIDEO,STOP,6,1,,"), events.toString());
	}

	@Test
	void recordingEndsWhenItsFfmpegEndsAtAnyLogLevel() throws Exception
	{
		// Runs at log level 3 to check that ending the recording does not depend on the log level.
		engine.logLevel = 3;
		VideoChannel session = engine.getDefaultVideo(0);
		try (DatagramSocket rtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			engine.videoPort = rtp.getLocalPort();
			new AsyncTask(engine, AsyncTask.TYPE_START_FFMPEG, 1);
			// State 2 first, so the later check of 3 or more sees the end of a running recorder
			// rather than one that never started.
			assertTrue(waitFor(() -> session.recorder().state == 2, 5000));
			// the movie lasts 2 s: the pipe readers see ffmpeg end and start stopping the recorder
			assertTrue(waitFor(() -> session.recorder().state >= 3, 10000), "state " + session.recorder().state);
		}
	}

	@Test
	void directPreviewOfACallNotConnectedIsAbortedOnTheDirectPreviewState() throws Exception
	{
		CallSession call = new CallSession(engine);
		call.state = 3;
		call.getVideoChannel(0);
		engine.videoEndpoint = call;
		// A stream preview marked as running must keep state 2, showing that the abort touches
		// only the direct preview.
		engine.streamPreviewState = 2;
		AsyncTask task = new AsyncTask(engine, AsyncTask.TYPE_START_FFPLAY, 1, 5);
		// Waits up to 5 s for the task to finish before its effects are checked.
		task.join(5000);
		assertEquals(7, engine.directPreviewState);
		assertEquals(2, engine.streamPreviewState);
		assertNull(engine.directPreviewProcess);
	}
}
