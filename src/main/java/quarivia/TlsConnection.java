/*
 * Keeps one TLS socket to a SIP server or tunnel endpoint and, running as its own thread, reads
 * from it and reconnects when needed. connectTo and connectLoop choose the host, port and route
 * over up to 30 attempts. Each attempt builds and handshakes a socket through initSocket; for
 * transport 5 it also tunnels through an HTTP proxy via proxyConnect and sendRequest. sendBytes
 * writes outgoing data; when no socket is ready or the target differs, it records pendingHost and
 * pendingPort and returns false, and run() then reconnects there. run() answers key and keepalive
 * packets and passes other data to parseStream or parseReceived, which deliver whole messages to
 * CallManager or the RTP session. Sending callers and the reading thread share the socket,
 * streams, keys and errorCode.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLS connection helper for SIP/TLS transport.
 * Handles socket creation, TLS handshake and the read/write loops.
 */
public class TlsConnection extends Thread {
	/**
	 * Local port of the connected socket. It is above zero only while connected, -1 after a domain
	 * or session verification failure, and 8888 when the socket reports no port.
	 */
	public int localPort = 0;
	URL serverUrl = null;
	SSLSocket socket = null;
	SSLSocketFactory socketFactory = null;
	InetAddress address = null;
	/**
	 * Host state cached from util.getHostState after a connect or the first write;
	 * resolveHostState returns it directly when it is 1 or 2.
	 */
	int connectState = 0;

	/**
	 * Most recent non-null session passed to setEndpoint.
	 */
	CallSession lastEndpoint = null;
	/**
	 * Session that receives RTP records; setEndpoint decides when another session replaces it.
	 */
	CallSession rtpEndpoint = null;
	CallManager callManager = null;
	Quarivia settings = null;
	/**
	 * Set only by a completed connectLoop and cleared by closeSocket; run() reconnects while it is
	 * false.
	 */
	boolean connected = false;
	/**
	 * Volatile so the reading thread sees a shutdown() made from another thread; every retry, wait
	 * and read loop checks it.
	 */
	volatile boolean stopRequested = false;
	/**
	 * True when built for a call session, false for the call manager's main connection.
	 */
	boolean serverSide = false;
	PhoneEngine util = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	/**
	 * One-byte XOR key for outgoing data in transports 4 and 5, taken from util.sendKey when first
	 * needed. Values below 1 count as unset, and every connect resets it to 0.
	 */
	byte xorKey = 0;
	/**
	 * One-byte XOR key for incoming data, learned from the peer's key packet in run(); values
	 * below 1 count as unknown.
	 */
	byte rxKey = 0;
	/**
	 * Stays true until the key packet has been sent ahead of the first XORed payload on this
	 * connection.
	 */
	boolean firstPacket = true;
	/**
	 * Becomes true on the first write or read. While it is false, failures mark the host failed
	 * and connectLoop may switch to an alternative IP.
	 */
	boolean sentData = false;
	String host = "";
	int port = 1;
	/**
	 * Fallback host and port for when neither the caller nor the current fields give one. They are
	 * taken from the first connect, because defaultPort starts below 9.
	 */
	String defaultHost = "";
	int defaultPort = 1;
	/**
	 * Passed back into connectTo by run() when it reconnects; connectLoop sets it to its attempt
	 * offset.
	 */
	int connectFlags = 0;

	/**
	 * Largest payload accepted by the send and parse paths; the receive buffers add 350 bytes so
	 * that terminating zeros and separator look-ahead fit.
	 */
	int bufferSize = 10000;
	static int instanceCount = 0;
	/**
	 * Times of the last read and write on this socket.
	 */
	long lastReadTime = 0;
	long lastWriteTime = 0;
	/**
	 * Target requested by sendBytes when it cannot send on the current socket; run() reconnects to
	 * it and connectLoop clears pendingPort.
	 */
	String pendingHost = "";
	int pendingPort = 0;
	int pendingState = 0;
	String serverDomainAndPort = "";
	/**
	 * Route of the attempt in progress: 0 without proxy, 1 through connect(retry), 2 direct to the
	 * chosen target; -1 when the route sets none.
	 */
	int connectMode = -1;
	/**
	 * Route that last succeeded, copied from connectMode; once set, it replaces the retry schedule
	 * in connectLoop.
	 */
	int proxyMode = -1;
	/**
	 * Protocol name for SSLContext.getInstance; some retries switch it between TLSv1.2 and TLS.
	 */
	String tlsVersion = "";
	/**
	 * Version that last gave a working connection. Once set, it takes priority over the settings
	 * and stops version switching in connectLoop.
	 */
	String forcedTlsVersion = "";
	/**
	 * Domain name presented for certificate checks when the connect host is an IP address.
	 */
	String domain = "";
	/**
	 * Limits the need-to-connect warnings in sendBytes to one per 5 seconds.
	 */
	long lastAttemptTime = 0;
	/**
	 * Counts address-change reconnects requested by sendBytes; after 5, a differing target is only
	 * logged.
	 */
	int reconnectCount = 0;
	/**
	 * Arguments saved by startThreadedSend for runThreadedInit on the new thread.
	 */
	String sendHost = "";
	String sendTag = "";
	int sendPort = 0;
	byte[] sendData = null;
	int sendLength = 0;
	CallSession sendEndpoint = null;
	boolean sendIsRtp = false;
	int sendExtra = 0;
	boolean closed = false;
	/**
	 * Set after successful sends and received signaling; run() needs it before moving between the
	 * background, screen-off and foreground states.
	 */
	boolean dataReceived = false;
	/**
	 * A value above zero makes run() reconnect: 1 end of stream, 2 repeated read timeouts, 3 read
	 * error, 5 send error, 6 no socket. It is -1 before the first connect.
	 */
	int errorCode = -1;
	/**
	 * Consecutive read timeouts; any read resets it.
	 */
	int timeoutCount = 0;
	/**
	 * Reassembly buffer that holds received bytes until a full record or message is found;
	 * rxLength is its fill level.
	 */
	byte[] rxBuffer = new byte[bufferSize + 350];
	int rxLength = 0;
	/**
	 * Output of parseHttpPacket: one complete message or HTTP body, parsedLength bytes long.
	 */
	byte[] parseBuffer = new byte[bufferSize + 350];
	int parsedLength = 0;
	/**
	 * Holds one separator-delimited record for handleRecord; records of 3000 bytes or more are
	 * skipped, so every copied record fits.
	 */
	byte[] lineBuffer = new byte[3200];
	int lineLength = 0;
	/**
	 * Time of the last parse; buffered partial data older than 8 seconds is discarded.
	 */
	long lastParseTime = 0;
	/**
	 * Scratch space for decodeInto, whose output is copied back over the source afterwards.
	 */
	byte[] decryptBuffer = new byte[bufferSize + 350];
	/**
	 * Shared by all instances and false until any connection in the process succeeds, so the very
	 * first connect never raises the re-register event.
	 */
	static boolean firstConnected = false;

	/**
	 * Connection owned by one call session: that session becomes the first RTP target and its
	 * engine supplies the settings. The session and its engine must be non-null because both are
	 * dereferenced.
	 */
	public TlsConnection(CallSession endpoint) {
		setName("TTLSep");
		localPort = 0;
		setEndpoint(endpoint);
		callManager = endpoint.callManager;
		connected = false;
		stopRequested = false;
		serverSide = true;
		util = endpoint.engine;
		settings = util.settings;
		loadServerDomain();
	}

	/**
	 * Main connection owned by the call manager; it has no RTP session until setEndpoint supplies
	 * one.
	 */
	public TlsConnection(CallManager manager) {
		setName("TTLSmain");
		localPort = 0;
		callManager = manager;
		connected = false;
		stopRequested = false;
		serverSide = false;
		util = manager.engine;
		settings = util.settings;
		loadServerDomain();
	}

	/**
	 * Copies the configured server domain and port only when the server and proxy addresses are
	 * both set and differ in address or port; otherwise serverDomainAndPort keeps its value.
	 * Errors are logged, not thrown.
	 */
	public void loadServerDomain() {
		try {
			if (settings.serverdomainandport.length() > 0 && settings.serveraddr.length() > 0
					&& settings.proxyaddr.length() > 0
					&& (settings.serveraddr.equalsIgnoreCase(settings.proxyaddr) == false
							|| settings.serverport != settings.proxyport)) {
				serverDomainAndPort = settings.serverdomainandport;
			}
		} catch (Throwable error) {
			util.logError(3, "tls Init0", error);
		}
	}

	/**
	 * Sets the stop flag before closing, so the read error caused by the close ends run() instead
	 * of starting a reconnect.
	 */
	public void shutdown() {
		stopRequested = true;
		closeSocket();
	}

