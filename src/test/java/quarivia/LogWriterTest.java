package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Logging as start() joins it: every line goes through the LogWriter thread to the log file. */
class LogWriterTest
{
	@TempDir
	File dir;
	volatile Thread writer = null;
	PhoneEngine engine = new PhoneEngine()
	{
		@Override
		public synchronized void writeLog(int level, String text, String details)
		{
			if ("EVENT,hello log".equals(text)) writer = Thread.currentThread();
			super.writeLog(level, text, details);
		}
	};
	File log;

	void start() throws Exception
	{
		log = new File(dir, "t.log");
		File settings = new File(dir, "t.properties");
		// every server on a port of this machine where nothing answers
		Files.writeString(settings.toPath(), "logtofile=1\nloglevel=5\nlogfile=" + log.getPath() + "\nserveraddress=127.0.0.1\nserverport=9\n"
			+ "natserver=127.0.0.1:9\nstunhost1=127.0.0.1:9\nstunhost2=127.0.0.1:9\nnatdetectmode=4\nlicenseserver=127.0.0.1:9\nlocalipprobehost=127.0.0.1\n");
		engine.loadSettings(settings.getPath());
		engine.start();
	}

	@AfterEach
	void exit()
	{
		engine.api.API_ExitEx();
	}

	String waitForLine(String line) throws Exception
	{
		String text = "";
		for (int i = 0; i < 200 && !text.contains(line); i++, Thread.sleep(50)) text = log.isFile() ? Files.readString(log.toPath()) : "";
		assertTrue(text.contains(line), text);
		return text;
	}

	@Test
	void lineReachesTheLogFileThroughTheLogWriter() throws Exception
	{
		start();
		engine.log(3, "EVENT,hello log");
		engine.log(9, "EVENT,above the log level");
		assertFalse(waitForLine("EVENT,hello log").contains("above the log level"));
		assertSame(engine.logWriter, writer);
	}

	@Test
	void stopWakesTheWriterWhichWritesEveryQueuedLine() throws Exception
	{
		start();
		engine.log(3, "EVENT,hello log");
		waitForLine("EVENT,hello log");
		engine.logWriter.stopAndFlush();
		engine.logWriter.join(1000);
		assertFalse(engine.logWriter.isAlive());
		engine.logWriter = new LogWriter(engine);
		engine.logWriter.start();
		synchronized (engine)
		{
			for (int i = 0; i < 300; i++) engine.log(3, "EVENT,queued " + i);
			engine.logWriter.stopAndFlush();
		}
		engine.logWriter.join(5000);
		assertTrue(Files.readString(log.toPath()).contains("EVENT,queued 299\n"));
		// a line logged once the writer has finished, while it still flushes, is written directly
		engine.logWriter = new LogWriter(engine);
		engine.logWriter.start();
		synchronized (engine)
		{
			engine.logWriter.stopAndFlush();
			while (!engine.logWriter.finished) Thread.sleep(10);
			engine.log(3, "EVENT,after the writer");
		}
		engine.logWriter.join(5000);
		assertTrue(Files.readString(log.toPath()).contains("EVENT,after the writer\n"));
	}

	@Test
	void overflowGivesOneWarningAMinute() throws Exception
	{
		start();
		// the writer waits for the engine, so the queue fills: past 800 * 2 level-3 entries one warning, then drops
		synchronized (engine)
		{
			for (int i = 0; i < 1700; i++) engine.log(3, "EVENT,entry " + i);
		}
		String text = waitForLine("WARNING, log queue overflow");
		assertEquals(text.indexOf("WARNING, log queue overflow"), text.lastIndexOf("WARNING, log queue overflow"));
		assertTrue(text.contains("EVENT,entry 1500\n"));
		assertFalse(text.contains("EVENT,entry 1699\n"));
	}
}
