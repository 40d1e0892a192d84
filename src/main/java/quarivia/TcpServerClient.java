/*
 * Serves one accepted TCP connection on its own thread and handles what it reads according to the
 * connection type copied from the RtspServer. Signaling bytes accumulate in parseBuffer, where
 * appendAndParse keeps calling extractPacket to cut complete messages by their Content-Length into
 * packetBuffer. Each message goes to the engine's packetHandler along with this client. RTSP reads
 * go whole to rtspHandler, and test connections get an HTTP page or an echo. close detaches the
 * client from the server once and releases the socket.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

// ------------------------ Thread: TCP Client/Receiver --------------------

public class TcpServerClient extends Thread {

	RtspServer server = null;
	PhoneEngine engine = null;
	CallSession responder = null;
	
	Socket socket = null;
	InputStream input = null;
	OutputStream output = null;
	byte readBuffer[] = null;
	RtspHandler rtspHandler = null;
	
	volatile boolean stopped = false;
	String remoteHost = "";
	int remotePort = -1;
	
	/**
	 * Limit for one read, one buffered stream and a declared Content-Length; the message buffers
	 * carry 350 spare bytes beyond it.
	 */
	int bufferSize = 10000;
	
	/**
	 * Passed to packetHandler with each message; run chooses its handling by connectionType
	 * instead.
	 */
	int mode = 1;	
	int localPort = 0;
	
	public static final int MODE_SIGNALING = 0;
	public static final int MODE_RTSP_VIDEO = 4;
	public static final int MODE_TEST = 5;
	public static final int MODE_OTHER = 15;
	public static final int MODE_UNKNOWN = 16;

	int connectionType = MODE_UNKNOWN;
	/**
	 * Keeps close from removing this client from the server twice.
	 */
	boolean detached = false;
	
	long lastRecvTime = 0;
	
	/**
	 * Holds received signaling bytes across reads until extractPacket cuts a complete message off
	 * its front; parseLength counts them.
	 */
	byte parseBuffer[] = new byte[bufferSize + 350];
	int parseLength = 0;
	byte packetBuffer[] = new byte[bufferSize + 350];
	int packetLength = 0;
	
	boolean hasActivity = false;
	
	public TcpServerClient(RtspServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
		this.connectionType = server.clientType;
		engine = server.engine;
		localPort = server.port;
		mode = server.transportMode;
		responder = server.responder;
	}
	
	/**
	 * Out-of-range values fall back to connectionType, so typeName(20) with connectionType 0 gives
	 * "signaling". An in-range value that matches no constant, such as 7, gives "unrecognized7".
	 */
	String typeName(int type) {
		if(type < 0 || type >= MODE_UNKNOWN) {
			type = connectionType;
		}
		
		switch(type) {
		case MODE_SIGNALING:
			return "signaling";
		case MODE_RTSP_VIDEO:
			return "rtspvideo";
		case MODE_TEST:
			return "test";
		case MODE_OTHER:
			return "other";
		case MODE_UNKNOWN:
			return "unknown";
		}
		
		return "unrecognized" + PhoneEngine.intToString(type);
	}
	
	void logEvent(int level, String text) {
		if(engine.logLevel >= level) {
			engine.log(level, text + " (TCPServerClient " + typeName(connectionType) + ")");
		}
	}
	
	/**
	 * Starting an already started thread throws, which lands in the catch that closes the client
	 * and returns false.
	 */
	public boolean startClient() {  // init
		boolean retVal = false;
		try {
			stopped = false;
			this.start();
			retVal = true;
		} catch(Throwable t) {
			engine.logException(4, "(TCPServerClient) init", t);
			close(true);
		}
		return retVal;
	}
	
	public void requestStop() {
		stopped = true;
	}
	
	/**
	 * Detaches from the server at most once when asked, then closes output, input and socket, each
	 * in its own try so one failure doesn't skip the rest. The nulled references make isUsable
	 * false afterwards.
	 */
	public void close(boolean alsoAtServer) {
		logEvent(5, "EVENT,tcpserverclient close");

		stopped = true;
		
		try {
			if(alsoAtServer && !detached && server != null) {
				detached = true;
				server.removeClient(this, false);
			}
		} catch(Throwable t) { }
		
		try {
			if(output != null) {
				try {
					output.close();					
				} catch(Throwable t) { }				
			}
			if(input != null) {
				try {
					input.close();
				} catch(Throwable t) { }
			}
			if(socket != null) {
				try {
					socket.close();
				} catch(Throwable t) { }
			}
		} catch(Throwable t) { }

		try {
			output = null;
			input = null;
			socket = null;
			readBuffer = null;
		} catch(Throwable t) { }
	}
	
	/**
	 * Needs the client not stopped, streams set up by run, a running server with a port of at
	 * least 1, and a connected, open socket.
	 */
	public boolean isUsable() {
		if(stopped || server == null || socket == null || input == null || output == null) {
			return false;				
		}
		if(server.stopped || server.port < 1) {
			return false;
		}
		if(socket.isConnected() && !socket.isClosed()) {
			return true;
		} else {
			return false;
		}	
	}

	public boolean isActive() {
		return isUsable();
	}
	
	public boolean sendText(String text) {
		byte b[] = PhoneEngine.toBytes(text);
		return sendBytes(b, b.length, null);
	}
	
	public boolean sendTextWithResponder(String text, CallSession responder) {
		byte b[] = PhoneEngine.toBytes(text);
		return sendBytes(b, b.length, responder);
	}

	/**
	 * Writes the first length bytes only when the connection is usable, and returns whether it
	 * did. A non-null responder is stored even if the write fails.
	 */
	public boolean sendBytes(byte b[], int length, CallSession responder) {
		boolean retVal = false;
		
		try {
			if(responder != null) {
				this.responder = responder;
			}
			if(isUsable()) {
				output.write(b, 0, length);
				hasActivity = true;
				server.lastSendTime = PhoneEngine.now();
				retVal = true;
			}
		} catch(Throwable t) {
			engine.logException(4, "(TCPServerClient) send", t);
		}
		
		return retVal;
	}
	
	// Main Thread
	@Override
	public void run() {
		// stage records the last step reached; both catch blocks include it in the logged message
		// to locate the failure.
		int stage = 0;

		try {
			try {
				stage = 1;
				if(stopped || socket == null) {
					close(true);
					return;
				}
	
				stage = 2;
				engine.registerThread("TCPServerClient");
				
				// ----------- set parameters -----------				
				try {
	                stage = 3;
	                // trafficClass 1 selects the fixed value 0x04, larger values are applied as
	                // given, and 0 or less keeps the default.
	                if(engine.trafficClass == 1) {
	                	stage = 18104;
	                	socket.setTrafficClass(0x04);  // Set High-TOS
	                } else if(engine.trafficClass > 1) {  // custom
	                	stage = 18105;
	                	socket.setTrafficClass(engine.trafficClass);
	                }

	                stage = 18106;
	                socket.setPerformancePreferences(1, 5, 1);  // set low latency when possible
	                
	                engine.log(8, "EVENT,disable nagle 8");
	                // Any nonzero tcpNoDelay turns Nagle's algorithm off, so small writes go out
	                // without being held back.
	                if(engine.tcpNoDelay != 0) {
	                	socket.setTcpNoDelay(true);  // disable nagle algorithm
	                }
	                
	                // Buffer sizes are set only when the engine reports a positive receive size; a
	                // failure in this block is logged and the connection proceeds.
	                if(engine.getSocketBufferSize(false, 1, 1) > 0) {
		                socket.setReceiveBufferSize(engine.getSocketBufferSize(false, 1, 1));
		                socket.setSendBufferSize(engine.getSocketBufferSize(true, 1, 1));
	                }
				} catch(Throwable t) {
					engine.logException(4, "(TCPServerClient) setparams", t);
				}

				// ------- get info -------
				stage = 4;
				InetSocketAddress incomingAddress = (InetSocketAddress)socket.getRemoteSocketAddress();
				remotePort = incomingAddress.getPort();
				remoteHost = incomingAddress.getAddress().getHostAddress();
				
				stage = 5;
				input = socket.getInputStream();

				stage = 6;
				output = socket.getOutputStream();
				
				stage = 7;
				localPort = socket.getLocalPort();
				
				stage = 70544;
				if(output == null || input == null) {
					close(true);
					return;
				}
				
				stage = 8;
				readBuffer = new byte[bufferSize + 350];
				logEvent(5, "EVENT,TCPServerClient io started with " + engine.formatAddress(remoteHost, remotePort));

				
				// ----------- MAIN LOOP -----------
				while(!stopped) {
					try {
						stage = 9;
						int readlen = input.read(readBuffer, 0, bufferSize);
						
						stage = 10;
						if(readlen == -1) { /* eof */
							logEvent(4, "EVENT, TCPServerClient read eof");
							break;
						} else if(readlen < 1) { /* no data, wait */
							sleep(0, 1);
							continue;
						}
						stage = 11;
						// Reads whose first three bytes are zero are skipped entirely.
						if(readBuffer[0] == 0 && readBuffer[1] == 0 && readBuffer[2] == 0) { /* ignore NULL data */
							continue;
						}
						
						// answer the "Da6A \r\nDa6A" probe
						if(readlen == 11 && readBuffer[4] == ' ' && readBuffer[5] == '\r' && readBuffer[6] == '\n' && readBuffer[0] == 'D' && readBuffer[1] == 'a' && readBuffer[2] == '6' && readBuffer[3] == 'A' && readBuffer[7] == 'D' && readBuffer[8] == 'a' && readBuffer[9] == '6' && readBuffer[10] == 'A') {
							// A probe of exactly 11 bytes gets a fixed short reply; probes from
							// non-local addresses also update engine.lastProbeTime.
							byte probeReply[] = PhoneEngine.toRawBytes("  \r\n");
							output.write(probeReply, 0,probeReply.length);
							if(!engine.isLocalAddress(remoteHost)) {
								engine.lastProbeTime = PhoneEngine.now();
							}
							continue;
						}
						
						stage = 12;
						switch(connectionType) {
						// incoming signaling
						case MODE_SIGNALING:
							stage = 14; /* incoming signaling packet */
							// The server's receive time is updated even when the read completed no
							// message.
							appendAndParse(readBuffer, readlen);							
							server.lastReceiveTime = PhoneEngine.now();
							break;
							
						// incoming RTSP
						case MODE_RTSP_VIDEO:
							stage = 15; /* incoming rtsp packet */
							String msg = new String(readBuffer, 0, readlen);
							rtspHandler.handleRequest(this, msg);
							break;
							
						// test
						case MODE_TEST: {
							stage = 16;
							String testcmd = new String(readBuffer, 0, readlen);
							String response = "";
							logEvent(5, "EVENT, test recv: " + testcmd);
							// Any read containing " HTTP/" is answered with a 200 response whose
							// Content-Length is the body's character count. Everything else is
							// sent back with an "Echo: " prefix.
							if(testcmd.contains(" HTTP/")) {
								String htmlText = "The quarivia built-in server is working correctly.";
								
								response += "HTTP/1.1 200 OK\r\n";
								response += "Server: Examplesoft\r\n";
								response += "Access-Control-Allow-Origin: *\r\n";
								response += "Content-Length: " + PhoneEngine.intToString(htmlText.length()) + "\r\n";
								response += "\r\n";
								response += htmlText;

								logEvent(5, "EVENT, test send: " + response);
								sendText(response);								
							} else {					
								response = "Echo: " + testcmd;
								logEvent(5, "EVENT, test send: " + response);
								sendText(response);
							}
						}
						default:
							break;
						}

					} catch(Throwable t) {
						engine.logException(4, "(TCPServerClient) runInner (" + PhoneEngine.intToString(stage) + ")", t);
						break;
					}
				}

				
			} catch(Throwable t) {
				engine.logException(4, "(TCPServerClient) runExtern (" + PhoneEngine.intToString(stage) + ")", t);
			}
			
			// Runs after EOF, a stop request or an error, removing this client from the server.
			close(true);
			
		} catch(Throwable t) {
			PhoneEngine.printFatal("FATALCATCH: TCPServerClient.runex");
		}
	}
	
	/**
	 * Appends one read to parseBuffer and delivers as many complete messages as it can. Reads
	 * shorter than 1 or of at least bufferSize bytes are refused. Buffered data is dropped when
	 * more than 8 seconds have passed since the previous call. It is also dropped when appending
	 * would reach bufferSize. Returns true only when fewer than 20 bytes are buffered and parsing
	 * waits; the other paths return false.
	 */
	public boolean appendAndParse(byte[] b, int length) {
		int stage = 0;
		
		try {
			stage = 1;
			if(length < 1 || length >= bufferSize) {
				return false;
			}
			
			long now = PhoneEngine.now();
			if(now - lastRecvTime > 8000) {  // forget incomplete buffer
				parseLength = 0;
			}
			lastRecvTime = PhoneEngine.now();

			// Example: 9500 buffered plus a 600-byte read make 10100, at least 10000, so the old
			// bytes go and the new read starts the buffer.
			if(length + parseLength >= bufferSize) {
				parseLength = 0;
			}
			System.arraycopy(b, 0, parseBuffer, parseLength, length);
			parseLength += length;
			parseBuffer[parseLength] = 0;  // for string
			
			if(parseLength < 20) { // too small
				return true;
			}
			
			int c;
			int loopCount = 0;
			
			long timestart = 0;
			if(engine.traceLevel > 4) {
				timestart = PhoneEngine.now();
			}
			
			stage = 6;
			// loopCount always equals c + 1 here, so at most 60 extractions run per call. A result of 0
			// also clears the buffer, and 0 or 1 stops the loop.
			for(c=0;c<60;c++) { // max 60 packets+1
				loopCount++;
				if(loopCount > 80) {
					break;
				}

				// Results 2 and 3 mean a message was delivered and more may follow, so the loop
				// goes on.
				int testResult = extractPacket();
				
				if(testResult == 0) {
					parseLength = 0;  
				}
				if(testResult < 2) {
					break;
				}
				
			}

			// Example: 50 delivered messages followed by a call that waits make 51 calls, so
			// loopCount exceeds 50 and whatever remains buffered is discarded.
			if(loopCount > 50) {
				logEvent(4, "WARNING, (tcp) recv too many loops");
				parseLength = 0;
			}
			
			if(engine.traceLevel > 4) {
				if(PhoneEngine.now() - timestart > 180) {
					logEvent(4, "WARNING, (tcp) parsing time was " +  PhoneEngine.longToString(  PhoneEngine.now() - timestart ) + " msec");					
				}
			}
			
		} catch(Throwable t) {
			engine.logError(2, "tcp parse received" + PhoneEngine.numberToString(stage), t);
		}
		
		return false;
	}
	

	/**
	 * Cuts at most one message from the front of parseBuffer and delivers it. Returns 0 when the
	 * buffer was discarded or an error occurred, and 1 when incoming traffic is blocked or more
	 * data is needed. Returns 2 when a message was delivered but not accepted or no handler is
	 * set, and 3 when packetHandler returned true.
	 */
	public int extractPacket() {  
		int result = -1;
		int stage = 0;
		
		try {
			packetLength = 0;
			
			stage = 1;
			// blockIncoming values above 0 other than 2 leave the buffer untouched and report 1,
			// which ends appendAndParse's loop.
			if(engine.blockIncoming > 0 && engine.blockIncoming != 2) {
				if(engine.traceLevel >= 5) {
					logEvent(5, "EVENT,dropp incoming TCP packet (blockincoming / test)");
				}
				return 1;
			}
						
			stage = 3;

			// look for the Content-Length header ("l:" short form too)
			int clen = -1;
			int lengthEnd = -1;
			
			// Matches a line starting with "l:" or a case-insensitive "Content-Length:"; only the
			// first match is used.
			for(int t=1;t<parseLength-4;t++) {
				if(parseBuffer[t] == 'l' && parseBuffer[t-1] == '\n' && parseBuffer[t+1] == ':' || (t<parseLength-17 && (parseBuffer[t] == 'c' || parseBuffer[t] == 'C') && (parseBuffer[t+1] == 'o' || parseBuffer[t+1] == 'O') && (parseBuffer[t+2] == 'n' || parseBuffer[t+2] == 'N') && (parseBuffer[t+3] == 't' || parseBuffer[t+3] == 'T') && (parseBuffer[t+4] == 'e' || parseBuffer[t+4] == 'E') && (parseBuffer[t+5] == 'n' || parseBuffer[t+5] == 'N') && (parseBuffer[t+6] == 't' || parseBuffer[t+6] == 'T') && parseBuffer[t+7] == '-' && (parseBuffer[t+8] == 'l' || parseBuffer[t+8] == 'L') && (parseBuffer[t+9] == 'e' || parseBuffer[t+9] == 'E') && (parseBuffer[t+10] == 'n' || parseBuffer[t+10] == 'N') && (parseBuffer[t+11] == 'g' || parseBuffer[t+11] == 'G') && (parseBuffer[t+12] == 't' || parseBuffer[t+12] == 'T') && (parseBuffer[t+13] == 'h' || parseBuffer[t+13] == 'H') && parseBuffer[t+14] == ':')) {  
					stage = 4;
					int valueLength = 0;
					int valueOffset = 15;  // Content-Length:					
					if(parseBuffer[t] == 'l') {
						valueOffset = 2;  // l:
					}
					
					
					// Example: with "Content-Length: 512\r\n", pos starts on the space after the
					// colon and stops at '\r', and " 512" trims to 512. At most 6 bytes are taken
					// for the value.
					int pos = t + valueOffset;
					while(pos < parseLength) {
						valueLength++;
						if(parseBuffer[pos] == '\r' || parseBuffer[pos] == '\n' || valueLength > 6) {
							stage = 5;
							String lengthText = (PhoneEngine.bytesToString(parseBuffer, t + valueOffset, pos - (t + valueOffset))).trim();
							if(lengthText.length() > 0) {
								clen = PhoneEngine.parseIntOr(lengthText, -1);
							}
							// A missing, non-numeric, negative or too large value empties the
							// buffer, and the call then reports 1 since nothing remains.
							if(clen < 0 || clen >= bufferSize) {
								parseLength = 0;
								clen = -1;
							}
							lengthEnd = pos;
							break;
						}
						pos++;
					}
					break;
				}
			}
					
			// find the header separator and cut the packet by the content length
			if(clen > 0 || (clen == 0 && engine.tcpParseMode < 3)) {

				// A zero length is cut only when tcpParseMode is below 3; with no length found, no
				// message is cut.
				stage = 6;
				if(lengthEnd < 0) {
					lengthEnd = 0;
				}
				
				int scanned = 0;
				// The blank-line search starts after the length value and gives up after 1500
				// positions, leaving the data for a later call.
				for(int i = lengthEnd; i<(parseLength-3); i++) {
					scanned++;
					if(scanned > 1500) {
						break;
					}

					// CRLF CRLF
					if(parseBuffer[i] == '\r' && parseBuffer[i+1] == '\n' && parseBuffer[i+2] == '\r' && parseBuffer[i+3] == '\n') {
						
						stage = 7;
						// Example: clen 512 and the blank line at i = 300 give cstart 304, so at
						// least 816 bytes must be buffered. The message is 816 bytes with headers,
						// or 512 in mode 3, and the remaining parseLength minus 816 bytes move to
						// the front. Copies fit because cstart plus clen never exceeds
						// parseLength, which stays below bufferSize.
						int cstart = i+4;
						if(parseLength - cstart < clen) {
							break; // not enough data yet
						}
							
						if(engine.tcpParseMode == 3) { 
							// copy the body only
							System.arraycopy(parseBuffer, cstart, packetBuffer, 0, clen);
							packetLength = clen;
						} else {
							// copy headers and body
							System.arraycopy(parseBuffer, 0, packetBuffer, 0, clen + cstart);
							packetLength = clen + cstart;
						}

						// move the remaining data to the buffer start
						int rlen = parseLength - (cstart + clen);
						
						//  verify&fix
						if(rlen < 0) {
							logEvent(3, "ERROR, tcp minus remainings (" + PhoneEngine.numberToString(rlen) + ")");
							rlen = 0;
						}																				
						
						if(rlen > 0) {
							System.arraycopy(parseBuffer, cstart + clen, parseBuffer, 0, rlen);
						}
						parseLength = rlen;

						break;  // no more packets
					}
				}
				
			}


			// -------------- and now process --------------
			
			result = 0;
			// More than 1500 buffered bytes beyond the declared body without a complete message are
			// discarded. Smaller amounts are kept for the next read.
			if(packetLength < 1) { // no valid packet yet
				// too big buffer?
				if(parseLength > 1500 + Math.max(clen, 0)) {  // at least enough header for the content length to be parsed
					if(engine.traceLevel >= 3) {
						logEvent(3, "ERROR, tcp no valid packet found (" + PhoneEngine.numberToString(parseLength) + " " + PhoneEngine.numberToString(packetLength) + " " + PhoneEngine.numberToString(clen) + " " + PhoneEngine.numberToString(engine.tcpParseMode) + ")");
					}
					parseLength = 0;										
					return 0;
				}

				if(engine.traceLevel >= 9) {
					logEvent(9, "EVENT,tcp wait for more data (" + PhoneEngine.numberToString(parseLength) + " " + PhoneEngine.numberToString(packetLength) + " " + PhoneEngine.numberToString(clen) + " " + PhoneEngine.numberToString(engine.tcpParseMode) + ")");
				}
				return 1;
			}
						
			stage = 11;
			if(packetLength < 1) { // empty packet
				parseLength = 0;
				logEvent(3, "ERROR, tcp no currbufflen");
				return 0;
			}
			
			boolean retVal = false;
			result = 2;
			stage = 13;
			
			// deliver to phone
			engine.tcpPacketReceived = 1;
			if(engine.packetHandler != null) {
				
				// The handler gets the sender address, the message bytes, the server's port, the
				// mode and this client.
				retVal = engine.packetHandler.handlePacket(remoteHost, remotePort, packetBuffer, packetLength, server.port, mode, null, null, null, this);
				hasActivity = true;
				
				if(retVal) {
					result = 3;
				}
			}
				

			return result;
			
		} catch(Throwable t) {
			engine.logError(2, "tcp parse received inner" + PhoneEngine.numberToString(stage), t);
		}

		return 0; // error
	}

	/**
	 * Returns 0, since withDefault hands back its first argument and ignores the second.
	 */
	int defaultValue() {
		return withDefault(0, false);
	}

	int withDefault(int value, boolean unused) {
		return value;
	}
	
	
};

// ---------------------------------------- END ----------------------------------------------
