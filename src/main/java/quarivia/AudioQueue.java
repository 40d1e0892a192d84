/*
 * Runs a worker thread that takes audio packets from a producer and hands each one to a single
 * stage of playback or recording: decode, play, preprocess, encode or send, chosen by type.
 * Producers call addPacket, which appends to packets under that list's lock and notifies. The run
 * loop calls nextPacket, which moves all pending packets into batch in one step and then hands
 * them out by readIndex without taking the lock. Other threads ask for a reset or a drop through
 * volatile flags (scheduleReset, scheduleDrop), and nextPacket carries them out on the worker
 * thread. checkOverflow trims the backlog against engine.maxQueueSize, and shutdown sets stopped
 * and wakes the waiting thread so run can end.
 */
package quarivia;

import java.util.ArrayList;

public class AudioQueue 
	extends Thread
	{
	
	/**
	 * Pending packets filled by addPacket. Its monitor guards the adds and the clears that touch
	 * it, and it is also the object nextPacket waits on and addPacket and shutdown notify.
	 */
	private ArrayList packets = null;
	/**
	 * Holds packets moved out of packets in one step. Entries below readIndex have already been
	 * handed out or skipped by dropPackets.
	 */
	private ArrayList batch = null;
	/**
	 * Volatile so that run and the wait loop in nextPacket see a shutdown made on another thread.
	 */
	volatile boolean stopped = false;
	AppCore engine = null;
	boolean running = false;

	AudioPlayer player = null;
	AudioRecorder recorder = null;
	/**
	 * Shared by all queues and incremented in each constructor to give queueId.
	 */
	static int instanceCount = 0;
	
	int queueId = 0;
	/**
	 * One of the constants below. It selects the stage in processPacket and is the slot index into
	 * engine.queueTimes in flushStats.
	 */
	int type = 0;
	/**
	 * Set to 3 once onQueueAudio has fired and to 4 once onAudio has fired. run resets it to 0, so
	 * each event fires at most once per run.
	 */
	public int audioEventState = 0;
	int bufferSlots = 0;
	int spareSlots = 0;
	Thread worker = null;
	/**
	 * Set by scheduleReset and consumed by nextPacket. While it is set, effectiveCount reports 0.
	 */
	volatile boolean resetPending = false;
	/**
	 * Time of the last reset, drop or overflow action, read by isRecentlyActive.
	 */
	long lastActivity = 0;
	volatile boolean dropPending = false;
	/**
	 * Smallest positive keep count asked for through scheduleDrop. -1 means no limit is pending.
	 */
	volatile int keepLimit = -1;
	/**
	 * statCount, statSizeSum and statTimeSum are only summed at log level 5 or above, and only for
	 * packets of length 10 or more. flushStats averages them and clears them.
	 */
	long statCount = 0;
	long statSizeSum = 0;
	long statTimeSum = 0;
	long processStart = 0;
	long lastProcessMs = 0;
	/**
	 * 0 before any packet is processed, 1 while the first one is processed, 2 after that. It
	 * limits per-packet logging to the first packet unless the log level is 11 or above.
	 */
	int statState = 0;
	boolean firstAdd = true;
	boolean statsInitialized = false;
	
	/**
	 * Moving average of added packet lengths, updated in addPacket.
	 */
	int packetSize = 64;
	/**
	 * Number of hard overflows in a row. checkOverflow lowers it when the queue was idle recently,
	 * and larger values make it drop more.
	 */
	int overflowStreak = 0;
	/**
	 * Pressure score raised while the queue is above a third of maxQueueSize and decayed while it
	 * is below.
	 */
	int overflowScore = 0;
	/**
	 * Set each time nextPacket waits on an empty queue. A recent value means any backlog is new.
	 */
	long idleSince = 0;
	long lastDropTime = 0;
	/**
	 * Limits the add-overflow warning to one per 2000 ms.
	 */
	long lastWarnTime = 0;
	// packets of batch already handed out
	int readIndex = 0;
	
	
	/**
	 * Values for type. Values 0 to 4 also index the five-slot engine.queueTimes array.
	 */
	public static final int PLAY_DECODE = 0;
	
	public static final int PLAY_IO = 1;
	
	public static final int REC_PREPROCESS = 2;
	
	public static final int REC_ENCODE = 3;	
	
	public static final int REC_SEND = 4;	
	
	public static final int TYPE_UNKNOWN = 5;
	
	    
	
	/**
	 * engine is taken from player when player is given, and recorder is then ignored. Otherwise
	 * engine comes from recorder.
	 */
	public AudioQueue(AudioPlayer player, AudioRecorder recorder, int type)
		{
		try {
		    this.type = type;
		    if (player != null) {
		        this.player = player;
		        this.engine = this.player.engine;
		    }
		    else if (recorder != null) {
		        this.recorder = recorder;
		        this.engine = this.recorder.engine;
		    }
		    else {
		        if (engine.logLevel >= 5) {
		            this.log(5, "WARNING, invalid AudioQueue ctor call");
		        }
		    }

			packets = new ArrayList();
			batch = new ArrayList();
			instanceCount++;
			queueId = instanceCount;		
			if (engine.logLevel >= 5) {
			    log(5, "EVENT, create new audio queue " + AppCore.intToStr(queueId));
			    }
			
			}
		catch(Throwable t){
			AppCore.logFatal("FATALCATCH: gh45ftttwff");
		}
		
		
		}

	/**
	 * Neither player nor recorder is set here, so processPacket returns false for every stage
	 * type.
	 */
	public AudioQueue(AppCore core, int typ)
		{
		try {
		    type = typ;
		    engine = core;
		    
			packets = new ArrayList();
			batch = new ArrayList();
			instanceCount++;
			queueId = instanceCount;
			if (engine.logLevel >= 5) {
			    log(5, "EVENT, create new audio queue " + AppCore.intToStr(queueId));
			    }			    
			}
		catch(Throwable t){
			AppCore.logFatal("FATALCATCH: gh45ftttwff");
		}
		}
	
	
	/**
	 * Levels 0 and 1 are written straight through, without a suffix, when engine.logLevel is 5 or
	 * below. Otherwise any level above engine.logLevel is dropped. What remains gets a suffix with
	 * the queue type, the count and the average size, and goes through player or recorder when the
	 * log level is 5 or more. For example, level 1 at engine.logLevel 9 takes the suffixed path
	 * through player.log.
	 */
	void log(int level, String txt) {
	        if (engine == null) {
	            return;
	        }

	        if ( (level > 1) && (level > engine.logLevel) ) {
	            return;
	            }
	        
	        if ( (level < 2) && (engine.logLevel <= 5) ) {
	            engine.writeLog(level, txt);
		        return;
	        }
	        
	        if (engine.logLevel >= 5) {
	            
	            if (player != null) {
	                player.log(level, txt + " [audioqueue " + queueTypeName() + " packetcount: " + AppCore.intToStr(packetCount()) + " packetsize: " + AppCore.intToStr(packetSize()) + "]");
	            }
	            
	            else if (recorder != null) {
	                recorder.log(level, txt + " [audioqueue " + queueTypeName() + " packetcount: " + AppCore.intToStr(packetCount()) + " packetsize: " + AppCore.intToStr(packetSize()) + "]");
	            }
	     
	            else {
	                engine.writeLog(level, txt + " [audioqueue " + queueTypeName() + " packetcount: " + AppCore.intToStr(packetCount()) + " packetsize: " + AppCore.intToStr(packetSize()) + "]");
	            }
	        }
	        else {
	            engine.writeLog(level, txt + " [audioqueue " + queueTypeName() + " packetcount: " + AppCore.intToStr(packetCount()) + " packetsize: " + AppCore.intToStr(packetSize()) + "]");
	        }
	        
	}
	
	/**
	 * Any value outside 0 to 4, including TYPE_UNKNOWN, maps to "Unknown".
	 */
	public static String typeName(int typ){
		switch (typ){
		case AudioQueue.PLAY_DECODE:
			return "PlayDecode";
		case AudioQueue.PLAY_IO:
			return "PlayIO";
		case AudioQueue.REC_PREPROCESS:
			return "RecPreprocess";
		case AudioQueue.REC_ENCODE:
			return "RecEncode";
		case AudioQueue.REC_SEND:
			return "RecSend";
		}
		return "Unknown";
	}
	
	String queueTypeName(){
		return typeName(type);
	}
	
	/**
	 * Stores the average processing time in engine.queueTimes[type], first creating the five-slot
	 * array filled with -1, which means no data. For example, statTimeSum 120 over statCount 40
	 * stores 3 ms. The sums are then cleared so the next flush covers only new packets. Exceptions
	 * are swallowed.
	 */
	public void flushStats(){
	  try {
        if ( (engine.logLevel >= 5) && (0 < statCount) ) {
            if (engine.queueTimes == null) {
                engine.queueTimes = new int[5];
                for (int i = 0; i < 5; i++) {
                    engine.queueTimes[i] = -1;
                }
            }
            engine.queueTimes[type] = (int) (statTimeSum / statCount);

            if (engine.logLevel >= 5) {
                log(5, "EVENT, audio queue stats avglength: " + AppCore.longToStr(statSizeSum / statCount) + " avgtime: " + AppCore.longToStr(statTimeSum / statCount) + " allpackets: " + AppCore.longToStr(statCount));
                }    
            statCount=0;
            statSizeSum = 0;
            statTimeSum = 0;
        }
	  } catch (Throwable t) {

	  }
	}
	
	/**
	 * Stats are flushed only while the queue is not yet stopped. The notify wakes a nextPacket
	 * blocked in wait, so the worker sees stopped at once instead of after the wait timeout.
	 */
	public void shutdown() {
	    try {
	        if (!stopped) {
	            flushStats();
	        }
	        stopped = true;
	        
	        if (packets != null) {
	            synchronized (packets) {
	                packets.clear();
	                packets.notify();
	            }
	        }
	    } catch (Throwable t) {

	    }
	}
	
	/**
	 * Only sets the flag. The lists are cleared later by nextPacket on the worker thread. src is
	 * used only in the log.
	 */
	public void scheduleReset(int src) {
	    try {
	      if (engine.logLevel >= 9) {
	        this.log(9, "EVENT, audio queue reset scheduled from: " + AppCore.intToStr(src));
	      }
	      resetPending = true;
	  } catch (Throwable t) {

	  }
	}
	
	/**
	 * Empties both lists, taking the lock only for packets. It restores readIndex to 0 and
	 * keepLimit to -1 and clears both pending flags, so the next nextPacket starts from an empty
	 * state.
	 */
	void resetQueue(int src) {
	    try {
	        if (engine.logLevel >= 9) {
	            this.log(9, "EVENT, audio queue reset from: " + AppCore.intToStr(src) + " count: " + AppCore.intToStr(this.packetCount()) + "/" + AppCore.intToStr(packets == null ? -1 : packets.size()) + "/" + AppCore.intToStr(batch == null ? -1 : batch.size()) + "/" + AppCore.intToStr(readIndex));
	        }

	        resetPending = false;
	        dropPending = false;

	        lastActivity = AppCore.now();

	        keepLimit = -1;
	        
	        readIndex += 9000;

            if (batch.isEmpty() == false) {
                batch.clear();
            }

	        if (packets.isEmpty() == false) {
	            synchronized (packets) {
	                packets.clear();
	            }
	        }
	        
            if (batch.isEmpty() == false) {
                batch.clear();
            }
	        
	        readIndex = 0;
	        keepLimit = -1;

	        lastActivity = AppCore.now();
            resetPending = false;
            dropPending = false;
	    } catch (Throwable t) {
	      this.engine.logException(3, "AudioQueueReset", t);
	    }
	}
	
	/**
	 * keepLimit keeps the smallest positive request. With a limit of 10, a request of 6 sets it to
	 * 6, and a later request of 8 leaves it at 6. A keepCount of 0 or less leaves the limit as it
	 * is but still sets dropPending, so the default rule in dropPackets applies.
	 */
	public void scheduleDrop(int keepCount, int src) {
	  if (engine.logLevel >= 9) {
	      this.log(9, "EVENT, audio queue dropp scheduled from: " + AppCore.intToStr(src) + " keep: " + AppCore.intToStr(keepCount));
	  }

      if ( (keepCount > 0) && ( (keepLimit < 1) || (keepCount < keepLimit) ) ) {
          keepLimit = keepCount;
      }
      
      dropPending = true;
      
  	}	
	
	/**
	 * The number to drop is chosen in this order: an explicit keepCount, then keepLimit, then half
	 * of the count when more than 4 remain, otherwise 1. Unread batch entries are dropped first by
	 * moving readIndex forward, and the rest is taken from the front of packets.
	 */
	private void dropPackets(int keepCount, int src) {
  	  try {
    	  dropPending = false;
          
          int _dropped = 0;
          int _count = this.packetCount();

          if (engine.logLevel >= 9) {
              this.log(9, "EVENT, audio queue dropp from: " + AppCore.intToStr(src) + " keep: " + AppCore.intToStr(keepCount) + "/" + AppCore.intToStr(keepLimit ) + " count: " + AppCore.intToStr(_count) + "/" + AppCore.intToStr(packets == null ? -1 : packets.size()) + "/" + AppCore.intToStr(batch == null ? -1 : batch.size()) + "/" + AppCore.intToStr(readIndex));
          }
          

          if (_count > 0) {
              this.lastActivity = AppCore.now();

              int _toDrop = 1; 

              if (keepCount > 0) {
                _toDrop = _count - keepCount;
              }
              else if (keepLimit > 0) {
                  _toDrop = _count - keepLimit;
              }
              else if (_count > 4) {
                  _toDrop = _count / 2;
              }
              
              keepLimit = -1;
              
              // Batch entries not yet handed out. Skipping them needs no lock because only the
              // index moves.
              int _batchAvailable = batch.size() - readIndex;

              _dropped = _toDrop;

              if (_dropped > _batchAvailable) {
                  _dropped = _batchAvailable;
              }
                  
              readIndex += _dropped;

              int _fromPackets = _toDrop - _dropped;
              
              // The remainder is removed from packets when it is 4 or more, when it is 3 and the
              // batch gave at most 2, or when it is 2 and the batch gave none. For example, count
              // 20 made of 5 batch and 15 pending with keepCount 6 gives toDrop 14: 5 are skipped
              // in batch and 9 are removed from packets, so 6 remain.
              if ( (_fromPackets >= 2) && ( (_fromPackets >= 3) || (_dropped <= 0) ) && ( (_fromPackets >= 4) || (_dropped <= 2) ) ) {
                  if ( packets.isEmpty() == false ) {
                      synchronized(packets) {
                          int _pendingCount = packets.size();

                          // A remainder at or above the pending size removes only half of the
                          // pending packets, so packets is never emptied here.
                          if (_fromPackets >= _pendingCount) {
                              _fromPackets = _pendingCount / 2;
                          }

                          packets.subList(0, _fromPackets).clear();
                          _dropped += _fromPackets;
                      }
                  }
              }

              this.lastActivity = AppCore.now();
          }

          dropPending = false;

          if (engine.logLevel >= 9) {
              this.log(9, "EVENT, audio queue dropped: " + AppCore.intToStr(_dropped) + " from: " + AppCore.intToStr(src) + " keep: " + AppCore.intToStr(keepCount) + " count: " + AppCore.intToStr(this.packetCount()) + "/" + AppCore.intToStr(packets == null ? -1 : packets.size()) + "/" + AppCore.intToStr(batch == null ? -1 : batch.size()) + "/" + AppCore.intToStr(readIndex));
              }
      } catch (Throwable t) {
          engine.logException(3, "AudioQueueDroppIntern", t);
      }	    
	}
	
	/**
	 * True for 100 ms after lastActivity. A negative difference, such as a clock that went back,
	 * gives false, and 0 means no activity has been recorded.
	 */
	public boolean isRecentlyActive() {
	        if (this.lastActivity == 0) {
	            return false;
	        }
	        
	        else if ( (AppCore.now() - this.lastActivity < 100) && (AppCore.now() - this.lastActivity >= 0) ) {
	            return true;
	        }
	        
	        return false;
	}
	
	/**
	 * A stopped queue counts as idle whatever it still holds.
	 */
	boolean isIdle() {
	    if (stopped == true) {
	        return true;
	    }

	    if ( (packets != null) && ( packets.isEmpty() == false ) ) {
	        return false;
	    }

	    if ( (batch != null) && ( batch.size() > readIndex ) ) {
	        return false;
	    }


	    return true; 
	}
	
	/**
	 * Pending packets plus unread batch entries. If reading the lists throws, it reports 1 rather
	 * than 0.
	 */
	public int packetCount() {
	        try {
	            int _result = 0;
	            
	            if ( (packets != null) && packets.isEmpty() == false ) {
	                _result += packets.size();
	            }
	            
	            if ( (batch != null) && ( batch.size() > readIndex ) ) {
	                _result += batch.size() - readIndex;
	            }
	            
	            return _result;
	        }	        
	        
	        catch (Throwable t) {
	            return 1;
	        }
	}
	
	/**
	 * Estimates the count after a pending reset or drop. A reset gives 0. A pending drop takes one
	 * off and then halves anything above 4, or takes one more off otherwise. For example, 10
	 * becomes 9 and then 4, and 4 becomes 3 and then 2.
	 */
	public int effectiveCount() {
	    if (resetPending) {
	        return 0;
	    }
        
        int _packetCount = this.packetCount();
        
        if ( (dropPending) && (0 < _packetCount) ) {
            _packetCount--;
            if (4 < _packetCount) {
                _packetCount /= 2;
            }
            else {
                _packetCount--;
            }
        }
        
        return _packetCount;
	}
	
	/**
	 * Approximate bytes waiting, which is effectiveCount times the blended packet size.
	 */
	public int bufferBytes() {
	    return effectiveCount() * this.packetSize();
	}
	
	
	/**
	 * Averages the processed-size mean with the add-side moving average. For example, statSizeSum
	 * 3200 over statCount 20 gives 160, and with packetSize 200 the result is 180. It falls back
	 * to packetSize, then to 64, when the result is below 1.
	 */
	public int packetSize() {
	        try {
	            int _ps = 0;
	        
	            if (0 < statCount) {
	                _ps = (int) ( (statSizeSum / statCount) + packetSize) / 2;
	            }
	        
	            if (_ps < 1) {
	                _ps = packetSize;
	                if (_ps < 1) {
	                    _ps = 64;
	                }
	            }
	        
	            return _ps;
	        }
	        
	        catch (Throwable t) {
	            return packetSize;
	        }
	}
	
	/**
	 * Any type other than the two play types counts as recording, including unknown values.
	 */
	boolean isRecordingType(){
		switch (type){
		case PLAY_DECODE:
		case PLAY_IO:
			return false;
		default:
			return true;
		}
	}
	
	/**
	 * Runs the stage for this queue's type. It returns false when stopped, when the needed player
	 * or recorder is missing, or on an exception. Only decode reports its own result, and the
	 * other stages return true. Timing and the stats sums are only kept at log level 5 or above.
	 */
	boolean processPacket(AudioPacket pk){
	    try {
	        if (stopped) {
	            return false;
	        }
	 
	        processStart = AppCore.now();
	        boolean _result = true;
	        
	        if (engine.logLevel >= 5) {
	            if ( (statState < 1) || (engine.logLevel >= 11) ) {
	                this.log(5, "EVENT, AudioQueue process " + pk.describe() );
	            }
	        }

	        if (statState < 1) {
	            statState = 1;
	        }

	        switch (type) {
	            case PLAY_DECODE:

	                if (player == null) {
	                    return false;
	                }

	                _result = player.decode(pk.data, pk.length, pk.payloadType, pk.valid, pk.marker, pk.timestamp, pk.silent, pk.channel);
	                break;
	                
	            case PLAY_IO:

	                if (player == null) {
	                    return false;
	                }

	                player.play(pk.data, pk.length, pk.timestamp);
	                break;

	            case REC_PREPROCESS:

	                if (recorder == null) {
	                    return false;
	                }


	                recorder.preprocess(pk.data, pk.length);

	                break;

	            case REC_ENCODE:
	                if (recorder == null) {
	                    return false;
	                }

	                recorder.encode(pk.data, pk.length);

	                break;

	            case REC_SEND:

	                if (recorder == null) {
	                    return false;
	                }
	                

	                recorder.send(pk.data, pk.length);

	                break;

	            default:
	                this.log(3, "WARNING, invalid audioqueue type " + AppCore.intToStr(type));
	                break;
	        }

	        if (engine.logLevel >= 5) {
                lastProcessMs = AppCore.now() - processStart;
	            // More than 800 ms for one packet is logged as a warning.
	            if ( (engine.logLevel >= 3) && (lastProcessMs > 800) ) {
	                log(3, "WARNING, AudioQueue process took " + AppCore.longToStr(lastProcessMs) + " msec for " + pk.describe());
	            }
	            else if ( (engine.logLevel >= 5) && ( (statState < 2) || ( (lastProcessMs > 10) && (engine.logLevel >= 11) ) ) ){
	                log(3, "EVENT, AudioQueue process took " + AppCore.longToStr(lastProcessMs) + " msec for " + pk.describe());
	            }

	            if (statState < 2) {
	                statState = 2;
	            }
	            
	            // Packets under 10 bytes are left out of the averages so that tiny packets do not
	            // skew packetSize().
	            if (pk.length >= 10) {
	                statSizeSum += pk.length;
	                statCount++;
	                statTimeSum += lastProcessMs;
	            }
	        }
	        
	        return _result;
	    }
	    
	    catch (Throwable t) {
	        this.engine.logException(3, "AudioQueueProcess", t);
	        return false;
	    }
	}
	
	/**
	 * A packet counts as audio when it is non-empty, valid and not silent. The force flags then
	 * override the content check for recording types, play types, or both. Otherwise at least one
	 * non-zero byte among the first length bytes is needed, so an all-zero buffer gives false.
	 */
	public boolean hasAudio(AudioPacket pk) {
    if (pk == null) {
      return false;
    }
    if (pk.length < 1) {
      return false;
    }
    if (pk.valid != true) {
      return false;
    }
    if (pk.silent == true) {
      return false;
    }

    
   if ( (engine.forceRecordAudio == true) && (engine.forcePlayAudio == true) ){
      return true;
    }

    
    if ( ( (engine.forceRecordAudio == true) && (this.isRecordingType()) ) ||
        ( (engine.forcePlayAudio == true) && ( ! this.isRecordingType()) ) ){
      return true;
    }

    for (int i = 0; i < pk.length; i++) {
      if (pk.data[i] != 0) {
        return true;
      }
    }

    return false;
  }
	
	/**
	 * A true result makes nextPacket return null for this turn. With M as engine.maxQueueSize, a
	 * count above M/3 adds 1 to the score, above M/2 adds 2 more, and above M trims the queue. For
	 * example, with M 30, a count of 12 adds 1, 16 adds 3, and 31 trims.
	 */
	private boolean checkOverflow() {
		try {
		    int _packetCount = this.effectiveCount();

		    if ( (_packetCount * 3 > engine.maxQueueSize) && (stopped == false) && (engine.terminating == false) ) {
		        overflowScore++;

		        if (_packetCount * 2 > engine.maxQueueSize) {
		            overflowScore += 2;

		            if (_packetCount > engine.maxQueueSize) {
		               try {
		                 
		                     // A recent idle period means the backlog is new. If the queue was
		                     // idle within the last 10 s the streak restarts, within 30 s it is
		                     // capped at 3 and lowered, and within 60 s it is lowered. It is then
		                     // counted up for this overflow.
		                     if ( (overflowStreak > 0) && (idleSince != 0) ) {
		                         if ( (AppCore.now() - idleSince) < 10000) {
		                             overflowStreak = 0;
		                         }
		                             
		                         else if ( (AppCore.now() - idleSince) < 30000) {
		                             if (overflowStreak > 3) {
		                                 overflowStreak = 3;
		                             }
		                             overflowStreak--;
		                         }
		                             
		                         else if ( (AppCore.now() - idleSince) < 60000) {
		                             overflowStreak--;
		                         }
		                     }
		                     
		                     overflowStreak++;
		                     overflowScore = 150;
		                     lastDropTime = AppCore.now();

		                     int _drop = 0;

		                     // While a call state is below 12, or for a realtime recording stage,
		                     // the drop keeps only the 4 newest packets.
		                     if ( ( (recorder != null) && (recorder.call != null) && (recorder.call.state < 12) ) ||
		                         ( (player != null) && (player.call != null) && (player.call.state < 12) ) ) {
		                         _drop = _packetCount - 4;
		                     }
		                     
		                     else if ( ( (type == AudioQueue.REC_PREPROCESS) || (type == AudioQueue.REC_ENCODE) || (type == AudioQueue.REC_SEND) ) && 
		                         (recorder != null) && (recorder.call != null) && (recorder.call.settings != null) && (recorder.call.settings.realtime) ) {
		                         _drop = _packetCount - 4;
		                     }
		                     
		                     else {
		                     
		                         // In the other cases the drop is a third of the count, rising to
		                         // a half and then two thirds as the streak grows and the last
		                         // idle period grows older. For example, a count of 31 with streak
		                         // 1 drops 10 and keeps 21.
		                         if ( (overflowStreak > 2) && ( (idleSince == 0) || (AppCore.now() - idleSince) > 40000) ) {
		                             _drop = (_packetCount * 2) / 3;
		                         }
		                         else if ( (overflowStreak > 1) && ( (idleSince == 0) || (AppCore.now() - idleSince) > 20000) ) {
		                             _drop = _packetCount / 2;
		                         }
		                         else {
		                             _drop = _packetCount / 3;
		                         }
		                     }

		                     // A planned drop under 3 removes nothing and only skips this turn.
		                     if (_drop < 3) {
		                         if (engine.logLevel >= 5) {
		                             this.log(5, "EVENT," + queueTypeName() + " queue size overflow " + AppCore.intToStr(_packetCount) + "/" + AppCore.intToStr(packets == null ? -1 : packets.size()) + "/" + AppCore.intToStr(batch == null ? -1 : batch.size()) + "/" + AppCore.intToStr(readIndex) + " (" + AppCore.intToStr(this.packetSize()) + "). dropp " + AppCore.intToStr(_drop) + " packets");
		                         }

		                         return true;
		                     }
		               
		                  if (engine.logLevel >= 3) {
		                      this.log(3, "WARNING," + queueTypeName() + " queue size overflow " + AppCore.intToStr(_packetCount) + "/" + AppCore.intToStr(packets == null ? -1 : packets.size()) + "/" + AppCore.intToStr(batch == null ? -1 : batch.size()) + "/" + AppCore.intToStr(readIndex) + " (" + AppCore.intToStr(this.packetSize()) + "). dropp " + AppCore.intToStr(_drop) + " packets");
		                  }
		                  
		                  int _keep = _packetCount - _drop;

		                  this.dropPackets(_keep, 2);
		                  
		                  int _remain = effectiveCount();

		                  // If more than 4 packets beyond the keep target survive the drop, the
		                  // whole queue is reset.
		                  if (_remain > _keep + 4) {
		                      if (engine.logLevel >= 3) {
		                          this.log(3, "WARNING," + queueTypeName() + " queue remove failed (" + AppCore.intToStr(packets.size()) + "/" + AppCore.intToStr(_keep) + ")");
		                      }

		                      resetQueue(2);
		                  }
		               }
		               catch (Throwable t) {
		                         engine.logException(3, "AudioQueueAddDataOverflow", t);
		                         this.resetQueue(5);
		               }
		               
		               return true;
		            }
		        }
		            
		        // A sustained score above 200, with no idle period in the last 20 s, skips one
		        // turn at most once per 100 ms. For example, at 3 points per call starting from 0,
		        // the 67th call reaches 201. The score then falls back to 150.
		        if ( (overflowScore > 200) && ( (idleSince == 0) || (AppCore.now() - idleSince) > 20000) && ( (lastDropTime == 0) || (AppCore.now() - lastDropTime > 100) ) ) {
		            if (engine.logLevel >= 5) {
		                this.log(5, "EVENT," + queueTypeName() + " dropp one packet on queue size " + AppCore.intToStr(this.effectiveCount()) + "/" + AppCore.intToStr(this.packetCount()) + "/" + AppCore.intToStr(packets == null ? -1 : packets.size()) + "/" + AppCore.intToStr(batch == null ? -1 : batch.size()) + "/" + AppCore.intToStr(readIndex) + " (" + AppCore.intToStr(this.packetSize()) + "). dropp one packet on subshigh " + AppCore.intToStr(overflowScore));
		            }

		            overflowScore = 150;
		            lastDropTime = AppCore.now();

		            return true;
		        }
		            
		       return false;
		    }
		        
		    else if (0 < overflowScore) {
		        if (_packetCount < 1) {
		            overflowScore = 0;
		        }
		        else if (_packetCount < 4) {
		            if (overflowScore > 100) {
		                overflowScore = 100;
		            }
		         
		            overflowScore /= 2;
		        }
		        else if (_packetCount < engine.maxQueueSize / 5) {
		            if (overflowScore > 160) {
		                overflowScore = 160;
		            }
		            overflowScore--;
		        }

		        lastDropTime = AppCore.now();
		    }

		    return false;
		}
		    
    	catch (Throwable t) {
          engine.logException(3, "AudioQueueCheckQueueMaxSize", t);
    	}
	    
	    return false;
	}
	
	/**
	 * A packet is rejected when the effective count is above twice maxQueueSize. The warning for
	 * this is logged at most every 2000 ms.
	 */
	public boolean addPacket(AudioPacket pk) {
	    boolean _result = false;

	    try {
	        if ( (packets == null) || (pk == null) ) {
	            return false;
	        }
	        
		       if (engine.logLevel >= 5) {
		            if (firstAdd || (engine.logLevel >= 11) ) {
		                this.log(5, "EVENT, AudioQueue add " + pk.describe() );
		            }
		        }

		       firstAdd = false;
		       int _packetCount = this.effectiveCount();

	        
		    
	        if (_packetCount > engine.maxQueueSize * 2) {
                if ( (engine.logLevel >= 3) && ( (lastWarnTime == 0) || (AppCore.now() - lastWarnTime > 2000) ) ){
                    lastWarnTime = AppCore.now();
                    this.log(3, "WARNING," + queueTypeName() + " queue size overflow " + AppCore.intToStr(engine.maxQueueSize) + " " + AppCore.intToStr(this.effectiveCount()) + "/" + AppCore.intToStr(packets == null ? -1 : packets.size()) + "/" + AppCore.intToStr(batch == null ? -1 : batch.size()) + "/" + AppCore.intToStr(readIndex) + ". ignore.");
                }

	            return false;
	        }
	        
	        if (pk.length > 0) {
	            if (statsInitialized == false) {
	                packetSize = pk.length;
	                statsInitialized = true;
	            }
	            else {
	                // Weights the old average 4 to 1. For example, 160 followed by a 320-byte
	                // packet gives (640 + 320) / 5 = 192.
	                packetSize = ( (packetSize * 4) + pk.length ) / 5;
	            }
	        }
	        
	        synchronized (packets) {
	            packets.add(pk);
	            _result = true;
	            // Wakes the worker if it is waiting in nextPacket on an empty list.
	            packets.notify();
	        }
	        
    	// Only for call states 11 to 14. audioEventState 3 makes onQueueAudio fire once per run.
    	if ( audioEventState < 3 && ! stopped  && ! engine.terminating  && hasAudio(pk) == true){
    		if (player != null && player.call != null
                &&
                (player.call.state >= Endpoint.STATE_CONNECTED && player.call.state < Endpoint.STATE_ENDED) ) {
               
                audioEventState = 3; 
		        engine.onQueueAudio(this, "audioqueue02 " + queueTypeName() );
            }
    		else if(recorder != null && recorder.call != null
        		    &&
                    recorder.call.state >= Endpoint.STATE_CONNECTED && recorder.call.state < Endpoint.STATE_ENDED )
        		{
                audioEventState = 3; 
		        engine.onQueueAudio(this, "audioqueue03 " + queueTypeName() );
        }
        }
	            
	            
	            }
	    catch(Throwable t){
	      this.engine.logException(3, "AudioQueueAddData", t);
	    }
	        
	    return _result;
	}
	
	/**
	 * Checks are made in this order: a scheduled reset, overflow, a scheduled drop, the unread
	 * batch, and then a wait for new packets. Each of the first three returns null, and the run
	 * loop simply calls again.
	 */
	public AudioPacket nextPacket() {
	    
	    try {
	        if ( (packets == null) || (batch == null) ) {
	            return null;
	        }

	        if (this.resetPending) {
	            this.resetPending = false;
	            this.dropPending = false;
	            this.resetQueue(1);
	            this.lastActivity = AppCore.now();
	            return null;
	        }
	        
	        if (this.checkOverflow() == true) {
	            this.lastActivity = AppCore.now();
	            return null;
	        }
	        
	        
	        if (dropPending) {
	            dropPending = false;

	            // Without a keep limit, a pending drop on 4 or fewer packets removes nothing but
	            // still uses up this turn.
	            if ( (0 < keepLimit) || (4 < this.packetCount()) ){
	                this.dropPackets(-1, 1);
	                
	            }
	            
	            this.lastActivity = AppCore.now();  
	            return null;
	        }

            
            // Unread batch entries are served without the lock. An exhausted batch is cleared so
            // that the next refill starts at index 0.
            if (batch.isEmpty() == false) {
                if (batch.size() > readIndex) {
                    readIndex++;
                    return (AudioPacket) batch.get(readIndex - 1);
                }

                batch.clear();
            }
	        
            synchronized (packets) {
                // The timed wait also re-checks the flags, because scheduleReset and scheduleDrop
                // do not notify. They take effect within 100 ms, or within 10 ms while the engine
                // is terminating.
                while ( (packets != null) && packets.isEmpty() && (stopped == false) && (resetPending == false) && (dropPending == false) ) {
                    this.idleSince = AppCore.now();
                    
                    if (engine.terminating) {
                        packets.wait(10);
                    }
                    else {
                        packets.wait(100);
                    }
                }

                if ( (packets != null) && (packets.isEmpty() == false ) && (stopped == false) && (resetPending == false) ) {
                    // A single packet is returned directly. Larger backlogs are moved into batch
                    // and the first entry is returned with readIndex set to 1.
                    if (packets.size() == 1) {
                        return (AudioPacket) packets.remove(0);
                    }


                    readIndex = 1;
                    batch.addAll(packets);
                    packets.clear();
                    
                    if ( (stopped == false) && (resetPending == false) ) {
                        return (AudioPacket) batch.get(0);
                    }
                }
            }
        }
            
        catch (Throwable t) {
                if (engine.terminating == false) {
                    this.engine.logException(3, "AudioQueueGetData", t);
                }
                
        }
	    
	    return null;
    }
    
	/**
	 * Pulls packets until stopped and processes each one. onAudio fires once per run, for the
	 * first audible packet during a connected call. step records how far an iteration got, for the
	 * exception log, and the 8 ms sleep after an exception keeps a repeating failure from
	 * spinning. When the loop ends, shutdown runs and running is cleared.
	 */
	@Override
	public void run(){
		try{
		engine.registerThread("AudioQueue_"+queueTypeName());
		if(engine.logLevel >= 5){
			log(5, "EVENT, start audio queue"  );
			}
		audioEventState = 0;
  	    int step = 1;
		running = true;
		AudioPacket pk = null;
		while (!stopped) {
			step = 2;
			try {
				step = 3;
		        pk = this.nextPacket();
		        step = 18;

		        if (pk != null) {
		            if (stopped) {
		                break;
		            }


		            // The threshold 4 lets onAudio still fire after addPacket has already moved
		            // the state to 3 for onQueueAudio.
		            if ( ( audioEventState < 4 ) && (hasAudio(pk) == true) ) {
		                if (player != null && player.call != null
		                    &&
		                    (player.call.state >= Endpoint.STATE_CONNECTED && player.call.state < Endpoint.STATE_ENDED) ) {

		                    audioEventState = 4; 
		                    step = 104;
		                    engine.onAudio("audioqueue2 " + queueTypeName());
		                }
		                else if(recorder != null && recorder.call != null
		                    &&
		                    recorder.call.state >= Endpoint.STATE_CONNECTED && recorder.call.state < Endpoint.STATE_ENDED )
		                {
		                    audioEventState = 4; 
		                    step = 104;
		                    engine.onAudio("audioqueue3 " + queueTypeName());
		                }
		            }
		            
		            step = 19;
		            this.processPacket(pk);
		        }
		        
		      step = 20;
	        }
	        catch(Throwable te){
	            this.engine.logException(3, "AudioQueuethread " + AppCore.intToStr(step), te);

			  if((! stopped) && (! engine.terminating)){
				  AppCore.sleepMs(8);
			  }

		  }
      }
		if((! engine.terminating) && (engine.logLevel >= 5)){
			log(5, "EVENT, stop audio queue " + AppCore.intToStr(queueId) );
		}
		this.shutdown();
   }
	catch(Throwable t){
		AppCore.logFatal("FATALCATCH: gh45fff");
	}
	  
	running = false; 

	
   }

}
