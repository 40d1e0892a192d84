/*
 * Runs one-off background jobs of a phone engine, each on its own thread: an AsyncTask is a Thread
 * whose integer task type picks one branch in run(), covering DNS lookups, HTTP and API requests,
 * file writes, audio cleanup, SIP stop and exit, startup chores, TCP connects and the
 * ffmpeg/ffplay video recorder and players. A constructor stores its arguments in fields and
 * starts the thread at once, so callers pass everything up front and later read answer, resultCode
 * or fields on the PhoneEngine host. Tasks share state through the host, above all the video
 * process handles, readers and numeric states, which start methods, stop tasks and reader tasks
 * read and change from different threads. Stopping is split across chained tasks: a stop writes a
 * quit request, a second backstop task waits and kills, and further tasks close the stdout and
 * stderr readers. cancel(), finish() and awaitNotify() use the volatile cancelled flag and an
 * optional monitor object so another thread can wait for a task to end.
 */
package quarivia;

import java.applet.AudioClip;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JOptionPane;

/**
 * A Thread that runs a single task: run() switches once on taskType, then calls finish(), and the
 * thread ends.
 */
public class AsyncTask extends Thread 
{
	/**
	 * Task type codes given to the constructors; run() switches on them and typeName() turns them
	 * into log labels. Values 47 and 48 are not assigned here, and a code with no case in run()
	 * does nothing but the start and end logging.
	 */
	public static final int TYPE_NONE = 1;
	public static final int TYPE_CHECK_LICENSE = 2;
	public static final int TYPE_CHECK_GEO = 3;
	public static final int TYPE_HTTP_REQUEST = 4;
	public static final int TYPE_API_REQUEST = 5;
	public static final int TYPE_USER_LICENSE_KEY_INPUT = 6;
	public static final int TYPE_DNS_LOOKUP_SRV = 7;
	public static final int TYPE_DNS_LOOKUP_A = 8;
	public static final int TYPE_COMMON_INIT2 = 9;
	public static final int TYPE_API_STOP = 10;
	public static final int TYPE_API_FULL_STOP = 11;
	public static final int TYPE_API_EXIT = 12;
	public static final int TYPE_API_EXIT_EX = 13;
	public static final int TYPE_LOCAL_IP_FROM_GOOGLE = 14;
	public static final int TYPE_AUDIO_CLOSE_PLAYER = 15;
	public static final int TYPE_AUDIO_CLOSE_RECORDER = 16;
	public static final int TYPE_START_MEDIA = 17;
	public static final int TYPE_PLAY_RINGTONE = 18;
	public static final int TYPE_GET_AUDIO_CFG = 19;
	public static final int TYPE_REFRESH_MIXERS = 20;
	public static final int TYPE_LCC_ERR_DISPLAY = 21;
	public static final int TYPE_WPAPI_TCP_SERVER = 22;
	public static final int TYPE_WPAPI_TLS_SERVER = 23;
	public static final int TYPE_WPAPI_TCP_CLIENT = 24;	
	public static final int TYPE_WPAPI_TCP_UDP = 25;
	public static final int TYPE_WPAPI_SRV_TCP_CLIENT = 26;
	public static final int TYPE_TLS_CERT_DOWNLOAD = 27;
	public static final int TYPE_ASK_FOR_WHITELIST = 28;
	public static final int TYPE_WRITE_TEXT_FILE = 29;
	public static final int TYPE_WRITE_BINARY_FILE = 30;	
	
	public static final int TYPE_START_FFMPEG = 31;
	public static final int TYPE_START_FFPLAY = 32;
	public static final int TYPE_STOP_FFMPEG = 33;
	public static final int TYPE_STOP_FFMPEG2 = 34;
	public static final int TYPE_STOP_FFPLAY = 35;
	public static final int TYPE_STOP_FFPLAY2 = 36;
	public static final int TYPE_FFMPEG_STDOUT = 37;
	public static final int TYPE_FFMPEG_STDERR = 38;
	public static final int TYPE_FFPLAY_STDOUT = 39;
	public static final int TYPE_FFPLAY_STDERR = 40;
	public static final int TYPE_GET_VIDEO_DEVICES = 41;
	public static final int TYPE_CHECK_FFMPEG_BIN = 42;
	public static final int TYPE_TEST = 43;
	
	public static final int TYPE_MAIN_LOGIC_PREINIT = 44;
	public static final int TYPE_DNS_LOOKUP_G = 45;
	public static final int TYPE_DELAYED_STARTUP_TASKS = 46;	
	public static final int TYPE_GET_MIXER_INFO = 49;	
	public static final int TYPE_STOP_BUFFERED_READER = 50;
	public static final int TYPE_PROCESS_DESTROY = 51;
	public static final int TYPE_PROCESS_DESTROY2 = 52;
	public static final int TYPE_CHECK_FFMPEG_BIN_X = 53;
	public static final int TYPE_STOP_AUDIO_CLIP = 54;
	public static final int TYPE_HTTP_REQ_SCURL = 55;
	public static final int TYPE_TCP_CONNECT = 56;
	
	/**
	 * Engine the task works on; nearly every branch reads or writes its fields. The four SIP stop
	 * and exit branches set it to null after their work, which is why run() and the logging paths
	 * test it for null.
	 */
	PhoneEngine host = null;
	
	/**
	 * Set by cancel() and by finish(); volatile so the loops and sliced sleeps on the task thread
	 * see a request made from another thread. finish() setting it is also how a waiter in
	 * awaitNotify() learns that the task ended.
	 */
	volatile boolean cancelled = false;
	/**
	 * True while run() is working; finish() clears it.
	 */
	boolean running = false;
	int taskType = AsyncTask.TYPE_NONE;
	/**
	 * Numeric outcome for the caller, e.g. 1 after a successful TCP connect or refreshed mixer
	 * list, 2 when startup deleted a stale stderr log, else 0.
	 */
	int resultCode = 0;
	/**
	 * Text outcome such as a DNS or HTTP answer; the DNS and local address branches store "-" when
	 * nothing was found, which differs from this empty initial value.
	 */
	String answer = "";
	/**
	 * Flag read by the audio close, ringtone and text file branches; no constructor here sets it,
	 * so it is false unless assigned on the object before the thread reads it.
	 */
	boolean playback = false;
	/**
	 * Generic integer arguments; their meaning depends on the task, e.g. a line number or a delay
	 * in ms for intArg1, and the video play type 2, 5 or 6 for intArg2.
	 */
	int intArg1 = 0;
	int intArg2 = 0;
	/**
	 * Generic string arguments; stringArg1 is often a host name, URL or file text and stringArg2 a
	 * mode word or file key.
	 */
	String stringArg1 = "";
	String stringArg2 = "";
	
	/**
	 * Object argument whose type depends on the task: AudioPlayer, AudioRecorder, AudioClip,
	 * CallSession, Socket, Process, BufferedReader or SipStack. Branches that consume it set it to
	 * null afterwards, and the video helpers cast it to CallSession whenever it is set.
	 */
	Object objectArg = null;
	/**
	 * Created by awaitNotify() when another thread waits for this task and notified by finish().
	 * While it is non-null, awaitTimeout() and the wait loops in the start methods end their
	 * sleeps early.
	 */
	Object monitor = null;
	
	/**
	 * Byte payload written by TYPE_WRITE_BINARY_FILE; no constructor here fills it.
	 */
	byte data[] = null;
	
	/**
	 * Shared by every ringtone task: 1 while a start call is in progress, 0 after a stop was
	 * requested, -1 when idle. A start that finds 0 after its own call returned knows that a stop
	 * overlapped it and stops the ring again.
	 */
	static int ringState = -1;
	
	/**
	 * Set in launch() and again just before dispatch in run(); the end and abort logs report now
	 * minus this value as the task duration in ms.
	 */
	long startTime = 0;
	
	/**
	 * Passes -1 so typeName() falls back to this task's own type.
	 */
	String currentTaskName() 
	{
		return typeName(-1);
	}
	
	/**
	 * Maps a type code to its log label; any negative argument means taskType is used. An unlisted
	 * code such as 47 yields MATASK_UNKNOWN_ followed by the number.
	 */
	String typeName(
		int pType
		)
	{
		int type = pType;
		if (type < 0)
		{
			type = taskType;
		}
		
		switch(type)
		{
		case AsyncTask.TYPE_NONE:
			return "MATASK_NONE";
		case AsyncTask.TYPE_CHECK_LICENSE:
			return "MATASK_CHECKLICENSE";
		case AsyncTask.TYPE_CHECK_GEO:
			return "MATASK_CHECKGEO";
		case AsyncTask.TYPE_HTTP_REQUEST:
			return "MATASK_HTTPREQ";
		case AsyncTask.TYPE_API_REQUEST:
			return "MATASK_APIREQ";
		case AsyncTask.TYPE_USER_LICENSE_KEY_INPUT:
			return "MATASK_USERLICENSEKEYINPUT";
		case AsyncTask.TYPE_DNS_LOOKUP_SRV:
			return "MATASK_DNSLOOKUP_SRV";
		case AsyncTask.TYPE_DNS_LOOKUP_A:
			return "MATASK_DNSLOOKUP_A";
		case AsyncTask.TYPE_COMMON_INIT2:
			return "MATASK_COMMONINIT2";
		case AsyncTask.TYPE_API_STOP:
			return "MATASK_API_Stop";
		case AsyncTask.TYPE_API_FULL_STOP:
			return "MATASK_API_FullStop";
		case AsyncTask.TYPE_API_EXIT:
			return "MATASK_API_Exit";
		case AsyncTask.TYPE_API_EXIT_EX:
			return "MATASK_API_ExitEx";
		case AsyncTask.TYPE_LOCAL_IP_FROM_GOOGLE:
			return "MATASK_LOCALIPFROMGOO";
		case AsyncTask.TYPE_AUDIO_CLOSE_PLAYER:
			return "MATASK_AUDICLOSE_PLAYER";
		case AsyncTask.TYPE_AUDIO_CLOSE_RECORDER:
			return "MATASK_AUDICLOSE_RECORDER";
		case AsyncTask.TYPE_START_MEDIA:
			return "MATASK_STARTMEDIA";
		case AsyncTask.TYPE_PLAY_RINGTONE:
			return "MATASK_PLAYRINGTONE";
		case AsyncTask.TYPE_GET_AUDIO_CFG:
			return "MATASK_GETAUDIOCFG";
		case AsyncTask.TYPE_REFRESH_MIXERS:
			return "MATASK_REFRESHMIXERS";
		case AsyncTask.TYPE_LCC_ERR_DISPLAY:
			return "MATASK_LCCERRDSPLAY";
		case AsyncTask.TYPE_WPAPI_TCP_SERVER:
			return "MATASK_WPAPI_TCPSERVER";
		case AsyncTask.TYPE_WPAPI_TLS_SERVER:
			return "MATASK_WPAPI_TLSSERVER";
		case AsyncTask.TYPE_WPAPI_TCP_CLIENT:
			return "MATASK_WPAPI_TCPCLIENT";	
		case AsyncTask.TYPE_WPAPI_TCP_UDP:
			return "MATASK_WPAPI_TCPUDP";
		case AsyncTask.TYPE_WPAPI_SRV_TCP_CLIENT:
			return "MATASK_WPAPI_SRVTCPCLIENT";
		case AsyncTask.TYPE_TLS_CERT_DOWNLOAD:
			return "MATASK_TLSCERTDOWNLOAD";
		case AsyncTask.TYPE_ASK_FOR_WHITELIST:
			return "MATASK_ASKFORWHITELIST";			
		case AsyncTask.TYPE_WRITE_TEXT_FILE:
			return "MATASK_WRITETEXTFILE";
		case AsyncTask.TYPE_WRITE_BINARY_FILE:
			return "MATASK_WRITEBINARYFILE";	
		case AsyncTask.TYPE_START_FFMPEG:
			return "MATASK_START_FFMPEG";
		case AsyncTask.TYPE_START_FFPLAY:
			return "MATASK_START_FFPLAY";	
		case AsyncTask.TYPE_STOP_FFMPEG:
			return "MATASK_STOP_FFMPEG";
		case AsyncTask.TYPE_STOP_FFMPEG2:
			return "MATASK_STOP_FFMPEG2";	
		case AsyncTask.TYPE_STOP_FFPLAY:
			return "MATASK_STOP_FFPLAY";
		case AsyncTask.TYPE_STOP_FFPLAY2:
			return "MATASK_STOP_FFPLAY2";	
		case AsyncTask.TYPE_FFMPEG_STDOUT:
			return "MATASK_FFMPEG_STDOUT";
		case AsyncTask.TYPE_FFMPEG_STDERR:
			return "MATASK_FFMPEG_STDERR";
		case AsyncTask.TYPE_FFPLAY_STDOUT:
			return "MATASK_FFPLAY_STDOUT";
		case AsyncTask.TYPE_FFPLAY_STDERR:
			return "MATASK_FFPLAY_STDERR";	
		case AsyncTask.TYPE_GET_VIDEO_DEVICES:
			return "MATASK_GETVIDEODEVICES";
		case AsyncTask.TYPE_CHECK_FFMPEG_BIN:
			return "MATASK_CHCECKFFMPEGBIN";
		case AsyncTask.TYPE_MAIN_LOGIC_PREINIT:
			return "MATASK_MAINLOGICPREINIT";			
		case AsyncTask.TYPE_DNS_LOOKUP_G:
			return "MATASK_DNSLOOKUP_G";	
		case AsyncTask.TYPE_DELAYED_STARTUP_TASKS:
			return "MATASK_DELAYEDSTARTUPTASKS";					
		case AsyncTask.TYPE_GET_MIXER_INFO:
			return "MATASK_GETMIXERINFO";	
		case AsyncTask.TYPE_STOP_BUFFERED_READER:
			return "MATASK_STOPBUFFEREDREADER";		
		case AsyncTask.TYPE_PROCESS_DESTROY:
			return "MATASK_PROCESSDESTROY";		
		case AsyncTask.TYPE_PROCESS_DESTROY2:
			return "MATASK_PROCESSDESTROY2";
		case AsyncTask.TYPE_CHECK_FFMPEG_BIN_X:
			return "MATASK_CHCECKFFMPEGBINX";	
		case AsyncTask.TYPE_STOP_AUDIO_CLIP:
			return "MATASK_STOPAUDIOCLIP";
		case AsyncTask.TYPE_HTTP_REQ_SCURL:
			return "MATASK_HTTPREQ_SCURL";	
		case AsyncTask.TYPE_TCP_CONNECT:
			return "MATASK_TCP_CONNECT";	
		case AsyncTask.TYPE_TEST:
			return "MATASK_TEST";
		}
		
		return "MATASK_UNKNOWN_" + PhoneEngine.intToStr(type);
	}
	
	/**
	 * Prepares a task without starting its thread; only the single-argument constructor uses it,
	 * so that object does nothing until its thread is started and then runs as TYPE_NONE.
	 */
	void init(
		PhoneEngine pQuarivia
		)
	{
		this.setName("MAsyncTask");
		host = pQuarivia;
		monitor = null;
	}
	
	/**
	 * Common tail of every starting constructor: names the thread, records host and type, clears
	 * the monitor, stamps startTime and starts the thread. The constructors assign their argument
	 * fields before calling it, and Thread.start() makes those writes visible to run(); an
	 * assignment placed after launch() would race with the running task.
	 */
	void launch(
		PhoneEngine pQuarivia,
		int pTaskType
		)
	{
		this.setName("MAsyncTask");
		host = pQuarivia;
		taskType = pTaskType;
		monitor = null;
		startTime = PhoneEngine.now();
		this.start();
	}
	
	public AsyncTask(
		PhoneEngine pQuarivia
		)
	{
		init(pQuarivia);
	}
	