	/**
	 * Full teardown: closes the streams and socket while ignoring close errors, and resets
	 * connected and localPort so that isReady and run() treat the connection as gone.
	 */
	public void closeSocket() {
		try {
			localPort = 0;
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable ignored) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable ignored) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Throwable ignored) {
				}
			}
			connected = false;
			serverUrl = null;
			socket = null;
			socketFactory = null;
			inputStream = null;
			outputStream = null;
			connected = false;
		} catch (Throwable error) {
			util.logError(3, "tls destroy", error);
		}
	}

	/**
	 * Closes the streams and socket but leaves connected, localPort and the host fields unchanged;
	 * it is used between connect attempts and before a fresh proxy request.
	 */
	void closeStreams() {
		try {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable ignored) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable ignored) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Throwable ignored) {
				}
			}
			inputStream = null;
			outputStream = null;
			socket = null;
			socketFactory = null;
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Sends a raw TLS request and waits for the HTTP-style response.
	 * Used for the proxy CONNECT handshake.
	 */
	String sendRequest(String host, int port, String request, int timeout) {
		// Returns all text read before the loop stops, or an empty string on failure; an empty
		// result also reports a connection problem to the engine.
		String response = "";
		try {
			byte[] requestBytes = PhoneEngine.stringToBytes(request);
			int closeRequested = 0;
			try {
				if (this.util.logLevel > 3) {
					this.util.log(4, "EVENT, tls tls req " + PhoneEngine.toStr(request.length()) + " bytes");
				}

				byte[] readBuffer = new byte[9000];
				// Opens a new connection only when none is open, so the CONNECT sent from
				// connectLoop reuses the socket and streams that are already connected.
				if (!isSocketOpen()) {
					// Ports below 7 are treated as unset and replaced by 5061.
					if (port < 7) {
						port = 5061;
					}

					connect(host, port);
					// The timeout serves as both the read timeout and the connect timeout.
					if (timeout > 0) {
						try {
							this.socket.setSoTimeout(timeout);
						} catch (Throwable ignored) {
						}
					}

					if (this.util.logLevel >= 5) {
						this.util.log(5,
								"EVENT,tls connecting to " + this.util.formatAddress(host, port) + " " + this.domain
										+ " (allowmultiple: " + PhoneEngine.toStr(this.util.allowMultiple) + ")");
					}

					// initSocket may return a socket that is not yet connected; it is connected
					// here.
					if (!this.socket.isConnected()) {
						this.socket.connect(new InetSocketAddress(host, port), timeout);
					}

					this.inputStream = this.socket.getInputStream();
					this.outputStream = this.socket.getOutputStream();
					if (this.util.logLevel >= 5) {
						this.util.log(5, "EVENT,tls connected");
					}

					// Transport 3 and above mark packets with traffic class 16, unless
					// randomisation is on and the draw is 15 or less. Otherwise a setting of 1
					// maps to 4 and larger values are used as given.
					if (this.util.transport >= 3) {
						if (this.util.randomizeTrafficClass == false || this.util.randomInt(0, 100) > 15) {
							this.socket.setTrafficClass(16);
						}
					} else if (this.util.trafficClass == 1) {
						this.socket.setTrafficClass(4);
					} else if (this.util.trafficClass > 1) {
						this.socket.setTrafficClass(this.util.trafficClass);
					}

					// Weights latency above connection time and bandwidth.
					this.socket.setPerformancePreferences(1, 5, 1);
					if (this.util.tcpNoDelay != 0) {
						this.socket.setTcpNoDelay(true);
					}

					// Buffer sizes are applied only when the engine reports a positive receive
					// size.
					if (this.util.getSocketBufferSize(false, 1, 1) > 0) {
						this.socket.setReceiveBufferSize(this.util.getSocketBufferSize(false, 1, 1));
						this.socket.setSendBufferSize(this.util.getSocketBufferSize(true, 1, 1));
					}
				}

				if (this.inputStream == null || this.outputStream == null) {
					this.util.log(4, "WARNING, tls tls no input/output");
					this.util.onConnectionProblem();
					this.closeStreams();
					return "";
				}

				this.outputStream.write(requestBytes, 0, requestBytes.length);
				this.sentData = true;
				// The host state is cached only after the first write.
				if (this.connectState == 0) {
					this.connectState = this.util.getHostState(host, this.connectState);
				}

				this.lastWriteTime = PhoneEngine.now();
				if (this.util.isLocalHost(host) == false) {
					this.util.lastSendTime = PhoneEngine.now();
				}

				long startTime = PhoneEngine.now();

				// Reads at most 100 chunks. Each pass waits 100 ms, then stops when no more bytes
				// are available, a close was announced, or timeout ms have passed since the write.
				for (int loop = 0; loop < 100 && !this.stopRequested; ++loop) {
					// Reads at most the buffer length minus 3, so the terminating zero written
					// below stays inside the buffer.
					int read = this.inputStream.read(readBuffer, 0, readBuffer.length - 3);
					if (read == -1) {
						this.util.log(4, "EVENT, tls tcp read eof j");
						break;
					}

					if (read <= 0) {
						if (response.length() < 1) {
							this.util.log(4, "EVENT, tls tls read eof");
						}
						break;
					}

					readBuffer[read] = 0;
					this.lastReadTime = PhoneEngine.now();
					this.util.lastReceiveTime = this.lastReadTime;
					this.util.networkUnreachable = 0;
					response = response + PhoneEngine.bytesToString(readBuffer, 0, read);
					// After a Connection: close header has been seen, one more chunk is read and
					// then the loop stops.
					if (closeRequested != 0) {
						this.util.log(4, "EVENT, tls tls close request2");
						break;
					}

					if (response.indexOf("Connection: close") > 0) {
						closeRequested = 1;
					}

					PhoneEngine.sleepMs(100L);
					if (this.inputStream.available() < 1) {
						this.util.log(4, "EVENT, tls tls close request1");
						break;
					}

					// Example: with timeout 7000, the loop ends once 7 seconds have passed since
					// the write, even if bytes are still arriving.
					if (PhoneEngine.now() - startTime > timeout) {
						if (response.length() < 1) {
							this.util.log(4, "EVENT, tls tls read timeout");
						}
						break;
					}
				}
			} catch (Throwable error) {
				this.util.logException(4, "TTLSTLSRequest1", error);
			}

			if (response.length() < 1) {
				this.util.onConnectionProblem();
			}

			// When the server announced a close, the streams are closed so the next request opens
			// a new connection.
			if (closeRequested != 0) {
				this.closeStreams();
			}

			if (this.util.logLevel > 3) {
				if (response.length() < 1) {
					this.util.log(4, "EVENT, tls tls nothing received");
				} else {
					this.util.log(4,
							"EVENT, tls tls rec " + PhoneEngine.toStr(response.length()) + " bytes\r\n" + response);
				}
			}
		} catch (Throwable error) {
			this.util.logException(3, "TLSTLSRequest2", error);
		}

		return response;
	}

	/**
	 * Checks if a proxy supports CONNECT (TLS tunneling) and prepares auth if needed.
	 */
	boolean proxyConnect() {
		try {
			// Each CONNECT exchange uses a fixed 7-second timeout.
			int timeout = 7000;
			// The tunnel target is this.host at util.tunnelPort, and the proxy address is looked
			// up for that target.
			String hostPort = this.util.formatAddress(this.host, this.util.tunnelPort);
			String proxyHost = this.util.getProxyHost("", hostPort);
			int proxyPort = this.util.getProxyPort(0, hostPort);
			// Requires a proxy port of at least 1 and a host of at least 2 characters; otherwise
			// it returns false without sending anything.
			if (proxyPort >= 1 && proxyHost.length() >= 2) {
				String request = "";
				request = request + "CONNECT " + hostPort + " HTTP/1.0\r\n";
				// A header saved by an earlier successful authentication is sent with the first
				// request.
				if (this.util.proxyAuthHeader.length() > 0) {
					request = request + this.util.proxyAuthHeader + "\r\n";
				}

				request = request + "User-agent: " + "httpswebphone" + "\r\n";
				request = request + "\r\n";
				int succeeded = 0;
				String response = this.sendRequest(proxyHost, proxyPort, request, timeout);
				// A 200 or 202 status line in HTTP/1.0 or 1.1 counts only if it starts within the
				// first 6 characters of the response. For example, a 200 found at index 40 inside
				// a body does not count.
				int statusIndex = response.indexOf("HTTP/1.0 200");
				if (statusIndex < 0 || statusIndex > 5) {
					statusIndex = response.indexOf("HTTP/1.1 200");
				}
				if (statusIndex < 0 || statusIndex > 5) {
					statusIndex = response.indexOf("HTTP/1.0 202");
				}
				if (statusIndex < 0 || statusIndex > 5) {
					statusIndex = response.indexOf("HTTP/1.1 202");
				}
				if (statusIndex < 0 || statusIndex > 5) {
					statusIndex = response.indexOf("HTTP/1.0 200");
				}

				if (statusIndex >= 0 && statusIndex <= 5) {
					succeeded = 1;
					// On success proxyState is lowered to 10 but never raised.
					if (this.util.proxyState > 10) {
						this.util.proxyState = 10;
					}

					this.util.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth");
				}

				boolean authFailed = false;
				if (succeeded == 0) {
					// Up to 3 authentication rounds, each on a fresh connection.
					for (int attempt = 0; attempt < 3 && !this.stopRequested; attempt++) {
						// Because the search includes the newline before the header, a match is
						// never at index 0, so an index below 1 means there is no challenge.
						int authIndex = response.toLowerCase(PhoneEngine.locale).indexOf("\nproxy-authenticate:");
						if (authIndex < 1) {
							authIndex = response.toLowerCase(PhoneEngine.locale).indexOf("\nwww-authenticate:");
						}

						if (authIndex < 1) {
							this.util.log(3, "WARNING,tls proxyconnect no ok and no auth request");
							break;
						}

						this.util.log(3, "WARNING,tls proxyconnect auth try");
						// Asks the UI for credentials when none are stored or when the previous
						// round was rejected.
						if (authFailed || this.util.proxyPassword.length() < 1 || this.util.proxyUser.length() < 1) {
							if (this.util.canShowUi()) {
								if (this.util.proxyState > 18) {
									this.util.proxyState = 18;
								}

								// Flag 1 requests the prompt, and the UI changes it to 0 on error,
								// 3 when done or 4 when canceled. Polling every 100 ms for 2800
								// rounds waits up to about 280 seconds.
								this.settings.asyncneedproxyauthui = 1;

								// wait for the UI to collect the proxy credentials
								for (int wait = 0; wait < 2800; wait++) {
									PhoneEngine.sleepMs(100L);
									if (this.settings.asyncneedproxyauthui == 0) {
										this.util.log(3, "WARNING,tls proxyconnect auth ui err");
										break;
									}

									if (this.settings.asyncneedproxyauthui == 3) {
										this.util.log(3, "WARNING,tls proxyconnect auth done");
										break;
									}

									if (this.settings.asyncneedproxyauthui == 4) {
										this.util.log(3, "WARNING,tls proxyconnect auth canceled");
										break;
									}
								}
							}
						}

						// Without both a user and a password, no authenticated request can be
						// built, so the rounds end.
						if (this.util.proxyPassword.length() < 1 || this.util.proxyUser.length() < 1) {
							this.util.log(3, "WARNING,tls proxyconnect auth done but no result");
							break;
						}

						// Takes the challenge line from just after the newline up to the next
						// carriage return (char 13), searched from 10 characters in. A missing
						// carriage return throws and ends in the catch below.
						String challenge = response.substring(authIndex + 1, response.indexOf(13, authIndex + 10)).trim();
						String authHeader = "";
						// A digest challenge gets a digest answer for method CONNECT; any other
						// challenge gets Basic.
						if (challenge.toLowerCase(PhoneEngine.locale).indexOf("digest") >= 0) {
							authHeader = this.util.buildDigestAuth(challenge, "", "CONNECT", this.util.proxyUser,
									this.util.proxyPassword);
						} else {
							authHeader = this.util.buildBasicAuth(challenge, this.util.proxyUser, this.util.proxyPassword);
						}

						if (authHeader.length() <= 0) {
							this.util.log(3, "WARNING,tls proxyconnect auth alg ret null");
							break;
						}

						request = "";
						request = request + "CONNECT " + hostPort + " HTTP/1.0\r\n";
						request = request + authHeader + "\r\n";
						request = request + "User-agent: " + "httpswebphone" + "\r\n";
						request = request + "\r\n";
						// Closes the previous connection so that sendRequest opens a new one for
						// the authenticated request.
						this.closeStreams();
						response = this.sendRequest(proxyHost, proxyPort, request, timeout);
						statusIndex = response.indexOf("HTTP/1.0 200");
						if (statusIndex < 0 || statusIndex > 5) {
							statusIndex = response.indexOf("HTTP/1.1 200");
						}
						if (statusIndex < 0 || statusIndex > 5) {
							statusIndex = response.indexOf("HTTP/1.0 202");
						}
						if (statusIndex < 0 || statusIndex > 5) {
							statusIndex = response.indexOf("HTTP/1.1 202");
						}
						if (statusIndex < 0 || statusIndex > 5) {
							statusIndex = response.indexOf("HTTP/1.0 200");
						}

						if (statusIndex >= 0 && statusIndex <= 5) {
							// Stores the working header in the engine so later CONNECTs send it
							// directly.
							this.util.proxyAuthHeader = authHeader;
							if (this.util.proxyState > 10) {
								this.util.proxyState = 10;
							}

							this.util.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth");
							succeeded = 1;
							break;
						}

						this.util.log(3, "WARNING,tls proxyconnect auth failed " + PhoneEngine.toStr(attempt));
						authFailed = true;
					}
				}

				// On failure the streams are closed so connectLoop starts its next attempt clean.
				if (succeeded == 0) {
					this.closeStreams();
					this.util.log(3, "WARNING,tls proxyconnect connect not connected");
					return false;
				} else {
					this.util.log(3, "EVENT,tls proxyconnect connect succeed");
					return true;
				}
			} else {
				this.util.log(5, "EVENT,tls proxyconnect no proxy address found");
				return false;
			}
		} catch (Throwable error) {
			this.util.logException(3, "TCPProxyConnectDetect", error);
			this.closeStreams();
			return false;
		}
	}

	/**
	 * These overloads all route to initSocket. With an empty host and port 0 it falls back to
	 * this.host and this.port, and a null proxy is handled like Proxy.NO_PROXY.
	 */
	boolean connect() {
		return this.initSocket(null, "", 0, 0);
	}

	boolean connect(int retry) {
		return this.initSocket(null, "", 0, retry);
	}

	boolean connect(Proxy proxy) {
		return this.initSocket(proxy, "", 0, 0);
	}

	boolean connect(Proxy proxy, int retry) {
		return this.initSocket(proxy, "", 0, retry);
	}

	boolean connect(String host, int port) {
		return this.initSocket(null, host, port, 0);
	}

	/**
	 * Passes an explicit target, such as an alternative IP or tunnel proxy chosen by connectLoop.
	 */
	boolean connectDirect(String host, int port, int retry) {
		return this.initSocket(null, host, port, retry);
	}

	/**
	 * Builds the SSLSocketFactory with configured keystores and TLS version,
	 * then connects/handshakes with fallbacks for compatibility.
	 */
	boolean initSocket(Proxy proxy, String host, int port, int retry) {
		// stage only records how far the method got, for the text of a logged exception.
		int stage = 0;
		try {
			stage = 1;
			// Any previous socket is closed and dropped first, so after a later failure socket is
			// either null or a fresh socket from this call.
			if (this.socket != null) {
				try {
					this.socket.close();
				} catch (Throwable ignored) {
				}
			}

			this.socket = null;
			this.socketFactory = null;
			stage = 2;
			// Bracketed IPv6 literals have their brackets stripped before use.
			if (host != null && host.length() > 1 && host.charAt(0) == 91) {
				host = this.util.stripEnclosing(host, "[", "]");
			}

			// An empty host or a port below 1 falls back to the fields set by connectLoop.
			if (host.length() < 1 || port < 1) {
				stage = 3;
				host = this.host;
				port = this.port;
			}

			if (this.util.logLevel >= 5) {
				this.util.log(5, "EVENT, TLS connect to " + this.util.formatAddress(host, port) + " " + this.domain);
			}

			stage = 5;
			KeyManager[] keyManagers = null;
			// A client certificate is loaded when a path is configured; the keystore type defaults
			// to the platform default, else pkcs12. Any failure is logged and the connection
			// continues without client keys.
			if (this.util.clientCertPath.length() > 0) {
				stage = 410;
				try {
					stage = 411;
					if (this.util.keyStoreType.length() < 1) {
						stage = 4111;
						this.util.keyStoreType = KeyStore.getDefaultType();
						if (this.util.keyStoreType.length() < 1) {
							this.util.keyStoreType = "pkcs12";
						}
					}

					stage = 4112;
					KeyStore keyStore = KeyStore.getInstance(this.util.keyStoreType);
					stage = 412;
					keyStore.load(new FileInputStream(this.util.clientCertPath), this.util.clientCertPassword.toCharArray());
					stage = 413;
					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					stage = 414;
					keyManagerFactory.init(keyStore, this.util.clientCertPassword.toCharArray());
					stage = 415;
					keyManagers = keyManagerFactory.getKeyManagers();
				} catch (Throwable error) {
					this.util.logException(5,
							"Cannot load specified TLS client certificate (" + PhoneEngine.toStr(stage) + ")", error);
					this.socketFactory = null;
				}
			}

			stage = 416;
			// A context prepared by the engine is used first; trusted certificates are installed
			// beforehand only below verify level 2.
			if (this.util.sslContext != null) {
				try {
					if (this.util.tlsVerifyLevel < 2) {
						this.util.installTrustedCerts();
					}

					stage = 417;
					this.socketFactory = this.util.sslContext.getSocketFactory();
				} catch (Throwable error) {
					this.util.logException(5, "SSLInstallTrustedCert0", error);
					this.socketFactory = null;
				}
			}

			stage = 418;
			// Without such a context, and below verify level 3, a new SSLContext is built. Passing
			// null trust managers makes SSLContext use its default trust managers.
			if (this.socketFactory == null && this.util.tlsVerifyLevel < 3) {
				stage = 419;
				TrustManager[] trustManagers = null;
				try {
					this.util.installTrustedCerts();

					stage = 420;

					try {
						// Version order: the version forced by the last success, then the
						// configured setting, then the saved succtlsversion (its default "-" fails
						// the length check), then the current value, then TLS.
						if (this.util.savedTlsVersion.length() < 1) {
							this.util.savedTlsVersion = this.util.getSetting("succtlsversion", "-");
						}

						if (this.forcedTlsVersion.length() > 0) {
							this.tlsVersion = this.forcedTlsVersion;
						} else if (this.util.tlsVersionSetting.length() > 0) {
							this.tlsVersion = this.util.tlsVersionSetting;
						} else if (this.util.savedTlsVersion.length() > 1) {
							this.tlsVersion = this.util.savedTlsVersion;
						} else if (this.tlsVersion.length() < 1) {
							this.tlsVersion = "TLS";
						}

						SSLContext context = SSLContext.getInstance(this.tlsVersion);
						context.init(keyManagers, trustManagers, new SecureRandom());
						this.socketFactory = context.getSocketFactory();
					} catch (Throwable error) {
						this.util.logException(5, "SSLInstallTrustedCert1", error);
						this.socketFactory = null;
					}

					// Second try with the other of TLSv1.2 and TLS, without a SecureRandom; for
					// example, a failed TLSv1.2 becomes TLS.
					if (this.socketFactory == null
							&& (this.util.tlsVerifyLevel < 3 || this.util.tlsVersionSetting.length() < 1)) {
						try {
							if (this.tlsVersion.equalsIgnoreCase("TLSv1.2")) {
								this.tlsVersion = "TLS";
							} else {
								this.tlsVersion = "TLSv1.2";
							}

							SSLContext context = SSLContext.getInstance(this.tlsVersion);
							context.init(keyManagers, trustManagers, null);
							this.socketFactory = context.getSocketFactory();
						} catch (Throwable error) {
							this.util.logException(5, "SSLInstallTrustedCert1b", error);
							this.socketFactory = null;
						}
					}
				} catch (Throwable error) {
					this.util.logException(5, "SSLInstallTrustedCert2", error);
				}
			}

			stage = 10;
			// Last-resort chain when no factory exists yet. It repeats the same version choices
			// without trust managers, then tries a plain TLS context without client keys, and
			// finally uses the platform default factory.
			if (this.socketFactory == null) {
				if (this.util.tlsVersionSetting.length() > 0 && this.util.tlsVerifyLevel < 3) {
					try {
						if (this.util.savedTlsVersion.length() < 1) {
							this.util.savedTlsVersion = this.util.getSetting("succtlsversion", "-");
						}

						if (this.forcedTlsVersion.length() > 0) {
							this.tlsVersion = this.forcedTlsVersion;
						} else if (this.util.tlsVersionSetting.length() > 0) {
							this.tlsVersion = this.util.tlsVersionSetting;
						} else if (this.util.savedTlsVersion.length() > 1) {
							this.tlsVersion = this.util.savedTlsVersion;
						} else if (this.tlsVersion.length() < 1) {
							this.tlsVersion = "TLS";
						}

						SSLContext context = SSLContext.getInstance(this.tlsVersion);
						context.init(keyManagers, null, new SecureRandom());
						this.socketFactory = context.getSocketFactory();
					} catch (Throwable error) {
						this.socketFactory = null;
						this.util.logException(5, "SSLInstallTrustedCert2x1", error);
					}

					if (this.socketFactory == null) {
						try {
							if (this.tlsVersion.equalsIgnoreCase("TLSv1.2")) {
								this.tlsVersion = "TLS";
							} else {
								this.tlsVersion = "TLSv1.2";
							}

							SSLContext context = SSLContext.getInstance(this.tlsVersion);
							context.init(keyManagers, null, null);
							this.socketFactory = context.getSocketFactory();
						} catch (Throwable error) {
							this.socketFactory = null;
							this.util.logException(5, "SSLInstallTrustedCert2x2", error);
						}
					}

					if (this.socketFactory == null && keyManagers != null && this.util.tlsVerifyLevel < 3) {
						try {
							SSLContext context = SSLContext.getInstance("TLS");
							context.init(null, null, null);
							this.socketFactory = context.getSocketFactory();
						} catch (Throwable error) {
							this.socketFactory = null;
							this.util.logException(5, "SSLInstallTrustedCert2x3", error);
						}
					}
				}

				if (this.socketFactory == null) {
					this.socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				}
			}

			stage = 11;
			Socket plainSocket = null;
			// Below verify level 4 and without a proxy, an unconnected socket is created, which
			// connectLoop connects later. Otherwise a plain socket is connected here, directly or
			// through the proxy, and wrapped in TLS.
			if (this.util.tlsVerifyLevel < 4 && (proxy == null || proxy == Proxy.NO_PROXY)) {
				stage = 1111;
				this.socket = (SSLSocket) this.socketFactory.createSocket();
			} else {
				stage = 1112;
				String sslHost = host;
				if (proxy == null || proxy == Proxy.NO_PROXY) {
					this.util.log(5, "EVENT, TLS using domain validation for " + this.util.formatAddress(host, port) + " (" + this.domain + ")");
					plainSocket = new Socket();
					// an IP address cannot be validated, so prefer a domain name for the TLS layer
					if (this.util.isIpAddress(sslHost)) {
						String ipHost = sslHost;
						if (this.domain.length() > 0) {
							sslHost = this.domain;
						}

						if (this.util.isIpAddress(sslHost) && this.util.isVerifiableHost(sslHost) == false) {
							sslHost = this.util.getServerDomain(443);
							if (this.util.isIpAddress(sslHost)) {
								sslHost = ipHost;
							}
						}
					}
				} else {
					this.util.log(5, "EVENT, TLS using proxy for " + this.util.formatAddress(host, port));
					stage = 1113;
					// the proxy only carries the connection: the TLS layer checks the target host
					plainSocket = new Socket(proxy);
				}

				// Connect timeout: a configured value of 100 ms or more is used as is. Otherwise
				// it is 9000 by default, 12000 when networkQuality is 2, 8000 when it is negative,
				// and 6000 when it is 0 or 1.
				int connectTimeout = 9000;
				if (this.util.connectTimeout >= 100) {
					connectTimeout = this.util.connectTimeout;
				} else {
					if (this.util.networkQuality == 2) {
						connectTimeout = 12000;
					} else if (this.util.networkQuality < 0) {
						connectTimeout = 8000;
					} else if (this.util.networkQuality >= 0 && this.util.networkQuality <= 2) {
						if (this.util.networkQuality != 2) {
							connectTimeout = 6000;
						}
					}

					// By operator precedence the timeout is divided by 3 when (retry is above 1,
					// calls are active and this is the main thread) or this is the UI thread; for
					// example, 6000 becomes 2000 on the UI thread. Otherwise it is halved on any
					// retry, on the main thread, or under shortened timeouts for a host not known
					// to be good.
					if (retry > 1 && this.callManager != null && this.callManager.activeCount > 0 && PhoneEngine.mainThreadId == Thread.currentThread().getId() && PhoneEngine.mainThreadId != 0L || this.util.uiThreadId == Thread.currentThread().getId() && this.util.uiThreadId != 0L) {
						connectTimeout /= 3;
					} else if (retry > 0) {
						connectTimeout /= 2;
					} else if (PhoneEngine.mainThreadId == Thread.currentThread().getId() && PhoneEngine.mainThreadId != 0L || this.util.uiThreadId == Thread.currentThread().getId() && this.util.uiThreadId != 0L) {
						connectTimeout /= 2;
					} else if (this.util.shouldShortenTimeout() && this.util.isKnownGoodHost(host) == false) {
						connectTimeout /= 2;
					}
				}

				plainSocket.connect(new InetSocketAddress(host, port), connectTimeout);
				// autoClose is true, so closing the TLS socket also closes plainSocket; sslHost is
				// the name TLS checks the certificate against.
				this.socket = (SSLSocket) this.socketFactory.createSocket(plainSocket, sslHost, port, true);
			}

			// Level 4 and above set endpoint identification HTTPS through reflection on
			// SSLParameters. If that fails, both sockets are closed and false is returned, which
			// connectLoop treats as final at this level.
			if (this.util.tlsVerifyLevel >= 4) {
				// enables hostname verification on the socket
				try {
					this.util.log(5, "EVENT, domain validation init");
					stage = 3410;
					Class paramsClass = Class.forName("javax.net.ssl.SSLParameters");
					stage = 3411;
					Object params = paramsClass.newInstance();
					stage = 3412;
					Class[] stringArg = new Class[]{String.class};
					stage = 3413;
					Method setAlgorithm = paramsClass.getDeclaredMethod("setEndpointIdentificationAlgorithm", stringArg);
					stage = 3414;
					Object[] algorithmArgs = new Object[]{"HTTPS"};
					stage = 3415;
					setAlgorithm.invoke(params, algorithmArgs);
					stage = 3416;
					Class socketClass = Class.forName("javax.net.ssl.SSLSocket");
					stage = 3417;
					Class[] paramsArg = new Class[]{paramsClass};
					stage = 3418;
					Method setParams = socketClass.getDeclaredMethod("setSSLParameters", paramsArg);
					stage = 3419;
					Object[] paramsArgs = new Object[]{params};
					stage = 3420;
					setParams.invoke(this.socket, paramsArgs);
					stage = 3421;
					this.util.log(5, "EVENT, domain validation successfully set");
				} catch (Throwable error) {
					stage = 3427;
					this.util.logException(3, "tlssetdomainverify (" + PhoneEngine.toStr(stage) + ")", error);
					stage = 3428;

					try {
						this.socket.close();
					} catch (Throwable ignored) {
					}

					try {
						if (plainSocket != null) {
							plainSocket.close();
						}
					} catch (Throwable ignored) {
					}

					return false;
				}
			}

			try {
				stage = 51141;
				this.socket.setUseClientMode(true);
				stage = 51142;
				this.socket.setNeedClientAuth(false);
				stage = 51143;
				this.socket.setWantClientAuth(false);
				stage = 51144;
				this.socket.setEnableSessionCreation(true);
				stage = 51145;
				// Applies the same traffic class, latency and buffer choices as sendRequest;
				// errors from these options are logged and do not fail the connect.
				if (this.util.transport >= 3) {
					stage = 51146;
					if (this.util.randomizeTrafficClass == false || this.util.randomInt(0, 100) > 15) {
						this.socket.setTrafficClass(16);
					}
				} else if (this.util.trafficClass == 1) {
					this.socket.setTrafficClass(4);
				} else if (this.util.trafficClass > 1) {
					this.socket.setTrafficClass(this.util.trafficClass);
				}

				stage = 51147;
				this.socket.setPerformancePreferences(1, 5, 1);
				stage = 51148;
				if (this.util.tcpNoDelay != 0) {
					stage = 51149;
					this.socket.setTcpNoDelay(true);
				}

				stage = 51150;
				// Reads in run() block for at most 60 seconds; more than 5 timeouts in a row mark
				// the connection for a reconnect.
				this.socket.setSoTimeout(60000);
				stage = 51151;
				if (this.util.getSocketBufferSize(false, 1, 1) > 0) {
					this.socket.setReceiveBufferSize(this.util.getSocketBufferSize(false, 1, 1));
					this.socket.setSendBufferSize(this.util.getSocketBufferSize(true, 1, 1));
				}

				stage = 51153;
			} catch (Throwable error) {
				this.util.logException(3, "tlssetparams (" + PhoneEngine.toStr(stage) + ")", error);
			}

			stage = 51190;
			// Only a socket that is already connected (the wrapped case) handshakes here; an
			// unconnected one handshakes after connectLoop connects it.
			if (this.socket.isConnected()) {
				stage = 51191;
				this.socket.startHandshake();
				stage = 51192;
			}

			stage = 12;
			this.connectState = this.util.getHostState(host, this.connectState);
			return true;
		} catch (Throwable error) {
			this.util.logException(3, "InitTLSSocket (" + PhoneEngine.toStr(stage) + ")", error);
			return false;
		}
	}

	/**
	 * Remembers host as the verification domain when none is set and host is a domain name, then
	 * runs connectLoop.
	 */
	public int connectTo(String host, int port, int timeout) {
		if (this.domain.length() < 1 && this.util.isDomainName(host)) {
			this.domain = host;
		}

		return this.connectLoop(host, port, timeout, 0);
	}

	/**
	 * A non-empty domain always replaces the stored one; an empty one behaves like the
	 * three-argument form.
	 */
	public int connectTo(String host, int port, int timeout, String domain) {
		if (domain.length() > 0) {
			this.domain = domain;
		} else if (this.domain.length() < 1 && this.util.isDomainName(host)) {
			this.domain = host;
		}

		return this.connectLoop(host, port, timeout, 0);
	}

	/**
	 * Primary TLS connect loop.
	 * Cycles through proxy modes and fallbacks (proxy on/off, IP vs domain) and
	 * initializes the in/out streams once the handshake succeeds.
	 */
	public int connectLoop(String host, int port, int timeout, int extra) {
		// Always starts from a closed socket, so connected stays false until an attempt succeeds.
		this.closeSocket();
		// Transports 4 and 5 use the configured tunnel port whenever one is set.
		if (this.util.tunnelPort > 0 && (this.util.transport == 4 || this.util.transport == 5)) {
			port = this.util.tunnelPort;
		}

		// Only the first connect stamps connectStartTime; handleRecord and parseHttpPacket later
		// set it to 1, which stops this stamping.
		if (this.util.connectStartTime == 0L) {
			this.util.connectStartTime = PhoneEngine.now();
		}

		int attemptOffset = 0;
		if (this.domain.length() < 1 && this.util.isDomainName(host)) {
			this.domain = host;
		}

		if (host != null && host.length() > 1 && host.charAt(0) == 91) {
			host = this.util.stripEnclosing(host, "[", "]");
		}

		// Empty arguments fall back first to the current host and port, then to the defaults. For
		// example, an empty host with port 0 reconnects to the previous server.
		if (port < 1) {
			port = this.port;
		}

		if (host.length() < 1) {
			host = this.host;
		}

		if (port < 1) {
			port = this.defaultPort;
		}

		if (host.length() < 1) {
			host = this.defaultHost;
		}

		// The resolved values become this.host and this.port; the alternative IP below changes
		// only the local host variable.
		this.host = host;
		this.port = port;
		// A connection that came up but never exchanged data is retried on an alternative IP.
		if (this.sentData == false && this.connected) {
			String alternativeIp = this.util.getAlternativeIp(host);
			if (alternativeIp.length() > 0) {
				this.util.log(3, "EVENT,change connect ip from " + host + " to " + alternativeIp);
				host = alternativeIp;
			}
		}

		// defaultPort starts at 1, so the first connect records its target as the default.
		if (this.defaultPort < 9) {
			this.defaultHost = host;
			this.defaultPort = port;
		}

		this.connectFlags = attemptOffset;
		this.pendingPort = 0;
		int retry = 0;
		// A new connection needs new keys: both XOR keys are cleared, and the key packet will be
		// sent again.
		this.xorKey = 0;
		this.rxKey = 0;
		this.firstPacket = true;
		boolean wasReconnect = false;
		// An error code left by the previous connection marks this as a reconnect, which may raise
		// the re-register event on success.
		if (this.errorCode > 0) {
			wasReconnect = true;
		}

		this.errorCode = 0;
		String targetHost = this.host;
		int targetPort = this.port;
		// Transport 5 connects to the tunnel proxy first; without a proxy address it connects
		// straight to the host.
		if (this.util.transport == 5) {
			targetHost = this.util.getProxyHost(this.util.tunnelProxyHost, this.host);
			targetPort = this.util.getProxyPort(this.util.tunnelProxyPort, this.host);
			if (targetPort < 1 || targetHost.length() < 1) {
				targetHost = this.host;
				targetPort = this.port;
			}
		}

		int stage = 103;
		int route = 0;

		// attempt steps by 2 below the offset plus 60, so there are 30 attempts and retry runs
		// from 1 to 30.
		for (int attempt = attemptOffset; attempt < attemptOffset + 60; attempt += 2) {
			try {
				stage = 104;
				++retry;
				if (this.stopRequested) {
					break;
				}

				// On even retries, while no data has been exchanged, an alternative IP for the
				// target is tried.
				if (this.sentData == false && retry > 1 && retry % 2 == 0) {
					String alternativeIp = this.util.getAlternativeIp(targetHost);
					if (alternativeIp.length() > 0) {
						targetHost = alternativeIp;
					}
				}

				// Every third retry (3, 6, 9 and so on) switches between TLSv1.2 and TLS. This
				// does not happen when a working version is already forced, or when the version is
				// configured at verify level 3 or above.
				if (this.forcedTlsVersion.length() < 1 && retry > 1 && retry % 3 == 0 && (this.util.tlsVerifyLevel < 3 || this.util.tlsVersionSetting.length() < 1)) {
					if (this.tlsVersion.equalsIgnoreCase("TLSv1.2")) {
						this.tlsVersion = "TLS";
					} else {
						this.tlsVersion = "TLSv1.2";
					}
				}

				// At the third retry, transport 5 gives up the proxy: the engine's transport
				// becomes 4 for all later connects.
				if (this.util.transport == 5 && retry == 3) {
					stage = 105;
					this.util.log(3, "EVENT,tls proxy switch to direct tls");
					this.util.transport = 4;
					targetHost = this.host;
					targetPort = this.port;
				}

				stage = 106;
				// Clears the previous attempt's streams and socket; connected is already false.
				this.closeStreams();
				if (targetPort < 7) {
					if (this.util.logLevel >= 5) {
						this.util.log(5, "EVENT,auto set tls port to 5061");
					}

					targetPort = 5061;
				}

				if (this.util.logLevel >= 5) {
					this.util.log(3, "EVENT,tls connecting to " + this.util.formatAddress(targetHost, targetPort) + " " + this.domain + " from " + PhoneEngine.toStr(attemptOffset) + " (retry: " + PhoneEngine.toStr(retry) + ", allowmultiple: " + PhoneEngine.toStr(this.util.allowMultiple) + ")");
				}

				stage = 107;
				// A route that succeeded before (proxyMode 0, 1 or 2) is reused on every attempt;
				// otherwise the retry number picks the route below.
				this.connectMode = -1;
				boolean initialized = false;
				if (this.proxyMode == 0) {
					route = 51;
					initialized = this.connect(Proxy.NO_PROXY, retry);
				} else if (this.proxyMode == 1) {
					route = 52;
					initialized = this.connect(retry);
				} else if (this.proxyMode == 2) {
					route = 53;
					initialized = this.connectDirect(targetHost, targetPort, retry);
				} else if (this.util.transport == 5 && retry % 2 == 0) {
					route = 1;
					initialized = this.connect(Proxy.NO_PROXY, retry);
					this.connectMode = 0;
				} else if (attemptOffset > 0) {
					if (!this.util.proxyFirst && retry < 2) {
						route = 2;
						initialized = this.connect(Proxy.NO_PROXY, retry);
						this.connectMode = 0;
					} else if (retry == 3) {
						route = 3;
						initialized = this.connect(Proxy.NO_PROXY, retry);
						this.connectMode = 0;
					} else if (retry >= 5 && retry <= 10 || retry >= 13) {
						if (retry > 13 && retry < 16) {
							route = 5;
							initialized = this.connectDirect(targetHost, targetPort, retry);
							this.connectMode = 2;
						} else if (retry > 30 && retry % 7 == 0) {
							route = 27;
							initialized = this.connectDirect(targetHost, targetPort, retry);
							this.connectMode = 2;
						} else if (retry > 20 && retry % 5 == 0) {
							route = 25;
							initialized = this.connect(Proxy.NO_PROXY, retry);
							this.connectMode = 0;
						} else if (retry > 20 && retry % 4 == 0) {
							route = 26;
							initialized = this.connect(retry);
							this.connectMode = 1;
						} else {
							route = 6;
							initialized = this.connect(retry);
							this.connectMode = 1;
						}
					} else {
						route = 4;
						initialized = this.connectDirect(targetHost, targetPort, retry);
						this.connectMode = 2;
					}
				} else if (this.util.useSystemProxy == false && this.util.proxyAddress.length() <= 0 && this.util.proxy == null) {
					if (!this.util.proxyFirst && retry < 2) {
						route = 14;
						initialized = this.connect(Proxy.NO_PROXY, retry);
						this.connectMode = 0;
					} else if (retry == 3) {
						route = 15;
						initialized = this.connect(Proxy.NO_PROXY, retry);
						this.connectMode = 0;
					} else if (retry >= 5 && retry <= 10 || retry >= 13) {
						if (retry > 14 && retry < 17) {
							route = 17;
							initialized = this.connectDirect(targetHost, targetPort, retry);
							this.connectMode = 2;
						} else if (retry > 30 && retry % 7 == 0) {
							route = 41;
							initialized = this.connectDirect(targetHost, targetPort, retry);
							this.connectMode = 2;
						} else if (retry > 20 && retry % 5 == 0) {
							route = 21;
							initialized = this.connect(Proxy.NO_PROXY, retry);
							this.connectMode = 0;
						} else if (retry > 20 && retry % 3 == 0) {
							route = 20;
							initialized = this.connect(retry);
							this.connectMode = 1;
						} else {
							route = 18;
							initialized = this.connectDirect(targetHost, targetPort, retry);
							this.connectMode = 2;
						}
					} else {
						route = 16;
						initialized = this.connect(retry);
						this.connectMode = 1;
					}
				} else if (retry < 2) {
					if (this.util.proxy != null) {
						route = 7;
						initialized = this.connect(this.util.proxy, retry);
					} else if (this.util.proxyAddress.length() > 0) {
						route = 8;
						initialized = this.connect(retry);
						this.connectMode = 1;
					} else {
						route = 9;
					}
				} else if (retry == 3) {
					route = 10;
					initialized = this.connect(Proxy.NO_PROXY, retry);
					this.connectMode = 0;
				} else if (retry >= 5 && retry <= 10 || retry >= 13) {
					if (retry > 13 && retry < 16) {
						route = 12;
						initialized = this.connectDirect(targetHost, targetPort, retry);
						this.connectMode = 2;
					} else if (retry > 25 && retry % 5 == 0) {
						route = 30;
						initialized = this.connectDirect(targetHost, targetPort, retry);
						this.connectMode = 2;
					} else if (retry > 20 && retry % 5 == 0) {
						route = 23;
						initialized = this.connect(Proxy.NO_PROXY, retry);
						this.connectMode = 0;
					} else if (retry > 20 && retry % 4 == 0) {
						route = 24;
						initialized = this.connect(retry);
						this.connectMode = 1;
					} else {
						route = 13;
						initialized = this.connectDirect(targetHost, targetPort, retry);
						this.connectMode = 2;
					}
				} else {
					route = 11;
					initialized = this.connect(retry);
					this.connectMode = 1;
				}

				stage = 108;
				// No socket means the route built none; the next attempt starts at once, without a
				// pause.
				if (this.socket == null) {
					continue;
				}

				// At verify level 4 and above, a failed init ends the whole loop: the host is
				// marked failed and -1 is returned without further retries.
				if (!initialized && this.util.tlsVerifyLevel >= 4) {
					this.util.log(1, "ERROR,tls failed to init with domain validation to " + this.util.formatAddress(targetHost, targetPort) + " (" + PhoneEngine.toStr(this.proxyMode) + " " + PhoneEngine.toStr(route) + ")");
					this.localPort = -1;
					this.util.markHostFailed(targetHost);
					return -1;
				}

				// A socket that initSocket left unconnected is connected here to the target.
				if (this.socket.isConnected()) {
					if (!initialized) {
						this.util.log(4, "EVENT,tls socket connected with noinit to " + this.util.formatAddress(targetHost, targetPort) + " (" + PhoneEngine.toStr(this.proxyMode) + ")");
					}
				} else {
					if (this.util.tlsVerifyLevel >= 4) {
						this.util.log(1, "ERROR,tls failed to connect with domain validation to " + this.util.formatAddress(targetHost, targetPort) + " (" + PhoneEngine.toStr(this.proxyMode) + " " + PhoneEngine.toStr(route) + ")");
						this.localPort = -1;
						this.util.markHostFailed(targetHost);
						return -1;
					}

					stage = 109;
					// Uses the same timeout base as initSocket, but since retry is at least 1 here
					// a computed value is always halved; for example, networkQuality 2 gives 6000
					// ms.
					int connectTimeout = 9000;
					if (this.util.connectTimeout >= 100) {
						connectTimeout = this.util.connectTimeout;
					} else {
						if (this.util.networkQuality == 2) {
							connectTimeout = 12000;
						} else if (this.util.networkQuality < 0) {
							connectTimeout = 8000;
						} else if (this.util.networkQuality >= 0 && this.util.networkQuality <= 2) {
							if (this.util.networkQuality != 2) {
								connectTimeout = 6000;
							}
						}

						if (retry > 0) {
							connectTimeout /= 2;
						} else if (PhoneEngine.mainThreadId == Thread.currentThread().getId() && PhoneEngine.mainThreadId != 0L || this.util.uiThreadId == Thread.currentThread().getId() && this.util.uiThreadId != 0L) {
							connectTimeout /= 2;
						} else if (this.util.shouldShortenTimeout() && this.util.isKnownGoodHost(targetHost) == false) {
							connectTimeout /= 2;
						}
					}

					this.util.log(4, "EVENT,tls socket connecting to " + this.util.formatAddress(targetHost, targetPort) + " " + PhoneEngine.boolToStr(initialized) + " " + PhoneEngine.toStr(connectTimeout) + "...");
					this.socket.connect(new InetSocketAddress(targetHost, targetPort), connectTimeout);
					stage = 110;
					if (!this.socket.isConnected()) {
						this.util.log(5, "WARNING,tls failed to connect to " + this.util.formatAddress(targetHost, targetPort) + " (" + PhoneEngine.toStr(this.proxyMode) + " " + PhoneEngine.toStr(route) + ")");
						this.util.onConnectionProblem();
						continue;
					}
				}

				stage = 104520;
				this.util.log(4, "EVENT,tls socket connected to " + this.util.formatAddress(targetHost, targetPort) + " (proxy: " + PhoneEngine.toStr(route) + " " + PhoneEngine.toStr(this.proxyMode) + " " + PhoneEngine.toStr(this.connectMode) + " " + PhoneEngine.toStr(this.util.transport) + ")");
				// Above verify level 1, getSession forces the handshake; an invalid session closes
				// the socket and returns -1.
				if (this.util.tlsVerifyLevel > 1) {
					stage = 104521;
					SSLSession tlsSession = this.socket.getSession();
					stage = 104522;
					if (tlsSession.isValid()) {
						this.util.log(4, "EVENT,tls session is secured");
					} else {
						if (this.util.tlsVerifyLevel >= 2) {
							this.util.log(2, "ERROR,TLS session securing failed");
							stage = 104523;
							this.localPort = -1;
							this.socket.close();
							this.util.markHostFailed(targetHost);
							return -1;
						}

						this.util.log(4, "WARNING,TLS session securing failed");
					}
				}

				stage = 111;
				this.inputStream = this.socket.getInputStream();
				stage = 1111;
				this.outputStream = this.socket.getOutputStream();
				stage = 112;
				// For transport 5 the tunnel is opened with a CONNECT over this socket; a failure
				// moves on to the next attempt.
				if (this.util.transport == 5) {
					stage = 113;
					if (this.proxyConnect() == false || this.socket == null) {
						this.util.markHostFailed(targetHost);
						continue;
					}
				}

				if (this.inputStream == null || this.outputStream == null) {
					this.util.markHostFailed(targetHost);
					continue;
				}

				stage = 114;
				this.localPort = this.socket.getLocalPort();
				if (this.localPort < 1) {
					this.localPort = 8888;
				}

				this.connectState = this.util.getHostState(host, this.connectState);
				this.xorKey = 0;
				this.rxKey = 0;
				// The TLS version that worked is forced for later connects and saved as the
				// setting succtlsversion, which initSocket reads when no version is known.
				if (this.tlsVersion.length() > 0) {
					this.forcedTlsVersion = this.tlsVersion;
					this.util.savedTlsVersion = this.forcedTlsVersion;
					this.util.saveSetting("succtlsversion", this.forcedTlsVersion);
				}

				this.firstPacket = true;
				this.connected = true;
				this.pendingPort = 0;
				stage = 11435;
				// Only routes that set connectMode are remembered; route 7, through the engine's
				// Proxy object, leaves it at -1.
				if (this.connectMode >= 0) {
					this.proxyMode = this.connectMode;
				}

				stage = 11436;
				// Event 46 is raised only when all of these hold: it is a reconnect after some
				// connection in the process has succeeded; re-registration is enabled; more than 6
				// seconds have passed since the last register; no registration is pending; fewer
				// than 40 such events have been raised; and a registration or call exists.
				if (wasReconnect && this.callManager != null && firstConnected && this.util.reRegisterOnReconnect && PhoneEngine.now() - this.util.lastRegisterTime > 6000L && this.util.pendingRegistrations < 1 && this.util.reconnectNotifyCount < 40 && (this.util.registrationState != 0 || this.util.callCount != 0)) {
					stage = 11437;
					++this.util.reconnectNotifyCount;
					this.callManager.notifyEvent(46);
				}

				firstConnected = true;
				stage = 115;
				if (this.util.logLevel >= 5) {
					this.util.log(5, "EVENT,tls connected and initialized ok");
				}

				// Success returns the local port, which is above 0.
				return this.localPort;
			} catch (Throwable error) {
				this.util.logException(3,
						"tls init (proxy: " + PhoneEngine.toStr(route) + " " + PhoneEngine.toStr(this.proxyMode) + " " + PhoneEngine.toStr(this.connectMode) + " " + PhoneEngine.toStr(this.util.transport) + " oop: " + PhoneEngine.toStr(stage) + " rtry: " + PhoneEngine.toStr(retry) + ")", error);
				// Any failure marks the target failed before the retry pause.
				this.util.markHostFailed(targetHost);

				try {
					stage = 116;
					if (this.stopRequested) {
						break;
					}

					// Connection problems are reported on the first retry and on every fifth.
					if (retry < 2 || retry % 5 == 0) {
						this.util.onConnectionProblem();
					}

					if (retry > 30) {
						sleep(12000L);
						continue;
					}

					// Retries 16 to 30 pause retry × 100 ms, for example 2 seconds at retry 20.
					// Retries 8 to 15 take only a minimal sleep, and earlier retries continue at
					// once.
					if (retry > 15) {
						PhoneEngine.sleepMs(retry * 100);
						continue;
					}

					if (retry > 7) {
						sleep(0L, 1);
					}
				} catch (Throwable sleepError) {
					this.util.logException(3, "tls init sleep (" + PhoneEngine.toStr(stage) + ")", sleepError);
				}
			}
		}

		// Reached when all 30 attempts failed or a stop was requested: the pending target is
		// cleared and -1 returned.
		this.util.log(1, "ERROR,TLS cannot connect to " + this.util.formatAddress(host, port));
		this.util.log(5, "ERROR,TLS cannot connect to " + this.util.formatAddress(host, port) + " from " + PhoneEngine.toStr(attemptOffset));
		this.pendingPort = 0;
		return -1;
	}

	// ============================================================================
	// [Send handling]
	// These helper methods convert strings to bytes, remember the endpoint and
	// hand data off to the socket layer.
	// ============================================================================
	public boolean sendString(String host, int port, String data, CallSession endpoint, boolean isRtp) {
		// RTP payloads are converted with stringToBytes and signaling with encodeString; sendBytes
		// does the writing. Success sets dataReceived, and a failure moves sendFailureState from 1
		// to 2.
		try {
			if (this.util.tunnelPort > 0 && (this.util.transport == 4 || this.util.transport == 5)) {
				port = this.util.tunnelPort;
			}

			byte[] bytes;
			if (isRtp) {
				bytes = PhoneEngine.stringToBytes(data);
			} else {
				bytes = PhoneEngine.encodeString(data);
			}

			boolean sent = this.sendBytes(host, port, bytes, bytes.length, endpoint, isRtp);
			if (!sent && this.util.logLevel > 4) {
				this.util.log(5, "WARNING,tls send failed");
			}

			if (sent) {
				this.dataReceived = true;
			} else if (this.util.sendFailureState == 1) {
				this.util.sendFailureState = 2;
			}

			return sent;
		} catch (Throwable error) {
			this.util.logError(3, "tls send string", error);
			return false;
		}
	}

	void setEndpoint(CallSession endpoint) {
		if (endpoint == null) {
			return;
		}

		if (this.lastEndpoint != endpoint) {
			this.lastEndpoint = endpoint;
		}

		// Example: with session A as the RTP target, a session B in state 9 takes over, while B in
		// state 3 or 15 does not. A null session is ignored.
		if (this.rtpEndpoint == null || this.rtpEndpoint != endpoint && endpoint.state >= 7 && endpoint.state < 15) {
			this.rtpEndpoint = endpoint;
		}
	}

	public boolean startThreadedSend(String host, int port, byte[] bytes, int length,
			CallSession endpoint, boolean isRtp, int extra, String tag) {
		// Copies the payload into a new array with 256 spare bytes, then starts this thread, whose
		// run() connects and sends it through runThreadedInit. A Thread can be started only once,
		// so a second call throws and returns false.
		try {
			this.sendHost = host;
			this.sendPort = port;
			this.sendTag = tag;
			if (length > 0) {
				this.sendData = new byte[length + 256];
				System.arraycopy(bytes, 0, this.sendData, 0, length);
				this.sendLength = length;
			}

			this.sendEndpoint = endpoint;
			this.sendIsRtp = isRtp;
			this.sendExtra = extra;
			this.start();
			return true;
		} catch (Throwable error) {
			this.util.logError(2, "tls InitStartAndSend", error);
			return false;
		}
	}

	/**
	 * Runs once at the start of run(). It needs a host or a port, connects using sendTag as the
	 * domain, then sends the saved payload if there is one. threadedInitScore rises by 1 on each
	 * failure and falls by 1 after a connect without payload, or by 3 after a connect and send.
	 */
	boolean runThreadedInit() {
		try {
			if (this.stopRequested) {
				return false;
			}

			if (this.util.logLevel > 5) {
				this.util.log(5, "EVENT, tls init from thread");
			}

			if (this.sendPort <= 0 && this.sendHost.length() <= 0) {
				return false;
			}

			if (this.connectTo(this.sendHost, this.sendPort, this.sendExtra, this.sendTag) <= 0) {
				++this.util.threadedInitScore;
				return false;
			}

			if (this.stopRequested) {
				return false;
			}

			if (this.sendLength < 1) {
				--this.util.threadedInitScore;
				return true;
			}

			if (this.sendBytes(this.sendHost, this.sendPort, this.sendData, this.sendLength,
					this.sendEndpoint, this.sendIsRtp) == false) {
				++this.util.threadedInitScore;
				return false;
			}

			this.util.threadedInitScore -= 3;
			return true;
		} catch (Throwable error) {
			this.util.logError(2, "tls CheckThreadedInit", error);
			return false;
		}
	}

	/**
	 * Requires a positive local port, a completed connectLoop and an open socket with both
	 * streams.
	 */
	public boolean isReady() {
		if (this.localPort > 0 && this.connected && this.isSocketOpen()) {
			return true;
		}

		return false;
	}

	/**
	 * Checks isClosed as well, because a socket that was once connected keeps reporting
	 * isConnected after it is closed.
	 */
	boolean isSocketOpen() {
		if (this.socket != null && this.inputStream != null && this.outputStream != null) {
			return this.socket.isConnected() && this.socket.isClosed() == false;
		}

		return false;
	}

	/**
	 * Sends raw bytes over TLS, applying XOR obfuscation when enabled for the
	 * current transport mode.
	 */
	public boolean sendBytes(String host, int port, byte[] data, int length, CallSession endpoint,
			boolean isRtp) {
		int stage = 0;
		try {
			stage = 1;
			if (this.util.tunnelPort > 0 && (this.util.transport == 4 || this.util.transport == 5)) {
				port = this.util.tunnelPort;
			}

			// Rejects empty, oversized (above bufferSize) or null data and ports below 1.
			if (length < 1 || length > this.bufferSize || data == null || port < 1) {
				this.util.log(3, "WARNING,invalid tls packet on send");
				return false;
			}

			// blockNetwork 2 or more drops the packet but reports success, so the caller does not
			// retry.
			if (this.util.blockNetwork >= 2) {
				if (this.util.logLevel >= 5) {
					this.util.log(5, "EVENT,dropp outgoing packet because blocknetwork");
				}

				return true;
			}

			if (host != null && host.length() > 1 && host.charAt(0) == 91) {
				host = this.util.stripEnclosing(host, "[", "]");
			}

			// Without a live connection nothing is written: the target is stored as pending and
			// false returned, and run() then connects there.
			if (this.localPort < 1 || this.connected == false || this.socket == null) {
				stage = 2888;
				if (this.util.isClosing) {
					return false;
				}

				if (this.lastAttemptTime == 0L
						|| PhoneEngine.now() - this.lastAttemptTime > 5000L) {
					this.lastAttemptTime = PhoneEngine.now();
					this.util.log(3, "WARNING,tls need first connect from "
							+ this.util.formatAddress(this.host, this.port) + " to "
							+ this.util.formatAddress(host, port) + " because "
							+ PhoneEngine.formatInt(this.localPort) + " "
							+ PhoneEngine.formatBool(this.connected));
				}

				// Signaling to a port below 7 is sent to 5061.
				if (port < 7 && isRtp == false) {
					port = 5061;
				}

				if (port > 0 && host != null && host.length() > 0) {
					this.pendingHost = host;
					this.pendingPort = port;
				}

				this.pendingState = this.localPort;
				return false;
			}

			// Except in transport 5, a target different from the connected one asks run() for a
			// new connection. Outside transport 3 any host or port change does so while fewer than
			// 5 reconnects have happened and relaxed checking is off; in transport 3 only a host
			// change for signaling does. Example: connected to host A port 5061, a send to A port
			// 5062 in transport 4 requests a reconnect.
			if (this.util.transport != 5 && port > 0 && host != null && host.length() > 0) {
				if ((this.reconnectCount < 5 && !this.util.relaxedAddressCheck && (port != this.port || !host.equals(this.host))
						&& this.util.transport != 3)
						|| !host.equals(this.host) && this.util.transport == 3 && isRtp == false) {
					stage = 2;
					if (this.lastAttemptTime == 0L
							|| PhoneEngine.now() - this.lastAttemptTime > 5000L) {
						// reconnectCount grows only when the 5-second log interval allows, so
						// frequent sends count once per interval.
						++this.reconnectCount;
						this.lastAttemptTime = PhoneEngine.now();
						this.util.log(3, "WARNING,tls need to connect from "
								+ this.util.formatAddress(this.host, this.port) + " to "
								+ this.util.formatAddress(host, port) + " old addr: " + host
								+ ", old port: " + PhoneEngine.toStr(port));
					}

					this.pendingHost = host;
					this.pendingPort = port;
					this.pendingState = this.localPort;
					return false;
				}

				// Mismatches that no longer force a reconnect are only logged.
				if (this.util.logLevel >= 5 && this.util.transport != 3 && isRtp == false
						&& (port != this.port || !host.equals(this.host))) {
					this.util.log(5, "EVENT,(warn) tls should connect from "
							+ this.util.formatAddress(this.host, this.port) + " to "
							+ this.util.formatAddress(host, port) + " old addr: " + host
							+ ", old port: " + PhoneEngine.toStr(port) + ", cc: "
							+ PhoneEngine.toStr(this.reconnectCount) + " "
							+ PhoneEngine.boolToStr(this.util.relaxedAddressCheck));
				}
			}

			stage = 3;
			this.setEndpoint(endpoint);
			// Transports 4 and 5 with tunnelMode 1 or more send a key packet once, without XOR,
			// then XOR every payload byte with xorKey. The caller's array is changed in place.
			if ((this.util.transport == 4 || this.util.transport == 5) && PhoneEngine.tunnelMode >= 1) {
				if (this.xorKey < 1) {
					this.xorKey = this.util.sendKey;
					this.util.log(5, "EVENT,sendk0 " + PhoneEngine.toStr(this.xorKey));
				}

				if (this.firstPacket) {
					this.firstPacket = false;
					byte[] keyPacket = new byte[1024];
					int keyLength = this.util.buildKeyPacket(keyPacket, this.util.sendKey, false, false, true);
					this.util.log(5, "EVENT,tls send first packet " + PhoneEngine.toStr(keyLength));
					this.outputStream.write(keyPacket, 0, keyLength);
					this.sentData = true;
					this.outputStream.flush();
					this.lastWriteTime = PhoneEngine.now();
					if (this.util.isLocalHost(host) == false) {
						this.util.lastSendTime = PhoneEngine.now();
					}

					PhoneEngine.sleepMs(0L);
					PhoneEngine.sleepMs(1L);
				}

				for (int i = 0; i < length; ++i) {
					data[i] = (byte) (data[i] ^ this.xorKey);
				}
			}

			stage = 14;
			this.outputStream.write(data, 0, length);
			stage = 15;
			this.sentData = true;
			// The host state is cached after the first successful write.
			if (this.connectState == 0) {
				this.connectState = this.util.getHostState(host, this.connectState);
			}

			this.lastWriteTime = PhoneEngine.now();
			// Sends to the local host do not update the engine's last send time.
			if (this.util.isLocalHost(host) == false) {
				this.util.lastSendTime = PhoneEngine.now();
			}

			if (this.util.logLevel > 7) {
				this.util.log(8, "EVENT,tls write " + PhoneEngine.toStr(length));
			}

			return true;
		} catch (Throwable error) {
			this.util.logError(2, "tls send buff (" + PhoneEngine.toStr(length) + ") to "
					+ this.util.formatAddress(host, port) + "  " + PhoneEngine.toStr(stage), error);
			// errorCode 5 makes run() reconnect on its next pass.
			this.errorCode = 5;
			this.util.lastErrorTime = PhoneEngine.now();
			// The host is marked failed only if nothing was exchanged on this connection and the
			// target is the connected host.
			if (this.sentData == false && host.equalsIgnoreCase(this.host)) {
				this.util.markHostFailed(this.host);
			}

			if (this.util.sendFailureState == 1) {
				this.util.sendFailureState = 2;
			}

			String message = "";
			if (error != null && error.getMessage() != null) {
				message = error.getMessage();
			}

			// An unreachable-network message sets networkUnreachable. Otherwise a permission error
			// on SDK level 26 or later, with a network type other than 2 and network use not
			// allowed, sets networkPermissionDenied.
			if (!message.contains("etwork is unreachable")
					&& !message.contains("ENETUNREACH")) {
				if (PhoneEngine.networkPermissionDenied == false && PhoneEngine.sdkVersion >= 26
						&& (message.contains("peration not permitte")
								|| message.contains("EPERM"))
						&& this.util.getNetworkType() != 2
						&& !this.util.isNetworkAllowed()) {
					PhoneEngine.networkPermissionDenied = true;
				}
			} else if (this.util.networkUnreachable < 1) {
				this.util.networkUnreachable = 1;
			}

			try {
				// Unless the engine is closing, the current server becomes the pending target so
				// run() reconnects to it.
				if (!this.util.isClosing) {
					this.util.log(4, "WARNING, tls need reconnect because cannot send");
					this.util.onConnectionProblem();
					this.pendingHost = this.host;
					this.pendingPort = this.port;
					this.pendingState = this.util.transportState;
				}
			} catch (Throwable reconnectError) {
				this.util.logError(2, "tls reconnect", reconnectError);
			}

			return false;
		}
	}

	/**
	 * Thread loop that continuously reads from the TLS stream and dispatches
	 * complete SIP messages to the transport layer.
	 */
	@Override
	public void run() {
		try {
			if (this.stopRequested) {
				return;
			}

			this.util.registerThread("TTLS");
			byte[] data = new byte[this.bufferSize + 350];
			int reconnectAttempts = 0;
			int powerState = 0;
			this.util.onForeground("tcp333");
			// Connects first and sends whatever startThreadedSend stored; if that fails, the
			// reconnect branch of the loop takes over.
			this.runThreadedInit();

			while (!this.stopRequested) {
				try {
					// Reads only while connected without errors, with no pending move to another
					// target, and with an open socket; otherwise the else branch reconnects.
					if (this.connected && this.errorCode <= 0
							&& (this.pendingPort <= 0 || this.pendingPort == this.port
									&& this.pendingHost.equals(this.host))
							&& this.isSocketOpen()) {
						// powerState is 1 in the background, 3 with the screen off and 2 back in
						// the foreground. The screen-off and foreground transitions wait until
						// data has flowed, which dataReceived tracks.
						if (powerState != 1 && this.util.isInBackground()) {
							powerState = 1;
							this.util.onBackground("tcp1");
							this.dataReceived = false;
						} else if (powerState != 3 && this.util.isScreenOff() && this.dataReceived && this.util.relaxedAddressCheck
								&& (this.util.transport == 3 || this.util.transport == 4 || this.util.transport == 5)) {
							powerState = 3;
							this.util.onScreenOff("tcp2");
						} else if (powerState == 1 && this.dataReceived && this.util.isInBackground() == false) {
							powerState = 2;
							this.util.onForeground("tcp3");
						}

						int read = this.inputStream.read(data, 0, this.bufferSize);
						// End of stream sets errorCode 1, so the next pass reconnects.
						if (read == -1) {
							this.errorCode = 1;
							this.util.log(4, "EVENT, tls tcp read eof c");
							continue;
						}

						if (read < 1) {
							sleep(0L, 1);
							continue;
						}

						this.sentData = true;
						this.lastReadTime = PhoneEngine.now();
						this.util.lastReceiveTime = this.lastReadTime;
						this.util.networkUnreachable = 0;
						// A count above bufferSize but below bufferSize + 400 is cut to bufferSize
						// - 20; larger counts are skipped.
						if (read > this.bufferSize) {
							if (read < this.bufferSize + 400) {
								read = this.bufferSize - 20;
							}
						}

						if (read > this.bufferSize) {
							sleep(0L, 1);
							continue;
						}

						this.timeoutCount = 0;
						// Before the peer's key is known, a detected key packet sets rxKey from
						// its first byte (in transports 4 and 5 only). Key packets of type 3 add
						// keyOffset, or 7 when keyOffset is 1 or less; for example, first byte 10
						// with keyOffset 0 gives 17. The packet is answered with this side's key
						// packet and not parsed.
						if (read > 6 && this.rxKey < 1 && this.util.detectKeyPacket(data, read) > 0) {
							if (this.util.transport == 4 || this.util.transport == 5) {
								if (this.util.detectKeyPacket(data, read) == 3) {
									if (PhoneEngine.keyOffset <= 1) {
										this.rxKey = (byte) (data[0] + 7);
									} else {
										this.rxKey = (byte) (data[0] + PhoneEngine.keyOffset);
									}
								} else {
									this.rxKey = data[0];
								}

								this.util.log(5, "EVENT,reckk = " + PhoneEngine.toStr(this.rxKey));
							}
							if (this.xorKey < 1) {
								this.xorKey = this.util.sendKey;
								this.util.log(5, "EVENT,sendk2 " + PhoneEngine.toStr(this.xorKey));
							}

							int keyLength = this.util.buildKeyPacket(data, this.util.sendKey, false, false, true);
							this.outputStream.write(data, 0, keyLength);
							this.lastWriteTime = PhoneEngine.now();
							if (this.util.isLocalHost(this.host) == false) {
								this.util.lastSendTime = PhoneEngine.now();
							}
							continue;
						} else {
							// Once a key is known, other data in transports 4 and 5 is XORed with
							// rxKey before it is checked.
							if (this.rxKey > 0 && (this.util.transport == 4 || this.util.transport == 5)) {
								for (int i = 0; i < read; ++i) {
									data[i] = (byte) (data[i] ^ this.rxKey);
								}
							}

							// After decoding, the checks run in order: three leading zero bytes, a
							// key packet that only shows up once decoded, fixed keepalive probes
							// of 11, 3 and 4 bytes answered with the short replies below, and
							// everything else to a parser.
							if (data[0] == 0 && data[1] == 0 && data[2] == 0) {
								// zero-prefixed data is ignored
							} else if (read > 6 && this.rxKey < 1
									&& this.util.detectKeyPacket(data, read) > 0) {
								if (this.util.transport == 4 || this.util.transport == 5) {
									if (this.util.detectKeyPacket(data, read) == 3) {
										if (PhoneEngine.keyOffset <= 1) {
											this.rxKey = (byte) (data[0] + 7);
										} else {
											this.rxKey = (byte) (data[0] + PhoneEngine.keyOffset);
										}
									} else {
										this.rxKey = data[0];
									}

									this.util.log(5, "EVENT,reckk2 = " + PhoneEngine.toStr(this.rxKey));
								}

								if (this.xorKey < 1) {
									this.xorKey = this.util.sendKey;
									this.util.log(5, "EVENT,sendk3 " + PhoneEngine.toStr(this.xorKey));
								}

								int keyLength = this.util.buildKeyPacket(data, this.util.sendKey, false, false, true);
								this.outputStream.write(data, 0, keyLength);
								this.lastWriteTime = PhoneEngine.now();
								if (this.util.isLocalHost(this.host) == false) {
									this.util.lastSendTime = PhoneEngine.now();
								}
							} else if (read == 11 && data[4] == 32 && data[5] == 13 && data[6] == 10 && data[0] == 68
									&& data[1] == 97 && data[2] == 54 && data[3] == 65 && data[7] == 68
									&& data[8] == 97 && data[9] == 54 && data[10] == 65) {
								String keepAlive = "  \r\n";
								byte[] reply = PhoneEngine.stringToBytes(keepAlive);
								this.outputStream.write(reply, 0, reply.length);
								this.lastWriteTime = PhoneEngine.now();
								if (this.util.isLocalHost(this.host) == false) {
									this.util.lastSendTime = PhoneEngine.now();
								}
							} else if (read == 3 && (this.util.transport == 4 || this.util.transport == 5) && data[0] == 32
									&& data[1] == 13 && data[2] == 10) {
								String keepAlive = "  \r\n";
								byte[] reply = PhoneEngine.stringToBytes(keepAlive);
								this.outputStream.write(reply, 0, reply.length);
								this.lastWriteTime = PhoneEngine.now();
								if (this.util.isLocalHost(this.host) == false) {
									this.util.lastSendTime = PhoneEngine.now();
								}
							} else if (read == 4 && (this.util.transport == 4 || this.util.transport == 5) && data[0] == 13
									&& data[1] == 10 && data[2] == 13 && data[3] == 10) {
								String keepAlive = "\r\n";
								byte[] reply = PhoneEngine.stringToBytes(keepAlive);
								this.outputStream.write(reply, 0, reply.length);
								this.lastWriteTime = PhoneEngine.now();
								if (this.util.isLocalHost(this.host) == false) {
									this.util.lastSendTime = PhoneEngine.now();
								}
							} else if (read > 0) {
								// Transports below 3 go to the Content-Length framing of
								// parseStream; 3 and above go to the separator framing of
								// parseReceived.
								if (this.util.transport < 3) {
									this.parseStream(data, read);
								} else {
									this.parseReceived(data, read);
								}
							}
						}

						// A good read resets the reconnect backoff.
						reconnectAttempts = 0;
					} else {
						String reason;
						if (this.connected == false) {
							reason = "not initialized";
						} else if (this.errorCode > 0) {
							reason = "reconnect required " + PhoneEngine.formatInt(this.errorCode);
						} else if (this.pendingPort > 0
								&& (this.pendingPort != this.port || !this.pendingHost.equals(this.host))) {
							reason = "reconnect requested";
						} else if (this.isSocketOpen() == false) {
							reason = "no socket";
							this.errorCode = 6;
						} else {
							reason = "unknown reason";
						}

						this.util.log(4,
								"WARNING, tls need (re)reconnect to "
										+ this.util.formatAddress(this.pendingHost, this.pendingPort) + " from "
										+ this.util.formatAddress(this.host, this.port) + " (" + PhoneEngine.toStr(reconnectAttempts)
										+ ") because " + reason);
						// The engine can request a fresh backoff through resetRetryCounter.
						if (this.util.resetRetryCounter) {
							this.util.resetRetryCounter = false;
							reconnectAttempts = 0;
						}

						++reconnectAttempts;
						// The backoff grows by 100 ms per failed pass and is capped at 5 seconds:
						// the second pass sleeps 200 ms, the fiftieth and later ones 5000 ms.
						if (reconnectAttempts > 1) {
							if (reconnectAttempts > 50) {
								reconnectAttempts = 50;
							}

							sleep(reconnectAttempts * 100);
						}

						if (this.stopRequested) {
							break;
						}

						// An empty pendingHost or zero pendingPort makes connectLoop fall back to
						// the current or default server.
						if (this.connectTo(this.pendingHost, this.pendingPort, this.connectFlags) < 1) {
							sleep(100L);
						}
						continue;
					}
				} catch (SocketTimeoutException timeoutError) {
					// Timeouts are expected on an idle link; only the sixth in a row, about six
					// minutes at 60 seconds each, sets errorCode 2.
					++this.timeoutCount;
					if (this.timeoutCount > 5) {
						this.util.log(5, "WARNING, tls read timeout");
						this.errorCode = 2;
						this.timeoutCount = 0;
						this.util.lastErrorTime = PhoneEngine.now();
					}
				} catch (Throwable error) {
					// Other read errors set errorCode 3. An unreachable network sets the engine
					// flag; otherwise a host that never exchanged data is marked failed.
					this.errorCode = 3;
					this.util.lastErrorTime = PhoneEngine.now();
					if (this.util.suppressErrors == false) {
						this.util.logThrowable(5, "tls rec ", error);
					}

					if (error != null && error.getMessage() != null
							&& error.getMessage().indexOf("etwork is unreachable") > 0) {
						if (this.util.networkUnreachable < 1) {
							this.util.networkUnreachable = 1;
						}
					} else if (this.sentData == false) {
						this.util.markHostFailed(this.host);
					}
				}

				try {
					if (!this.stopRequested) {
						sleep(0L, 1);
					}
				} catch (Throwable error) {
					this.util.logError(2, "tls sleep", error);
				}
			}

			// A stop request leads here and closes the socket.
			this.shutdown();
		} catch (Throwable error) {
			PhoneEngine.logFatal("FATALCATCH: jredffdsd");
		}

		try {
			if (this.util != null) {
				this.util.log(3, "EVENT, tls terminated");
			}
		} catch (Throwable ignored) {
		}

	}

	// ============================================================================
	// [Receive and parse]
	// These routines reassemble TLS stream data into SIP messages and hand off
	// complete packets to the transport layer.
	// ============================================================================
	public boolean parseReceived(byte[] data, int length) {
		int stage = 0;
		try {
			stage = 1;
			// A lone byte 84 is accepted and ignored.
			if (length == 1 && data[0] == 84) {
				return true;
			}

			if (this.util.logLevel > 5) {
				String text = PhoneEngine.bytesToText(data, 0, length);
				this.util.log(6, "EVENT, tls rec " + PhoneEngine.toStr(length) + " (" + PhoneEngine.toStr(this.rxLength) + ") bytes\r\n" + text);
			}

			// Lengths outside 1 to bufferSize - 1 are dropped.
			if (length < 1 || length >= this.bufferSize) {
				this.util.log(4, "WARNING, tls dropping 10 " + PhoneEngine.toStr(length));
				return false;
			}

			// A partial record older than 8 seconds is discarded before new data is added.
			if (PhoneEngine.now() - this.lastParseTime > 8000L && this.lastParseTime != 0L) {
				this.rxLength = 0;
			}

			this.lastParseTime = PhoneEngine.now();
			// If the new data would overflow the buffer, the partial record is dropped instead.
			if (length + this.rxLength >= this.bufferSize) {
				this.util.log(4, "WARNING, tls dropping 110 " + PhoneEngine.toStr(length) + " " + PhoneEngine.toStr(this.rxLength));
				this.rxLength = 0;
			}

			// decodeInto decodes the new data into rxBuffer starting at rxLength, and its result
			// becomes the fill length; a result below 1 means nothing usable.
			this.rxLength = this.util.decodeInto(this.rxBuffer, this.rxLength, data, length);
			if (this.rxLength < 1) {
				return false;
			}

			int packetStart = 0;
			// packets are separated either by "Da6A" or by a keyed 6 byte marker
			for (int i = 0; i <= this.rxLength; i++) {
				// The 6-byte form starts with byte 46 or util.separatorByte, and its bytes 2 to 5
				// equal byte 1 XORed with the four separator keys.
				if (this.rxBuffer[i] == 68 && this.rxBuffer[i + 1] == 97 && this.rxBuffer[i + 2] == 54 && this.rxBuffer[i + 3] == 65
						|| (this.rxBuffer[i] == 46 || this.rxBuffer[i] == this.util.separatorByte)
						&& this.rxBuffer[i + 2] == (this.rxBuffer[i + 1] ^ this.util.separatorKey1)
						&& this.rxBuffer[i + 3] == (this.rxBuffer[i + 1] ^ this.util.separatorKey2)
						&& this.rxBuffer[i + 4] == (this.rxBuffer[i + 1] ^ this.util.separatorKey3)
						&& this.rxBuffer[i + 5] == (this.rxBuffer[i + 1] ^ this.util.separatorKey4)) {
					// longSeparator tells which marker matched, so the scan skips 6 or 4 bytes.
					boolean longSeparator = this.rxBuffer[i] != 68;
					// Records of 2 to 2999 bytes go to handleRecord. A leading byte 103 marks RTP
					// and is removed first; for example, a 120-byte record starting with 103
					// passes 119 bytes with isRtp true.
					if (i - packetStart < 3000 && i - packetStart > 1) {
						if (this.rxBuffer[packetStart] == 103) {
							System.arraycopy(this.rxBuffer, packetStart + 1, this.lineBuffer, 0, i - packetStart - 1);
							this.handleRecord(this.lineBuffer, i - packetStart - 1, true);
						} else {
							System.arraycopy(this.rxBuffer, packetStart, this.lineBuffer, 0, i - packetStart);
							this.handleRecord(this.lineBuffer, i - packetStart, false);
						}
					}

					if (longSeparator) {
						packetStart = i + 6;
						i += 5;
					} else {
						packetStart = i + 4;
						i += 3;
					}
				}
			}

			// Bytes after the last separator move to the front. Example: rxLength 50 with a 4-byte
			// marker at index 40 gives packetStart 44, so 6 bytes move and rxLength becomes 6.
			if (packetStart > 0 && this.rxLength >= packetStart) {
				System.arraycopy(this.rxBuffer, packetStart, this.rxBuffer, 0, this.rxLength - packetStart);
				this.rxLength -= packetStart;
			} else {
				// no record end yet: the bytes stay for the next read
			}

			// Returns true even when no complete record was found.
			return true;
		} catch (Throwable error) {
			this.util.logError(2, "tls parse received " + PhoneEngine.toStr(stage), error);
			return false;
		}
	}

	/**
	 * Returns 0 on an exception, 1 when incoming traffic is blocked, 2 when nothing was decoded or
	 * the receiver did not take the data, and 3 when the data was handled or deliberately ignored.
	 */
	public int handleRecord(byte[] data, int length, boolean isRtp) {
		int stage = 0;
		try {
			stage = 13;
			boolean handled = false;
			// Incoming data is dropped for blockNetwork 1 or 3 and above; at 2 it passes, while
			// sendBytes drops outgoing data from 2 up.
			if (this.util.blockNetwork > 0 && this.util.blockNetwork != 2) {
				if (this.util.logLevel >= 5) {
					this.util.log(5,
							"EVENT,dropp incoming TLS packet (blockincoming / test) " + PhoneEngine.formatInt(length));
				}

				return 1;
			}

			// The record is decoded once more and written back over data, so data holds
			// decodedLength bytes afterwards.
			int decodedLength = this.util.decodeInto(this.decryptBuffer, 0, data, length);
			System.arraycopy(this.decryptBuffer, 0, data, 0, decodedLength);
			if (decodedLength < 1) {
				return 2;
			}

			if (isRtp) {
				stage = 14;
				if (this.rtpEndpoint != null) {
					// RTP records starting with bytes 67 67 58 are dropped.
					if (data[0] == 67 && data[1] == 67 && data[2] == 58) {
						return 3;
					}

					// Records starting with bytes 74 85 carry a prefix up to the first byte 44.
					// The rest is decoded once more and delivered; if no 44 is found, the record
					// is dropped.
					if (data[0] == 74 && data[1] == 85) {
						int index = 2;

						while (index < decodedLength) {
							if (data[index] == 44) {
								if (this.util.logLevel > 5) {
									this.util.log(6,
											"EVENT, tls rtp rec8 " + PhoneEngine.toStr(decodedLength) + " bytes");
								}

								int payloadLength = decodedLength - index - 1;
								System.arraycopy(data, index + 1, this.decryptBuffer, 0, payloadLength);
								int payloadDecoded = this.util.decodeInto(data, 0, this.decryptBuffer, payloadLength);
								if (data[0] == 67 && data[1] == 67 && data[2] == 58) {
									return 3;
								}

								if (this.rtpEndpoint.receiveRtp(this.host, this.port, data, payloadDecoded, -1,
										null, false)) {
									return 3;
								}

								return 2;
							}

							++index;
						}

						return 3;
					}

					stage = 15;
					if (this.util.logLevel > 5) {
						this.util.log(6, "EVENT, tls rtp rec3 " + PhoneEngine.toStr(decodedLength) + " bytes");
					}

					handled = this.rtpEndpoint.receiveRtp(this.host, this.port, data, decodedLength, -1, null, false);
				} else {
					stage = 16;
					if (this.util.logLevel >= 4) {
						this.util.log(4, "ERROR, no lastrtpep found5");
					}
				}
			} else if (this.callManager != null) {
				stage = 17;
				// connectStartTime becomes 1, so connectLoop, which stamps it only while it is 0,
				// no longer does.
				this.util.connectStartTime = 1L;
				handled = this.callManager.handleReceived(this.host, this.port, data, decodedLength, this.localPort, 2, null,
						null, this, null);
				this.dataReceived = true;
			}

			return handled == false ? 2 : 3;
		} catch (Throwable error) {
			this.util.logError(2, "tls parse received innerseconf " + PhoneEngine.toStr(stage), error);
			return 0;
		}
	}

	/**
	 * Used in transports below 3: appends raw bytes without decoding and lets parseHttpPacket take
	 * out complete messages. Returns true only while fewer than 20 bytes are buffered, and false
	 * otherwise.
	 */
	public boolean parseStream(byte[] data, int length) {
		int stage = 0;
		try {
			stage = 1;
			if (length >= 1 && length < this.bufferSize) {
				// As in parseReceived, data older than 8 seconds or an overflow clears the buffer
				// first.
				if (PhoneEngine.now() - this.lastParseTime > 8000L) {
					this.rxLength = 0;
				}

				this.lastParseTime = PhoneEngine.now();
				if (length + this.rxLength >= this.bufferSize) {
					this.rxLength = 0;
				}

				System.arraycopy(data, 0, this.rxBuffer, this.rxLength, length);
				this.rxLength += length;
				// Terminates the buffered data with a zero; the 350 spare bytes leave room for it.
				this.rxBuffer[this.rxLength] = 0;
				if (this.rxLength < 20) {
					return true;
				}

				long startTime = 0L;
				if (this.util.logLevel > 4) {
					startTime = PhoneEngine.now();
				}

				int loops = 0;
				int result = 0;
				stage = 6;

				// Takes messages out one at a time, at most 60 times. A result of 0 clears the
				// buffer, 0 or 1 stops the loop, and 2 or 3 means a message was taken and the rest
				// is tried again.
				for (int i = 0; i < 60 && ++loops <= 80; ++i) {
					result = this.parseHttpPacket();
					if (result == 0) {
						this.rxLength = 0;
					}

					if (result < 2) {
						break;
					}
				}

				// If more than 50 passes ran for one read, the remainder is discarded.
				if (loops > 50) {
					this.util.log(4, "WARNING, (tls) recv too many loops");
					this.rxLength = 0;
				}

				if (this.util.logLevel > 4 && PhoneEngine.now() - startTime > 180L) {
					this.util.log(4, "WARNING, (tls) parsing time was "
							+ PhoneEngine.formatLong(PhoneEngine.now() - startTime) + " msec for "
							+ PhoneEngine.formatInt(length) + " bytes in " + PhoneEngine.formatInt(loops)
							+ " loops, ret: " + PhoneEngine.formatInt(result));
					return false;
				}
			}
		} catch (Throwable error) {
			this.util.logError(2, "tls parse received" + PhoneEngine.toStr(stage), error);
		}

		return false;
	}

	/**
	 * Takes one Content-Length framed message from the front of rxBuffer into parseBuffer and
	 * delivers it. Returns 0 when the buffer was discarded, 1 to wait for more data, 2 when
	 * nothing was delivered and 3 when the receiver handled it.
	 */
	public int parseHttpPacket() {
		int stage = 0;
		try {
			this.parsedLength = 0;
			stage = 1;
			// Transports 4 and 5, or 0 when the engine prefers HTTP, are switched to 3 for the
			// whole engine.
			if (this.util.transport == 0 && this.util.prefersHttp() || this.util.transport == 4 || this.util.transport == 5) {
				this.util.log(3, "EVENT,tls transport set to http from " + PhoneEngine.formatInt(this.util.transport));
				this.util.transport = 3;
			}

			if (this.util.blockNetwork > 0 && this.util.blockNetwork != 2) {
				if (this.util.logLevel >= 5) {
					this.util.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test)");
				}

				return 1;
			}

			stage = 3;
			int contentLength = -1;
			int headerEnd = -1;

			// find the "l:" or "Content-Length:" header
			int index;
			// Scans from index 1 for either the compact form right after a line feed or the full
			// header name in any letter case; the full name can match only while more than 17
			// bytes remain.
			for (index = 1; index < this.rxLength - 4
					&& (this.rxBuffer[index] != 108 || this.rxBuffer[index - 1] != 10
							|| this.rxBuffer[index + 1] != 58)
					&& (index >= this.rxLength - 17
							|| (this.rxBuffer[index] != 99 && this.rxBuffer[index] != 67)
							|| (this.rxBuffer[index + 1] != 111 && this.rxBuffer[index + 1] != 79)
							|| (this.rxBuffer[index + 2] != 110 && this.rxBuffer[index + 2] != 78)
							|| (this.rxBuffer[index + 3] != 116 && this.rxBuffer[index + 3] != 84)
							|| (this.rxBuffer[index + 4] != 101 && this.rxBuffer[index + 4] != 69)
							|| (this.rxBuffer[index + 5] != 110 && this.rxBuffer[index + 5] != 78)
							|| (this.rxBuffer[index + 6] != 116 && this.rxBuffer[index + 6] != 84)
							|| this.rxBuffer[index + 7] != 45
							|| (this.rxBuffer[index + 8] != 108 && this.rxBuffer[index + 8] != 76)
							|| (this.rxBuffer[index + 9] != 101 && this.rxBuffer[index + 9] != 69)
							|| (this.rxBuffer[index + 10] != 110 && this.rxBuffer[index + 10] != 78)
							|| (this.rxBuffer[index + 11] != 103 && this.rxBuffer[index + 11] != 71)
							|| (this.rxBuffer[index + 12] != 116 && this.rxBuffer[index + 12] != 84)
							|| (this.rxBuffer[index + 13] != 104 && this.rxBuffer[index + 13] != 72)
							|| this.rxBuffer[index + 14] != 58); ++index) {
			}

			if (index < this.rxLength - 4) {
				stage = 4;
				int count = 0;
				// The value starts 2 bytes after the compact form, or 15 bytes after the full
				// name.
				int valueOffset = 15;
				if (this.rxBuffer[index] == 108) {
					valueOffset = 2;
				}

				for (int pos = index + valueOffset; pos < this.rxLength; ++pos) {
					++count;
					// Reads the value up to CR or LF, or at most 6 characters; for example,
					// "Content-Length: 300" gives 300. A missing, negative or oversized value
					// clears the buffer.
					if (this.rxBuffer[pos] == 13 || this.rxBuffer[pos] == 10 || count > 6) {
						stage = 5;
						String value = PhoneEngine.bytesToText(this.rxBuffer, index + valueOffset,
								pos - (index + valueOffset)).trim();
						if (value.length() > 0) {
							contentLength = PhoneEngine.parseInt(value, -1);
						}

						if (contentLength < 0 || contentLength >= this.bufferSize) {
							this.rxLength = 0;
							contentLength = -1;
						}

						// headerEnd is the end of that header line, where the search for the blank
						// line starts.
						headerEnd = pos;
						break;
					}
				}
			}

			// An empty body is accepted only below transport 3.
			if (contentLength > 0 || contentLength == 0 && this.util.transport < 3) {
				stage = 6;
				if (headerEnd < 0) {
					headerEnd = 0;
				}

				int scanned = 0;

				// Looks for the blank line within 1500 bytes of the header.
				for (int pos = headerEnd; pos < this.rxLength - 3; ++pos) {
					++scanned;
					if (scanned > 1500) {
						break;
					}

					if (this.rxBuffer[pos] == 13 && this.rxBuffer[pos + 1] == 10
							&& this.rxBuffer[pos + 2] == 13 && this.rxBuffer[pos + 3] == 10) {
						stage = 7;
						int bodyStart = pos + 4;
						// If the body has not fully arrived, the message stays buffered.
						if (this.rxLength - bodyStart < contentLength) {
							break;
						}

						// Transport 3 keeps only the body, other transports keep headers and body.
						// Example: blank line at 200, body start 204, Content-Length 300, rxLength
						// 550 gives parsedLength 504 (or 300 in transport 3), and 46 bytes move to
						// the front.
						if (this.util.transport == 3) {
							System.arraycopy(this.rxBuffer, bodyStart, this.parseBuffer, 0, contentLength);
							this.parsedLength = contentLength;
						} else {
							System.arraycopy(this.rxBuffer, 0, this.parseBuffer, 0, contentLength + bodyStart);
							this.parsedLength = contentLength + bodyStart;
						}

						int remaining = this.rxLength - (bodyStart + contentLength);
						if (remaining < 0) {
							this.util.log(3,
									"ERROR, tls minus remainings (" + PhoneEngine.toStr(remaining) + ")");
							remaining = 0;
						}

						if (remaining > 0) {
							System.arraycopy(this.rxBuffer, bodyStart + contentLength, this.rxBuffer, 0, remaining);
						}

						this.rxLength = remaining;
						break;
					}
				}
			}

			// When no message was found, more than 1500 buffered bytes are dropped (return 0);
			// otherwise the caller waits for more data (return 1).
			if (this.parsedLength < 1) {
				if (this.rxLength > 1500) {
					if (this.util.logLevel >= 3) {
						this.util.log(3, "ERROR, tls no valid packet found (" + PhoneEngine.toStr(this.rxLength)
								+ " " + PhoneEngine.toStr(this.parsedLength) + " " + PhoneEngine.toStr(contentLength) + " "
								+ PhoneEngine.toStr(this.util.transport) + ")");
					}

					this.rxLength = 0;
					return 0;
				} else {
					if (this.util.logLevel >= 9) {
						this.util.log(9, "EVENT,tls wait for more data (" + PhoneEngine.toStr(this.rxLength) + " "
								+ PhoneEngine.toStr(this.parsedLength) + " " + PhoneEngine.toStr(contentLength) + " "
								+ PhoneEngine.toStr(this.util.transport) + ")");
					}

					return 1;
				}
			} else {
				// In transport 3 the body is decoded; an empty result returns 2, leaving the
				// remaining buffer as it is.
				if (this.util.transport == 3) {
					stage = 9;
					this.parsedLength = this.util.decodeInto(this.decryptBuffer, 0, this.parseBuffer, this.parsedLength);
					System.arraycopy(this.decryptBuffer, 0, this.parseBuffer, 0, this.parsedLength);
					if (this.parsedLength < 1) {
						return 2;
					}
				}

				stage = 11;
				if (this.parsedLength < 1) {
					this.rxLength = 0;
					this.util.log(3, "ERROR, tls no currbufflen");
					return 0;
				} else {
					boolean isRtp = false;
					// In transport 3, a leading byte 103 routes the rest of the message to the RTP
					// session.
					if (this.util.transport == 3 && this.parseBuffer[0] == 103) {
						stage = 12;
						isRtp = true;
						System.arraycopy(this.parseBuffer, 1, this.parseBuffer, 0, this.parsedLength - 1);
						--this.parsedLength;
					}

					stage = 13;
					boolean handled = false;
					if (isRtp) {
						if (this.rtpEndpoint != null) {
							handled = this.rtpEndpoint.receiveRtp(this.host, this.port, this.parseBuffer,
									this.parsedLength, -1, null, false);
						}
					} else if (this.callManager != null) {
						this.util.connectStartTime = 1L;
						handled = this.callManager.handleReceived(this.host, this.port, this.parseBuffer, this.parsedLength,
								this.localPort, 2, null, null, this, null);
						this.dataReceived = true;
					}

					return handled == false ? 2 : 3;
				}
			}
		} catch (Throwable error) {
			this.util.logError(2, "tls parse received inner" + PhoneEngine.toStr(stage), error);
			return 0;
		}
	}

	/**
	 * Same as resolveHostState with default 0, with the default host included.
	 */
	int getHostState() {
		return this.resolveHostState(0, false);
	}

	/**
	 * A cached state of 1 or 2 is returned as is. Otherwise the engine is asked about the pending
	 * host, then the current host, then the default host unless skipped, falling back to
	 * defaultValue.
	 */
	int resolveHostState(int defaultValue, boolean skipDefaultHost) {
		if (this.connectState != 1 && this.connectState != 2) {
			if (this.pendingHost.length() > 0) {
				return this.util.getHostState(this.pendingHost, defaultValue);
			} else if (this.host.length() > 0) {
				return this.util.getHostState(this.host, defaultValue);
			} else if (!skipDefaultHost && this.defaultHost.length() > 0) {
				return this.util.getHostState(this.defaultHost, defaultValue);
			} else {
				return defaultValue;
			}
		} else {
			return this.connectState;
		}
	}
}
