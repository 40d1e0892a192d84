package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogWriterTest
{
	@TempDir
	File dir;

	@Test
	void entryReachesTheLogFile() throws Exception
	{
		PhoneEngine engine = new PhoneEngine();
		engine.logToFile = 1;
		engine.logFile = new File(dir, "t.log").getPath();
		engine.logWriter = new LogWriter(engine);
		engine.logWriter.start();
		engine.log(3, "EVENT,hello log");
		engine.log(9, "EVENT,above the log level");
		engine.logWriter.stopAndFlush();
		engine.logWriter.join(5000);
		engine.logFileWriter.flush();
		String text = new String(Files.readAllBytes(new File(engine.logFile).toPath()));
		assertTrue(text.contains("EVENT,hello log"));
		assertFalse(text.contains("above the log level"));
	}

	@Test
	void overflowGivesOneWarningAMinute()
	{
		PhoneEngine engine = new PhoneEngine();
		LogWriter writer = new LogWriter(engine);
		for (int i = 0; i < 1700; i++)
		{
			LogEntry e = new LogEntry();
			e.level = 3;
			e.text = "entry " + i;
			writer.enqueue(e);
		}
		// 800 * 2 entries is the limit for level 3 at log level 5: one warning, then drops
		assertEquals(1602, writer.queue.size());
		LogEntry warning = (LogEntry) writer.queue.get(1601);
		assertEquals(2, warning.level);
		assertTrue(warning.text.startsWith("WARNING, log queue overflow"));
	}
}
