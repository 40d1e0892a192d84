/*
 * Writes log entries on a low-priority background thread: callers enqueue LogEntry objects into a
 * synchronized list, and run dequeues them one by one and passes each to the engine's writeLog.
 * The list's monitor is both the lock and the wake-up signal: enqueue notifies, and dequeue waits
 * up to 2 seconds, or 200 ms while stopping or closing. While idle, the file writer is flushed at
 * most every 4.5 seconds. A stop request lets the loop drain the queue before it ends with a final
 * flush.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LogWriter extends Thread { 
	
	public List queue;
	/**
	 * Set by stopAndFlush and flushLogs; shortens the waits in dequeue and lets run finish once
	 * the queue is empty.
	 */
	volatile boolean stopRequested = false;
	volatile boolean finished = false;
	PhoneEngine core = null;
	int flushIntervalMs = 6000;
	boolean running = false;
	/**
	 * Time of the last overflow warning, 0 before the first one.
	 */
	long lastOverflowTime = 0;
	
	public LogWriter(PhoneEngine logger) {
		core = logger;
		queue = Collections.synchronizedList(new LinkedList());
	}
	
	public void stopAndFlush() {
		try {
			stopRequested = true;
			flushLogs();
		} catch(Throwable t) { }
	}
	
	/**
	 * Wakes the writer thread, then writes a marker entry at level 98222 directly through
	 * writeLog. It flushes the engine's file writer when file logging is active (logToFile above
	 * 1, or above 0 with logLevel above 2) and no flush is in progress. Because it also sets
	 * stopRequested, calling it makes the run loop end once the queue drains.
	 */
	public void flushLogs() {
		try {
			stopRequested = true;
			
			if(queue == null) {
				return;
			}			
			synchronized (queue) {
				queue.notifyAll();
			}
		} finally {
			try {
				LogEntry e = new LogEntry();
				e.level = 98222; // special command
				writeEntry(e);

				if(core != null && (core.logToFile > 1 || (core.logToFile > 0 && core.logLevel > 2))) {
					if(!core.flushing && core.logFileWriter != null) {
						core.flushing = true;
						core.lastFlushTime = PhoneEngine.now();
						core.logFileWriter.flush();
					}
				}
			} catch(Throwable t2)  {
				
			}
		}
	}
	
	
	void writeEntry(LogEntry e) {
		core.writeLog(e.level, e.text, e.details);
	}
	
	public void enqueue(LogEntry e) {
		if(queue == null || e == null || finished) {
			return;
		}
		
		// Above 1000 entries the limit scales with limitFactor. Example: a non-strict queue and
		// logLevel 8 give 2*2*2 = 8, so levels 2 to 4 overflow past 6400 entries. Level 5 never
		// counts as overflow.
		if(queue.size() > 1000) {
			int limitFactor = 1;
			if(!PhoneEngine.strictLogQueue) {
				limitFactor++;
			}
			if(core.logLevel > 5) {
				limitFactor *= 2;
				if(core.logLevel > 7) {
					limitFactor *= 2;
					if(core.logLevel > 9) {
						limitFactor *= 2;
						if(core.logLevel > 10) {
							limitFactor *= 2;
							if(core.logLevel > 11) {
								limitFactor *= 2;
							}
						}
					}
				}
			}
			limitFactor += PhoneEngine.logQueueExtra;
			
			if((e.level <= 1 && queue.size() > 1000 * limitFactor) || (e.level > 1 && e.level < 5 && queue.size() > 800 * limitFactor) || (e.level > 5 && queue.size() > 500 * limitFactor)) {			
				// While the queue is over its limit, entries are dropped without trace. At most
				// once per 60 seconds, the current entry is rewritten into a level 2 warning
				// instead.
				if(lastOverflowTime != 0) {
					if( PhoneEngine.now() - lastOverflowTime <= 60000) { // once per minute only
						return;
					}
				}
				lastOverflowTime = PhoneEngine.now();
				
				e.text = "WARNING, log queue overflow (" + PhoneEngine.intToString(queue.size()) + "/" + PhoneEngine.intToString(e.level) + "/" + PhoneEngine.intToString(limitFactor) + "/" + PhoneEngine.intToString(PhoneEngine.logQueueExtra) + ")";
				e.level = 2;
			}
		}
		
		synchronized (queue) {
			queue.add(e);				
			
			queue.notifyAll();				
		}
	}
	
	/**
	 * Returns null after a timeout, on a stop with an empty queue, for a flush marker or on error,
	 * so null only means nothing to write now.
	 */
	public LogEntry dequeue() {	
		try {
			if(queue == null) {
				return null;
			}

			LogEntry le = null;
			synchronized (queue) {		
				while (queue.isEmpty() && !finished) {
					if(!stopRequested && core != null && !core.closing) {
						flushToDiskIfNeeded();
						
						// normal sleep (long time)
						queue.wait(2000);
					} else { // otherwise sleep (short time)
						queue.wait(200);
					}
					
					if(stopRequested && queue.isEmpty()) {
						break;
					}
				}
	
				if(!queue.isEmpty()) {
					le = (LogEntry) this.queue.remove(0);
					if(le != null) {
						if(le.level == 98222) { // special command flush
							le = null;
						}
					}
				}
			}

			return le;
			
		} catch (Throwable t) {
			if(!PhoneEngine.quietErrors) {
				core.logException(3, "LoggerGetData", t);			
			}
		}

		return null;
	}	


	void flushToDiskIfNeeded() {
		try {
			if(!stopRequested && core != null && core.logToFile > 0 && (core.logToFile > 1 || core.logLevel > 2)) {
				if(core.flushing || core.logFileWriter == null) {  // already flushing or no writer
					return;
				}				
				// Example: lastFlushTime 10000 and now 14600 give 4600, above 4500, so it flushes;
				// a lastFlushTime of 0 flushes at once.
				if(PhoneEngine.now() - core.lastFlushTime > 4500 || core.lastFlushTime == 0) { // time to flush
					core.flushing = true;
					core.lastFlushTime = PhoneEngine.now();

					core.logFileWriter.flush();
				}
			} 
		} catch(Throwable t) {
			core.logException(3, "LoggerCheckFlushToDisk", t);
		}
	}
	
	// main thread
	public void run() { // Logger 
		try {
			core.registerThread("Logger");

			int cycleWaitCount = 0;
			
			try {
				setPriority(MIN_PRIORITY);
			} catch(Throwable t) {
			}
	
			running = true;
	
			// ---------- loop ----------
			while (!finished) {
				// finished is set once a stop request finds the queue empty, so every pending entry
				// is written before stopAndFlush.
				if((stopRequested && queue.isEmpty()) || core == null) {
					finished = true;
				}
				
				try {
					// A written entry counts toward a 1 ms pause after 1000 entries; an empty poll
					// resets the count, flushes if due and sleeps 10 ms.
					LogEntry e = dequeue();
					if(e != null) {
						
						writeEntry(e);
						
						// brief pause after every 1000 entries
						cycleWaitCount++;
						if(cycleWaitCount > 1000) {
							cycleWaitCount = 0;
							Thread.sleep(0);
							Thread.sleep(1);
						}
						
					} else {
						// reset the counter
						cycleWaitCount = 0;
						
						// periodic flush to disk
						flushToDiskIfNeeded();
						
						Thread.sleep(10); // normal sleep
					}
					
				} catch (Throwable t) { // log write
					// A write failure outside shutdown discards every queued entry after a 20 ms
					// pause, so the loop doesn't keep hitting the same data.
					if(!stopRequested) {
						PhoneEngine.sleepMs(20);
						clearQueue();						
					}					
				}
			}
			
			stopAndFlush();
			
		} catch (Throwable e) {
			PhoneEngine.printFatal("FATALCATCH: y4f35344r");
		}
		
		running = false;
	};

	void clearQueue() {
		try {
			if(!queue.isEmpty()) {
				synchronized (queue) {				
					queue.clear();
				}
			}
		} catch(Throwable t) { }
	}

}
