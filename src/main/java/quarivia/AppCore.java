/*
 * Keeps a leveled log that goes through the LogWriter thread when one is running and is written
 * directly otherwise, either to standard output or to an appended file. It also holds the flags
 * and settings the engine reads, and static helpers for sleeping, UTC timestamps and substring
 * searches that can ignore case.
 */
package quarivia;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The engine's core: logging through the LogWriter queue, time, and the text helpers that
 * every part uses. PhoneEngine extends it with the phone's state and logic.
 */
public class AppCore
{
	public static Locale locale = Locale.ENGLISH;
	public static boolean quietErrors = false;
	public static boolean strictLogQueue = false;
	public static int logQueueExtra = 0;

	/**
	 * Messages with a level above this are dropped, except levels 0 and 1, which always pass.
	 */
	public int logLevel = 5;
	public int debugLevel = 0;
	public int traceLevel = 0;
	/**
	 * Above 0, writeLog appends lines to logFile; at 0 they go to standard output.
	 */
	public int logToFile = 0;
	public String logFile = "quarivia.log";
	public BufferedWriter logFileWriter = null;
	public volatile boolean flushing = false;
	public long lastFlushTime = 0;
	public volatile boolean closing = false;
	public LogWriter logWriter = null;

	// audio queue settings and state
	public int maxQueueSize = 200;
	public int[] queueTimes = null;
	public volatile boolean terminating = false;
	public boolean forcePlayAudio = false;
	public boolean forceRecordAudio = false;

	// ---------- logging ----------

	public void log(int level, String text)
	{
		// With logLevel 5, for example, level 6 is dropped and level 1 is kept; even with logLevel
		// 0, levels 0 and 1 are kept.
		if (level > 1 && level > logLevel) return;
		LogEntry e = new LogEntry();
		e.level = level;
		e.text = text;
		// Enqueues only while the writer thread is alive and not finished; otherwise the line is
		// written on the caller's thread, so messages before the writer starts or after it stops
		// are still written.
		if (logWriter != null && logWriter.isAlive() && !logWriter.finished) logWriter.enqueue(e);
		else writeLog(e.level, e.text, e.details);
	}

	public void writeLog(int level, String text)
	{
		writeLog(level, text, null);
	}

	/** Called by the LogWriter thread: one line to the log file (logToFile) or to the console. */
	public synchronized void writeLog(int level, String text, String details)
	{
		// Returns before formatting, so this request never becomes a log line.
		if (level == 98222) // special command: flush
		{
			try { if (logFileWriter != null) logFileWriter.flush(); } catch (Throwable t) { }
			return;
		}
		// Each line is the local time to milliseconds, the level in brackets, the text and, when
		// given, the details after a space.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + text + (details != null ? " " + details : "");
		if (logToFile > 0)
		{
			try
			{
				// Opened once, in append mode, and kept; lines sit in its buffer until a flush
				// request.
				if (logFileWriter == null) logFileWriter = new BufferedWriter(new FileWriter(logFile, true));
				logFileWriter.write(line);
				logFileWriter.newLine();
				flushing = false;
				return;
			}
			catch (Throwable t) { }
		}
		// Reached when logToFile is 0 or when opening or writing the file threw.
		System.out.println(line);
	}

	public void logException(int level, String text, Throwable t)
	{
		// Uses the same filter as log, checked first so the message is not built for a dropped
		// level.
		if (level > 1 && level > logLevel) return;
		log(level, "ERROR," + text + ": " + t);
	}

	public void logException(String text, Throwable t) { logException(3, text, t); }
	public void logError(int level, String text, Throwable t) { logException(level, text, t); }
	public void logWarning(int level, String text, Throwable t) { logException(level, text, t); }
	public void logFailure(int level, String text, Throwable t) { logException(level, text, t); }
	public void logThrowable(int level, String text, Throwable t) { logException(level, text, t); }

	public static void logFatal(String text)
	{
		System.err.println(text);
	}

	public static void printFatal(String text) { logFatal(text); }

	public void trace(String point)
	{
		if (traceLevel > 0) log(5, "TRACE," + point);
	}

	public void registerThread(String name)
	{
		if (logLevel >= 6) log(6, "EVENT,thread started: " + name + " (" + Thread.currentThread().getId() + ")");
	}

