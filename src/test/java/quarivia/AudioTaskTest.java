package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioTaskTest
{
	static void ringTask(PhoneEngine engine, boolean play) throws InterruptedException
	{
		AsyncTask task = new AsyncTask(engine);
		task.taskType = AsyncTask.TYPE_PLAY_RINGTONE;
		task.playback = play;
		task.start();
		task.join();
	}

	@Test
	void ringtonePlaysOnTheDeviceUnlessMuted(@TempDir Path dir) throws Exception
	{
		File played = dir.resolve("ring.wav").toFile();
		System.setProperty("sounddevice.play", played.getPath());
		PhoneEngine engine = new PhoneEngine();
		engine.logLevel = 3;
		engine.api = new CallManager(engine);
		ringTask(engine, true);
		assertNotNull(engine.ringClip);
		Thread.sleep(400);
		assertTrue(played.length() > 2000, "ringtone written " + played.length());
		// muted: the task stops the ringtone (TYPE_STOP_AUDIO_CLIP) and starts none
		engine.ringtoneMuted = true;
		ringTask(engine, true);
		assertNull(engine.ringClip);
		Thread.sleep(200);
		long length = played.length();
		Thread.sleep(300);
		assertEquals(length, played.length());
	}
}