	/**
	 * The constructors below differ only in which of intArg1, intArg2, stringArg1, stringArg2 and
	 * objectArg they fill; the thread is already running when the constructor returns, so callers
	 * keep the object only to cancel it, wait for it or read its results.
	 */
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType
		)
	{
		launch(pQuarivia, pTaskType);
	}	
	
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		Object pObject
		)
	{
		objectArg = pObject;
		launch(pQuarivia, pTaskType);
	}
	
	/**
	 * Used for the audio clip watchdog (intArg1 5) and for the ffmpeg reader tasks, where
	 * objectArg is the CallSession and intArg1 the line.
	 */
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		Object pObject,
		int pInt1
		)
	{
		intArg1 = pInt1;
		objectArg = pObject;
		launch(pQuarivia, pTaskType);
	}
	
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		Object pObject,
		String pString1
		)
	{
		stringArg1 = pString1;
		objectArg = pObject;
		launch(pQuarivia, pTaskType);
	}
	
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		Object pObject,
		String pString1,
		String pString2
		)
	{
		stringArg1 = pString1;
		stringArg2 = pString2;
		objectArg = pObject;
		launch(pQuarivia, pTaskType);
	}
	
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		String pString1
		)
	{
		stringArg1 = pString1;
		launch(pQuarivia, pTaskType);
	}
	
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		String pString1,
		String pString2
		)
	{
		stringArg1 = pString1;
		stringArg2 = pString2;
		launch(pQuarivia, pTaskType);
	}
	
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		String pString1,
		String pString2,
		int pIntArg
		)
	{
		stringArg1 = pString1;
		stringArg2 = pString2;
		intArg1 = pIntArg;
		launch(pQuarivia, pTaskType);
	}
	
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		String pString1,
		String pString2,
		int pIntArg1,
		int pIntArg2
		)
	{
		stringArg1 = pString1;
		stringArg2 = pString2;
		intArg1 = pIntArg1;
		intArg2 = pIntArg2;
		launch(pQuarivia, pTaskType);
	}
	
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		int pIntArg1
		)
	{
		intArg1 = pIntArg1;
		launch(pQuarivia, pTaskType);
	}
	
	/**
	 * Used for the ffplay reader tasks, passing the line in intArg1 and the play type in intArg2.
	 */
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		int pIntArg1,
		int pIntArg2
		)
	{
		intArg1 = pIntArg1;
		intArg2 = pIntArg2;
		launch(pQuarivia, pTaskType);
	}
	
	/**
	 * Used by the video stop chain to carry line, play type and the CallSession on to the next
	 * task.
	 */
	public AsyncTask(
		PhoneEngine pQuarivia,
		int pTaskType,
		int pIntArg1,
		int pIntArg2,
		Object pObject
		)
	{
		intArg1 = pIntArg1;
		intArg2 = pIntArg2;
		objectArg = pObject;
		launch(pQuarivia, pTaskType);
	}
	
	/**
	 * Only raises the flag; the task ends at its next check of cancelled, and a call already
	 * blocking, such as a lookup or readLine(), is not interrupted by this.
	 */
	public void cancel() 
	{	
		try
		{
			cancelled = true;
		}
		catch (Throwable e)
		{
		}
	} 
	
	/**
	 * Counts as done when the task was cancelled, the engine is exiting or the thread has ended.
	 * Any exception, for example from a host already cleared by a stop branch, also counts as
	 * done.
	 */
	public boolean isDone() 
	{
		try
		{
			if (cancelled || host.exiting || !this.isAlive())
			{
				return true;
			}
			return false;
		}
		catch (Throwable e)
		{
			return true;
		}
	} 
	
	/**
	 * Called at the end of run() and from abort(): marks the task cancelled, wakes any thread
	 * blocked in awaitNotify() and clears running. A device listing task also clears
	 * host.videoDevicesResult here.
	 */
	public void finish() 
	{
		try
		{
			// Captured before the flag is forced on, so the check below can tell a task that ended
			// on its own from one that was cancelled.
			boolean wasCancelled = cancelled;
			cancelled = true;
			boolean bReleased = false;
			if (monitor != null)
			{
				bReleased = true;
			}
			if (monitor != null)
			{
				// notifyAll() needs the monitor's lock; the woken waiter then sees cancelled set
				// and returns.
				synchronized (monitor)
				{
					monitor.notifyAll();
				}
			}
			running = false;
			// Only when no thread was waiting, the task was not cancelled beforehand and the
			// engine is not exiting is the task marked background and awaitTimeout(5000) called.
			if (!bReleased && 
				!wasCancelled && 
				!host.exiting && 
				this.isAlive())
			{
				host.markBackground("MAsyncTask_" + typeName(taskType));
				awaitTimeout(5000);
			}
			// The device list result is dropped whenever a device listing task ends, however it
			// ended.
			if (taskType == AsyncTask.TYPE_GET_VIDEO_DEVICES)
			{
				host.videoDevicesResult = null;
			}		
		}
		catch (Throwable e)
		{
		}
	} 
	
	// sleeps in slices; returns false if the task was cancelled or released meanwhile
	private boolean awaitTimeout(
		long pTimeout
		)
	{
		// Waits of up to 100 ms are a single sleep with a check before and after. Longer ones
		// become timeout/100 slices of 100 ms, so 5000 ms gives 50 slices, each preceded by a
		// check of cancelled, host.exiting, monitor and thread liveness; a stop or a waiting
		// thread therefore ends the pause within about 100 ms.
		int SLICESIZE = 100;
		
		try
		{
			if (pTimeout <= SLICESIZE)
			{	
				if (cancelled || host.exiting || monitor != null || !this.isAlive())
				{
					return false;
				}
				Thread.sleep(pTimeout);
				if (cancelled || host.exiting || monitor != null || !this.isAlive())
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			{
				int timeSlots = (int) pTimeout / SLICESIZE;
				long start = PhoneEngine.now();
				for (long i = 0; i < timeSlots; i++)
				{
					if (cancelled || host.exiting || monitor != null || !this.isAlive())
					{
						return false;
					}
					// Returns true early when sleeps overran the requested time, which counts as a
					// completed wait.
					if (PhoneEngine.now() - start > pTimeout)
					{
						return true;
					}
					Thread.sleep(SLICESIZE);
				}
				if (cancelled || host.exiting || monitor != null || !this.isAlive())
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		}
		catch (Throwable e)
		{
			// An exception, an interrupt included, is logged and reported as an aborted wait.
			if (host != null)
			{
				host.logWarning(3, "MAsyncTask Wait", e);
			}
			return false;
		}
	}
	
	/**
	 * Waits up to ten seconds, as 100 slices of 100 ms, for this task to end.
	 */
	boolean awaitDefault()
	{
		return awaitNotify(10000);
	}	
	
	/**
	 * Called from another thread to wait for this task: creates the monitor if needed, then waits
	 * on it in 100 ms slices until finish() notifies and sets cancelled, the engine exits, the
	 * task thread ends or the timeout passes. It returns true once at least one slice was waited
	 * and false when the task was already over on entry.
	 */
	boolean awaitNotify(
		long timeout
		)
	{
		boolean monitorReleased = false;
		boolean aborted = false;
		try
		{
			if (cancelled || host.exiting || !this.isAlive())
			{
				return false;
			}
			long SLICESIZE = 100;
			int timeSlots = (int) timeout / 100;
			long start = PhoneEngine.now();
			if (monitor == null)
			{
				monitor = new Object();
			}
			// From here the monitor belongs to this wait; when the loop ends by timeout, by a
			// cleared monitor or by an exception, the monitor is set back to null below.
			aborted = true;
			long i = 0;
			while (i < timeSlots)
			{
				if (cancelled || host.exiting || !this.isAlive())
				{
					return monitorReleased;
				}
				// With 10000 ms the loop runs up to 100 slices; this clock check also ends it when
				// the slices together took longer than the timeout.
				if (PhoneEngine.now() - start > timeout)
				{
					break;
				}
				// Another waiter may already have cleared the monitor; waiting on it would then
				// fail, so the loop stops.
				if (monitor == null)
				{
					break;
				}
				synchronized (monitor)
				{
					monitorReleased = true;
					monitor.wait(SLICESIZE);
					i++;
				}					
			}
			// Logs a timeout warning only at log level 3 or more, and only when the wait ran out
			// while the task was still alive and not cancelled.
			if (host != null &&
				host.logLevel >= 3 &&
				(i >= timeSlots ||
				PhoneEngine.now() - start > timeout) &&
				!cancelled &&
				   !host.exiting &&
				   this.isAlive())
			{
				String msg = "EVENT,(warn) thread wait timeout " + PhoneEngine.longToStr(timeout) + " " + PhoneEngine.longToStr(timeSlots) + " for task: " + typeName(taskType);
				host.log(3, msg);
			}
		}
		catch (Throwable e)
		{
			if (host != null)
			{	
				host.logWarning(3, "MAsyncTask abrupt termination " + typeName(taskType), e);
			}
		}
		if (aborted)
		{
			monitor = null;
		}
		return monitorReleased;
	} 
	
	/**
	 * Runs the task in three phases: report it to the host as foreground, background or long
	 * running and log its arguments, dispatch on taskType, then log the duration and call
	 * finish(). An exception from any branch is logged as an error and still reaches finish();
	 * branches that return early call abort(), which logs and calls finish() itself.
	 */
	@Override
	public void run()
	{
		try
		{
			try
			{
				running = true;
				String pendingEntry = "";
				if (host != null)
				{
					host.onTaskStart(typeName(taskType));
					// The && binds tighter than ||, so in the third list only TYPE_START_FFPLAY
					// with play type 5 or more is a long task, while every other type there
					// qualifies on its own. Types in none of the lists are not reported.
					if (taskType == AsyncTask.TYPE_START_MEDIA ||
						taskType == AsyncTask.TYPE_CHECK_FFMPEG_BIN_X)
					{ 
						host.markForeground("MAsyncTask_" + typeName(taskType));
					}
					else if (taskType == AsyncTask.TYPE_STOP_BUFFERED_READER ||
						taskType == AsyncTask.TYPE_PROCESS_DESTROY2 ||
						taskType == AsyncTask.TYPE_CHECK_LICENSE ||
						taskType == AsyncTask.TYPE_CHECK_GEO ||
						taskType == AsyncTask.TYPE_HTTP_REQUEST ||
						taskType == AsyncTask.TYPE_HTTP_REQ_SCURL ||
						taskType == AsyncTask.TYPE_API_REQUEST ||
						taskType == AsyncTask.TYPE_USER_LICENSE_KEY_INPUT ||
						taskType == AsyncTask.TYPE_TLS_CERT_DOWNLOAD ||
						taskType == AsyncTask.TYPE_WRITE_TEXT_FILE ||
						taskType == AsyncTask.TYPE_CHECK_FFMPEG_BIN ||
						taskType == AsyncTask.TYPE_DNS_LOOKUP_G ||
						taskType == AsyncTask.TYPE_DELAYED_STARTUP_TASKS)
					{ 
						host.markBackground("MAsyncTask_" + typeName(taskType));
					} 
					else if (taskType == AsyncTask.TYPE_START_FFPLAY &&
						intArg2 >= 5 ||
						taskType == AsyncTask.TYPE_WPAPI_TCP_SERVER ||
						taskType == AsyncTask.TYPE_STOP_AUDIO_CLIP ||
						taskType == AsyncTask.TYPE_WPAPI_TLS_SERVER ||
						taskType == AsyncTask.TYPE_WPAPI_TCP_CLIENT ||
						taskType == AsyncTask.TYPE_WPAPI_TCP_UDP ||
						taskType == AsyncTask.TYPE_STOP_FFMPEG ||
						taskType == AsyncTask.TYPE_STOP_FFMPEG2 ||
						taskType == AsyncTask.TYPE_STOP_FFPLAY2 ||
						taskType == AsyncTask.TYPE_FFMPEG_STDOUT ||
						taskType == AsyncTask.TYPE_FFMPEG_STDERR ||
						taskType == AsyncTask.TYPE_FFPLAY_STDOUT ||
						taskType == AsyncTask.TYPE_FFPLAY_STDERR)
					{ 
						host.markLongTask("MAsyncTask_" + typeName(taskType));
					}   			

					if (host.logLevel >= 5)
					{	
						// For text file writes stringArg1 is the text handed to writeTextFile(),
						// so it is left out of the log.
						if (taskType == AsyncTask.TYPE_WRITE_TEXT_FILE)
						{ 
							host.log(5, "EVENT,async task start " + typeName(taskType) + " (pb: " + PhoneEngine.boolToStr(playback) + 
								" pi1: " + PhoneEngine.intToStr(intArg1) + 
								" pi2: " + PhoneEngine.intToStr(intArg2) + 
								" p2: " + stringArg2 + ")");
						} 
						else
						{
							host.log(5, "EVENT,async task start " + typeName(taskType) + " (pb: " + PhoneEngine.boolToStr(playback) + 
								" pi1: " + PhoneEngine.intToStr(intArg1) + 
								" pi2: " + PhoneEngine.intToStr(intArg2) + 
								" p1: " + stringArg1 + 
								" p2: " + stringArg2 + ")");
						}
					}
				}
				
				startTime = PhoneEngine.now();
				
				// A task cancelled before its thread got here does no work at all.
				if (cancelled)
				{
					finish();
					return;
				}

				switch (taskType)
				{
				case AsyncTask.TYPE_AUDIO_CLOSE_PLAYER:
					{		
						// Takes the player out of objectArg before closing it, so the task keeps
						// no reference; playback is passed on to close().
						AudioPlayer ap = (AudioPlayer)objectArg;
						objectArg = null;
						
						if (ap != null) 
						{
							ap.close(playback);
						}
					}
					break;

				case AsyncTask.TYPE_AUDIO_CLOSE_RECORDER:
					{
						// Same handling as the player case, for a recorder.
						AudioRecorder ar = (AudioRecorder)objectArg;
						objectArg = null;

						if (ar != null) 
						{
							ar.close(playback);
						}
					}
					break;

				case AsyncTask.TYPE_DNS_LOOKUP_A:
					{
						// An empty host name ends the task with the empty initial answer.
						if (stringArg1 == null || stringArg1.length() < 1)
						{
							host.log(5, "EVENT,async task no dns lookup parameter a");
							break;
						}

						// Counts lookups in flight; it is decremented after the lookup, guarded so
						// it never goes below zero.
						host.aLookupCount++;

						boolean flush1 = false;
						// Only the exact word "forced" in stringArg2 sets the flush flag for the
						// lookup.
						if (stringArg2.equals("forced"))
						{
							flush1 = true;
						}

						// The pending entry names thread and host, e.g. thread 42 looking up
						// myhost adds "a+42+myhost;". The check needs a leading ";" so an
						// identical entry that follows another is not added twice; the entry is
						// removed with replaceText() once the answer is in.
						pendingEntry = "a+" + PhoneEngine.longToStr(Thread.currentThread().getId()) + "+" + stringArg1 + ";";
						if (!host.pendingDnsLookups.contains(";" + pendingEntry))
						{
							host.pendingDnsLookups += pendingEntry;
						}

						String dnsAnswer1;
						// A non-zero dnsLookupMode selects the resolver-based lookup; intArg1 is
						// passed through to either call.
						if (host.dnsLookupMode != 0)
						{
							dnsAnswer1 = host.lookupAWithResolver(stringArg1, flush1, intArg1);
						}
						else
						{
							dnsAnswer1 = host.lookupA(stringArg1, flush1, intArg1);
						}
						if (dnsAnswer1 == null ||
							dnsAnswer1.length() < 1)
						{
							dnsAnswer1 = "-";	
						}
						answer = dnsAnswer1;
						// Lookups of one fixed host name are logged only from level 7, all others
						// from level 5.
						if (host.logLevel >= 5 &&
							(host.logLevel >= 7 ||
							!stringArg1.equalsIgnoreCase("mnt.provider.example")))
						{
							host.log(5, "EVENT,async task dns a finished for " + stringArg1 + ": " + dnsAnswer1);
						}
						if (host.aLookupCount > 0)
						{
							host.aLookupCount--;
						}
						// aAnswerReady is set after host and answer, so the result fields are
						// filled by the time the flag reads 1.
						host.lastAHost = stringArg1;
						host.lastAAnswer = dnsAnswer1;
						host.aAnswerReady = 1;

						host.pendingDnsLookups = host.replaceText(host.pendingDnsLookups, pendingEntry, "");
					}
					break;

				case AsyncTask.TYPE_DNS_LOOKUP_SRV:
					{
						if (stringArg1 == null ||
							stringArg1.length() < 1)
						{
							host.log(5, "EVENT,async task no dns lookup parameter a");
							break;
						}

						// Mirrors the A lookup with srvLookupCount, an "s+" pending entry and the
						// lastSrv fields; it uses lookupSrv() whatever dnsLookupMode is.
						host.srvLookupCount++;

						boolean bFlush = false;
						if (stringArg2.equals("forced"))
						{
							bFlush = true;
						}

						pendingEntry = "s+" + PhoneEngine.longToStr(Thread.currentThread().getId()) + "+" + stringArg1 + ";";
						if (!host.pendingDnsLookups.contains(";" + pendingEntry))
						{
							host.pendingDnsLookups += pendingEntry;
						}

						String dnsAnswer = host.lookupSrv(stringArg1, bFlush, intArg1);
						if (dnsAnswer == null ||
							dnsAnswer.length() < 1)
						{
							dnsAnswer = "-";	
						}
						answer = dnsAnswer;
						if (host.logLevel >= 5 &&
							(host.logLevel >= 7 ||
							!stringArg1.equalsIgnoreCase("mnt.provider.example")))
						{
							host.log(5, "EVENT,async task dns srv finished for " + stringArg1 + ": " + dnsAnswer);
						}

						if (host.srvLookupCount > 0)
						{
							host.srvLookupCount--;
						}

						host.lastSrvHost = stringArg1;
						host.lastSrvAnswer = dnsAnswer;
						host.srvAnswerReady = 1;
						host.pendingDnsLookups = host.replaceText(host.pendingDnsLookups, pendingEntry, "");
					}
					break;	

				case AsyncTask.TYPE_DNS_LOOKUP_G:
					{
						if (stringArg1 == null ||
							stringArg1.length() < 1)
						{
							host.log(5, "EVENT,async task no dns lookup parameter g");
							break;
						}
						
						// The previous address is read first so that a change can be detected
						// after resolveServer() returns; stringArg2 is parsed into its third
						// argument.
						String oldAddress = host.getKnownAddress(stringArg1);
						String newAddress = host.resolveServer(stringArg1, intArg1, PhoneEngine.parseParam(stringArg2), true);
						if (newAddress != null)
						{
							answer = newAddress;
						}
						// The host leaves the comma-framed pending list whatever the outcome, e.g.
						// ",a,h,b," becomes ",a,b," for host h.
						host.pendingServerLookups = host.replaceText(host.pendingServerLookups, "," + stringArg1 + ",", ",");
						
						// Only an answer that is an IP address counts; the host is then appended
						// to resolvedServers.
						if (newAddress != null &&
							newAddress.length() > 1 &&
							host.isIpAddress(newAddress))
						{
							host.resolvedServers = host.resolvedServers + stringArg1 + ",";
							
							// A change is acted on only for a server domain that had a different
							// non-empty address before, while the engine is neither stopping nor
							// exiting and has its main logic.
							if (oldAddress != null &&
								oldAddress.length() > 0 &&
								!oldAddress.equals(newAddress) &&
								host.isServerDomain(stringArg1) &&
								!host.stopping &&
								!host.exiting &&
								host.mainLogic != null)
							{
								if (host.logLevel >= 2) host.log(2, "EVENT,server address changed for " + stringArg1 + " from " + oldAddress + " to " + newAddress);
								host.updateServerAddress(stringArg1, newAddress, "", -1, -1);
								
								// changeCount is read before the increment and sinceLastChange
								// stays 9999999 ms when no change was recorded before. The
								// throttle below then needs, with two earlier changes, more than
								// 60000 × 2 × 2 × 2 = 480000 ms since the previous change; with
								// none, changeCount is 0 and no limit applies.
								long changeCount = host.addressChangeCount;
								long sinceLastChange = 9999999L;
								if (host.lastAddressChangeTime != 0L)
								{
									sinceLastChange = PhoneEngine.now() - host.lastAddressChangeTime;
								}
								host.addressChangeCount += 1L;
								host.lastAddressChangeTime = PhoneEngine.now();
								host.onServerAddressChanged();
								PhoneEngine.serverAddressChanged = true;
								host.restartReason = 6;
								
								// No restart when not registered (state below 2, or neither
								// registered nor registering), during a call, or within 4 s after
								// the last call.
								if (host.registrationState < 2 ||
									host.isInCall() ||
									host.lastCallTime != 0L && PhoneEngine.now() - host.lastCallTime < 4000L && PhoneEngine.now() - host.lastCallTime >= 0L ||
									!host.registered && !host.registering)
								{
									break;
								}
								
								if (host.registering)
								{
									// A registration in progress is given up to 100 × 100 ms = 10
									// s to finish before the restart decision.
									for (int i = 0; i < 100 && host.registering && !cancelled && !host.exiting && this.isAlive(); i++)
									{
										Thread.sleep(100);
									}
								}
								
								// restart is throttled: the allowed interval grows with the number of changes
								if (host.lastCallTime != 0L && PhoneEngine.now() - host.lastCallTime < 4000L && PhoneEngine.now() - host.lastCallTime >= 0L ||
									cancelled ||
									!this.isAlive() ||
									host.stopping ||
									host.exiting ||
									host.mainLogic == null ||
									!host.sipStackStarted ||
									host.isInCall() ||
									changeCount >= 1 && sinceLastChange <= 60000L * changeCount * changeCount * changeCount)
								{
									break;
								}
								
								// All checks passed: the SIP stack is restarted so it uses the new
								// address.
								if (host.logLevel >= 2) host.log(2, "EVENT,restart sipstack on server address change");
								host.mainLogic.restartSipStack(true, 1);
							}
						}
					}
					break;

				case AsyncTask.TYPE_STOP_AUDIO_CLIP:
					{
						// intArg1 5 marks the watchdog copy started below: it waits 3 s, and if
						// the first task's stop() has not yet cleared stoppingClip for this same
						// clip, it clears the mark and calls stop() itself. A cancelled or
						// interrupted wait ends the watchdog with no action.
						if (intArg1 == 5)
						{	
							if (!awaitTimeout(3000))
							{
								break;
							}
							
							if (objectArg == null || 
									host.stoppingClip == null ||
									host.stoppingClip != objectArg)
							{
								break;
							}
							host.stoppingClip = null;
						}	
						
						if (objectArg == null)
						{
							break;
						}	
						
						try
						{
							AudioClip ac = (AudioClip)objectArg;
							if (ac != null)
							{
								// The first task records the clip in host.stoppingClip and starts
								// the watchdog before calling stop(), which may block; a stop that
								// returns clears the mark, so the watchdog then does nothing.
								if (intArg1 != 5)
								{
									host.stoppingClip = objectArg; 
									new AsyncTask(host, AsyncTask.TYPE_STOP_AUDIO_CLIP, objectArg, 5); 
								}
								ac.stop();
								host.stoppingClip = null;
							}
						}
						catch (Throwable e)
						{
							// On failure the mark is cleared only if it still names this clip,
							// leaving a mark for another clip alone.
							if (objectArg == host.stoppingClip)
							{
								host.stoppingClip = null;
							}
						}
						objectArg = null;
					}
					break;	
					
				// objectArg holds the SipStack for this and the next three cases; host is nulled
				// afterwards, so run() skips its end log.
				case AsyncTask.TYPE_API_STOP:
					stopSip();
					host = null;
					break;

				case AsyncTask.TYPE_API_FULL_STOP:
					fullStop();
					host = null;
					break;

				case AsyncTask.TYPE_API_EXIT:
					exitSip();
					host = null;
					break;

				case AsyncTask.TYPE_API_EXIT_EX:
					exitSipEx();
					host = null;
					break;

				case AsyncTask.TYPE_LOCAL_IP_FROM_GOOGLE:
					{
						// The counter brackets the lookup so other code can see one is in flight;
						// a null or empty result is stored as "-" in answer and on the host.
						host.localIpLookupCount++;
						String addr = host.getLocalIpFromGoogle();
						if (addr == null ||
							addr.length() < 1)
						{
							addr = "-";	
						}
						answer = addr;
						host.log(6, "EVENT,async task local addr from google: " + addr);
						host.localIpFromGoogle = addr;
						host.localIpLookupCount--;
					}
					break;

				case AsyncTask.TYPE_USER_LICENSE_KEY_INPUT:

					// stringArg1 carries the key text the user entered.
					host.onLicenseKeyInput(stringArg1);
					break;

				case AsyncTask.TYPE_START_MEDIA:
					{
						// Takes the CallSession out of objectArg and keeps startMedia()'s return
						// value in resultCode; intArg1 and stringArg1 are passed through.
						CallSession session;
						session = (CallSession)objectArg;
						objectArg = null;
						if (session != null)
						{
							host.markForeground("startmedia");

							resultCode = session.startMedia(intArg1, stringArg1);
						}
					}
					break;

				case AsyncTask.TYPE_PLAY_RINGTONE:
					{
						// A muted ringtone turns a start request into a stop.
						if (playback &&
							host.ringtoneMuted)
						{
							playback = false;
						}
						
						if (playback)
						{
							ringState = 1;
						}
						else
						{
							ringState = 0;
						}
						
						// The third argument to PlayRingToneInner() is true only when stringArg2
						// is "outgoingcall", case ignored; intArg1 is passed through.
						boolean outgoingCall = false;
						if (stringArg2.length() > 0)
						{
							if (stringArg2.equalsIgnoreCase("outgoingcall"))
							{
								outgoingCall = true;
							}
						}
						
						// Without host.api nothing is played and ringState keeps the value set
						// above.
						if (host.api != null)
						{
							host.api.PlayRingToneInner(playback, intArg1, outgoingCall);

							if (playback)
							{
								// the ring was stopped while it was starting
								if (ringState == 0)
								{
									if (host.logLevel >= 5) host.log(5, "EVENT,ring stopped while start finished. Stopping again");
									host.api.PlayRingToneInner(false, intArg1, outgoingCall);
								}
								// A finished start returns ringState to idle (-1); a stop leaves
								// it at 0 for a start that may still be in progress.
								ringState = -1;
							}
						}
					}
					break;

				case AsyncTask.TYPE_GET_AUDIO_CFG:

					// resultCode takes whatever getAudioConfig() returns.
					resultCode = host.getAudioConfig();
					break;
					
				case AsyncTask.TYPE_GET_MIXER_INFO:

					resultCode = host.getMixerInfo();
					break;

				case AsyncTask.TYPE_REFRESH_MIXERS:
					{
						// resultCode becomes 1 when refreshMixers() returns a non-empty string and
						// stays 0 otherwise.
						if (host.refreshMixers().length() > 0)
						{
							resultCode = 1;
						}
					}
					break;

				case AsyncTask.TYPE_WRITE_TEXT_FILE:
					
					// fileWriterTask points at this task during the write. Afterwards the file key
					// in stringArg2 is removed from the comma-framed pendingFileWrites under the
					// host's lock, matching ",key,".
					host.fileWriterTask = this;
					host.writeTextFile(stringArg1, stringArg2, playback);
					
					synchronized(host)
					{
						host.pendingFileWrites = host.replaceText(host.pendingFileWrites, 
							"," + stringArg2 + ",", ",");
					}
					
					host.fileWriterTask = null;
					break;
					
				case AsyncTask.TYPE_WRITE_BINARY_FILE:
					
					// As in the text case, but the key is stringArg1 and the bytes come from data,
					// with intArg1 passed through.
					host.fileWriterTask = this;
					host.writeBinaryFile(data, intArg1, stringArg1);
					
					synchronized(host)
					{
						host.pendingFileWrites = host.replaceText(host.pendingFileWrites, 
							"," + stringArg1 + ",", ",");
					}
					
					host.fileWriterTask = null;
					break;
					
				case AsyncTask.TYPE_LCC_ERR_DISPLAY:

					host.displayLicenseError();
					break;			

				case AsyncTask.TYPE_WPAPI_TCP_SERVER:

					// Mode 2 is passed for the TCP server and 4 for the TLS server; this thread
					// stays in startServer() for as long as that call runs.
					host.api.wpapi.startServer(2);

					break;			

				case AsyncTask.TYPE_WPAPI_TLS_SERVER:

					host.api.wpapi.startServer(4);

					break;			
					
				case AsyncTask.TYPE_WPAPI_TCP_CLIENT:
					host.api.wpapi.startTcpClient();

					break;			

				case AsyncTask.TYPE_WPAPI_TCP_UDP:
					host.api.wpapi.startTcpUdp();

					break;			
					
				case AsyncTask.TYPE_WPAPI_SRV_TCP_CLIENT:
					// handleClient() gets this task, intArg1 and the accepted Socket; objectArg is
					// cleared once it returns.
					host.api.wpapi.handleClient(this, intArg1, (Socket)objectArg);
					objectArg = null;

					break;	

				case AsyncTask.TYPE_TLS_CERT_DOWNLOAD:
					host.downloadTlsCert(false);
					break;			

				case AsyncTask.TYPE_CHECK_LICENSE:
					host.checkLicense(stringArg1);

					break;

				case AsyncTask.TYPE_CHECK_GEO:

					host.checkGeo(false);

					break;

				case AsyncTask.TYPE_HTTP_REQ_SCURL:
					{
						// Same request as TYPE_HTTP_REQUEST, but the reply is only stored and
						// logged, with no ANSWER event; an empty reply is replaced by an error
						// text.
						String response = host.httpRequest(stringArg1, stringArg2);

						if (response.length() < 1)
						{
							response = "ERROR: no answers";
						}

						answer = response;
						if (host.logLevel >= 5)
						{
							host.log(5, "EVENT,http scurl api req answer is " + response);
						}
					}
					break;	
					
				case AsyncTask.TYPE_HTTP_REQUEST:
					{
						String s = host.httpRequest(stringArg1, stringArg2);

						if (s.length() < 1)
						{
							s = "ERROR: no answers";
						}

						answer = s;
						// The event wraps result and request as "ANSWER,RESULT:<reply>,
						// REQUEST:<request>,EOFANSWER" and is sent with code 240.
						host.sendEvent("ANSWER,RESULT:" + s +
						", REQUEST:" + stringArg1 + ",EOFANSWER", 240);
						if (host.logLevel >= 5)
						{
							host.log(5, "EVENT,http async api req answer is " + s);
						}
					}
					break;

				case AsyncTask.TYPE_API_REQUEST:
					{
						// An empty reply becomes "noneexists" before it is sent as a
						// SERVERCONTACTS event and matched against the contact list; only the
						// first 100 characters are kept in answer and in the log.
						String s = host.apiRequest(stringArg1);

						if (s.length() < 1)
						{
							s = "noneexists";
						}

						host.sendEvent("SERVERCONTACTS," + s, 241);
						handleContactListAnswer(s);

						if (s.length() > 100)
						{
							s = s.substring(0, 100);
						}
						answer = s;
						if (host.logLevel >= 5)
						{
							host.log(5, "EVENT,api req answer is " + s);
						}
					}
					break;

				case AsyncTask.TYPE_COMMON_INIT2:
					// A positive intArg1 is a delay in ms before commonInit2(), cut short by
					// cancel, exit or a waiting thread.
					if (intArg1 > 0)
					{
						awaitTimeout(intArg1);
					}

					if (host != null)
					{
						host.commonInit2();
					}

					break;	

				case AsyncTask.TYPE_MAIN_LOGIC_PREINIT:
					
					// preInit() runs only when the main logic exists.
					if (host.mainLogic != null)
					{
						host.mainLogic.preInit();
					}
					break;	
					
				case AsyncTask.TYPE_DELAYED_STARTUP_TASKS:
					{
						// The start delay is 2500 ms, or 100 ms when either port knock value is
						// set or licenseLevel is below 4. If the delay is cut short by cancel,
						// exit or a waiting thread, none of the startup work runs and resultCode
						// stays 0.
						int PORTKNOCKWAIT = 2500;
						if (PhoneEngine.portKnockA > 0 ||
							PhoneEngine.portKnockB > 0)
						{
							PORTKNOCKWAIT = 100;
						}
						if (PhoneEngine.licenseLevel < 4)
						{
							PORTKNOCKWAIT = 100;
						}
						
						if (awaitTimeout(PORTKNOCKWAIT))
						{
							resultCode = 1;
							
							int pkResult = 0;

							if (PhoneEngine.licenseLevel < 4)
							{
								host.log(5, "EVENT, " + host.versionInfo + " " + host.buildInfo + " txr");
							}
							
							// Runs the host's delayed startup steps with arguments 1 and false
							// before the license status is examined.
							host.runDelayedStartup(1, false);

							// License status is shown only when a license check produced a result
							// and no license key of at least three characters is set; each result
							// code picks a status line, and with a GUI also a matching dialog.
							if (host.licenseCheck > 0 &&
								host.licenseResult > 0 &&
								(PhoneEngine.licenseKey == null ||
								PhoneEngine.licenseKey.length() < 3))
							{
								if (host.licenseResult == 1)
								{
									if (PhoneEngine.demoLevel < 1)
									{
										host.showStatus("Switched to demo mode on user abort");
									}
									else if (PhoneEngine.demoLevel == 1)
									{
										host.showStatus("Only basic features on user abort");
									}
									else
									{
										host.showStatus(PhoneEngine.licenseTitle + " required");
									}
								}
								else if (host.licenseResult == 2)
								{
									host.showStatus(PhoneEngine.licenseKeyTitle + " is " + host.invalidText.toLowerCase() + " or " + host.expiredText);
								}
								else if (host.licenseResult == 3)
								{
									host.showStatus("The " + PhoneEngine.licenseKeyTitle + " have been set");
								}
								else if (host.licenseResult == 4)
								{
									host.showStatus(PhoneEngine.licenseTitle + " activated successfully");
								}
								else if (host.licenseResult == 9)
								{	
									host.showStatus(host.invalidText.toLowerCase() + " " + PhoneEngine.licenseKeyTitle);
								}
								else if (host.licenseResult == 10)
								{	
									host.showStatus(PhoneEngine.licenseKeyTitle + " " + host.expiredText);
								}
								else if (host.licenseResult == 11)
								{	
									host.showStatus("The " + PhoneEngine.licenseKeyTitle + " is already used " + host.licenseUsedBy);
								}
								else if (host.licenseResult == 12)
								{	
									host.showStatus(PhoneEngine.licenseKeyTitle + " usage exceeeded");
								}

								// showMessageDialog() is modal and blocks this thread until the
								// user closes it, so port knocking, registration and the video
								// checks below wait for the dialog too.
								if (host.hasGui())
								{
									if (host.licenseResult == 1)
									{
										JOptionPane.showMessageDialog(null,
										"Switched to demo mode (on user abort)",
										host.invalidText.toLowerCase() + " " + PhoneEngine.licenseTitle,
										JOptionPane.ERROR_MESSAGE);
									}
									else if (host.licenseResult == 2)
									{
										JOptionPane.showMessageDialog(null,
										PhoneEngine.licenseTitle + " error",
										PhoneEngine.licenseTitle + " " + host.licenseErrorTitle + " " + host.licenseErrorDetail,
										JOptionPane.ERROR_MESSAGE);
									}
									else if (host.licenseResult == 3)
									{
										JOptionPane.showMessageDialog(null,
										"Thank you. Your " + PhoneEngine.licenseKeyTitle + " appears to be valid at first glance and will be verified later.",
										PhoneEngine.licenseTitle + " Set",
										JOptionPane.INFORMATION_MESSAGE);
									}
									else if (host.licenseResult == 4)
									{
										JOptionPane.showMessageDialog(null,
										"Thank you. Your " + PhoneEngine.licenseKeyTitle + " have been applied.",
										PhoneEngine.licenseTitle + " Activated Successfully",
										JOptionPane.INFORMATION_MESSAGE);
									}
									else if (host.licenseResult == 9)
									{	
										JOptionPane.showMessageDialog(null, 
										host.invalidText.toLowerCase() + " " + PhoneEngine.licenseKeyTitle,
										PhoneEngine.licenseTitle + " " + host.licenseErrorTitle + " " + host.licenseErrorDetail,
										JOptionPane.ERROR_MESSAGE);							
									}
									else if (host.licenseResult == 10)
									{	
										JOptionPane.showMessageDialog(null, 
										PhoneEngine.licenseKeyTitle + " " + host.expiredText,
										PhoneEngine.licenseTitle + " " + host.licenseErrorTitle + " " + host.licenseErrorDetail,
										JOptionPane.ERROR_MESSAGE);							
									}
									else if (host.licenseResult == 11)
									{	
										JOptionPane.showMessageDialog(null, 
										PhoneEngine.licenseKeyTitle + " already used " + host.licenseUsedBy,
										PhoneEngine.licenseTitle + " " + host.licenseErrorTitle + " " + host.licenseErrorDetail,
										JOptionPane.ERROR_MESSAGE);							
									}
									else if (host.licenseResult == 12)
									{	
										JOptionPane.showMessageDialog(null, 
										PhoneEngine.licenseKeyTitle + " usage exceeeded",
										PhoneEngine.licenseTitle + " " + host.licenseErrorTitle + " " + host.licenseErrorDetail,
										JOptionPane.ERROR_MESSAGE);							
									}	
								}
							}					
							
							// Set before port knocking and registration, so it is true even if
							// later steps fail.
							host.startupTasksDone = true;

							if (PhoneEngine.portKnockA > 0)
							{
								if (host.logLevel >= 5) host.log(5, "EVENT,(portknock) init portknock A " + PhoneEngine.numToStr(PhoneEngine.portKnockState) + 
								"/" + PhoneEngine.numToStr(PhoneEngine.portKnockA) + "/" + PhoneEngine.numToStr(PhoneEngine.portKnockB));
								host.portKnock = new PortKnock(host);
								host.portKnock.mode = 14; 
								int pkPort = 0;
								if (PhoneEngine.portKnockB > 0)
								{
									pkPort = 5454;
								}
								pkResult = host.portKnock.open(pkPort);

								String wasdomtemp = host.decrypt("encrypted__5__HgM/A0gFTUwFDwcsTVxLYhs=");
								// The payload is a stored text framed by the current time before
								// and after it.
								String pq = PhoneEngine.timeToStr(PhoneEngine.now()) + wasdomtemp + PhoneEngine.timeToStr(PhoneEngine.now());	   		
								String dg = "";
								String pgip = "";
								for (int i = 0; i < 3; i++)
								{
									switch (i)
									{
									case 0:
										dg = "host." + host.serverDomain;
										break;
									case 1:
										dg = "www." + host.serverDomain;
										break;
									case 2:
										dg = host.decrypt("encrypted__5__FFsIF14MVhhDDg==");
										break;
									}

									pgip = host.resolveAddress(dg, 85587);
									if (host.isIpAddress(pgip))
									{
										if (host.logLevel >= 5) host.log(5, "EVENT,(portknock) send portknock to " + PhoneEngine.numToStr(i) + " / " + dg + " / " + pgip);
										host.portKnock.send(pgip, 59998, pq);
									}
									else if (host.logLevel >= 5) host.log(5, "WARNING,(portknock) send portknock failed to " + PhoneEngine.numToStr(i) + " / " + dg + " / " + pgip);
								}
							}
							
							// Port knock B opens its own knocker on 5454, replacing
							// host.portKnock, unless A's open returned 7 or more; without A,
							// pkResult is 0 and B always opens.
							if (PhoneEngine.portKnockB > 0 && pkResult < 7)
							{
								if (host.logLevel >= 5) host.log(5, "EVENT,(portknock) init portknock B " + PhoneEngine.numToStr(PhoneEngine.portKnockState) + 
								"/" + PhoneEngine.numToStr(PhoneEngine.portKnockA) + "/" + PhoneEngine.numToStr(PhoneEngine.portKnockB));
								host.portKnock = new PortKnock(host);
								host.portKnock.mode = 14; 
								host.portKnock.open(5454);
							}

							// Either port knock mode adds a 2.4 s pause before registration.
							if (PhoneEngine.portKnockA > 0 ||
								PhoneEngine.portKnockB > 0)
							{
								awaitTimeout(2400);
							}
							
							// Registers here only when the API's autoRegister is below 1 and the
							// main logic exists.
							if (host.api != null &&
								host.api.autoRegister < 1 &&
								host.mainLogic != null)
							{
								host.mainLogic.register();
							}
							
							// Each stderr log file found is deleted and sets resultCode to 2
							// instead of 1.
							if (host.fileExists("quarivia_ns_lin64.bin.stderr.log"))
							{
								host.deleteFile("quarivia_ns_lin64.bin.stderr.log");
								resultCode = 2;
							}				
							if (host.fileExists("quarivia_lin64.bin.stderr.log"))
							{
								host.deleteFile("quarivia_lin64.bin.stderr.log");
								resultCode = 2;
							}
							if (host.fileExists("quarivia_ns_lin32.bin.stderr.log"))
							{
								host.deleteFile("quarivia_ns_lin32.bin.stderr.log");
								resultCode = 2;
							}
							if (host.fileExists("quarivia_lin32.bin.stderr.log"))
							{
								host.deleteFile("quarivia_lin32.bin.stderr.log");
								resultCode = 2;
							}
							if (host.fileExists("quarivia_ns_lin.bin.stderr.log"))
							{
								host.deleteFile("quarivia_ns_lin.bin.stderr.log");
								resultCode = 2;
							}
							if (host.fileExists("quarivia_lin.bin.stderr.log"))
							{
								host.deleteFile("quarivia_lin.bin.stderr.log");
								resultCode = 2;
							}
							
							// Defaults to true; the block below turns it false when its idle wait
							// gives up or the task is stopped.
							boolean doVideoPreCheck = true;
							// Applies only to productType 2 whose video license value is 2 or 5
							// (or any value but 0, 1 and 3 with videoMode above 7), with video
							// allowed and not disabled, and checkFfmpegBinaries(false, true)
							// returning an empty string.
							if (host.productType == 2 && 
								host.videoLicense != 0 &&
								host.videoLicense != 1 &&
								host.videoLicense != 3 &&
								(host.videoLicense == 2 || host.videoLicense == 5 || PhoneEngine.videoMode > 7) &&
								!PhoneEngine.videoDisabled && 
								PhoneEngine.isVideoAllowed() && 
								host.checkFfmpegBinaries(false, true).length() < 1)
							{
								// wait until the user is idle before checking the binaries
								for (int i = 0; i < 600; i++)
								{		
									// Idle means no recorded user activity or none for 5 s, no
									// call, and not busy unless busy is ignored. The loop polls
									// every 2 s for up to 600 rounds, about 20 minutes, and leaves
									// doVideoPreCheck false if idle never came.
									if ((host.lastUserActivity == 0 || 
										PhoneEngine.now() - host.lastUserActivity > 5000) &&
										!host.isInCall() &&
										(host.ignoreBusy ||
										!host.isBusy()))
									{
										doVideoPreCheck = true;
										break;
									}
									doVideoPreCheck = false;
									if (cancelled || 
										host.exiting || 
										!this.isAlive())
									{
										break;
									}
									if (i == 0)
									{
										if (host.videoLogLevel >= 7) host.log(7, "EVENT,will precheck ffmpeg binaries");
									}
									Thread.sleep(2000);
								}
								
								if (doVideoPreCheck &&
									!cancelled && 
									!host.exiting && 
									this.isAlive())
								{	
									if (host.videoLogLevel >= 7) host.log(7, "EVENT,precheck ffmpeg binaries");

									doVideoPreCheck = true;
									// The check is serialized with other binary checks through
									// ffmpegCheckLock when the host has one.
									if (host.ffmpegCheckLock != null)
									{
										synchronized(host.ffmpegCheckLock)
										{
											host.checkFfmpegBinaries(false, false);
										}
									}
									else
									{
										host.checkFfmpegBinaries(false, false);
									}
								}
								else
								{
									doVideoPreCheck = false;
								}
							}
							
							// Device loading needs the precheck to have run or been skipped,
							// productType 2, a videoMode outside 0 to 2, video allowed, and
							// checkFfmpegBinaries(true, true) returning a non-empty string.
							if (doVideoPreCheck &&
								host.productType == 2 &&
								(PhoneEngine.videoMode < 0 ||
								 PhoneEngine.videoMode > 2) && 
								PhoneEngine.isVideoAllowed() && 
								host.checkFfmpegBinaries(true, true).length() > 0)
							{					
								if (host.videoLogLevel >= 7) host.log(7, "EVENT,precheck video devices");
								host.loadVideoDevices(0);
							}
							
							// A knocker left from mode A alone (B not set) is closed after another
							// 4 s; a mode B knocker stays open.
							if (host.portKnock != null &&
								PhoneEngine.portKnockB < 1)
							{
								awaitTimeout(4000);
								if (host.portKnock != null)
								{
									host.portKnock.close();
									host.portKnock = null;
								}
							}
						}
					}
					break;	

				case AsyncTask.TYPE_GET_VIDEO_DEVICES:
					// finish() sets host.videoDevicesResult to null once this task ends.
					host.getVideoDevices();
					break;	

				case AsyncTask.TYPE_CHECK_FFMPEG_BIN_X:
				case AsyncTask.TYPE_CHECK_FFMPEG_BIN:

					// Both check types share this branch; intArg1 above 0 selects
					// checkFfmpegBinaries(false, false), otherwise (true, false). The X variant
					// was reported as foreground and the other as background at the start of
					// run().
					if (host.ffmpegCheckLock != null)
					{
						synchronized(host.ffmpegCheckLock)
						{
							if (intArg1 > 0)
							{
								host.checkFfmpegBinaries(false, false);
							}
							else
							{
								host.checkFfmpegBinaries(true, false);
							}
						}
					}
					else
					{
						if (intArg1 > 0)
						{
							host.checkFfmpegBinaries(false, false);
						}
						else
						{
							host.checkFfmpegBinaries(true, false);
						}
					}
					break;	

				case AsyncTask.TYPE_TCP_CONNECT:
					{
						String remoteHost = stringArg1;
						int remotePort = intArg1;
						String localAddress = stringArg2;
						int localPort = intArg2;

						// A negative local port becomes 0, which lets the system choose one.
						if (localPort < 0)
						{
							localPort = 0;
						}
						InetAddress localAddr = null;
						Socket newSocket = null;
						boolean hasLocalAddress = false;
						// stringArg2 chooses the local address: "local" asks the host for its
						// local address, "bind" uses host.bindIp, any other non-empty text is
						// converted as an address. A failure or null result leaves hasLocalAddress
						// false.
						if (localAddress.length() > 0)
						{
							try
							{
								if (localAddress.equals("local"))
								{
									localAddr = host.getLocalAddress(5);
								}
								else if (localAddress.equals("bind"))
								{
									localAddr = host.toAddress(host.bindIp);
								}
								else
								{
									localAddr = host.toAddress(localAddress);
								}
								hasLocalAddress = (localAddr != null);
							}
							catch (Throwable ex)
							{
							}
						}
						else
						{
							// With no local address text the wildcard address is used; it counts
							// as unbound, so only a positive local port makes the binding
							// constructor run.
							try
							{
								localAddr = new InetSocketAddress(0).getAddress();
							}
							catch (Throwable ex3)
							{
							}
						}
						try
						{
							// Example: port 0 and no local address use the plain Socket(host,
							// port); a local port of 6000 or a resolved local address uses the
							// four-argument constructor, which binds before connecting.
							if (localPort <= 0 && !hasLocalAddress)
							{
								newSocket = new Socket(remoteHost, remotePort);
							}
							else
							{
								newSocket = new Socket(remoteHost, remotePort, localAddr, localPort);
							}
						}
						catch (Throwable ex4)
						{
						}
						// retry without binding if the bound connect failed
						if (newSocket == null &&
							(localPort > 0 ||
							hasLocalAddress))
						{
							try
							{
								newSocket = new Socket(remoteHost, remotePort);
							}
							catch (Throwable ex5)
							{
							}
						}
						// Success puts the socket and its formatted target on the host and sets
						// resultCode 1; when every attempt fails resultCode stays 0 and
						// host.tcpSocket is left as it was.
						if (newSocket != null)
						{
							host.tcpSocket = newSocket;
							host.tcpTarget = host.formatAddress(remoteHost, remotePort);
							resultCode = 1;
							if (host.logLevel >= 5) 
							{
								host.log(5, "EVENT,tcp async connected to " + host.tcpTarget +
								" from " + PhoneEngine.intToText(localPort));
							}
						}
					}
					break;

				case AsyncTask.TYPE_TEST:
					{
						// Places ten calls 300 ms apart, waits 12 s, then sends three hangups with
						// -2, 100 ms apart.
						int i;
						for (i = 0; i < 10; i++)
						{
							host.log(3, "EVENT, starting call " + PhoneEngine.intToStr(i));
							host.api.API_Call(-1, "testivr3");
							Thread.sleep(300);
						}

						Thread.sleep(12000);

						for (i = 0; i < 3; i++)
						{
							host.api.API_Hangup(-2);
							Thread.sleep(100);
						}
					}
					break;

				case AsyncTask.TYPE_START_FFMPEG:
					startFfmpegVideo();
					break;
					
				case AsyncTask.TYPE_START_FFPLAY:
					startFfplayVideo();
					break;
					
				case AsyncTask.TYPE_STOP_FFMPEG:
					{	
						getVideoState(123);
						
						// Recorder state 6 or above means already stopped or failed, so a second
						// stop only logs and aborts. A state below 3 is raised to 3 to mark the
						// stop as begun.
						if (videoState().recorder().state >= 6)
						{
							if (host.logLevel >= 5) videoState().log(5, "EVENT,(warn) video recording already stopped: " + videoState().stateName(videoState().recorder().state));
							abort();
							return;
						}
						
						if (videoState().recorder().state < 3)
						{
							videoState().recorder().state = 3;
						}
						
						// The VIDEO,STOP event reports video type 3 or 4 (any other type is sent
						// as 3), the line from intArg1 and the session id, with code 244.
						String newVmsg = "VIDEO,STOP,";
						int vtype = videoState().videoType;
						if (vtype != 3 && 
							vtype != 4)
						{
							vtype = 3;
						}
						newVmsg += PhoneEngine.intToStr(vtype) + ",";
						newVmsg += PhoneEngine.intToStr(intArg1) + ",";
						newVmsg += videoState().sessionId + ",";
						host.sendEvent(newVmsg, 244);
						
						Process p = videoState().recorder().process;

						// With productType 3 no ffmpeg process is owned here: the state goes
						// straight to 6 and listeners are notified.
						if (host.productType == 3)
						{
							videoState().recorder().state = 6;
							
							if (host.logLevel >= 5) videoState().log(5, "EVENT,video recording stop on line: " + 
								PhoneEngine.numToStr(intArg1));
							
							videoState().notifyState();
							break;
						}
						
						if (host.logLevel >= 5 && videoState().recorder().process != null) videoState().log(5, "EVENT,ffmpeg video recording stop on line: " + PhoneEngine.numToStr(intArg1));	
						// While ffmpeg runs: state 3 becomes 4, a STOP_FFMPEG2 task starts as a
						// backstop, then q, ESC (27) and Ctrl-C (3) are written to ffmpeg's stdin,
						// q being ffmpeg's interactive quit key. If the process has already exited
						// after that, the recorder is cleaned up and set to 6 at once.
						if (host.isProcessAlive(videoState().recorder().process))
						{
							boolean quitWritten = false;
							try
							{
								if (videoState().recorder().state == 3)
								{
									videoState().recorder().state = 4;
								}
	
								// The backstop is started before writing, so a write that blocks
								// or throws cannot delay it.
								new AsyncTask(host, AsyncTask.TYPE_STOP_FFMPEG2, objectArg);
								
								BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(videoState().recorder().process.getOutputStream()));
								if (osw != null)
								{
									osw.write("q");
									quitWritten = true;
									if (host.logLevel >= 9)
									{
										videoState().log(9, "EVENT,video recording quite on line: " + PhoneEngine.numToStr(intArg1) + " type: " + PhoneEngine.numToStr(intArg2));
									}
									osw.flush();
									osw.write(27);
									osw.flush();
									osw.write(3);
									osw.flush();
									osw.close(); 
	
									if (!host.isProcessAlive(videoState().recorder().process))
									{
										videoState().recorder().process = null;
										videoState().cleanupRecorder();
										videoState().recorder().state = 6;
										videoState().notifyState();
									}
								}
							}
							catch (Throwable e) 
							{
							}
							if (!quitWritten &&
								videoState().recorder().state == 4)
							{
								// reset the state if ffmpeg was not asked to quit
								videoState().recorder().state = 3;
							}
						}
	
						// The readers are taken off the recorder and closed by separate tasks;
						// BufferedReader.close() waits for the lock held by a blocked readLine(),
						// which would stall this stop.
						BufferedReader inputStdOut = videoState().recorder().stdout;
						videoState().recorder().stdout = null;
						if (inputStdOut != null)
						{
							new AsyncTask(host, AsyncTask.TYPE_STOP_BUFFERED_READER, inputStdOut);
						}
	
						BufferedReader inputStdErr = videoState().recorder().stderr;
						videoState().recorder().stderr = null;
						if (inputStdErr != null)
						{
							new AsyncTask(host, AsyncTask.TYPE_STOP_BUFFERED_READER, inputStdErr);
						}
		
						// p was captured before the quit request. After a 2 s grace while the
						// state is 4, stopProcess() with the configured stop mode is used if the
						// recorder still holds a process.
						if (p != null)
						{
						   try
						   {
							   if (videoState().recorder().state == 4)
							   {
								   awaitTimeout(2000);
							   }
							   
							   if (videoState().recorder().process != null)
							   {
								   host.stopProcess(p, host.ffmpegStopMode, videoState().ffmpegName);
								   if (host.logLevel >= 9)
								   {
									   videoState().log(9, "EVENT,ffmpeg video recording stopped");
								   }
							   }
						   }
						   catch (Throwable e)
						   {
						   }
						}
					}
					break;
					
				// Backstop started by STOP_FFMPEG: waits 700 ms unless the state is 5, and 1.2 s
				// more while the quit is pending (state 4), then takes process and readers off the
				// recorder so no other stop handles them again.
				case AsyncTask.TYPE_STOP_FFMPEG2:
					{
						getVideoState(124);
						if (host.logLevel >= 5 && videoState().recorder().process != null) videoState().log(5, "EVENT,ffmpeg video recording stop2");
						
						if (videoState().recorder().state != 5)
						{
							awaitTimeout(700);
						}
						
						if (videoState().recorder().state == 4)
						{
							awaitTimeout(1200);
						} 
						
						BufferedReader inputStdOut = videoState().recorder().stdout;
						videoState().recorder().stdout = null;
						
						BufferedReader inputStdErr = videoState().recorder().stderr;
						videoState().recorder().stderr = null;
						
						Process p = videoState().recorder().process;
						videoState().recorder().process = null;
						
						// A process still alive after the waits is stopped with the configured
						// stop mode, after another 1.2 s if the quit is still pending.
						if (p != null)
						{
							if (host.isProcessAlive(p))
							{
								try
								{
									if (videoState().recorder().state == 4)
									{
										awaitTimeout(1200);
									}	

									host.stopProcess(p, host.ffmpegStopMode, videoState().ffmpegName);
									if (host.logLevel >= 9)
									{
										videoState().log(9, "EVENT,ffmpeg video recording stopped2");
									}
								} catch (Throwable e)
								{
								}
							}
						}
							
						if (inputStdOut != null)
						{
							new AsyncTask(host, AsyncTask.TYPE_STOP_BUFFERED_READER, inputStdOut);
							inputStdOut = null;
						}
						if (inputStdErr != null)
						{
							new AsyncTask(host, AsyncTask.TYPE_STOP_BUFFERED_READER, inputStdErr);
						}
							
						// The recorder's process was cleared above, so after up to 1 s more
						// (skipped at state 5) any running process named ffmpeg or the configured
						// ffmpeg name is killed, unless a new start has set a recorder process
						// meanwhile.
						if (videoState().recorder().process == null)
						{
							if (videoState().recorder().state != 5)
							{
								awaitTimeout(1000);
							}
							if (videoState().recorder().process == null)
							{
								if (host.isProcessRunning("ffmpeg"))
								{
									host.killProcess("ffmpeg");
								}
								if (host.isProcessRunning(videoState().ffmpegName))
								{
									host.killProcess(videoState().ffmpegName);
								}
							}
						} 	

						// Every run of the backstop ends with the recorder cleaned up, in state 6,
						// and listeners notified.
						videoState().cleanupRecorder();
						videoState().recorder().state = 6;
						videoState().notifyState();
					}
					break;
					
				case AsyncTask.TYPE_STOP_FFPLAY:
					{	
						getVideoState(125);
						
						// The play type comes from intArg2, or from the channel's playType when
						// below 1; any value other than 2, 5 or 6 is treated as 2. Type 5 uses the
						// host's direct preview fields, 6 the stream preview fields, 2 the
						// channel's player fields.
						if (intArg2 < 1)
						{
							intArg2 = videoState().playType;
						}
						if (intArg2 != 2 && 
							intArg2 != 5 &&
							intArg2 != 6)
						{
							intArg2 = 2;
						}
						Process p = null;
						BufferedReader inputStdOut = null;
						BufferedReader inputStdErr = null;
						
						String newVmsg = "VIDEO,STOP,";
						String windowTitle = "";
						
						switch (intArg2)
						{
						case 5:
							// A slot already at state 6 or more with no process only logs and
							// aborts; otherwise its state becomes 3 and its process and window
							// title are taken for the stop.
							if (host.directPreviewState >= 6 &&
								host.directPreviewProcess == null)
							{
								if (host.logLevel >= 5) videoState().log(5, "EVENT,(warn) video preview direct already stopped: " + videoState().stateName(host.directPreviewState));
								abort();
								return;
							}
							
							host.directPreviewState = 3;
							
							p = host.directPreviewProcess;
							windowTitle = host.directPreviewTitle;
						break;
						
						case 6:
							if (host.streamPreviewState >= 6 &&
								host.streamPreviewProcess == null)
							{
								if (host.logLevel >= 5) videoState().log(5, "EVENT,(warn) video preview direct already stopped: " + videoState().stateName(host.streamPreviewState));
								abort();
								return;
							}
							
							host.streamPreviewState = 3;
							
							p = host.streamPreviewProcess;
							windowTitle = host.streamPreviewTitle;
						break;
						
						default:
							if (videoState().playerState >= 6 &&
								videoState().playerProcess == null)
							{
								if (host.logLevel >= 5) videoState().log(5, "EVENT,(warn) video preview direct already stopped: " + videoState().stateName(videoState().playerState));
								abort();
								return;
							}
							
							videoState().playerState = 3;
							
							p = videoState().playerProcess;
							windowTitle = host.remoteVideoTitle;
						break;
						}

						// The VIDEO,STOP event carries play type, line and session id, with code
						// 245.
						newVmsg += PhoneEngine.intToStr(intArg2) + ",";
						newVmsg += PhoneEngine.intToStr(intArg1) + ",";
						newVmsg += videoState().sessionId + ",";
						host.sendEvent(newVmsg, 245);
						
						// The window is closed by its title through the window manager before the
						// process is asked to quit.
						if (windowTitle.length() > 0)
						{
							if (host.windowManager != null)
							{
								host.windowManager.closeWindow(windowTitle, 0);
							}
						}
						
						// With productType 3 there is no ffplay process here; the slot goes
						// straight to 6.
						if (host.productType == 3)
						{
							if (host.logLevel >= 5) videoState().log(5, "EVENT,video play stop on line: " + 
								PhoneEngine.numToStr(intArg1) + " type: " + PhoneEngine.numToStr(intArg2));
							
							switch (intArg2)
							{
							case 5:
								host.directPreviewState = 6;
								break;
							
							case 6:
								host.streamPreviewState = 6;
								break;
								
							default:
								videoState().playerState = 6;
								break;
							}
							
							videoState().notifyState();
							break;
						}
						
						if (host.logLevel >= 5 && p != null) videoState().log(5, "EVENT,ffplay video play stop on line: " 
							+ PhoneEngine.numToStr(intArg1) + " type: " + PhoneEngine.numToStr(intArg2));	
						// Same sequence as the recorder stop: the slot goes to 4, a STOP_FFPLAY2
						// backstop gets the same line, type and session, then q, ESC and Ctrl-C go
						// to stdin. A process that has exited by then moves its slot to 6 at once.
						if (host.isProcessAlive(p))
						{
							boolean quitWritten = false;
							
							try
							{
								switch (intArg2)
								{
								case 5:
									host.directPreviewState = 4;
									break;
								
								case 6:
									host.streamPreviewState = 4;
									break;
									
								default:
									videoState().playerState = 4;
									break;
								}
								
								new AsyncTask(host, AsyncTask.TYPE_STOP_FFPLAY2, intArg1, intArg2, objectArg);
								
								BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
								if (osw != null)
								{
									osw.write("q");
									quitWritten = true;
									
									if (host.logLevel >= 9)
									{
										videoState().log(9, "EVENT,video play quite on line: " 
											+ PhoneEngine.numToStr(intArg1) + " type: " + PhoneEngine.numToStr(intArg2));
									}
									
									osw.flush();
									osw.write(27);
									osw.flush();
									osw.write(3);
									osw.flush();
									osw.close(); 
	
									if (!host.isProcessAlive(p))
									{
										switch (intArg2)
										{
										case 5:
											host.directPreviewProcess = null;
											host.directPreviewState = 6;
											break;
										
										case 6:
											host.streamPreviewProcess = null;
											host.streamPreviewState = 6;
											break;
											
										default:
											videoState().playerProcess = null;
											videoState().cleanupPlayer();
											videoState().playerState = 6;
											break;
										}
										videoState().notifyState();
									}
								}
							}
							catch (Throwable e) 
							{
							}
							if (!quitWritten)
							{
								// reset the state if ffplay was not asked to quit
								switch (intArg2)
								{
								case 5:
									if (host.directPreviewState == 4)
									{
										host.directPreviewState = 3;
									}
									break;
								
								case 6:
									if (host.streamPreviewState == 4)
									{
										host.streamPreviewState = 3;
									}
									break;
									
								default:
									if (videoState().playerState == 4)
									{
										videoState().playerState = 3;
									}
									break;
								}
							}
						}
						else
						{
							if (host.logLevel >= 9)
							{
								videoState().log(9, "EVENT,video play stop on line: " + PhoneEngine.numToStr(intArg1) + " type: " + PhoneEngine.numToStr(intArg2) + " but process is not alive anymore");
							}
						}
	
						// Each slot's readers are detached and handed to closing tasks, as in the
						// recorder stop.
						switch (intArg2)
						{
						case 5:
							inputStdOut = host.directPreviewStdout;
							host.directPreviewStdout = null;
							inputStdErr = host.directPreviewStderr;
							host.directPreviewStderr = null;
							break;
						
						case 6:
							inputStdOut = host.streamPreviewStdout;
							host.streamPreviewStdout = null;
							inputStdErr = host.streamPreviewStderr;
							host.streamPreviewStderr = null;
							break;
							
						default:
							inputStdOut = videoState().playerStdout;
							videoState().playerStdout = null;
							inputStdErr = videoState().playerStderr;
							videoState().playerStderr = null;
							break;
						}
	
						if (inputStdOut != null)
						{
							new AsyncTask(host, AsyncTask.TYPE_STOP_BUFFERED_READER, inputStdOut);
							inputStdOut = null;
						}
	
						if (inputStdErr != null)
						{
							new AsyncTask(host, AsyncTask.TYPE_STOP_BUFFERED_READER, inputStdErr);
							inputStdErr = null;
						}
						
						// After a 2.5 s grace while the slot is still at 4, the captured process
						// is stopped with the ffplay stop mode, and the slot is cleared and set to
						// 6.
						if (p != null)
						{
						   try
						   {
							   switch (intArg2)
							   {
							   case 5:
								   if (host.directPreviewState == 4)
								   {
									   awaitTimeout(2500);
								   }
								   break;
							   
							   case 6:
								   if (host.streamPreviewState == 4)
								   {
									   awaitTimeout(2500);
								   }
								   break;
									
							   default:
								   if (videoState().playerState == 4)
								   {
									   awaitTimeout(2500);
								   }
								   break;
							   }
							   
							   if (p != null)
							   {
								   host.stopProcess(p, host.ffplayStopMode, videoState().ffplayName);
								   switch (intArg2)
								   {
								   case 5:
									   host.directPreviewProcess = null;
									   host.directPreviewState = 6;
									   break;
								   
								   case 6:
									   host.streamPreviewProcess = null;
									   host.streamPreviewState = 6;
									   break;
									   
								   default:
									   videoState().playerProcess = null;
									   videoState().cleanupPlayer();
									   videoState().playerState = 6;
									   break;
								   }
	
								   if (host.logLevel >= 9)
								   {
									   videoState().log(9, "EVENT,video play stopped on line: " + PhoneEngine.numToStr(intArg1) + " type: " + PhoneEngine.numToStr(intArg2));
								   }
								   videoState().notifyState();
							   }
						   }
						   catch (Throwable e)
						   {
						   }
						}
					}
					break;
					
				// Backstop for STOP_FFPLAY: waits 1 s unless the slot is at 5, plus 3.2 s while
				// the quit is pending at 4, then takes process and readers off the slot. Only play
				// types 2, 5 and 6 are kept; any other becomes 2.
				case AsyncTask.TYPE_STOP_FFPLAY2:
					{	
						getVideoState(125);
						
						Process p = null;
						BufferedReader inputStdOut = null;
						BufferedReader inputStdErr = null;
						
						if (intArg2 != 2 && 
							intArg2 != 5 &&
							intArg2 != 6)
						{
							intArg2 = 2;
						}
						
						switch (intArg2)
						{
						case 5:
							if (host.directPreviewState != 5)
							{
								awaitTimeout(1000);
							}
							
							if (host.directPreviewState == 4)
							{
								awaitTimeout(3200);	
							}						 
							
							p = host.directPreviewProcess;
							inputStdOut = host.directPreviewStdout;
							inputStdErr = host.directPreviewStderr;
							host.directPreviewProcess = null;
							host.directPreviewStdout = null;
							host.directPreviewStderr = null;
							break;
						
						case 6:
							if (host.streamPreviewState != 5)
							{
								awaitTimeout(1000);
							}
							
							if (host.streamPreviewState == 4)
							{
								awaitTimeout(3200);	
							}						 
							
							p = host.streamPreviewProcess;
							inputStdOut = host.streamPreviewStdout;
							inputStdErr = host.streamPreviewStderr;
							host.streamPreviewProcess = null;
							host.streamPreviewStdout = null;
							host.streamPreviewStderr = null;
							break;
							
						default:
							if (videoState().playerState != 5)
							{
								awaitTimeout(1000);
							}
							
							if (videoState().playerState == 4)
							{
								awaitTimeout(3200);	
							}
							
							p = videoState().playerProcess;
							inputStdOut = videoState().playerStdout;
							inputStdErr = videoState().playerStderr;
							videoState().playerProcess = null;
							videoState().playerStdout = null;
							videoState().playerStderr = null;
							break;
						}
						
						if (host.logLevel >= 5) 
						{
							if (p != null)
							{
								videoState().log(5, "EVENT,ffplay video play stop2 line " + 
								PhoneEngine.numToStr(intArg1) + " type " + videoState().typeName(intArg2));   
							}
							else
							{
								if (host.logLevel >= 9) videoState().log(9, "EVENT,ffplay video play stop2 line " + 
								PhoneEngine.numToStr(intArg1) + " type " + videoState().typeName(intArg2) + 
								" but process does not exists anymore");    
							}
						}

						if (p != null)
						{
							// A process still alive gets 2 s more while the slot is at 4 and is
							// then stopped with the ffplay stop mode.
							if (host.isProcessAlive(p))
							{
							   try
							   {
								   switch (intArg2)
								   {
								   case 5:
									   if (host.directPreviewState == 4)
									   {
										   awaitTimeout(2000);
									   }
									   break;
								   
								   case 6:
									   if (host.streamPreviewState == 4)
									   {
										   awaitTimeout(2000);
									   }
									   break;
										
								   default:
									   if (videoState().playerState == 4)
									   {
										   awaitTimeout(2000);
									   }
									   break;
								   }
								   
								   host.stopProcess(p, host.ffplayStopMode, videoState().ffplayName);
								   if (host.logLevel >= 9)
								   {
									   videoState().log(9, "EVENT,ffplay video play stopped2 line " + PhoneEngine.numToStr(intArg1) + " type " + videoState().typeName(intArg2));   
								   }
							   }
							   catch (Throwable e)
							   {
							   }
							}
							else
							{
								if (host.logLevel >= 9) videoState().log(9, "EVENT,ffplay video play stop2 line " + 
								PhoneEngine.numToStr(intArg1) + " type " + videoState().typeName(intArg2) + 
								" but process is not alive anymore");    
							}
							p = null;
						}
						
						if (inputStdOut != null)
						{
							new AsyncTask(host, AsyncTask.TYPE_STOP_BUFFERED_READER, inputStdOut);
							inputStdOut = null;
						}
						if (inputStdErr != null)
						{
							new AsyncTask(host, AsyncTask.TYPE_STOP_BUFFERED_READER, inputStdErr);
							inputStdErr = null;
						}	
												
						// Only when none of the three slots holds a process, and after up to 1 s
						// more unless some slot is at 5, are leftover processes named ffplay or
						// the configured name killed.
						if (videoState().playerProcess == null &&
							host.directPreviewProcess == null &&
							host.streamPreviewProcess == null)
						{
							if (host.directPreviewState != 5 && 
								host.streamPreviewState != 5 &&
								videoState().playerState != 5)
							{
								awaitTimeout(1000);
							}
							if (videoState().playerProcess == null &&
								host.directPreviewProcess == null &&
								host.streamPreviewProcess == null)
							{
								if (host.isProcessRunning("ffplay"))
								{
									host.killProcess("ffplay");
								}
								if (host.isProcessRunning(videoState().ffplayName))
								{
									host.killProcess(videoState().ffplayName);
								}
							}
						} 					
						
						// Only the remote player (type 2) releases the channel's player resources;
						// every type ends at state 6 with a notify.
						if (intArg2 == 2)
						{
							videoState().cleanupPlayer(); 
						}
						
						switch (intArg2)
						{
						case 5:
							host.directPreviewState = 6;
							break;
						
						case 6:
							host.streamPreviewState = 6;
							break;
							
						default:
							videoState().playerState = 6;
							break;
						}
						
						if (host.logLevel >= 9) videoState().log(9, "EVENT,ffplay video play stop2 done on line " + PhoneEngine.numToStr(intArg1) + " type " + videoState().typeName(intArg2));   
						videoState().notifyState();
					}
					break;
					
				// Drains ffmpeg's stdout, logging lines from level 7, until end of stream, cancel,
				// engine stop or process exit. The reader is stored on the recorder so a stop can
				// take and close it, which also ends this loop.
				case AsyncTask.TYPE_FFMPEG_STDOUT:
					{
						getVideoState(126);
						if (host.isProcessAlive(videoState().recorder().process))
						{
							if (host.logLevel >= 5) videoState().log(5, "EVENT,ffmpeg video start reading stdout on line: " + PhoneEngine.numToStr(intArg1));
							
							videoState().recorder().stdout = new BufferedReader(new InputStreamReader(videoState().recorder().process.getInputStream()));
							try
							{
								while (!cancelled &&
									!host.stopping &&
									this.isAlive() &&
									videoState().recorder().stdout != null &&
									host.isProcessAlive(videoState().recorder().process))
								{
									String line = videoState().recorder().stdout.readLine();
									if (line == null)
									{
										break;
									}
									if (host.logLevel >= 7) videoState().log(7, "EVENT, video ffmpeg: " + line);
								}
							}
							catch (Throwable e)
							{
								if (host != null)
								{
									host.logWarning(3, "MAsyncTask ffmpeg stdout", e);
								}
							}
							// A reader still attached is closed by a separate task. A recorder
							// still at state 2 with a process means ffmpeg ended on its own, so a
							// STOP_FFMPEG task tidies up.
							if (videoState().recorder().stdout != null)
							{
								new AsyncTask(host, AsyncTask.TYPE_STOP_BUFFERED_READER, videoState().recorder().stdout);
								videoState().recorder().stdout = null;
							}
							if (videoState().recorder().state == 2 &&
								videoState().recorder().process != null)
							{
								if (host.logLevel >= 5) videoState().log(5, "EVENT,stop ffmpeg video on stdout close " + PhoneEngine.numToStr(videoState().recorder().state));
								new AsyncTask(host, AsyncTask.TYPE_STOP_FFMPEG, intArg1, intArg2, objectArg);
							}
							break;
						}
						
						// Reached when the process was not alive at the start; the same stop is
						// triggered if the recorder still claims to be running.
						if (videoState().recorder().state == 2 &&
							videoState().recorder().process != null)
						{
							if (host.logLevel >= 5) videoState().log(5, "EVENT,stop ffmpeg video on stdout " + PhoneEngine.numToStr(videoState().recorder().state));
							new AsyncTask(host, AsyncTask.TYPE_STOP_FFMPEG, intArg1, intArg2, objectArg);
						}
					}
					break;
					
				case AsyncTask.TYPE_FFMPEG_STDERR:
					{
						// Like the stdout reader, but for the error stream; it closes its own
						// reader and never triggers a stop.
						getVideoState(127);
						if (host.isProcessAlive(videoState().recorder().process))
						{
							if (host.logLevel >= 5) videoState().log(5, "EVENT,ffmpeg video start reading stde on line: " + PhoneEngine.numToStr(intArg1));
							
							videoState().recorder().stderr = new BufferedReader(new InputStreamReader(videoState().recorder().process.getErrorStream()));
							try
							{
								while (!cancelled &&
									!host.stopping &&
									this.isAlive() &&
									videoState().recorder().stderr != null &&
									host.isProcessAlive(videoState().recorder().process))
								{
									String line = videoState().recorder().stderr.readLine();
									if (line == null)
									{
										break;
									}
									if (host.logLevel >= 7) videoState().log(7, "EVENT,video ffmpege: " + line);
								}
							}
							catch (Throwable e)
							{
								if (host != null)
								{
									host.logWarning(3, "MAsyncTask ffmpeg stde", e);
								}
							}
							if (videoState().recorder().stderr != null)
							{
								try
								{
									videoState().recorder().stderr.close();
								}
								catch (Throwable e)
								{
								}
								videoState().recorder().stderr = null;
							}
						}
					}
					break;
					
				case AsyncTask.TYPE_FFPLAY_STDOUT:
					{
						// The process is chosen by play type: 5 direct preview, 6 stream preview,
						// anything else the channel's player; the new reader is stored in the same
						// slot.
						getVideoState(128);
						Process process;
						switch (intArg2)
						{
						case 5:
							process = host.directPreviewProcess;
							break;
						case 6:
							process = host.streamPreviewProcess;
							break;
						default:
							process = videoState().playerProcess;
							break;
						}
						
						if (host.isProcessAlive(process))
						{
							if (host.logLevel >= 7) videoState().log(7, "EVENT,ffplay video start reading stdout on line: " + PhoneEngine.numToStr(intArg1) + " type: " + videoState().typeName(intArg2));
							
							BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
							if (reader != null)
							{
								try
								{
									switch (intArg2)
									{
									case 5:
										host.directPreviewStdout = reader;
										break;
									case 6:
										host.streamPreviewStdout = reader;
										break;
									default:
										videoState().playerStdout = reader;
										break;
									}
									
									// Each pass reloads process and reader from the slot, so a
									// stop that replaces or clears them ends the loop before the
									// next readLine().
									while (!cancelled && !host.stopping && this.isAlive())
									{
										Process current;
										switch (intArg2)
										{
										case 5:
											current = host.directPreviewProcess;
											reader = host.directPreviewStdout;
											break;
										case 6:
											current = host.streamPreviewProcess;
											reader = host.streamPreviewStdout;
											break;
										default:
											current = videoState().playerProcess;
											reader = videoState().playerStdout;
											break;
										}
										if (reader == null || !host.isProcessAlive(current))
										{
											break;
										}
										String line = reader.readLine();
										if (line == null)
										{
											break;
										}
										if (host.logLevel >= 7) videoState().log(7, "EVENT,video ffplay (" + videoState().typeName(intArg2) + "): " + line);
									}
								}
								catch (Throwable e)
								{
									if (host != null)
									{
										host.logWarning(3, "MAsyncTask ffplay stdout", e);
									}
								}
								if (reader != null)
								{
									try
									{
										reader.close();
									}
									catch (Throwable e)
									{
									}
								}
								
								int state;
								Process current;
								switch (intArg2)
								{
								case 5:
									host.directPreviewStdout = null;
									state = host.directPreviewState;
									current = host.directPreviewProcess;
									break;
								case 6:
									host.streamPreviewStdout = null;
									state = host.streamPreviewState;
									current = host.streamPreviewProcess;
									break;
								default:
									videoState().playerStdout = null;
									state = videoState().playerState;
									current = videoState().playerProcess;
									break;
								}
								// A slot still at state 2 with a process after its stream ended
								// means ffplay exited without a stop request, so a STOP_FFPLAY
								// task runs.
								if (state == 2 && current != null)
								{
									if (host.logLevel >= 5) videoState().log(5, "EVENT,stop ffplay video on stdout close " + PhoneEngine.numToStr(state));
									new AsyncTask(host, AsyncTask.TYPE_STOP_FFPLAY, intArg1, intArg2, objectArg);
								}
							}
							break;
						}
						
						// When the process was already gone at the start, a slot still at 2 also
						// gets a STOP_FFPLAY task.
						if (process != null)
						{
							int state;
							switch (intArg2)
							{
							case 5:
								state = host.directPreviewState;
								break;
							case 6:
								state = host.streamPreviewState;
								break;
							default:
								state = videoState().playerState;
								break;
							}
							if (state == 2)
							{
								if (host.logLevel >= 5) videoState().log(5, "EVENT,stop ffplay video on stdout " + PhoneEngine.numToStr(state));
								new AsyncTask(host, AsyncTask.TYPE_STOP_FFPLAY, intArg1, intArg2, objectArg);
							}
						}
					}
					break;
					
				case AsyncTask.TYPE_FFPLAY_STDERR:
					{
						// Reads ffplay's error stream the same way as the stdout reader, without
						// triggering a stop at the end.
						getVideoState(129);
						Process process;
						switch (intArg2)
						{
						case 5:
							process = host.directPreviewProcess;
							break;
						case 6:
							process = host.streamPreviewProcess;
							break;
						default:
							process = videoState().playerProcess;
							break;
						}
						
						if (host.isProcessAlive(process))
						{
							if (host.logLevel >= 5) videoState().log(5, "EVENT,ffplay video start reading stde on line: " + PhoneEngine.numToStr(intArg1) + " type: " + videoState().typeName(intArg2));
							
							BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
							if (reader != null)
							{
								try
								{
									switch (intArg2)
									{
									case 5:
										host.directPreviewStderr = reader;
										break;
									case 6:
										host.streamPreviewStderr = reader;
										break;
									default:
										videoState().playerStderr = reader;
										break;
									}
									
									while (!cancelled && !host.stopping && this.isAlive())
									{
										Process current;
										switch (intArg2)
										{
										case 5:
											current = host.directPreviewProcess;
											reader = host.directPreviewStderr;
											break;
										case 6:
											current = host.streamPreviewProcess;
											reader = host.streamPreviewStderr;
											break;
										default:
											current = videoState().playerProcess;
											reader = videoState().playerStderr;
											break;
										}
										if (reader == null || !host.isProcessAlive(current))
										{
											break;
										}
										String line = reader.readLine();
										if (line == null)
										{
											break;
										}
										if (host.logLevel >= 7) videoState().log(7, "EVENT,video ffplay (" + videoState().typeName(intArg2) + "_e): " + line);
									}
								}
								catch (Throwable e)
								{
									if (host != null)
									{
										host.logWarning(3, "MAsyncTask ffplay stde", e);
									}
								}
								if (reader != null)
								{
									try
									{
										reader.close();
									}
									catch (Throwable e)
									{
									}
									switch (intArg2)
									{
									case 5:
										host.directPreviewStderr = null;
										break;
									case 6:
										host.streamPreviewStderr = null;
										break;
									default:
										videoState().playerStderr = null;
										break;
									}
								}
							}
						}
					}
					break;
					
				case AsyncTask.TYPE_STOP_BUFFERED_READER:
					// Closes a reader handed over by a stop or start path; close errors are
					// ignored.
					if (objectArg != null)
					{
						try
						{
							BufferedReader reader = (BufferedReader)objectArg;
							reader.close();
						}
						catch (Throwable e)
						{
						}
						objectArg = null;
					}
					break;			
					
				case AsyncTask.TYPE_PROCESS_DESTROY:
					{
						// Passes the Process to destroyProcess() with false; a missing process
						// ends the task.
						Process pp = (Process)objectArg;
						objectArg = null;
						if (pp == null)
						{
							break;
						}
						host.destroyProcess(pp, false);
					}
					break;
					
				case AsyncTask.TYPE_PROCESS_DESTROY2:
					{
						// Gives a live process 5 s to exit unless it is host.keptProcess; if it is
						// still alive, the names in stringArg1 and stringArg2 are killed (empty
						// ones skipped) and destroyProcess() is called with true.
						Process pp = (Process)objectArg;
						objectArg = null;
						if (pp == null)
						{
							break;
						}
						try
						{
							if (pp != null &&
								host.keptProcess != pp &&
								host.isProcessAlive(pp))
							{
								awaitTimeout(5000);

								if (pp != null &&
									host.keptProcess != pp &&
									host.isProcessAlive(pp))
								{
									if (host.logLevel >= 9) host.log(9, "EVENT,force terminate process " + stringArg1);
									if (stringArg1.length() > 0)
									{
										host.killProcess(stringArg1);
									}
									if (stringArg2.length() > 0)
									{
										host.killProcess(stringArg2);
									}
									host.destroyProcess(pp, true);
								}
							}
						}
						catch (Throwable e2)
						{
						}
						
						// keptProcess is cleared when it names this process, in every outcome
						// above.
						if (host.keptProcess == pp)
						{
							host.keptProcess = null;
						}
					}
					break;
				
				default: 
					break;
				}
				// The end log at level 5 leaves out stringArg1 for text file writes, as the start
				// log does.
				if (host != null && 
					host.logLevel >= 5)
				{	
					if (taskType == AsyncTask.TYPE_WRITE_TEXT_FILE)
					{ 
						host.log(5, "EVENT,async task " + typeName(taskType) + " finished in " + 
						PhoneEngine.longToStr(PhoneEngine.now() - startTime) + " msec with " + 
						PhoneEngine.intToStr(resultCode) + " " + 
						answer + " (pb: " + PhoneEngine.boolToStr(playback) + 
						" pi2: " + PhoneEngine.intToStr(intArg2) + 
						" pi1: " + PhoneEngine.intToStr(intArg1) + 
						" p1: " + stringArg2 + ")");
					} 
					else
					{
						host.log(5, "EVENT,async task " + typeName(taskType) + " finished in " + 
						PhoneEngine.longToStr(PhoneEngine.now() - startTime) + " msec with " + 
						PhoneEngine.intToStr(resultCode) + " " + 
						answer + " (pb: " + PhoneEngine.boolToStr(playback) + 
						" pi1: " + PhoneEngine.intToStr(intArg1) + 
						" pi2: " + PhoneEngine.intToStr(intArg2) + 
						" p1: " + stringArg1 + 
						" p2: " + stringArg2 + ")");
					}
				}
			}
			catch (Throwable e)
			{
				if (host != null)
				{
					host.logError(2, "MAsyncTask", e);
				}
			}
			finish();
		}
		catch (Throwable e)
		{
		}
	} 
	
	/**
	 * Early exit for branches that return from run(): logs the same fields as the normal end,
	 * marked "abrupted", and calls finish(), since returning skips the finish() call at the end of
	 * run().
	 */
	void abort()
	{
		try
		{
			try
			{
				if (host != null && host.logLevel >= 5)
				{
					if (taskType == AsyncTask.TYPE_WRITE_TEXT_FILE)
					{ 
						host.log(5, "EVENT,async task " + typeName(taskType) + " abrupted in " + 
						PhoneEngine.longToStr(PhoneEngine.now() - startTime) + " msec with " + 
						PhoneEngine.intToStr(resultCode) + " " + 
						answer + " (pb: " + PhoneEngine.boolToStr(playback) + 
						" pi2: " + PhoneEngine.intToStr(intArg2) + 
						" pi1: " + PhoneEngine.intToStr(intArg1) + 
						" p1: " + stringArg2 + ")");
					} 
					else
					{
						host.log(5, "EVENT,async task " + typeName(taskType) + " abrupted in " + 
						PhoneEngine.longToStr(PhoneEngine.now() - startTime) + " msec with " + 
						PhoneEngine.intToStr(resultCode) + " " + 
						answer + " (pb: " + PhoneEngine.boolToStr(playback) + 
						" pi1: " + PhoneEngine.intToStr(intArg1) + 
						" pi2: " + PhoneEngine.intToStr(intArg2) + 
						" p1: " + stringArg1 + 
						" p2: " + stringArg2 + ")");
					}
				}
			}
			catch (Throwable ep)
			{
				if (host != null)
				{
					host.logError(2, "MAsyncTaskRunRet", ep);
				}
			}
			finish();
		}
		catch (Throwable e)
		{
		}
	} 
	
	/**
	 * Sorts each name in host.contactList into existingContacts or unknownContacts by whether the
	 * server reply contains ",name:". Example: reply "u1:1,u2:0" with contact list "u1,u3" adds u1
	 * to existingContacts and u3 to unknownContacts; at most 5000 names are processed and names
	 * already listed are not added again.
	 */
	void handleContactListAnswer(
		String serverContacts
		)
	{
		try
		{
			String serverList = "," + serverContacts + ",";
			String remaining = "," + host.contactList + ",";
			String contact = "";
			for (int i = 0; i < 5000; i++)
			{
				contact = host.firstItem(remaining, ",", false);
				remaining = host.removeFirstItem(remaining, ",", false); 
				if (contact.length() > 0)
				{
					if (serverList.contains("," + contact + ":"))
					{
						if (!host.existingContacts.contains("," + contact + ","))
						{
							// An empty list starts as ","; one longer than 9000 characters is cut
							// to its last 5000, and its first item, which the cut may have split,
							// is dropped before the leading comma is restored.
							if (host.existingContacts.length() < 1)
							{
								host.existingContacts = ",";
							}
							else if (host.existingContacts.length() > 9000)
							{
								host.existingContacts = host.existingContacts.substring(host.existingContacts.length() - 5000);
								host.existingContacts = "," + host.removeFirstItem(host.existingContacts, ",", false);
							}						
							host.existingContacts += contact + ",";
						}
					}
					else
					{
						if (!host.unknownContacts.contains("," + contact + ","))
						{
							if (host.unknownContacts.length() < 1)
							{
								host.unknownContacts = ",";
							}
							else if (host.unknownContacts.length() > 9000)
							{
								host.unknownContacts = host.unknownContacts.substring(host.unknownContacts.length() - 5000);
								host.unknownContacts = "," + host.removeFirstItem(host.unknownContacts, ",", false);
							}						
							host.unknownContacts += contact + ",";
						}
					}
			
				}
				// remaining keeps its trailing comma, so a length below 2 means no names are left.
				if (remaining.length() < 2)
				{
					break;
				}
			}
		}
		catch (Throwable e)
		{
			host.logWarning(3, "HandleContactlistExistAnswera", e);
		}
		
		try
		{
			// With presence on and presence users listed, task 27 is posted to the main logic
			// after the lists were updated.
			if (host.presenceEnabled && 
				host.presenceUsers.length() > 1 &&
				host.mainLogic != null)
			{
				host.mainLogic.postTask(27, null, -1, "", "");	
			}
		}
		catch (Throwable e)
		{
			host.logWarning(3, "HandleContactlistExistAnswerb", e);
		}
	}
	
	/**
	 * Sets the engine-wide fullStopRequested flag first, then calls API_Stop() with the global
	 * stop mode on the SipStack from objectArg; a missing stack or API leaves only the flag set.
	 */
	public void fullStop()
	{
		try
		{
		   PhoneEngine.fullStopRequested = true;
		   SipStack c = (SipStack)objectArg;
		   objectArg = null;
		   if (c == null)
		   {
			   return;
		   }
		   
		   if (c.api == null)
		   {
			   return;
		   }
		   
		   c.api.API_Stop(PhoneEngine.stopMode);
		}
		catch (Throwable e)
		{
			host.logError(2, "SIPStack FullStop", e);
		}   
	}	
	
	/**
	 * Same as fullStop() but without setting fullStopRequested.
	 */
	public void stopSip()
	{
		try
		{
           SipStack c = (SipStack)objectArg;
		   objectArg = null;
           if (c == null)
           {
			   return;
           }
           
           if (c.api == null)
           {
			   return;
		   }
		   
		   c.api.API_Stop(PhoneEngine.stopMode);
		}
		catch (Throwable e)
		{
			host.logError(2, "SIPStack Stop", e);
		}   
	}	

	/**
	 * Calls API_Exit() and then clears the stack's owner; it has no catch of its own, so an
	 * exception goes to the handler in run() and is logged there.
	 */
	public void exitSip()
	{
       SipStack c = (SipStack)objectArg;
	   objectArg = null;
       if (c == null)
       {
		   return;
       }
       
       if (c.api == null)
       {
		   return;
	   }
	   
	   c.api.API_Exit();  
	   c.owner = null;
	}	
	
	/**
	 * Same as exitSip() but calls API_ExitEx().
	 */
	public void exitSipEx()
	{
       SipStack c = (SipStack)objectArg;
	   objectArg = null;
       if (c == null)
       {
		   return;
       }
       
       if (c.api == null)
       {
		   return;
	   }
	   
	   c.api.API_ExitEx();  
	   c.owner = null;
	}		
	
	/**
	 * Resolves the channel again on every call, so the many videoState() calls in the video
	 * branches follow the current endpoint, passing 130 on as the line argument.
	 */
	VideoChannel videoState()
	{
		return getVideoState(130);
	}
	
	/**
	 * Uses the CallSession in objectArg or, if none, the host's current video endpoint. An
	 * endpoint without its own channel whose state is below answered or at ended or later, and a
	 * missing endpoint, both get the host's default channel; the line value goes to whichever
	 * lookup is used.
	 */
	VideoChannel getVideoState(int line)
	{
		CallSession ep;
		if (objectArg != null)
		{
			ep = (CallSession)objectArg;
		}
		else
		{
			ep = host.getVideoEndpoint();
		}
		if (ep != null)
		{
			if (ep.videoChannel == null && 
				(ep.state >= Endpoint.STATE_ENDED ||
				ep.state < Endpoint.STATE_ANSWERED))
			{
				return host.getDefaultVideo(line);
			}

			return ep.getVideoChannel(line);
		}
		return host.getDefaultVideo(line);
	}
	
	CallSession getEndpoint()
	{
		// Same source as getVideoState(): objectArg when set, else the host's current video
		// endpoint, which may be null.
		if (objectArg != null)
		{
			return (CallSession)objectArg;
		}	
		return host.getVideoEndpoint();
	}
	
	// keeps a name usable inside a quoted command line argument
	private static String titleText(
		String pText
		)
	{
		// Drops double quotes, backslashes and characters below space, e.g. a"b\c becomes abc;
		// null gives an empty string.
		if (pText == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(pText.length());
		for (int i = 0; i < pText.length(); i++)
		{
			char c = pText.charAt(i);
			if (c != '"' && c != '\\' && c >= ' ')
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Starts the ffmpeg recorder that sends local camera or screen video as RTP. It refuses a
	 * recorder already at state 2, waits for a previous recorder or direct preview to stop, closes
	 * their readers and destroys their processes, then builds the command from a token template,
	 * sends a VIDEO,START event and launches ffmpeg with two reader tasks.
	 */
	private void startFfmpegVideo()
	{ 
		try
		{
			getVideoState(120);
			if (host.logLevel >= 5) videoState().log(5, "EVENT, (video) start ffmpeg on line: " + 
				PhoneEngine.numToStr(intArg1));   
			
			if (videoState().recorder().state == 2)
			{
				if (host.logLevel >= 5) videoState().log(5, "EVENT, (video) video recorder already started");
				
				abort();
				return;
			}
			
			// A previous recorder still stopping (3 to 5) is set to 5, the value the wait loops
			// below keep forcing while they wait.
			if (videoState().recorder().state >= 3 &&
				videoState().recorder().state < 6)
			{
				videoState().recorder().state = 5;
			}
			// A direct preview that is starting or running (1 or 2) is stopped first through
			// stopVideo(-1, 5).
			if (host.directPreviewState >= 1 &&
				host.directPreviewState <= 2)
			{
				videoState().stopVideo(-1, 5);
			}
			if (host.directPreviewState >= 3 &&
				host.directPreviewState < 6)
			{
				host.directPreviewState = 5;
			}
			// The wait polls every 20 ms for up to 4 s (200 polls) until the stop reaches 6 or
			// more or falls below 3, resetting the state to 5 whenever another task changed it
			// within that range.
			if (videoState().recorder().state >= 3 &&
				videoState().recorder().state < 6)
			{
				if (host.logLevel >= 5) 
				{	
					videoState().log(5, "EVENT, (video) (warn) waiting for previous recorder to stop (" + videoState().stateName(videoState().recorder().state) + ")");
				}
				
				videoState().recorder().state = 5;
				long start = PhoneEngine.now();    	
				long timeoutFfmpegStop = 4000;
				for (int i = 0; i < timeoutFfmpegStop / 20L; i++)
				{
					Thread.sleep(20);
					if (cancelled || 
						host.exiting || 
						monitor != null ||
						PhoneEngine.now() - start > timeoutFfmpegStop ||
						!this.isAlive() ||
						videoState().recorder().state < 3 ||
						videoState().recorder().state >= 6)
					{
						break;
					}
					if (videoState().recorder().state != 5)
					{
						videoState().recorder().state = 5;
					}	
				}
				
				if (host.logLevel >= 5) 
				{	
					videoState().log(5, "EVENT, (video) (warn) wait finished for previous recorder in " + 
							PhoneEngine.timeToStr(PhoneEngine.now() - start) + " with state " +
							videoState().stateName(videoState().recorder().state));
				}
			}	
			
			// Same wait for the direct preview, limited to 3 s.
			if (host.directPreviewState >= 3 &&
				host.directPreviewState < 6)
			{
				if (host.logLevel >= 5) 
				{	
					videoState().log(5, "EVENT, (video) (warn) waiting for previous direct preview to stop (" + videoState().stateName(host.directPreviewState) + ")");
				}
				
				host.directPreviewState = 5;

				long start = PhoneEngine.now();    	
				long timeoutFfmpegStop = 3000;
				for (int i = 0; i < timeoutFfmpegStop / 20L; i++)
				{
					Thread.sleep(20);
					if (cancelled || 
						host.exiting || 
						monitor != null ||
						PhoneEngine.now() - start > timeoutFfmpegStop ||
						!this.isAlive() ||
						host.directPreviewState < 3 ||
						host.directPreviewState >= 6)
					{
						break;
					}
					if (host.directPreviewState != 5)
					{
						host.directPreviewState = 5;
					}	
				}
				
				if (host.logLevel >= 5) 
				{	
					videoState().log(5, "EVENT, (video) wait finished for previous direct preview in " + 
							PhoneEngine.timeToStr(PhoneEngine.now() - start) + " with state " +
							videoState().stateName(host.directPreviewState));
				}
			}			
			
			// Old readers are closed directly here, before the new process exists.
			if (videoState().recorder().stdout != null)
			{
				try
				{
					videoState().recorder().stdout.close();
				}
				catch (Throwable e)
				{
				}		
				videoState().recorder().stdout = null;
			}
			
			if (videoState().recorder().stderr != null)
			{
				try
				{
					videoState().recorder().stderr.close(); 
				}
				catch (Throwable e)
				{
				}		
				videoState().recorder().stderr = null;
			}
			
			if (host.directPreviewStdout != null)
			{
				try
				{
					host.directPreviewStdout.close();
				}
				catch (Throwable e)
				{
				}
				host.directPreviewStdout = null;
			}
			if (host.directPreviewStderr != null)
			{
				try
				{
					host.directPreviewStderr.close();
				}
				catch (Throwable e)
				{
				}
				host.directPreviewStderr = null;
			}
			
			// An old recorder process still alive is destroyed forcibly before the new one starts;
			// the field is cleared either way.
			if (videoState().recorder().process != null)
			{
				try
				{
					if (host.isProcessAlive(videoState().recorder().process))
					{
						host.destroyProcess(videoState().recorder().process, true);
					} 
					videoState().cleanupRecorder();
				}
				catch (Throwable e) 
				{
				}
				videoState().recorder().process = null;
			}
			
			if (host.directPreviewProcess != null)
			{
				try
				{
					if (host.isProcessAlive(host.directPreviewProcess))
					{
						host.destroyProcess(host.directPreviewProcess, true);
					}
				}
				catch (Throwable e) 
				{
				}
				host.directPreviewProcess = null;
			}
			
			// A cancel or exit during the waits marks the recorder failed (7) instead of starting
			// it.
			if (cancelled || 
				host.exiting || 
				!this.isAlive())
			{
				videoState().recorder().state = 7;
				videoState().notifyState();
				abort();
				return;
			}
			
			// State 1 marks the recorder as starting; a direct preview start refuses while the
			// recorder is at 1 or 2.
			videoState().recorder().state = 1;
			
			int outgoingPayload = host.getPayloadType(videoState().outgoingPayload);
			int codecId = host.getCodecId(videoState().outgoingPayload);
			
			if (getEndpoint() == null && host.logLevel > 3) videoState().log(3, "WARNING,video ep is null on recording");
			
			// Command template: each upper-case token is replaced in the chain further down. A
			// non-empty cameraCommand or screenCommand, chosen by video type 3 or 4, replaces the
			// whole template and can use the same tokens.
			String ffmpegCmd = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
			
			if (videoState().videoType == 3 &&
				host.cameraCommand.length() > 0)
			{
				ffmpegCmd = host.cameraCommand;
			}
			else if (videoState().videoType == 4 &&
				host.screenCommand.length() > 0)
			{
				ffmpegCmd = host.screenCommand;
			}
			
			String vgeneral = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an"; 
			String vdeviceall = "-f VDEVICETYPE VDEVICEINPUT";
			String vprocessing = "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime"; 
			String vsdp = "-f rtp"; 
			String vrtp = "-payload_type VPAYLOAD rtp://VTARGETADDRESS";
			String vdevicetype = "dshow"; 
			String vdevicename = "-i video=\"VDEVICENAME\"";
			String vdeviceinput = host.videoDevice;
			String videoHeightText = "-2"; 
	
			String vcodecparams = "";
			String vcodec = "h264";
			String h264extra = "";
			String auxSdp = "";
			
			String targetIPAddress;
			int targetPort;
			// With productType 3, external media mode 0 and an endpoint, RTP goes straight to the
			// endpoint's video target; otherwise it goes to the local IP and the channel's record
			// port.
			if (host.productType == 3 && 
				host.externalMediaMode == 0 && 
				getEndpoint() != null)
			{
				String targetAddress = getEndpoint().getVideoTarget();
				targetIPAddress = host.hostOf(targetAddress);
				targetPort = host.portOf(targetAddress, 0);
			}
			else
			{
				targetIPAddress = host.localIp;
				targetPort = videoState().getRecordPort();
			}
			
			if (getEndpoint() != null)
			{
				auxSdp = getEndpoint().sdp.getAttributes(outgoingPayload);
			}
			
			// ffmpeg writes an SDP file for its stream to the channel's record SDP path; the
			// stream preview reads that file later.
			String vsdpfull = vsdp + " -sdp_file \"" + videoState().getRecordSdpFile() + "\"";
			
			// A test movie or a videoInput setting replaces the device input; videoInput "true"
			// means movie.mkv, any other value is passed after -i.
			if (host.testMovie > 0)
			{
				vdeviceall = "-i movie.mkv";
			}
			
			if (host.videoInput.length() > 0)
			{
				if (host.videoInput.equalsIgnoreCase("true"))
				{
					vdeviceall = "-i movie.mkv";
				}
				else
				{
					vdeviceall = "-i " + host.videoInput;
				}
			}
			
			// A keyframeInterval of 0 or more adds -g with that value.
			if (host.keyframeInterval > -1)
			{
				if (host.keyframeInterval < 0)
				{
					vgeneral += " -g 60";
				}
				else
				{
					vgeneral += " -g " + PhoneEngine.numToStr(host.keyframeInterval);
				}
			}
			
			// codecId picks the ffmpeg encoder and its parameter template, e.g. -1025 gives vp8
			// with "-crf VCRF -b:v VBANDWIDTHk"; an unlisted id keeps h264 with no codec
			// parameters.
			if (codecId == -1020)
			{
				vcodec = "h264";
				vcodecparams = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";	 
				// H.264 packetization mode 0 in the SDP (1 when unparsable) adds -rtpflags
				// h264_mode0 before the RTP target.
				if (PhoneEngine.parseInt(videoState().getPacketizationMode(getEndpoint(), outgoingPayload), 1) == 0)
				{
					vrtp = "-rtpflags h264_mode0 " + vrtp;
				}
			}
			else if (codecId == -1029)
			{
				vcodec = "libx265";
				vcodecparams = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";	
			}
			else if (codecId == -1025)
			{
				vcodec = "vp8";
				vcodecparams = "-crf VCRF -b:v VBANDWIDTHk";	
			}
			else if (codecId == -1028)
			{
				vcodec = "vp9";
				vcodecparams = "-crf VCRF -b:v VBANDWIDTHk";	
			} 
			else if (codecId == -1022)
			{
				vcodec = "h263";
				vcodecparams = "";	
			} 
			else if (codecId == -1023)
			{
				vcodec = "h261";
				vcodecparams = "";	
			} 
			else if (codecId == -1024)
			{
				vcodec = "theora";
				vcodecparams = "";	
			}
			else if (codecId == -1021)
			{
				vcodec = "libxvid";
				vcodecparams = "-qscale:v VQSCALE";	
			}
			else if (codecId == -1027)
			{
				vcodec = "mpeg2video";
				vcodecparams = "-qscale:v VQSCALE";	
			}
			
			int videoLevel = videoState().getVideoLevel(getEndpoint(), outgoingPayload);
			
			int videoBandwidth;
			int videoWidth;
			int videoHeight;
			int fps;
			int crf;
			int vqscale;
			String h264profile;
			String h264pixelformat;
			String h264level;
			
			// encoder settings by the negotiated video level
			if (videoLevel >= 1 && 
				videoLevel != 7 &&
				videoLevel != 8 &&
				videoLevel != 9)
			{
				// Levels map to presets: 1 and 2 give 176×144 at 5 fps, 3 and 4 320×240 at 10 fps,
				// 5 and 6 640×480 at 18 fps, 10 1600×1200 at 25 fps, 11 and 12 1920×1080, 13 to 17
				// 2560×1440, 18 and up 3840×2160, the last three at 30 fps. Levels 7 to 9, 0 and
				// negative values use the 1280×720, 24 fps, 2000 kbit/s default below.
				if (videoLevel <= 2)
				{
					videoBandwidth = 192;
					videoWidth = 176;
					videoHeight = 144;
					fps = 5;
					crf = 40;
					vqscale = 20;
					h264profile = "baseline";
					h264pixelformat = "yuv420p";
					h264level = "1.1";
				}
				else if (videoLevel <= 4)
				{
					videoBandwidth = 192;
					videoWidth = 320;
					videoHeight = 240;
					fps = 10;
					crf = 38;
					vqscale = 18;
					h264profile = "baseline";
					h264pixelformat = "yuv420p";
					h264level = "1.2";
				}
				else if (videoLevel < 9)
				{
					videoBandwidth = 800;
					videoWidth = 640;
					videoHeight = 480;
					fps = 18;
					crf = 35;
					vqscale = 16;
					h264profile = "baseline";
					h264pixelformat = "yuv420p";
					h264level = "2.2";
				}
				else if (videoLevel <= 10)
				{
					videoBandwidth = 3000;
					videoWidth = 1600;
					videoHeight = 1200;
					fps = 25;
					crf = 24;
					vqscale = 10;
					h264profile = "high";
					h264pixelformat = "yuv420p";
					h264level = "4.2";
				}
				else if (videoLevel <= 12)
				{
					videoBandwidth = 5000;
					videoWidth = 1920;
					videoHeight = 1080;
					fps = 30;
					crf = 22;
					vqscale = 8;
					h264profile = "high";
					h264pixelformat = "yuv420p";
					h264level = "4.2";
				}
				else if (videoLevel <= 17)
				{
					videoBandwidth = 8000;
					videoWidth = 2560;
					videoHeight = 1440;
					fps = 30;
					crf = 20;
					vqscale = 6;
					h264profile = "high";
					h264pixelformat = "yuv420p";
					h264level = "5.1";
				}
				else
				{
					videoBandwidth = 11000;
					videoWidth = 3840;
					videoHeight = 2160;
					fps = 30;
					crf = 18;
					vqscale = 4;
					h264profile = "high";
					h264pixelformat = "yuv420p";
					h264level = "6.2";
				}
			}
			else
			{
				videoBandwidth = 2000;
				videoWidth = 1280;
				videoHeight = 720;
				fps = 24;
				crf = 28;
				vqscale = 14;
				// In the default preset h264ProfileMode 7 picks baseline, 8 main, any other value
				// high.
				if (host.h264ProfileMode == 7)
				{
					h264profile = "baseline";
				}
				else if (host.h264ProfileMode == 8)
				{
					h264profile = "main";
				}
				else
				{
					h264profile = "high";
				}
				h264pixelformat = "yuv420p";
				h264level = "4.1";
			}
			
			// For H.264 the SDP fmtp can override profile, pixel format, level and extra, and
			// non-empty host settings override those in turn.
			if (codecId == -1020)
			{
				// recheck params from sdp:
				String params = videoState().getFmtp(getEndpoint(), outgoingPayload, false);
				if (videoState().parseFmtp(params))
				{
					h264profile = videoState().profile;
					h264pixelformat = videoState().pixelFormat;
					h264level = videoState().level;
					h264extra = videoState().extra;
				}
				
				if (host.h264Profile.length() > 0)
				{
					h264profile = host.h264Profile;
				}
				if (host.h264PixelFormat.length() > 0)
				{
					h264pixelformat = host.h264PixelFormat;
				}
				if (host.h264Level.length() > 0)
				{
					h264level = host.h264Level;
				}
			}
			
			// SDP limits only lower the preset: with the 2000 kbit/s default and an SDP bandwidth
			// of 500, 500 is used; an SDP frame rate counts only from 3 up. Configured width or
			// height replace the preset, and a configured height also switches the scale filter to
			// min(height, ih).
			int sdpLimit = videoState().getBandwidth(getEndpoint(), outgoingPayload);
			if (sdpLimit > 0 && sdpLimit < videoBandwidth)
			{
				videoBandwidth = sdpLimit;
			}
			sdpLimit = videoState().getFps(getEndpoint(), outgoingPayload);
			if (sdpLimit >= 3 && sdpLimit < fps)
			{
				fps = sdpLimit;
			}
			if (host.videoWidth > 0)
			{
				videoWidth = host.videoWidth;
			}
			if (host.videoHeight > 0)
			{
				videoHeight = host.videoHeight;
				videoHeightText = "'min(VHEIGH,ih)'";
			}
	
			String ffmpegLogLevel; 
			// Maps the engine log level to ffmpeg's: above 10 debug, 9 and 10 verbose, 6 to 8
			// info, 5 info only with a test movie, 4 and 5 warning, 2 and 3 error, otherwise
			// quiet.
			if (host.logLevel > 10)
			{
				ffmpegLogLevel = "debug";
			}
			else if (host.logLevel > 8)
			{
				ffmpegLogLevel = "verbose"; 
			}
			else if (host.logLevel > 5)
			{
				ffmpegLogLevel = "info";
			}
			else if (host.logLevel >= 5 &&
				host.testMovie > 0)
			{
				ffmpegLogLevel = "info";
			}
			else if (host.logLevel > 3)
			{
				ffmpegLogLevel = "warning";
			}
			else if (host.logLevel > 1)
			{
				ffmpegLogLevel = "error";
			}
			else
			{
				ffmpegLogLevel = "quiet";
			}
			
			// The capture format is dshow by default, avfoundation on macOS and v4l2 on Linux.
			if (host.isMac())
			{
				vdevicetype = "avfoundation";
			}
			else if (PhoneEngine.isLinux())
			{
				vdevicetype = "v4l2";
			}
			
			// Device input is chosen only without a test movie or videoInput. Screen capture (type
			// 4) uses a fixed source per platform, switching to x11grab on Linux; a camera with no
			// device or "default" takes the first listed device on Windows and falls back to
			// vfwcap device 0, uses "default" on macOS and /dev/video0 elsewhere.
			if (host.testMovie <= 0 && 
				host.videoInput.length() <= 0)
			{
				if (videoState().videoType == 4)
				{
					if (PhoneEngine.isWindows())
					{
						vdeviceinput = "screen-capture-recorder";
					}
					else if (host.isMac())
					{
						vdeviceinput = "0";
					}
					else
					{
						vdevicetype = "x11grab";
						vdeviceinput = ":0.0+100,200";
					}
				}
				else if ((vdeviceinput.length() < 1 || 
					vdeviceinput.equalsIgnoreCase("default")) &&
					host.testMovie < 1)
				{
					if (PhoneEngine.isWindows())
					{
						String deviceList = host.listVideoDevices(1, false, "ffmpeg");
						String dev = host.firstItem(deviceList, "\r\n", true).trim();
						
						if (host.logLevel >= 5) videoState().log(5, "EVENT,video device found as " + dev + " (" + host.replaceList(deviceList, "\r\n", ",", true) + ")");
						if (dev.length() > 0)
						{
							vdeviceinput = dev;
						}
						if (vdeviceinput.length() < 1 || 
							vdeviceinput.equalsIgnoreCase("default"))
						{
							vdeviceall = "-f vfwcap -i 0";
						}
					}
					else if (host.isMac())
					{  
						vdeviceinput = "default";
					}
					else
					{
						vdevicename = "-i /dev/video0";
					}
				}
			}
			
			// Order matters because some tokens contain others: VDEVICEALL is expanded before
			// VDEVICETYPE and VDEVICEINPUT, VDEVICEINPUT before VDEVICENAME, VCODECPARAMS before
			// VCODEC, VHEIGHSTR before VHEIGH and H264_LEVEL before H264_EXTRA. For example
			// "-level:v H264_LEVELH264_EXTRA" becomes "-level:v 4.1H264_EXTRA" and then, with an
			// empty extra, "-level:v 4.1".
			ffmpegCmd = ffmpegCmd.replace("FFMPEGPATH", videoState().getBinaryPath(true, false));
			ffmpegCmd = ffmpegCmd.replace("VGENERAL", vgeneral);
			ffmpegCmd = ffmpegCmd.replace("VDEVICEALL", vdeviceall);			
			ffmpegCmd = ffmpegCmd.replace("VCODECPARAMS", vcodecparams);
			ffmpegCmd = ffmpegCmd.replace("VPROCESSING", vprocessing);
			ffmpegCmd = ffmpegCmd.replace("VSDP", vsdpfull);
			ffmpegCmd = ffmpegCmd.replace("VRTP", vrtp);
			ffmpegCmd = ffmpegCmd.replace("VDEVICETYPE", vdevicetype);
			ffmpegCmd = ffmpegCmd.replace("VDEVICEINPUT", vdevicename);
			ffmpegCmd = ffmpegCmd.replace("VDEVICENAME", vdeviceinput);
			ffmpegCmd = ffmpegCmd.replace("VCODECPARAMS", vcodecparams);
			ffmpegCmd = ffmpegCmd.replace("VTARGETADDRESS", host.formatAddress(targetIPAddress, targetPort));
			ffmpegCmd = ffmpegCmd.replace("VTARGETIP", targetIPAddress);
			ffmpegCmd = ffmpegCmd.replace("VTARGETPORT", PhoneEngine.intToStr(targetPort));
			ffmpegCmd = ffmpegCmd.replace("VCODEC", vcodec);
			ffmpegCmd = ffmpegCmd.replace("VPAYLOAD", PhoneEngine.intToStr(outgoingPayload));
			ffmpegCmd = ffmpegCmd.replace("H264_PROFILE", h264profile);
			ffmpegCmd = ffmpegCmd.replace("H264_PIXELFORMAT", h264pixelformat);
			ffmpegCmd = ffmpegCmd.replace("H264_LEVEL", h264level);
			ffmpegCmd = ffmpegCmd.replace("H264_EXTRA", h264extra);
			ffmpegCmd = ffmpegCmd.replace("VFPS", PhoneEngine.intToStr(fps));
			ffmpegCmd = ffmpegCmd.replace("VCRF", PhoneEngine.intToStr(crf));
			ffmpegCmd = ffmpegCmd.replace("VQSCALE", PhoneEngine.intToStr(vqscale));
			ffmpegCmd = ffmpegCmd.replace("VBANDWIDTH", PhoneEngine.intToStr(videoBandwidth));
			// The encoder buffer is twice the bandwidth, e.g. 2000 gives -bufsize 4000k.
			ffmpegCmd = ffmpegCmd.replace("VBUFFSIZE", PhoneEngine.intToStr(videoBandwidth * 2));
			ffmpegCmd = ffmpegCmd.replace("VWIDTH", PhoneEngine.intToStr(videoWidth));
			ffmpegCmd = ffmpegCmd.replace("VHEIGHSTR", videoHeightText);
			ffmpegCmd = ffmpegCmd.replace("VHEIGH", PhoneEngine.intToStr(videoHeight));
			ffmpegCmd = ffmpegCmd.replace("LOGLEVEL", ffmpegLogLevel);  
			
			videoState().log(5, "EVENT,ffmpeg video cmd: " + ffmpegCmd);
	
			// lineId is intArg1, or the endpoint's line when intArg1 is below 1.
			int lineId = intArg1;
			if (getEndpoint() != null)
			{
				if (intArg1 < 1)
				{
					lineId = getEndpoint().line;
				}
				videoState().log(5, "EVENT,video endpoint is line: " + PhoneEngine.intToStr(lineId) + " call-id: " + 
				getEndpoint().callId);
			}
			else
			{
				videoState().log(5, "EVENT,video endpoint is null");
			}
			
			// The VIDEO,START event (code 242) lists type, line, session, target, codec, payload,
			// level, chosen and SDP bandwidth, chosen and SDP frame rate, size, fmtp, H.264
			// parameters, packetization, sprop sets, user and media line fields, device and extra
			// SDP attributes, comma-separated in that order.
			String newVmsg = "VIDEO,START,";
			int vtype = videoState().videoType;
			if (vtype != 3 && 
				vtype != 4)
			{
				vtype = 3;
			}
			newVmsg += PhoneEngine.intToStr(vtype) + ",";
			newVmsg += PhoneEngine.intToStr(lineId) + ",";
			newVmsg += videoState().sessionId + ",";
			newVmsg += targetIPAddress + ",";
			newVmsg += PhoneEngine.intToStr(targetPort) + ",";
			newVmsg += host.codecName(codecId) + ",";
			newVmsg += PhoneEngine.intToStr(outgoingPayload) + ",";
			newVmsg += PhoneEngine.intToStr(videoLevel) + ",";
			newVmsg += PhoneEngine.intToStr(videoBandwidth) + ",";
			newVmsg += PhoneEngine.intToStr(videoState().getBandwidth(getEndpoint(), outgoingPayload)) + ",";
			newVmsg += PhoneEngine.intToStr(fps) + ",";
			newVmsg += PhoneEngine.intToStr(videoState().getFps(getEndpoint(), outgoingPayload)) + ",";
			newVmsg += PhoneEngine.intToStr(videoWidth) + ",";
			newVmsg += PhoneEngine.intToStr(videoHeight) + ",";			
			newVmsg += videoState().getFmtp(getEndpoint(), outgoingPayload, false) + ",";
			newVmsg += h264profile + ",";
			newVmsg += h264pixelformat + ",";
			newVmsg += h264level + ",";
			newVmsg += videoState().getPacketizationMode(getEndpoint(), outgoingPayload) + ",";
			
			String spropParameterSets = videoState().getSpropParameterSets(getEndpoint(), outgoingPayload);
			// The value in-band-parameter-sets=1 is sent as an empty field.
			if (spropParameterSets.equals("in-band-parameter-sets=1"))
			{
				spropParameterSets = "";
			}
			newVmsg += spropParameterSets + ",";
			
			if (getEndpoint() != null && host.externalMediaMode < 1)
			{
				newVmsg += getEndpoint().localUser + ",";
				newVmsg += getEndpoint().remoteUser + ",";
				newVmsg += getEndpoint().sdp.mediaLine + ",";
			}
			else
			{
				newVmsg += ",,,";
			}
			newVmsg += vdeviceinput + ",";
			newVmsg += auxSdp;
			
			host.sendEvent(newVmsg, 242);

			// Records once, in the persisted wasvideocall setting, that a video call happened; -1
			// means the setting has not been read yet.
			if ((host.productType != 3 || host.externalMediaMode == 1) &&
				host.wasVideoCall < 1)
			{
				if (host.wasVideoCall < 0)
				{
					host.wasVideoCall = host.getIntSetting("wasvideocall", -1);
				}
				if (host.wasVideoCall < 1)
				{
					host.wasVideoCall = 1;
					host.setIntSetting("wasvideocall", host.wasVideoCall);
				}
			}

			// With productType 3 the recorder is only marked running; no process is started here.
			if (host.productType == 3)
			{
				videoState().recorder().state = 2;
				videoState().log(5, "EVENT,(video) suppressing ffmpeg recording. handled from external module");
			}
			else
			{
				// splitCommand() turns the string into the argument array for exec(). Only a
				// process alive right after exec() counts as started; otherwise it is destroyed
				// and the recorder set to 7.
				String commands[] = host.splitCommand(ffmpegCmd);
				videoState().recorder().process = Runtime.getRuntime().exec(commands);
				if (host.isProcessAlive(videoState().recorder().process))
				{
					videoState().recorder().state = 2;
					videoState().recorder().started = true;
					if (host.logLevel >= 5)
					{
						videoState().log(5, "EVENT,ffmpeg video recording started");
					}
					// the readers drain the process's pipes, so ffmpeg never blocks on them
					new AsyncTask(host, AsyncTask.TYPE_FFMPEG_STDOUT, objectArg, intArg1);
					new AsyncTask(host, AsyncTask.TYPE_FFMPEG_STDERR, objectArg, intArg1);
				}
				else
				{
					if (videoState().recorder().process != null)
					{
						try
						{
							videoState().recorder().process.destroy();
						}
						catch (Throwable e)
						{
						}
						videoState().cleanupRecorder();
						videoState().recorder().process = null;
					}
					videoState().recorder().state = 7;
					if (host.logLevel >= 2) videoState().log(2, "WARNING,ffmpeg failed to start video record");
					videoState().notifyState();
				}
			}
		} catch (Throwable e)
		{
			if (host != null)
			{
				host.logError(2, "Handle_MATASK_START_FFMPEG", e);
			}
		}
	}
	
	/**
	 * Starts ffplay for play type intArg2: 5 shows the local camera directly, 6 plays the
	 * recorder's RTP stream through a rewritten SDP file, any other value plays remote video from
	 * the channel's play SDP. Each type first clears its own slot's readers and process, then the
	 * command and window options are built, a VIDEO,START event is sent for remote video only, and
	 * ffplay is launched with reader tasks.
	 */
	private void startFfplayVideo()
	{ 
		try
		{
			getVideoState(121);
			if (getEndpoint() == null && 
				host.logLevel > 3) videoState().log(3, "EVENT,video ep is null on playback");
			// A line of 0 or less is taken from the endpoint when there is one.
			if (intArg1 < 1 && getEndpoint() != null)
			{
				intArg1 = getEndpoint().line;
			}
			
			if (host.logLevel >= 5) videoState().log(5, "EVENT,start video ffplay on line: " + 
				PhoneEngine.numToStr(intArg1) + " type: " + videoState().typeName(intArg2));
			
			int reorderQueueSize = 40;
			int maxDelay = 1000000;
			
			switch (intArg2)
			{
			case 5:
				if (host.directPreviewState == 2)
				{
					if (host.logLevel >= 5) videoState().log(5, "EVENT, (video) (warn) video preview direct already started");
					abort();
					return;
				}
				// if the recorder is started, do not start the direct preview
				if (videoState().recorder().state >= 1 &&
					videoState().recorder().state <= 2)
				{
					if (host.logLevel >= 5) videoState().log(5, "EVENT, (video) skip video preview direct because recorder started");
					abort();
					return;
				} 
				// A recorder still stopping (3 to 5) is set to 5 and waited for, as is a previous
				// direct preview, each for up to 3 s in 20 ms polls.
				if (videoState().recorder().state >= 3 &&
					videoState().recorder().state < 6)
				{
					videoState().recorder().state = 5;
				}
				if (host.directPreviewState >= 3 &&
					host.directPreviewState < 6)
				{
					if (host.logLevel >= 5) videoState().log(5, "EVENT, (video) (warn) waiting for previous direct preview to stop (" + videoState().stateName(host.directPreviewState) + ")");
					
					host.directPreviewState = 5;

					long start = PhoneEngine.now();    	
					long timeoutFfmpegStop = 3000;
					for (int i = 0; i < timeoutFfmpegStop / 20L; i++)
					{
						Thread.sleep(20);
						if (cancelled || 
							host.exiting || 
							monitor != null ||
							PhoneEngine.now() - start > timeoutFfmpegStop ||
							!this.isAlive() ||
							host.directPreviewState < 3 ||
							host.directPreviewState >= 6)
						{
							break;
						}
						if (host.directPreviewState != 5)
						{
							host.directPreviewState = 5;
						}	
					}
					
					if (host.logLevel >= 5) videoState().log(5, "EVENT, (video) (warn) wait finished for previous direct preview in " + 
							PhoneEngine.timeToStr(PhoneEngine.now() - start) + " with state " +
							videoState().stateName(host.directPreviewState));
				}

				if (videoState().recorder().state >= 3 &&
					videoState().recorder().state < 6)
				{
					if (host.logLevel >= 5) videoState().log(5, "EVENT, (video) (warn) waiting for recorder to stop (" + videoState().stateName(videoState().recorder().state) + ")");
					
					videoState().recorder().state = 5;					
					
					long start = PhoneEngine.now();    	
					long timeoutFfmpegStop = 3000;
					for (int i = 0; i < timeoutFfmpegStop / 20L; i++)
					{
						Thread.sleep(20);
						if (cancelled || 
							host.exiting || 
							monitor != null ||
							PhoneEngine.now() - start > timeoutFfmpegStop ||
							!this.isAlive() ||
							videoState().recorder().state < 3 ||
							videoState().recorder().state >= 6)
						{
							break;
						}
						if (videoState().recorder().state != 5)
						{
							videoState().recorder().state = 5;
						}	
					}
					 
					if (host.logLevel >= 5) videoState().log(5, "EVENT, (video) (warn) wait finished for recorder in " + 
							PhoneEngine.timeToStr(PhoneEngine.now() - start) + " with state " +
							videoState().stateName(videoState().recorder().state));
				}
				
				if (host.directPreviewStdout != null)
				{
					try
					{
						host.directPreviewStdout.close();
					}
					catch (Throwable e)
					{
					}
					host.directPreviewStdout = null;
				}
				
				if (host.directPreviewStderr != null)
				{
					try
					{
						host.directPreviewStderr.close();
					}
					catch (Throwable e)
					{
					}
					host.directPreviewStderr = null;
				}
				
				if (host.directPreviewProcess != null)
				{
					try
					{
						if (host.isProcessAlive(host.directPreviewProcess))
						{
							host.destroyProcess(host.directPreviewProcess, true);
						} 
					}
					catch (Throwable e) 
					{
					}
					host.directPreviewProcess = null;
				}
				
				// Each slot is set to 1 (starting) once its old process and readers are gone.
				host.directPreviewState = 1;
				break;		
				
			case 6:
		
				// The stream preview only refuses a running slot (2); it does not wait for one
				// still stopping.
				if (host.streamPreviewState == 2)
				{
					if (host.logLevel >= 5) videoState().log(5, "EVENT, (video) (warn) video preview stream already started");
					abort();
					return;
				}
				if (host.streamPreviewStdout != null)
				{
					try
					{
						host.streamPreviewStdout.close();
					}
					catch (Throwable e)
					{
					}
					host.streamPreviewStdout = null;
				}
				
				if (host.streamPreviewStderr != null)
				{
					try
					{
						host.streamPreviewStderr.close();
					}
					catch (Throwable e)
					{
					}
					host.streamPreviewStderr = null;
				}
				
				if (host.streamPreviewProcess != null)
				{
					try
					{
						if (host.isProcessAlive(host.streamPreviewProcess))
						{
							host.destroyProcess(host.streamPreviewProcess, true);
						} 
					}
					catch (Throwable e) 
					{
					}
					host.streamPreviewProcess = null;
				}
				
				host.streamPreviewState = 1;
				break;	
				
			default:
				
				if (videoState().playerStdout != null)
				{
					try
					{
						videoState().playerStdout.close();
					}
					catch (Throwable e)
					{
					}
					videoState().playerStdout = null;
				}
				
				if (videoState().playerStderr != null)
				{
					try
					{
						videoState().playerStderr.close();
					}
					catch (Throwable e)
					{
					}
					videoState().playerStderr = null;
				}
				
				if (videoState().playerProcess != null)
				{
					try
					{
						if (host.isProcessAlive(videoState().playerProcess))
						{
							host.destroyProcess(videoState().playerProcess, true);
						} 
					}
					catch (Throwable e) 
					{
					}
					videoState().playerProcess = null;
					videoState().cleanupPlayer(); 
				}
				
				videoState().playerState = 1;
				break;
			}
			 				
			int defaultPort = 0;

			int targetPort = 0;
			String targetIPAddress = "";
			// Only remote playback (type below 5) on productType 3 with external media mode 0 uses
			// the endpoint's play target, stopping and closing its video relay first; other cases
			// use the local IP and the channel's play port.
			if (host.productType == 3 &&
				host.externalMediaMode == 0 && 
				getEndpoint() != null &&
				intArg2 < 5)
			{	
				String targetAddress = getEndpoint().getPlayTarget();
				targetIPAddress = host.hostOf(targetAddress);
				targetPort = host.portOf(targetAddress, defaultPort);
				
				if (getEndpoint().videoRelay != null)
				{
					try
					{
						getEndpoint().stopVideoRelay();
						getEndpoint().videoRelay.close();
						getEndpoint().videoRelay = null; 
					}
					catch (Throwable e)
					{
					}
				}
			}
			else
			{
				targetIPAddress = host.localIp;
				targetPort = videoState().getPlayPort();
			}
		 
			String vdevicename = host.videoDevice;
			
			String loglevel;   
			if (host.logLevel > 10)
			{
				loglevel = "debug";
			}
			else if (host.logLevel > 8)
			{
				loglevel = "verbose"; 
			}
			else if (host.logLevel > 5)
			{
				loglevel = "info";
			}
			else if (host.logLevel >= 5 &&
				host.testMovie > 0)
			{
				loglevel = "info";
			}
			else if (host.logLevel > 3)
			{
				loglevel = "warning";
			}
			else if (host.logLevel > 1)
			{
				loglevel = "error";
			}
			else
			{
				loglevel = "quiet";
			}
			 
			String vgeneral;  
			String windowTitle; 
			if (intArg2 == 5)
			{
				// A direct preview is aborted as failed (7) when the channel's endpoint is outside
				// states 7 to 11.
				if (videoState().endpoint != null &&
					(videoState().endpoint.state < 7 ||
					videoState().endpoint.state >= 12))
				{
					if (host.logLevel >= 5) videoState().log(5, "EVENT,(video) preview direct playback aborted");
					host.directPreviewState = 7;
					videoState().notifyState();
					abort();
					return;
				}  
				
				// Device tokens nest: VDEVICEALL expands to the type and input tokens and the
				// input token holds VDEVICENAME, so the replace chain at the end of this branch
				// runs in that order.
				String vdeviceall = "VDEVICETYPEVDEVICEINPUT";  
				String vdeviceinput = "-i video=\"VDEVICENAME\"";  
				String vdevicetype = "-f dshow ";  
				if (!PhoneEngine.isWindows()) 
				{
					vdevicetype = "";  
				}
				
				if (host.testMovie > 0)
				{
					vdeviceall = "-i movie.mkv";
				}
				
				if (host.videoInput.length() > 0)
				{
					if (host.videoInput.equalsIgnoreCase("true"))
					{
						vdeviceall = "-i movie.mkv";
					}
					else
					{
						vdeviceall = "-i " + host.videoInput;
					}
				}
				
				// Same device fallback as the recorder: first listed device on Windows or vfwcap
				// 0, "default" on macOS, /dev/video0 elsewhere.
				if (host.testMovie <= 0 && 
					host.videoInput.length() <= 0 &&
					(vdevicename.length() < 1 || 
					vdevicename.equalsIgnoreCase("default")))
				{
					if (PhoneEngine.isWindows())
					{
						String deviceList = host.listVideoDevices(1, false, "ffplaylocalplayback");
						String dev = host.firstItem(deviceList, "\r\n", true).trim();
						
						if (host.logLevel >= 5) videoState().log(5, "EVENT,video device found as " + dev + " (" + host.replaceList(deviceList, "\r\n", ",", true) + ")");
						if (dev.length() > 0)
						{
							vdevicename = dev;
						}
						if (vdevicename.length() < 1 || 
							vdevicename.equalsIgnoreCase("default"))
						{
							vdeviceall = "-f vfwcap -i 0";
						}
					}
					else if (host.isMac())
					{  
						vdevicename = "default";
					}
					else
					{
						vdeviceinput = "-i /dev/video0";
					}
				}

				windowTitle = host.getAppName() + " -Local video preview direct";
				// A configured title replaces the default and is kept in directPreviewTitle so the
				// stop can close the window by it.
				if (host.directPreviewTitleSetting.length() > 0)
				{
					windowTitle = host.directPreviewTitleSetting;
				}
				host.directPreviewTitle = windowTitle;
				
				vgeneral = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay " + PhoneEngine.numToStr(maxDelay) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \"" + windowTitle + "\" -an -preset ultrafast -tune zerolatency";		
				if (host.directPreviewCommand.length() > 0)
				{
					vgeneral = host.directPreviewCommand;
				}
				
				if (host.testMovie > 0)
				{
					vdeviceall = "-i movie.mkv";
				}
				
				if (host.videoInput.length() > 0)
				{
					if (host.videoInput.equalsIgnoreCase("true"))
					{
						vdeviceall = "-i movie.mkv";
					}
					else
					{
						vdeviceall = "-i " + host.videoInput;
					}
				}
				
				vgeneral = vgeneral.replace("VDEVICEALL", vdeviceall).replace("VDEVICETYPE", vdevicetype).replace("VDEVICEINPUT", vdeviceinput).replace("VDEVICENAME", vdevicename);
			}
			else if (intArg2 == 6)
			{	
				String sdpFileName = videoState().getRecordSdpFile();
				
				// wait until the recorder has written its sdp file
				if ((videoState().recorder().state != 2 ||
					!host.fileExists(sdpFileName)) &&
					(videoState().recorder().state == 1 ||
					videoState().endpoint != null &&
					videoState().endpoint.state >= 7 &&
					videoState().endpoint.state < 12))
				{
					if (host.logLevel >= 9)
					{
						if (videoState().recorder().state != 2)
						{
							videoState().log(9, "EVENT,(video) wait for ffmpeg process A");  
						}
						if (!host.fileExists(sdpFileName))
						{
							videoState().log(9, "EVENT,(video) wait for ffmpeg process B");  
						}
					}
					
					// The wait is 10 s, or 3 s with no endpoint, in 100 ms steps. It ends early
					// once the recorder is at 2 and the SDP file exists, when the stream slot
					// starts stopping (3 or more), when the recorder is no longer starting and the
					// endpoint is gone or inactive, or on cancel, exit or a waiting thread.
					long timeout = 10000;
					if (videoState().endpoint == null)
					{
						timeout = 3000;
					}
					
					for (int i = 0; i < timeout / 100L; i++)
					{
						awaitTimeout(100);
						
						if (videoState().recorder().state == 2 && host.fileExists(sdpFileName) ||
							host.streamPreviewState >= 3 ||
							videoState().recorder().state != 1 &&
							(videoState().endpoint == null ||
							videoState().endpoint.state < 7 ||
							videoState().endpoint.state >= 12) ||
							cancelled ||
							host.exiting || 
							monitor != null ||
							!this.isAlive())
						{
							break;
						}
					}
					
					if (host.logLevel >= 9)
					{
						if (host.streamPreviewState >= 3)
						{
							videoState().log(9, "EVENT,(video) wait for ffmpeg process finished but aborted " + 
								videoState().stateName(host.streamPreviewState));
						}
						else if (videoState().recorder().state != 1 &&
								(videoState().endpoint == null ||
								videoState().endpoint.state < 7 ||
								videoState().endpoint.state >= 12))
						{
							videoState().log(9, "EVENT,(video) wait for ffmpeg process finished but ep state changed " + 
								videoState().stateName(videoState().recorder().state));
						}
						else if (!cancelled &&
							!host.exiting && 
							monitor == null &&
							this.isAlive())
						{
							if (videoState().recorder().state != 2)
							{
								videoState().log(9, "EVENT,(video) wait for ffmpeg process finished, but recorder still not started " + 
								videoState().stateName(videoState().recorder().state));
							}
							else if (!host.fileExists(sdpFileName))
							{
								videoState().log(9, "EVENT,(video) wait for ffmpeg process finished, but no recored have not generated sdp yet");
							}
							else
							{
								videoState().log(9, "EVENT,(video) wait for ffmpeg process finished succ");
							}
						}
						else
						{
							videoState().log(9, "EVENT,(video) wait for ffmpeg process finished but thread terminated");
						}
					}
				}
				
				// Aborts as failed when cancelled, exiting, the stream slot already stopping, or
				// the endpoint outside states 7 to 11.
				if (cancelled || 
					host.exiting || 
					host.streamPreviewState >= 3 ||
					videoState().endpoint != null &&
					(videoState().endpoint.state < 7 ||
					videoState().endpoint.state >= 12))
				{
					if (host.logLevel >= 5) videoState().log(5, "EVENT,(video) preview direct playback aborted");
					host.streamPreviewState = 7;
					videoState().notifyState();
					abort();
					return;
				}
					
				// The recorder's SDP file is read, with mvideo_rec.sdp as a fallback; content
				// under 10 characters counts as missing.
				String sdpContent = "";
				if (host.fileExists(sdpFileName))
				{
					sdpContent = host.readTextFile(sdpFileName, false);
				}
				else if (host.fileExists("mvideo_rec.sdp"))
				{
					sdpContent = host.readTextFile("mvideo_rec.sdp", false);
				}
				
				if (sdpContent.length() < 10)
				{
					if (host.logLevel >= 5) videoState().log(5, "WARNING,(video) ffplay preview stream failed because no sdp found: " + sdpFileName);
					host.streamPreviewState = 7;
					videoState().notifyState();
					abort();
					return;
				}
				
				// The text between "\nm=video " and " RTP" gets the host's video port and the text
				// after "\nc=IN IP4 " up to "\r" gets localIp; the result is saved to a separate
				// stream SDP file, so the recorder's file stays unchanged.
				sdpContent = host.replaceBetween(sdpContent, "\nm=video ", " RTP", PhoneEngine.numToStr(host.getVideoPort()));
				sdpContent = host.replaceBetween(sdpContent, "\nc=IN IP4 ", "\r", host.localIp);
				
				String tempfile = videoState().getStreamSdpFile();
				
				host.saveTextFile(sdpContent, tempfile);
				if (!host.fileExists(tempfile))
				{ 
					if (host.logLevel >= 5) videoState().log(5, "WARNING,(video) ffplay preview stream failed because no sdp2 found: " + tempfile);
					host.streamPreviewState = 7;
					videoState().notifyState();
					abort();
					return;
				}
				
				vdevicename = "rtp";	 
				windowTitle = host.getAppName() + " -Local video preview stream";
				if (host.streamPreviewTitleSetting.length() > 0)
				{
					windowTitle = host.streamPreviewTitleSetting;
				}
				host.streamPreviewTitle = windowTitle;
				vgeneral = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay " + PhoneEngine.numToStr(maxDelay) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \"" + windowTitle + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size " + PhoneEngine.intToText(reorderQueueSize) + " -protocol_whitelist file,rtp,udp -i SDPFILE";
				if (host.streamPreviewCommand.length() > 0)
				{
					vgeneral = host.streamPreviewCommand;
				}
				vgeneral = vgeneral.replace("SDPFILE", tempfile);
			}
			else
			{	
				// Remote playback needs the channel's play SDP file; if it is missing the channel
				// is prepared once for self-camera play and the file checked again, failing with
				// state 7.
				vdevicename = "rtp";	
				
				String sdpFileName = videoState().getPlaySdpFile();
				if (sdpFileName.length() < 2 || 
					!host.fileExists(sdpFileName))
				{
					videoState().prepare(null, 2, "", "play_selfcamera");
					sdpFileName = videoState().getPlaySdpFile();
					if (sdpFileName.length() < 2 || 
						!host.fileExists(sdpFileName))
					{
						videoState().log(5, "WARNING,(video) ffplay failed because no sdp found");
						videoState().playerState = 7;
						videoState().notifyState();
						abort();
						return;
					}
				}
				 
				windowTitle = host.getAppName() + " -Remote video";
				if (videoState().remoteName.length() > 0)
				{
					// The remote name goes through titleText() because the title sits inside a
					// double-quoted argument.
					windowTitle += " from: " + titleText(videoState().remoteName);
				}
				if (host.remoteVideoTitleSetting.length() > 0)
				{
					windowTitle = host.remoteVideoTitleSetting;
				}
				host.remoteVideoTitle = windowTitle;
				vgeneral = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay " + PhoneEngine.numToStr(maxDelay) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \"" + windowTitle + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size " + PhoneEngine.intToText(reorderQueueSize) + " -protocol_whitelist file,rtp,udp -i SDPFILE";
				if (host.remoteVideoCommand.length() > 0)
				{
					vgeneral = host.remoteVideoCommand;
				}
				vgeneral = vgeneral.replace("SDPFILE", sdpFileName);
			}
			
			// Window options fill EXTRAPARAMS: -noborder when videoBorder is 0, then -alwaysontop,
			// size and position only when positive. Previews (5 and 6) use the preview settings,
			// where -1 for a size means 480×360.
			String ffplayDimension = ""; 
			if (host.videoBorder == 0)
			{
				ffplayDimension += "-noborder ";
			}
			
			int alwaysontop = host.alwaysOnTop;
			if (intArg2 >= 5)
			{
				alwaysontop = host.previewAlwaysOnTop;
			}
			int windowWidth = host.videoWindowWidth;
			int windowHeight = host.videoWindowHeight;
			int windowLeft = host.videoWindowLeft;
			int windowTop = host.videoWindowTop;
			
			if (intArg2 >= 5)
			{
				windowWidth = host.previewWindowWidth;
				windowHeight = host.previewWindowHeight;
				
				if (windowWidth == -1)
				{
					windowWidth = 480;
				}
				
				if (windowHeight == -1)
				{
					windowHeight = 360;
				}
 
				windowLeft = host.previewWindowLeft;
				windowTop = host.previewWindowTop;
			}
			
			// With videoSwitchMode on and no left position configured for either window, previews
			// go to x=1 and remote video to x=482; top becomes 28 only when neither left nor top
			// is configured.
			if (host.videoSwitchMode != 0)
			{
				if (host.videoWindowLeft == -1 &&
					host.previewWindowLeft == -1)
				{
					if (intArg2 >= 5)
					{
						windowLeft = 1;
					}
					else
					{
						windowLeft = 482;
					}
				}
				if (host.videoWindowTop == -1 &&
					host.previewWindowTop == -1 &&
					host.videoWindowLeft == -1 &&
					host.previewWindowLeft == -1)
				{
					windowTop = 28;
				}
			}
			if (alwaysontop > 0)
			{
				ffplayDimension += "-alwaysontop ";
			}
			if (windowWidth > 0)
			{
				ffplayDimension += "-x " + PhoneEngine.numToStr(windowWidth) + " ";
			}
			if (windowHeight > 0)
			{
				ffplayDimension += "-y " + PhoneEngine.numToStr(windowHeight) + " ";
			}
			if (windowLeft > 0)
			{
				ffplayDimension += "-left " + PhoneEngine.numToStr(windowLeft) + " ";
			}
			if (windowTop > 0)
			{
				ffplayDimension += "-top " + PhoneEngine.numToStr(windowTop) + " ";
			}
			
			// In the templates EXTRAPARAMS is followed directly by -hide_banner, which is why
			// every option added above ends in a space.
			String ffplayCmd = vgeneral.replace("EXTRAPARAMS", ffplayDimension).replace("LOGLEVEL", loglevel)
				.replace("FFPLAYPATH", videoState().getBinaryPath(false, false));
			 
			if (host.logLevel >= 5) videoState().log(5, "EVENT,ffplay video cmd: " + ffplayCmd);
			
			// The incoming payload, codec and H.264 parameters are used only in the event text
			// below.
			int incomingPayload = host.getPayloadType(videoState().incomingPayload);
			int codecId = host.getCodecId(videoState().incomingPayload); 
			
			int videoLevel = videoState().getVideoLevel(getEndpoint(), incomingPayload);
			
			String h264profile = "main";  
			String h264pixelformat = "yuv420p";  
			String h264level = "4.1";
			
			if (codecId == -1020)
			{
				// recheck params from sdp:
				String params = videoState().getFmtp(getEndpoint(), incomingPayload, false);
				if (videoState().parseFmtp(params))
				{
					h264profile = videoState().profile;
					h264pixelformat = videoState().pixelFormat;
					h264level = videoState().level;
				}
				
				if (host.h264Profile.length() > 0)
				{
					h264profile = host.h264Profile;
				}
				if (host.h264PixelFormat.length() > 0)
				{
					h264pixelformat = host.h264PixelFormat;
				}
				if (host.h264Level.length() > 0)
				{
					h264level = host.h264Level;
				} 
			}
			
			String auxSdp = "";
			if (getEndpoint() != null)
			{
				auxSdp = getEndpoint().sdp.getAttributes(incomingPayload); 
			}
			
			int lineId = -1;
			if (getEndpoint() != null)
			{
				lineId = getEndpoint().line;
			}
			
			String newVmsg = "VIDEO,START,";
			// vtype is 2 for remote video or the preview type; intArg2 is set to it, so the
			// switches below and the reader tasks see 2, 5 or 6.
			int vtype = 2;
			if (intArg2 >= 5)
			{
				vtype = intArg2;
			}
			intArg2 = vtype;
			newVmsg += PhoneEngine.intToStr(vtype) + ",";
			newVmsg += PhoneEngine.intToStr(lineId) + ",";
			newVmsg += videoState().sessionId + ",";
			newVmsg += targetIPAddress + ",";
			newVmsg += PhoneEngine.intToStr(targetPort) + ",";
			newVmsg += host.codecName(codecId) + ",";
			newVmsg += PhoneEngine.intToStr(incomingPayload) + ",";
			newVmsg += PhoneEngine.intToStr(videoLevel) + ",";
			newVmsg += PhoneEngine.intToStr(videoState().getBandwidth(getEndpoint(), incomingPayload)) + ",";
			// The chosen bandwidth and frame rate fields stay empty for playback, keeping the
			// field positions of the recorder's event.
			newVmsg += ",";
			newVmsg += PhoneEngine.intToStr(videoState().getFps(getEndpoint(), incomingPayload)) + ",";
			newVmsg += ",";
			newVmsg += PhoneEngine.intToStr(windowWidth) + ",";
			newVmsg += PhoneEngine.intToStr(windowHeight) + ",";
			newVmsg += videoState().getFmtp(getEndpoint(), incomingPayload, false) + ",";
			newVmsg += h264profile + ",";
			newVmsg += h264pixelformat + ",";
			newVmsg += h264level + ",";
			newVmsg += videoState().getPacketizationMode(getEndpoint(), incomingPayload) + ",";
			
			String spropParameterSets = videoState().getSpropParameterSets(getEndpoint(), incomingPayload);
			if (spropParameterSets.equals("in-band-parameter-sets=1"))
			{
				spropParameterSets = "";
			}
			newVmsg += spropParameterSets + ",";
			
			if (getEndpoint() != null && host.externalMediaMode < 1)
			{
				newVmsg += getEndpoint().localUser + ",";
				newVmsg += getEndpoint().remoteUser + ",";
				newVmsg += getEndpoint().sdp.mediaLine + ",";
			}
			else
			{
				newVmsg += ",,,";
			}
			
			newVmsg += vdevicename + ",";
			newVmsg += auxSdp + ",";
	
			// Only remote playback sends the event, with code 243.
			if (intArg2 < 5)
			{
				host.sendEvent(newVmsg, 243);
			}
			
			if (host.productType != 3 &&
				host.videoPlayTest <= 0)
			{
				if (host.logLevel >= 7) videoState().log(7, "EVENT,ffplay video process starting...");
				
				String commands[] = host.splitCommand(ffplayCmd);
				Process p = null;
				boolean canceled = false;
				if (!canceled) p = Runtime.getRuntime().exec(commands);
				if (canceled)
				{
					videoState().log(1, "EVENT,FFPLAY");
				}
				else if (!host.isProcessAlive(p))
				{
					if (host.logLevel >= 2) videoState().log(2, "WARNING,ffplay failed to start video play. type: " + videoState().typeName(intArg2));
					switch (intArg2)
					{
					case 5:
						host.directPreviewState = 7;
						break;
					
					case 6:
						host.streamPreviewState = 7;
						break;
						
					default:
						videoState().playerState = 7;
						break;
					}
					if (p != null)
					{
						try
						{
							p.destroy();
						}
						catch (Throwable e2)
						{
						}
						p = null;
					}
					videoState().notifyState();
				}
				else
				{
					// The process is stored in its slot with state 2, which the stop and reader
					// tasks look for.
					if (host.logLevel >= 5) videoState().log(5, "EVENT,ffplay video playback started. type: " + videoState().typeName(intArg2));
					
					switch (intArg2)
					{
					case 5:
						host.directPreviewProcess = p;
						host.directPreviewState = 2;
						break;
					
					case 6:
						host.streamPreviewProcess = p;
						host.streamPreviewState = 2;
						break;
						
					default:
						videoState().playerProcess = p;
						videoState().playerState = 2;
						break;
					}

					// loglevel is quiet exactly when the engine log level is 1 or less, so the
					// reader tasks start only above that level.
					if (host.logLevel > 1 ||
						!loglevel.equalsIgnoreCase("quiet"))
					{	
						new AsyncTask(host, AsyncTask.TYPE_FFPLAY_STDOUT, intArg1, intArg2);
						new AsyncTask(host, AsyncTask.TYPE_FFPLAY_STDERR, intArg1, intArg2);
					}
				}
			}
			else
			{
				// Without launching, the slot is still marked running (2); with videoPlayTest the
				// command is written to playtest.bat in workDir instead.
				switch (intArg2)
				{
				case 5:
					host.directPreviewState = 2;
					break;
				
				case 6:
					host.streamPreviewState = 2;
					break;
					
				default:
					videoState().playerState = 2;
					break;
				}
				
				if (host.videoPlayTest > 0)
				{
					host.saveTextFile(ffplayCmd, host.workDir + "playtest.bat");
					if (host.logLevel >= 5) videoState().log(5, "EVENT,video test play should be started from " + host.workDir + "playtest.bat");
				} 
				else
				{
					if (host.logLevel >= 5) videoState().log(5, "EVENT,suppressing ffplay video playback type " + videoState().typeName(intArg2) + ". handled from external module");
				}
			}
		} catch (Throwable e)
		{
			if (host != null)
			{
				host.logError(2, "Handle_MATASK_START_FFPLAY", e);
			}
		}
	}
}