	public void onAudio(String what)
	{
		if (logLevel >= 7) log(7, "EVENT,audio " + what);
	}

	public void onQueueAudio(AudioQueue queue, String what)
	{
		if (logLevel >= 7) log(7, "EVENT,audio queue " + queue.queueTypeName() + " " + what);
	}

	/** A call state's name for the logs and SIPREC. */
	public String stateToString(int state)
	{
		switch (state)
		{
			case Endpoint.STATE_FREE: return "FREE";
			case Endpoint.STATE_NEW: return "NEW";
			case Endpoint.STATE_CALLING: return "CALLING";
			case Endpoint.STATE_RINGING: return "RINGING";
			case Endpoint.STATE_ANSWERED: return "ANSWERED";
			case Endpoint.STATE_CONNECTED: return "CONNECTED";
			case Endpoint.STATE_ENDED: return "ENDED";
			default: return intToStr(state);
		}
	}

	// ---------- time ----------

	public static long now() { return System.currentTimeMillis(); }

	public static boolean sleepMs(long ms)
	{
		try { Thread.sleep(ms); return true; } catch (InterruptedException e) { return false; }
	}

	public static boolean sleepMs(int ms) { return sleepMs((long) ms); }

	public static String getTimestamp()
	{
		// Subtracting the default zone's current offset makes the local-time formatter print UTC,
		// which the literal Z marks.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(now() - java.util.TimeZone.getDefault().getOffset(now())));
	}

	// ---------- formatting ----------

	public static String intToStr(int v) { return Integer.toString(v); }
	public static String intToString(int v) { return intToStr(v); }
	public static String longToStr(long v) { return Long.toString(v); }
	public static String longToString(long v) { return longToStr(v); }
	public static String boolToString(boolean v) { return v ? "true" : "false"; }

	// ---------- text helpers ----------

	/** Replaces every occurrence of what by with (ignoring case when asked). */
	public static String replaceString(String text, String what, String with, boolean ignoreCase)
	{
		// An empty what would match at the same index forever, so it returns text unchanged, as it
		// does for null text or a null what.
		if (text == null || what == null || what.length() < 1) return text;
		if (!ignoreCase) return text.replace(what, with);
		StringBuilder sb = new StringBuilder();
		// Matches are found in the lowercased copy but copied from the original, so the rest keeps
		// its case: "Ab ab" with "AB" replaced by "x" gives "x x".
		String low = text.toLowerCase(locale), w = what.toLowerCase(locale);
		int from = 0, i;
		while ((i = low.indexOf(w, from)) >= 0)
		{
			sb.append(text, from, i).append(with);
			// Skips past the whole match, so matches never overlap: "aaa" with "aa" replaced by
			// "x" gives "xa".
			from = i + what.length();
		}
		return sb.append(text.substring(from)).toString();
	}

	static int find(String text, String what, int from, boolean ignoreCase)
	{
		if (!ignoreCase) return text.indexOf(what, from);
		return text.toLowerCase(locale).indexOf(what.toLowerCase(locale), from);
	}

	/** The text before the first separator, or "" when it is not there. */
	public static String substringBefore(String text, String sep, boolean ignoreCase)
	{
		if (text == null) return "";
		int i = find(text, sep, 0, ignoreCase);
		// A missing separator yields "" rather than the whole text; "a=b" with "=" gives "a".
		return i < 0 ? "" : text.substring(0, i);
	}

	/** The text after the first separator, or "" when it is not there. */
	public static String substringAfter(String text, String sep, boolean ignoreCase)
	{
		if (text == null) return "";
		int i = find(text, sep, 0, ignoreCase);
		return i < 0 ? "" : text.substring(i + sep.length());
	}

	/** The text between the first start and the next end after it, or "". */
	public static String substringBetween(String text, String start, String end, boolean ignoreCase)
	{
		if (text == null) return "";
		int i = find(text, start, 0, ignoreCase);
		if (i < 0) return "";
		i += start.length();
		// The end is searched from after start, so one separator can bracket both sides: "SIP/2.0
		// 200 OK" between " " and " " gives "200".
		int j = find(text, end, i, ignoreCase);
		return j < 0 ? "" : text.substring(i, j);
	}
}
