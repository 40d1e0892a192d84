package quarivia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * The softphone engine: settings, state and the helpers the program's parts call.
 * Logging and the text helpers are in AppCore.
 */
public class PhoneEngine extends AppCore
{
	static PhoneEngine instance = null;

	// ---------- settings ----------
	public Quarivia settings = new Quarivia();
	public String workDir = "";
	Properties props = new Properties();
	// what the program saves goes to its own file in workDir, read over the settings file
	Properties savedProps = new Properties();
	String savedFile = null;
	public String versionInfo = "quarivia 1.0";
	public String buildInfo = "build 1";
	public int productType = 1;
	public String pathSeparator = "/";

	// ---------- threads and state ----------
	public static long mainThreadId = 0;
	public static long uiThreadId = 0;
	public static int sdkVersion = 0;
	public volatile boolean exiting = false;
	public volatile boolean stopping = false;
	public volatile boolean shuttingDown = false;
	public volatile boolean isClosing = false;
	public static boolean fullStopRequested = false;
	public static int stopMode = 0;
	public boolean startupTasksDone = false;
	public boolean sipStackStarted = false;
	public int restartReason = 0;
	public long lastUserActivity = 0;
	public long lastCallTime = 0;
	public boolean ignoreBusy = false;
	public boolean ringtoneMuted = false;
	public Object stoppingClip = null;
	public int alwaysOnTop = 0;

	// ---------- parts ----------
	public CallManager api = null;
	public SipStack mainLogic = null;
	public CallManager packetHandler = null;
	public MainWindow windowManager = null;
	public RtspServer rtspServer = null;
	public PortKnock portKnock = null;
	public Mediaench mediaench = null;
	public NatCheckThread natCheckThread = null;
	public AsyncTask fileWriterTask = null;
	public G7221 codec = null;
	public Object lock = new Object();

	// ---------- licence ----------
	public static int demoLevel = 0;
	public static String licenseKey = "";
	public static String licenseKeyTitle = "licence key";
	public static int licenseLevel = 0;
	public static String licenseTitle = "Licence";
	public int licenseCheck = 1;
	public int licenseResult = 0;
	public String licenseErrorTitle = "";
	public String licenseErrorDetail = "";
	public String licenseUsedBy = "";
	public String invalidText = "Invalid";
	public String expiredText = "expired";
	public String licenseServer = "";
	public long expiryCheckTime = 0;
	public int expiryMonth = 0;
	public int expiryYear = 0;
	public boolean accessDenied = false;

	// ---------- signaling ----------
	public String serverDomain = "";
	public int transport = 0;
	public int transportState = 0;
	public boolean registered = false;
	public boolean registering = false;
	public int registrationState = 0;
	public long lastRegisterTime = 0;
	public long lastReceiveTime = 0;
	public long lastSendTime = 0;
	public long lastErrorTime = 0;
	public long lastProbeTime = 0;
	public long connectStartTime = 0;
	public int connectTimeout = 0;
	public int callCount = 0;
	public int pendingRegistrations = 0;
	public boolean reRegisterOnReconnect = true;
	public int reconnectNotifyCount = 0;
	public boolean relaxedAddressCheck = true;
	public boolean resetRetryCounter = false;
	public int sendFailureState = 0;
	public boolean allowMultiple = false;
	public int blockNetwork = 0;
	public int blockIncoming = 0;
	public int networkQuality = 0;
	public int networkUnreachable = 0;
	public static boolean networkPermissionDenied = false;
	public int threadedInitScore = 0;
	public boolean suppressErrors = false;
	public int tcpNoDelay = 1;
	public int trafficClass = 0;
	public boolean randomizeTrafficClass = false;
	public int tcpPacketReceived = 0;
	public int tcpParseMode = 0;
	public int socketBufferSize = 0;

	// TLS
	public SSLContext sslContext = null;
	public int tlsVerifyLevel = 2;
	public String tlsVersionSetting = "";
	public String savedTlsVersion = "";
	public String keyStoreType = "";
	public String clientCertPath = "";
	public String clientCertPassword = "";
	public String trustedCertFile = "";

	// proxy and tunnel
	public Proxy proxy = null;
	public String proxyAddress = "";
	public boolean useSystemProxy = false;
	public boolean proxyFirst = false;
	public int proxyState = 0;
	public String proxyUser = "";
	public String proxyPassword = "";
	public String proxyAuthHeader = "";
	public static int tunnelMode = 0;
	public int tunnelPort = 0;
	public String tunnelProxyHost = "";
	public int tunnelProxyPort = 0;
	public static int keyOffset = 0;
	/** The XOR key of what this side sends through the tunnel (1..127), told to the server in the key packet. */
	public byte sendKey = (byte) (1 + new java.util.Random().nextInt(127));
	/** A record may also end with 6 bytes: separatorByte (or '.'), r, r ^ separatorKey1 .. r ^ separatorKey4 (keys above 127 keep text from matching). */
	public byte separatorByte = (byte) 0xB7;
	public byte separatorKey1 = (byte) 0x9B;
	public byte separatorKey2 = (byte) 0xC4;
	public byte separatorKey3 = (byte) 0xE7;
	public byte separatorKey4 = (byte) 0xB2;

	// ---------- NAT ----------
	public String natServer = "";
	public static String stunHost1 = "";
	public static String stunHost2 = "";
	public static int stunPort1 = 3478;
	public static int stunPort2 = 3478;
	public static int natDetectMode = 1;
	public static int natTraversalMode = 0;
	public static int mediaenchMode = 0;
	public static boolean highPortRangeGlobal = false;
	public boolean highPortRange = false;
	public boolean useRandomPort = false;
	public int configuredPort = 0;
	public int preferredPort = 0;
	public int lastNatPort = 0;
	public int natCheckPort = 0;
	public int natBindPort = 0;
	public int boundPort = 0;
	public int natCheckState = 0;
	public long natCheckStartTime = 0;
	public boolean natCheckFailed = false;
	public int natMatch = 0;
	public String stunExternIp = "";
	public int stunExternPort = 0;
	public String publicIp = "";
	public int publicPort = 0;
	public String detectedPublicIp = "";
	public int detectedPublicPort = 0;
	public int receiveFailCount = 0;
	public int mediaenchWaitMs = 0;
	public String localIp = "";
	public String bindIp = "";
	public String knownAddresses = ",";

	// ---------- DNS and network tasks ----------
	public int dnsLookupMode = 0;
	public String dnsServer = "";
	public int aAnswerReady = 0;
	public int srvAnswerReady = 0;
	public int aLookupCount = 0;
	public int srvLookupCount = 0;
	public String lastAAnswer = "";
	public String lastAHost = "";
	public String lastSrvAnswer = "";
	public String lastSrvHost = "";
	public String pendingDnsLookups = "";
	public String pendingServerLookups = ",";
	public String resolvedServers = ",";
	public static boolean serverAddressChanged = false;
	public long addressChangeCount = 0;
	public long lastAddressChangeTime = 0;
	public String localIpFromGoogle = "";
	public int localIpLookupCount = 0;
	public String localIpProbeHost = "";
	public Socket tcpSocket = null;
	public String tcpTarget = "";
	public String contactList = "";
	public String existingContacts = "";
	public String unknownContacts = "";
	public boolean presenceEnabled = false;
	public String presenceUsers = "";
	public String contactsUrl = "";
	public String pendingFileWrites = "";
	public static int portKnockA = 0;
	public static int portKnockB = 0;
	public static int portKnockState = 0;

	// ---------- FTP ----------
	public String ftpUrl = "";
	public int ftpMode = 0;
	public int ftpToMemory = 0;
	public String ftpContent = "";
	public int ftpLogLevel = 5;

	// ---------- Opus ----------
	public Object initLock = new Object();
	public boolean opusFailed = false;
	public long opusInitTime = 0;
	public int codecLoadState = 0;
	public int autoQualityMode = 0;
	public int opusBandwidthSetting = -1;
	public int opusBitrateSetting = -1;
	public int opusComplexitySetting = -1;
	public int opusDtxSetting = -1;
	public int opusFecSetting = -1;
	public int opusPacketLossSetting = -1;
	public int opusSampleRateSetting = -1;
	public int opusVbrSetting = -1;
	public int silenceSuppression = 0;
	public int fecDecodeCount = 0;
	public boolean detailedLog = false;
	public boolean preferBundledLib = false;
	public boolean forceBundledLib = false;
	public boolean use32BitJniLib = false;
	public String customLibExtension = "";
	public String libDirectory = "";
	public int libCopyIndex = 0;
	public String defaultServerUrl = "";
	public String webLibLoad = "";

	// ---------- video ----------
	public static boolean videoDisabled = false;
	public static int videoMode = 0;
	public int videoLicense = 0;
	public int videoLogLevel = 5;
	public int videoPlayTest = 0;
	public int videoSwitchMode = 0;
	public int wasVideoCall = 0;
	public int externalMediaMode = 0;
	public int testMovie = 0;
	public String videoInput = "";
	public String videoDevice = "";
	public String videoDevicesResult = null;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBorder = 0;
	public int keyframeInterval = -1;
	public String h264Level = "";
	public String h264PixelFormat = "";
	public String h264Profile = "";
	public int h264ProfileMode = 0;
	public String cameraCommand = "";
	public String screenCommand = "";
	public String remoteVideoCommand = "";
	public String directPreviewCommand = "";
	public String streamPreviewCommand = "";
	public String remoteVideoTitle = "";
	public String remoteVideoTitleSetting = "";
	public String directPreviewTitle = "";
	public String directPreviewTitleSetting = "";
	public String streamPreviewTitle = "";
	public String streamPreviewTitleSetting = "";
	public Process directPreviewProcess = null;
	public Process streamPreviewProcess = null;
	public Process keptProcess = null;
	public int directPreviewState = 0;
	public int streamPreviewState = 0;
	public BufferedReader directPreviewStdout = null;
	public BufferedReader directPreviewStderr = null;
	public BufferedReader streamPreviewStdout = null;
	public BufferedReader streamPreviewStderr = null;
	public int ffmpegStopMode = 0;
	public int ffplayStopMode = 0;
	public Object ffmpegCheckLock = new Object();
	public int videoWindowLeft = -1;
	public int videoWindowTop = -1;
	public int videoWindowWidth = 640;
	public int videoWindowHeight = 480;
	public int previewWindowLeft = -1;
	public int previewWindowTop = -1;
	public int previewWindowWidth = 320;
	public int previewWindowHeight = 240;
	public int previewAlwaysOnTop = 0;

	public PhoneEngine()
	{
		instance = this;
	}

	/** Starts the program with the settings file named first (quarivia.properties by default). */
	public static void main(String[] args) throws Exception
	{
		PhoneEngine engine = new PhoneEngine();
		engine.loadSettings(args.length > 0 ? args[0] : "quarivia.properties");
		engine.start();
	}

	/** Sets going what the program runs by itself. */
	public void start() throws Exception
	{
		mainThreadId = Thread.currentThread().getId();
		logWriter = new LogWriter(this);
		logWriter.start();
		log(1, "EVENT,starting " + versionInfo + " " + buildInfo);
		api = new CallManager(this);
		api.wpapi = new WpApi(this);
		packetHandler = api;
		mainLogic = new SipStack(this, api);
		if (!java.awt.GraphicsEnvironment.isHeadless())
		{
			javax.swing.SwingUtilities.invokeAndWait(() -> {
				uiThreadId = Thread.currentThread().getId();
				windowManager = new MainWindow(this);
				windowManager.setVisible(true);
			});
		}
		natCheckThread = new NatCheckThread(this);
		natCheckThread.start();
		if (settings.tcpServerPort > 0)
		{
			rtspServer = new RtspServer(this, settings.tcpServerPort, settings.tcpServerMode);
			rtspServer.start();
		}
		if (settings.apiMode == 24) new AsyncTask(this, AsyncTask.TYPE_WPAPI_TCP_CLIENT);
		else if (settings.apiMode == 25) new AsyncTask(this, AsyncTask.TYPE_WPAPI_TCP_UDP);
		else if (settings.apiPort > 0) new AsyncTask(this, settings.apiMode == 4 ? AsyncTask.TYPE_WPAPI_TLS_SERVER : AsyncTask.TYPE_WPAPI_TCP_SERVER);
		new AsyncTask(this, AsyncTask.TYPE_COMMON_INIT2);
		new AsyncTask(this, AsyncTask.TYPE_DELAYED_STARTUP_TASKS);
	}

	public static PhoneEngine getInstance()
	{
		return instance;
	}

	// ---------- formatting (one thing, several names) ----------

	public static String toStr(int v) { return intToStr(v); }
	public static String toStr(boolean v) { return boolToStr(v); }
	public static String numToStr(int v) { return intToStr(v); }
	public static String toText(int v) { return intToStr(v); }
	public static String formatInt(int v) { return intToStr(v); }
	public static String intToText(int v) { return intToStr(v); }
	public static String numberToString(int v) { return intToStr(v); }
	public static String longToStr(int v) { return intToStr(v); }
	public static String formatLong(long v) { return longToStr(v); }
	public static String timeToStr(long v) { return longToStr(v); }
	public static String boolToStr(boolean v) { return boolToString(v); }
	public static String formatBool(boolean v) { return boolToString(v); }

	public static int parseInt(String s, int def)
	{
		try { return Integer.parseInt(s.trim()); } catch (Throwable t) { return def; }
	}

	public static int parseIntOr(String s, int def) { return parseInt(s, def); }

	/** A task parameter as a number (0 when it is not one). */
	public static int parseParam(String s) { return parseInt(s, 0); }

	public boolean isEnabled(String value)
	{
		return value != null && (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
	}

	// ---------- bytes and text ----------

	public static byte[] stringToBytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
	public static byte[] toBytes(String s) { return stringToBytes(s); }
	public static byte[] encodeString(String s) { return stringToBytes(s); }
	public static byte[] toRawBytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }
	public static String bytesToString(byte[] b, int offset, int length) { return new String(b, offset, length, StandardCharsets.UTF_8); }
	public static String bytesToText(byte[] b, int offset, int length) { return bytesToString(b, offset, length); }
	public static String bytesToChars(byte[] b, int offset, int length) { return new String(b, offset, length, StandardCharsets.ISO_8859_1); }

	public String replaceText(String text, String what, String with) { return replaceString(text, what, with, false); }

	/** Replaces the text between start and end (first occurrence) by with. */
	public String replaceBetween(String text, String start, String end, String with)
	{
		int i = text.indexOf(start);
		if (i < 0) return text;
		i += start.length();
		int j = text.indexOf(end, i);
		if (j < 0) return text;
		return text.substring(0, i) + with + text.substring(j);
	}

	/** The first item of a list cut by sep (the whole text when there is no sep). */
	public String firstItem(String list, String sep, boolean trim)
	{
		if (list == null) return "";
		if (trim) list = stripEnclosing(list, sep, sep);
		int i = list.indexOf(sep);
		return i < 0 ? list : list.substring(0, i);
	}

	/** The list without its first item. */
	public String removeFirstItem(String list, String sep, boolean trim)
	{
		if (list == null) return "";
		if (trim) list = stripEnclosing(list, sep, sep);
		int i = list.indexOf(sep);
		return i < 0 ? "" : list.substring(i + sep.length());
	}

	/** The list with its separator replaced (empty items dropped when asked). */
	public String replaceList(String list, String sep, String newSep, boolean dropEmpty)
	{
		StringBuilder sb = new StringBuilder();
		for (String item : list.split(java.util.regex.Pattern.quote(sep), -1))
		{
			if (dropEmpty && item.trim().length() < 1) continue;
			if (sb.length() > 0) sb.append(newSep);
			sb.append(item);
		}
		return sb.toString();
	}

	/** Removes start from the front and end from the back where they stand. */
	public String stripEnclosing(String text, String start, String end)
	{
		while (start.length() > 0 && text.startsWith(start)) text = text.substring(start.length());
		while (end.length() > 0 && text.endsWith(end)) text = text.substring(0, text.length() - end.length());
		return text;
	}

	/** A command line cut at spaces; double quotes keep spaces and are dropped. */
	public String[] splitCommand(String cmd)
	{
		List<String> parts = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false, any = false;
		for (char c : cmd.toCharArray())
		{
			if (c == '"') { quoted = !quoted; any = true; }
			else if (c == ' ' && !quoted)
			{
				if (any) parts.add(sb.toString());
				sb.setLength(0);
				any = false;
			}
			else { sb.append(c); any = true; }
		}
		if (any) parts.add(sb.toString());
		return parts.toArray(new String[0]);
	}

	/** Hidden strings stay hidden: nothing is decoded here. */
	public String decrypt(String s)
	{
		return "";
	}

	public String decodeKey(String s)
	{
		return "";
	}

	// ---------- settings ----------

	public void loadSettings(String file)
	{
		try (InputStream in = new FileInputStream(file)) { props.load(in); } catch (Throwable t) { }
		File dir = new File(file).getAbsoluteFile().getParentFile();
		workDir = getSetting("workdir", dir.getPath() + File.separator);
		savedFile = workDir + "quarivia.saved";
		try (InputStream in = new FileInputStream(savedFile)) { savedProps.load(in); props.putAll(savedProps); } catch (Throwable t) { }
		logLevel = getIntSetting("loglevel", logLevel);
		logToFile = getIntSetting("logtofile", logToFile);
		logFile = getSetting("logfile", workDir + "quarivia.log");
		settings.serveraddr = getSetting("serveraddress", settings.serveraddr);
		settings.serverport = getIntSetting("serverport", settings.serverport);
		settings.serverdomainandport = getSetting("serverdomainandport", settings.serverdomainandport);
		settings.proxyaddr = getSetting("proxyaddress", settings.proxyaddr);
		settings.proxyport = getIntSetting("proxyport", settings.proxyport);
		settings.username = getSetting("username", settings.username);
		serverDomain = getSetting("serverdomain", settings.serveraddr);
		transport = getIntSetting("transport", transport);
		trustedCertFile = getSetting("trustedcert", trustedCertFile);
		tlsVerifyLevel = getIntSetting("tlsverifylevel", tlsVerifyLevel);
		natServer = getSetting("natserver", natServer);
		stunHost1 = getSetting("stunhost1", stunHost1);
		stunHost2 = getSetting("stunhost2", stunHost2);
		natCheckPort = getIntSetting("natcheckport", natCheckPort);
		natDetectMode = getIntSetting("natdetectmode", natDetectMode);
		tunnelMode = getIntSetting("tunnelmode", tunnelMode);
		tunnelPort = getIntSetting("tunnelport", tunnelPort);
		tunnelProxyHost = getSetting("tunnelproxyhost", tunnelProxyHost);
		tunnelProxyPort = getIntSetting("tunnelproxyport", tunnelProxyPort);
		proxyAddress = getSetting("httpsproxy", proxyAddress);
		useSystemProxy = isEnabled(getSetting("usesystemproxy", "0"));
		proxyUser = getSetting("proxyuser", proxyUser);
		proxyPassword = getSetting("proxypassword", proxyPassword);
		proxyAuthHeader = getSetting("proxyauthheader", proxyAuthHeader);
		keyOffset = getIntSetting("keyoffset", keyOffset);
		mediaenchMode = getIntSetting("mediaenchmode", mediaenchMode);
		licenseServer = getSetting("licenseserver", licenseServer);
		licenseKey = getSetting("licensekey", licenseKey);
		dnsLookupMode = getIntSetting("dnslookupmode", dnsLookupMode);
		dnsServer = getSetting("dnsserver", dnsServer);
		localIpProbeHost = getSetting("localipprobehost", localIpProbeHost);
		contactsUrl = getSetting("contactsurl", contactsUrl);
		ftpUrl = getSetting("ftpurl", ftpUrl);
		portKnockA = getIntSetting("portknocka", portKnockA);
		portKnockB = getIntSetting("portknockb", portKnockB);
		settings.tcpServerPort = getIntSetting("tcpserverport", settings.tcpServerPort);
		settings.tcpServerMode = getIntSetting("tcpservermode", settings.tcpServerMode);
		settings.apiPort = getIntSetting("apiport", settings.apiPort);
		loadVideoSettings();
		settings.apiClient = getSetting("apiclient", settings.apiClient);
		settings.apiMode = getIntSetting("apimode", settings.apiMode);
		settings.apiKeystore = getSetting("apikeystore", settings.apiKeystore);
		settings.apiKeystorePassword = getSetting("apikeystorepassword", settings.apiKeystorePassword);
	}

	public String getSetting(String name, String def)
	{
		return props.getProperty(name, def);
	}

	public void saveSetting(String name, String value)
	{
		props.setProperty(name, value);
		savedProps.setProperty(name, value);
		if (savedFile == null) return;
		try (FileOutputStream out = new FileOutputStream(savedFile)) { savedProps.store(out, null); } catch (Throwable t) { logException(3, "saveSetting", t); }
	}

	public int getIntSetting(String name, int def)
	{
		return parseInt(getSetting(name, ""), def);
	}

	public void setIntSetting(String name, int value)
	{
		saveSetting(name, intToStr(value));
	}

	// ---------- files ----------

	public boolean fileExists(String name)
	{
		return new File(name).exists();
	}

	/** The file is there and at least minSize bytes long. */
	public boolean fileExists(String name, int minSize)
	{
		File f = new File(name);
		return f.isFile() && f.length() >= minSize;
	}

	public boolean deleteFile(String name)
	{
		return new File(name).delete();
	}

	public String readTextFile(String name, boolean quiet)
	{
		try { return new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8); }
		catch (Throwable t) { if (!quiet) logException(3, "readTextFile " + name, t); return ""; }
	}

	public boolean saveTextFile(String text, String name)
	{
		try { Files.write(new File(name).toPath(), stringToBytes(text)); return true; }
		catch (Throwable t) { logException(3, "saveTextFile " + name, t); return false; }
	}

	public boolean copyFile(String from, String to)
	{
		try { Files.copy(new File(from).toPath(), new File(to).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); return true; }
		catch (Throwable t) { logException(3, "copyFile " + from, t); return false; }
	}

	/** A file named in the settings: a relative name is in workDir. */
	public File workFile(String name)
	{
		File file = new File(name);
		return file.isAbsolute() || workDir.length() < 1 ? file : new File(workDir, name);
	}

	/** A folder name that ends with the separator. */
	public String normalizeDir(String dir)
	{
		if (dir == null || dir.length() < 1) return "";
		return dir.endsWith("/") || dir.endsWith("\\") ? dir : dir + File.separator;
	}

	public boolean isFileInUse(String name)
	{
		return false;
	}

	// ---------- addresses ----------

	public String formatAddress(String host, int port)
	{
		if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
		return port > 0 ? host + ":" + port : host;
	}

	public boolean isValidIp(String s)
	{
		return isIpAddress(s) && !s.equals("0.0.0.0");
	}

	public boolean isIpAddress(String s)
	{
		if (s == null) return false;
		s = stripEnclosing(s.trim(), "[", "]");
		if (s.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
		{
			for (String p : s.split("\\.")) if (Integer.parseInt(p) > 255) return false;
			return true;
		}
		return s.indexOf(':') >= 0 && s.matches("[0-9a-fA-F:.]+");
	}

	public boolean isDomainName(String s)
	{
		return s != null && s.length() > 0 && !isIpAddress(s) && s.matches("[A-Za-z0-9.-]+");
	}

	public boolean hasPort(String address)
	{
		if (address != null && address.startsWith("[")) return address.contains("]:");
		return address != null && stripPort(address).length() < address.length();
	}

	public String stripPort(String address)
	{
		if (address == null) return "";
		if (address.startsWith("[")) { int e = address.indexOf(']'); return e > 0 ? address.substring(1, e) : address; }
		int i = address.indexOf(':');
		return i >= 0 && i == address.lastIndexOf(':') ? address.substring(0, i) : address;
	}

	public int extractPort(String address, int def)
	{
		if (!hasPort(address)) return def;
		return parseInt(address.substring(address.lastIndexOf(':') + 1), def);
	}

	public String hostOf(String address) { return stripPort(address); }
	public int portOf(String address, int def) { return extractPort(address, def); }

	public String resolveHost(String host)
	{
		try { return InetAddress.getByName(stripPort(host)).getHostAddress(); }
		catch (Throwable t) { return ""; }
	}

	public InetAddress toAddress(String host)
	{
		try { return host == null || host.length() < 1 ? null : InetAddress.getByName(host); }
		catch (Throwable t) { return null; }
	}

	public String addressToString(InetAddress a)
	{
		return a == null ? "" : a.getHostAddress();
	}

	/** An IP address without spaces, a leading "/" and (unless keepPort) its ":port"; minLength is not used. */
	public String cleanIp(String ip, int minLength, boolean keepPort)
	{
		if (ip == null) return "";
		ip = ip.trim();
		if (ip.startsWith("/")) ip = ip.substring(1);
		return keepPort ? ip : stripPort(ip);
	}

	public boolean isLocalAddress(String host)
	{
		InetAddress a = toAddress(host);
		return a != null && (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress());
	}

	public boolean isLocalHost(String host)
	{
		InetAddress a = toAddress(host);
		return a != null && a.isLoopbackAddress();
	}

	public String getLocalIp()
	{
		if (localIp.length() > 0) return localIp;
		try { return InetAddress.getLocalHost().getHostAddress(); } catch (Throwable t) { return "127.0.0.1"; }
	}

	/** The address is one of this machine's own (a NAT answer naming it shows no NAT); a loopback address is only where a local server saw us. */
	public boolean isOwnIp(String ip)
	{
		return !isLocalHost(ip) && (ip.equals(getLocalIp()) || ip.equals(localIpFromGoogle));
	}

	/** The address is the SIP server's (a NAT answer naming it is wrong); a loopback server shares our address, so it is not counted. */
	public boolean isProviderIp(String ip)
	{
		return !isLocalHost(ip) && ip.equals(resolveHost(settings.serveraddr));
	}

	public void addKnownAddress(String ip)
	{
		if (!knownAddresses.contains("," + ip + ",")) knownAddresses += ip + ",";
	}

	public int randomInt(int min, int max)
	{
		return min + new java.util.Random().nextInt(Math.max(1, max - min));
	}

	public int getDelaySeconds(int min, int max)
	{
		return randomInt(min, max);
	}

	public static boolean isWindows() { return System.getProperty("os.name").toLowerCase().contains("win"); }
	public static boolean isLinux() { return System.getProperty("os.name").toLowerCase().contains("linux"); }
	public boolean isMac() { return System.getProperty("os.name").toLowerCase().contains("mac"); }
	public boolean is32BitJvm() { return "32".equals(System.getProperty("sun.arch.data.model")); }
	public String getAppName() { return "Quarivia"; }

	public boolean hasGui()
	{
		return windowManager != null;
	}

	public boolean canShowUi() { return hasGui(); }

	public void showStatus(String text)
	{
		log(5, "STATUS," + text);
		if (windowManager != null) windowManager.setStatus(text);
		if (api != null && api.wpapi != null) api.wpapi.writeEvent("STATUS," + text);
	}

	public void showStatus(String text, String detail)
	{
		showStatus(text + " " + detail);
	}

	/** Logs an event line and writes it to the connected API clients. */
	public void sendEvent(String text, int id)
	{
		log(5, "EVENT," + text);
		if (api != null && api.wpapi != null) api.wpapi.writeEvent(text);
	}

	// ---------- start-up and licence ----------

	public void onTaskStart(String name) { if (logLevel >= 6) log(6, "EVENT,task start " + name); }
	public void markBackground(String name) { }
	public void markForeground(String name) { }
	public void markLongTask(String name) { }
	public void onBackground(String name) { }
	public void onForeground(String name) { }
	public void onScreenOff(String name) { }
	public boolean isInBackground() { return false; }
	public boolean isScreenOff() { return false; }
	public int getNetworkType() { return 1; }
	public boolean isNetworkAllowed() { return true; }
	public int getPerformanceScore() { return 10000; }

	/** One line to the licence server and its one-line answer ("" when it can't be reached). */
	String askLicenseServer(String request)
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(hostOf(licenseServer), portOf(licenseServer, 7071)), 5000);
			s.setSoTimeout(5000);
			s.getOutputStream().write(stringToBytes(request + "\n"));
			String answer = new BufferedReader(new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
			return answer == null ? "" : answer;
		}
		catch (Throwable t) { logException(3, "licence server " + licenseServer, t); return ""; }
	}

	/** Asks the licence server about the key. Only refusals are taken ("REFUSED code reason"): the program stays in demo mode. */
	public void checkLicense(String key)
	{
		String answer = askLicenseServer("CHECK " + key + " " + versionInfo);
		log(3, "EVENT,licence check: " + (answer.length() > 0 ? answer : "no answer"));
		String refusal = substringAfter(answer, "REFUSED ", false);
		int code = parseInt(firstItem(refusal, " ", false), 1);
		licenseResult = code == 1 || code == 2 || code >= 9 && code <= 12 ? code : 2;
		licenseErrorTitle = licenseResult == 1 ? "required" : invalidText;
		licenseErrorDetail = answer.length() > 0 ? removeFirstItem(refusal, " ", false) : "licence server not reachable";
		if (key != null && key.length() >= 3) new AsyncTask(this, AsyncTask.TYPE_LCC_ERR_DISPLAY);
	}

	/** Asks the licence server where the public address is; the answer is only logged. */
	public void checkGeo(boolean force)
	{
		log(5, "EVENT,geo check " + publicIp + ": " + askLicenseServer("GEO " + publicIp));
	}

	/** The second start-up step: the SIP stack's pre-init, the local address and the geo check. */
	public void commonInit2()
	{
		new AsyncTask(this, AsyncTask.TYPE_MAIN_LOGIC_PREINIT);
		new AsyncTask(this, AsyncTask.TYPE_LOCAL_IP_FROM_GOOGLE);
		new AsyncTask(this, AsyncTask.TYPE_CHECK_GEO);
	}

	/** Start-up work after the first delay: the licence check (the caller shows its result) and the server's DNS look-up. */
	public void runDelayedStartup(int step, boolean force)
	{
		if (licenseCheck > 0) checkLicense(licenseKey);
		if (isDomainName(serverDomain)) new AsyncTask(this, AsyncTask.TYPE_DNS_LOOKUP_G, serverDomain, "", settings.serverport);
	}

	/** A key the user typed: kept in the settings and checked by the licence server. */
	public void onLicenseKeyInput(String key)
	{
		licenseKey = key == null ? "" : key.trim();
		saveSetting("licensekey", licenseKey);
		new AsyncTask(this, AsyncTask.TYPE_CHECK_LICENSE, licenseKey);
	}

	/** The licence server's refusal in the status line, and in a dialog where there is a window. */
	public void displayLicenseError()
	{
		showStatus(licenseTitle + " " + licenseErrorTitle + ": " + licenseErrorDetail);
		if (hasGui()) javax.swing.JOptionPane.showMessageDialog(null, licenseErrorDetail, licenseTitle + " " + licenseErrorTitle, javax.swing.JOptionPane.ERROR_MESSAGE);
	}

	/** Saves the certificate chain the SIP server shows as servercert.pem in the work folder (only fetched, not trusted). */
	public void downloadTlsCert(boolean force)
	{
		String file = workDir + "servercert.pem";
		if (!force && fileExists(file)) return;
		try
		{
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager()
			{
				public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) { }
				public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) { }
				public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
			} }, null);
			try (Socket s = ctx.getSocketFactory().createSocket(settings.serveraddr, settings.serverport))
			{
				StringBuilder pem = new StringBuilder();
				for (java.security.cert.Certificate c : ((javax.net.ssl.SSLSocket) s).getSession().getPeerCertificates())
				{
					pem.append("-----BEGIN CERTIFICATE-----\n").append(java.util.Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(c.getEncoded())).append("\n-----END CERTIFICATE-----\n");
				}
				if (saveTextFile(pem.toString(), file)) log(5, "EVENT,server certificate saved to " + file);
			}
		}
		catch (Throwable t) { logException(3, "downloadTlsCert", t); }
	}

	/** Makes sslContext trust the certificates in trustedCertFile (PEM or DER, relative to workDir) for the signaling TLS. */
	public void installTrustedCerts()
	{
		File file = workFile(trustedCertFile);
		if (trustedCertFile.length() < 1 || !file.isFile()) return;
		try (InputStream in = new FileInputStream(file))
		{
			java.security.KeyStore trust = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
			trust.load(null, null);
			int i = 0;
			for (java.security.cert.Certificate c : java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(in)) trust.setCertificateEntry("trusted" + i++, c);
			javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
			factory.init(trust);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, factory.getTrustManagers(), null);
			sslContext = context;
		}
		catch (Throwable t)
		{
			logException(2, "installTrustedCerts " + file, t);
		}
	}
	public void reportException(int level, String text, Throwable t) { logException(level, text, t); }

	/** Opens (or edits) the file with the desktop's handler; logs where there is none. */
	public void openFile(boolean edit, String name)
	{
		java.awt.Desktop.Action action = edit ? java.awt.Desktop.Action.EDIT : java.awt.Desktop.Action.OPEN;
		try
		{
			if (!java.awt.Desktop.isDesktopSupported() || !java.awt.Desktop.getDesktop().isSupported(action)) log(3, "WARNING,no desktop handler to open " + name);
			else if (edit) java.awt.Desktop.getDesktop().edit(new File(name));
			else java.awt.Desktop.getDesktop().open(new File(name));
		}
		catch (Throwable t) { logException(3, "openFile " + name, t); }
	}

	/** The host's address from the resolver dnsLookupMode chooses ("" for no host). */
	public String resolveAddress(String host, int port)
	{
		if (host == null || host.length() < 1) return "";
		return dnsLookupMode != 0 ? lookupAWithResolver(host, false, 0) : lookupA(host, false, 0);
	}
	public static boolean isVideoAllowed() { return !videoDisabled; }

	// ---------- DNS and network tasks ----------

	/** The servers' addresses as last resolved (host in lower case -> IP). */
	public java.util.Map<String, String> serverAddresses = new java.util.concurrent.ConcurrentHashMap<String, String>();

	public String lookupA(String host, boolean flush, int mode) { return resolveHost(host); }

	/** The host's first A record from the DNS server of the dnsserver setting. */
	public String lookupAWithResolver(String host, boolean flush, int mode)
	{
		if (isIpAddress(host)) return host;
		List<String> a = dnsQuery(host, "A");
		return a.isEmpty() ? "" : a.get(0);
	}

	/** The SRV records of name as "target:port" by priority, comma separated ("" when there are none). */
	public String lookupSrv(String name, boolean flush, int mode)
	{
		List<String> records = dnsQuery(name, "SRV");
		records.sort((x, y) -> parseInt(firstItem(x, " ", false), 0) - parseInt(firstItem(y, " ", false), 0));
		StringBuilder sb = new StringBuilder();
		for (String r : records)
		{
			String[] p = r.split(" "); // priority weight port target
			sb.append(sb.length() > 0 ? "," : "").append(stripEnclosing(p[3], "", ".")).append(':').append(p[2]);
		}
		return sb.toString();
	}

	/** One JNDI DNS query, to the dnsserver setting's server when dnsLookupMode is set (else the system's): the records' texts. */
	List<String> dnsQuery(String name, String type)
	{
		List<String> out = new ArrayList<String>();
		try
		{
			java.util.Hashtable<String, String> env = new java.util.Hashtable<String, String>();
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			env.put("java.naming.provider.url", dnsLookupMode != 0 && dnsServer.length() > 0 ? "dns://" + dnsServer : "dns:");
			env.put("com.sun.jndi.dns.timeout.retries", "2");
			javax.naming.directory.InitialDirContext ctx = new javax.naming.directory.InitialDirContext(env);
			javax.naming.directory.Attribute records = ctx.getAttributes(name, new String[] { type }).get(type);
			for (int i = 0; records != null && i < records.size(); i++) out.add(String.valueOf(records.get(i)));
			ctx.close();
		}
		catch (Throwable t) { logException(5, "dns " + type + " " + name, t); }
		return out;
	}

	/** The server's IP: the first SRV target's when mode is 1, else its own; update keeps it as the known address. */
	public String resolveServer(String host, int port, int mode, boolean update)
	{
		String target = mode == 1 ? hostOf(firstItem(lookupSrv("_sips._tcp." + host, false, 0), ",", false)) : "";
		String ip = isIpAddress(host) ? host : resolveAddress(target.length() > 0 ? target : host, port);
		if (update && isIpAddress(ip)) serverAddresses.put(host.toLowerCase(), ip);
		return ip;
	}

	public String getKnownAddress(String host) { return serverAddresses.getOrDefault(host.toLowerCase(), ""); }

	/** A host's new address: known from now on, and the signaling connection's when the host is the server. */
	public void updateServerAddress(String host, String address, String extra, int port, int transport)
	{
		serverAddresses.put(host.toLowerCase(), address);
		if (!isServerDomain(host)) return;
		settings.serveraddr = address;
		if (port > 0) settings.serverport = port;
		if (transport >= 0) this.transport = transport;
	}

	public boolean isServerDomain(String host) { return host.equalsIgnoreCase(serverDomain); }

	public void onServerAddressChanged() { log(3, "EVENT,server address is now " + settings.serveraddr); }

	/** The local address a UDP socket gets when connected toward localIpProbeHost (no packet is sent). */
	public String getLocalIpFromGoogle()
	{
		try (DatagramSocket s = new DatagramSocket())
		{
			s.connect(new InetSocketAddress(hostOf(localIpProbeHost), portOf(localIpProbeHost, 53)));
			String addr = addressToString(s.getLocalAddress());
			if (localIp.length() < 1) localIp = addr; // the media's own address from now on
			return addr;
		}
		catch (Throwable t) { logException(5, "getLocalIpFromGoogle", t); return ""; }
	}

	public InetAddress getLocalAddress(int mode) { return toAddress(isValidIp(localIpFromGoogle) ? localIpFromGoogle : getLocalIp()); }

	/** GET url, or POST data to it when there is data: the answer's text ("" on failure). */
	public String httpRequest(String url, String data)
	{
		try
		{
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			if (data != null && data.length() > 0)
			{
				c.setDoOutput(true);
				c.getOutputStream().write(stringToBytes(data));
			}
			try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
		}
		catch (Throwable t) { logException(3, "httpRequest " + url, t); return ""; }
	}

	/** Asks the server's contacts API (contactsurl setting) with the query, e.g. "users=alice,bob". */
	public String apiRequest(String query) { return httpRequest(contactsUrl + (contactsUrl.contains("?") ? "&" : "?") + query, null); }

	public void writeTextFile(String text, String name, boolean append)
	{
		try (FileOutputStream out = new FileOutputStream(name, append)) { out.write(stringToBytes(text)); }
		catch (Throwable t) { logException(3, "writeTextFile " + name, t); }
	}

	public void writeBinaryFile(byte[] data, int length, String name)
	{
		try (FileOutputStream out = new FileOutputStream(name)) { out.write(data, 0, length); }
		catch (Throwable t) { logException(3, "writeBinaryFile " + name, t); }
	}

	// ---------- signaling helpers ----------

	public int getSocketBufferSize(boolean send, int a, int b) { return socketBufferSize; }
	public int getHostState(String host, int state) { return state; }
	public String getAlternativeIp(String host) { return ""; }
	public void markHostFailed(String host) { }
	public boolean isKnownGoodHost(String host) { return true; }
	public boolean isVerifiableHost(String host) { return true; }
	public boolean shouldShortenTimeout() { return false; }
	public boolean prefersHttp() { return false; }
	public void onConnectionProblem() { }
	public String getServerDomain(int port) { return serverDomain; }

	/** The HTTPS proxy for reaching target (host:port): host when given, else the tunnel proxy, the proxy address or the system's proxy ("" for none). */
	public String getProxyHost(String host, String def)
	{
		if (host.length() > 0) return host;
		if (tunnelProxyHost.length() > 0) return tunnelProxyHost;
		if (proxyAddress.length() > 0) return hostOf(proxyAddress);
		InetSocketAddress a = systemProxy(def);
		return a != null ? a.getHostString() : "";
	}

	/** The port of the proxy getProxyHost names (0 for none). */
	public int getProxyPort(int port, String def)
	{
		if (port > 0) return port;
		if (tunnelProxyHost.length() > 0) return tunnelProxyPort;
		if (proxyAddress.length() > 0) return portOf(proxyAddress, 0);
		InetSocketAddress a = systemProxy(def);
		return a != null ? a.getPort() : 0;
	}

	/** The HTTP(S) proxy that Java's ProxySelector gives for target, when useSystemProxy is set. */
	InetSocketAddress systemProxy(String target)
	{
		if (!useSystemProxy) return null;
		try
		{
			for (Proxy p : java.net.ProxySelector.getDefault().select(new java.net.URI("https://" + target)))
				if (p.type() == Proxy.Type.HTTP) return (InetSocketAddress) p.address();
		}
		catch (Throwable t) { logException(4, "systemProxy", t); }
		return null;
	}

	/**
	 * The tunnel's key packet (7 bytes): key byte, 0, 'K', 'Y', type, key byte ^ 0x5A, '\n'.
	 * Type 3 (offsetKey) carries the key less the key offset (7, or keyOffset when above 1), type 1 the key itself.
	 * The two other flags are always false in the callers and select nothing.
	 */
	public int buildKeyPacket(byte[] packet, int key, boolean unused1, boolean unused2, boolean offsetKey)
	{
		packet[0] = (byte) (offsetKey ? key - (keyOffset <= 1 ? 7 : keyOffset) : key);
		packet[1] = 0;
		packet[2] = 'K';
		packet[3] = 'Y';
		packet[4] = (byte) (offsetKey ? 3 : 1);
		packet[5] = (byte) (packet[0] ^ 0x5A);
		packet[6] = '\n';
		return 7;
	}

	/** The type (1 or 3) of the key packet data starts with, 0 when it is none. */
	public int detectKeyPacket(byte[] data, int length)
	{
		if (length < 7 || data[1] != 0 || data[2] != 'K' || data[3] != 'Y' || data[5] != (byte) (data[0] ^ 0x5A) || data[6] != '\n') return 0;
		return data[4] == 3 ? 3 : data[4] == 1 ? 1 : 0;
	}

	/** Copies length bytes of from to to at offset (records travel as they are); a 0 after them ends the separator search. Returns offset + length. */
	public int decodeInto(byte[] to, int offset, byte[] from, int length)
	{
		System.arraycopy(from, 0, to, offset, length);
		if (offset + length < to.length) to[offset + length] = 0;
		return offset + length;
	}

	/** The answer line (RFC 2617 Digest, MD5) to the challenge line ("Proxy-Authenticate: Digest realm=..., nonce=..."), "" when it cannot be answered. */
	public String buildDigestAuth(String challenge, String uri, String method, String user, String password)
	{
		String cnonce = Long.toHexString(new java.util.Random().nextLong());
		java.util.Map<String, String> p = new java.util.HashMap<String, String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(challenge);
		while (m.find()) p.put(m.group(1).toLowerCase(locale), m.group(2) != null ? m.group(2) : m.group(3));
		String realm = p.getOrDefault("realm", ""), nonce = p.getOrDefault("nonce", "");
		if (nonce.length() < 1 || !p.getOrDefault("algorithm", "MD5").equalsIgnoreCase("MD5")) return "";
		boolean qop = p.getOrDefault("qop", "").contains("auth");
		String ha1 = md5Hex(user + ":" + realm + ":" + password), ha2 = md5Hex(method + ":" + uri);
		String response = md5Hex(ha1 + ":" + nonce + (qop ? ":00000001:" + cnonce + ":auth:" : ":") + ha2);
		return authHeaderName(challenge) + "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
			+ "\", response=\"" + response + "\", algorithm=MD5" + (qop ? ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"" : "")
			+ (p.containsKey("opaque") ? ", opaque=\"" + p.get("opaque") + "\"" : "");
	}

	/** The Basic answer line to the challenge line. */
	public String buildBasicAuth(String challenge, String user, String password)
	{
		return authHeaderName(challenge) + "Basic " + java.util.Base64.getEncoder().encodeToString(stringToBytes(user + ":" + password));
	}

	/** Authorization for a server's challenge (WWW-Authenticate), Proxy-Authorization for a proxy's. */
	String authHeaderName(String challenge)
	{
		return challenge.toLowerCase(locale).startsWith("www-") ? "Authorization: " : "Proxy-Authorization: ";
	}

	static String md5Hex(String text)
	{
		return Hashes.hex("MD5", text);
	}

	// ---------- NAT ----------

	/** UPnP mapping is worth trying only behind a router, that is from a private LAN address. */
	public boolean canUseMediaench()
	{
		InetAddress a = toAddress(getLocalIp());
		return a != null && a.isSiteLocalAddress();
	}

	// ---------- calls and audio ----------

	public boolean isInCall() { return api != null && api.activeCount > 0; }
	public boolean isBusy() { return registering; }
	/** The ringtone playing now (CallManager.PlayRingToneInner). */
	public java.applet.AudioClip ringClip = null;

	/** Logs whether the sound device has playback and capture lines; 1 when it has both. */
	public int getAudioConfig()
	{
		boolean play = javax.sound.sampled.AudioSystem.isLineSupported(new javax.sound.sampled.Line.Info(javax.sound.sampled.SourceDataLine.class));
		boolean capture = javax.sound.sampled.AudioSystem.isLineSupported(new javax.sound.sampled.Line.Info(javax.sound.sampled.TargetDataLine.class));
		log(5, "EVENT,audio config playback: " + boolToStr(play) + " capture: " + boolToStr(capture));
		return play && capture ? 1 : 0;
	}

	/** Logs the sound system's mixers; returns how many there are. */
	public int getMixerInfo()
	{
		javax.sound.sampled.Mixer.Info[] mixers = javax.sound.sampled.AudioSystem.getMixerInfo();
		for (javax.sound.sampled.Mixer.Info m : mixers) log(5, "EVENT,mixer " + m.getName() + ": " + m.getDescription());
		return mixers.length;
	}

	/** The names of the mixers that have playback or capture lines now, comma separated. */
	public String refreshMixers()
	{
		String list = "";
		for (javax.sound.sampled.Mixer.Info m : javax.sound.sampled.AudioSystem.getMixerInfo())
		{
			javax.sound.sampled.Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(m);
			if (mixer.getSourceLineInfo().length + mixer.getTargetLineInfo().length > 0) list += (list.length() > 0 ? "," : "") + m.getName();
		}
		return list;
	}

	/** A codec's name: audio by RTP payload type (as the SDP offers them), video by codec id (-1020 to -1029). */
	public String codecName(int id)
	{
		String[] video = { "H264", "MPEG4", "H263", "H261", "THEORA", "VP8", "", "MPEG2", "VP9", "H265" };
		if (id <= -1020 && id >= -1029 && id != -1026) return video[-1020 - id];
		return id == AudioPlayer.PT_PCMU ? "PCMU" : id == AudioPlayer.PT_PCMA ? "PCMA" : id == AudioPlayer.PT_OPUS ? "opus" : id == AudioPlayer.PT_G7221 ? "G7221" : intToStr(id);
	}

	/** Where the program's classes were loaded from, as a URL. */
	public String getCodeBase() { return PhoneEngine.class.getProtectionDomain().getCodeSource().getLocation().toString(); }
	public String getLibExtension() { return isWindows() ? "dll" : isMac() ? "dylib" : "so"; }

	/** A native library from java.library.path. */
	public boolean loadLibrary(String name)
	{
		try { System.loadLibrary(name); return true; }
		catch (Throwable t) { log(5, "EVENT,no library " + name + " on the library path"); return false; }
	}

	/** A native library bundled in the classes (natives/linux-ARCH/, unpacked there by the build), copied out to libDirectory or the temp directory and loaded. */
	public boolean loadBundledLibrary(String name)
	{
		String file = System.mapLibraryName(name);
		String arch = "aarch64".equals(System.getProperty("os.arch")) ? "aarch64" : "x86-64";
		try (InputStream in = PhoneEngine.class.getResourceAsStream("/natives/linux-" + arch + "/" + file))
		{
			if (in == null) return false;
			File f = new File(normalizeDir(libDirectory.length() > 0 ? libDirectory : System.getProperty("java.io.tmpdir")) + file);
			Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			System.load(f.getAbsolutePath());
			return true;
		}
		catch (Throwable t)
		{
			logException(3, "loadBundledLibrary " + name, t);
			return false;
		}
	}

	public void prepareHttps() { if (sslContext != null) javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory()); }
	public URL toUrl(String s) { try { return new URL(s); } catch (Throwable t) { return null; } }

	/** A ringtone clip of 1 s tone and 2 s silence: 425 Hz ringback for an outgoing call, 800 Hz ringing for an incoming one. */
	public java.applet.AudioClip loadRingtone(boolean outgoing)
	{
		int freq = outgoing ? 425 : 800;
		byte[] pcm = new byte[48000];
		for (int i = 0; i < 8000; i++)
		{
			short v = (short) (8000 * Math.sin(2 * Math.PI * freq * i / 8000));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return new RingtoneClip(this, pcm, new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false));
	}

	// ---------- video and processes ----------

	public CallSession videoEndpoint = null;
	public VideoChannel defaultVideo = null;
	public int videoPort = 0;
	public int videoPayload = 96;
	public String ffmpegVersion = "";
	public String ffplayVersion = "";

	/** The video settings; the test movie (testmovie: movie.mkv, or videoinput: a file) stands in for the camera. */
	void loadVideoSettings()
	{
		testMovie = getIntSetting("testmovie", testMovie);
		videoInput = getSetting("videoinput", videoInput);
		videoDevice = getSetting("videodevice", videoDevice);
		videoPort = getIntSetting("videoport", videoPort);
		ffmpegStopMode = getIntSetting("ffmpegstopmode", ffmpegStopMode);
		ffplayStopMode = getIntSetting("ffplaystopmode", ffplayStopMode);
	}

	/** The call whose video runs (null: none). */
	public CallSession getVideoEndpoint() { return videoEndpoint; }

	/** The video state used out of a call (previews, own camera). */
	public VideoChannel getDefaultVideo(int caller)
	{
		if (defaultVideo == null) defaultVideo = new VideoChannel(this, null, -1);
		return defaultVideo;
	}

	/** The port the stream preview gets the sent video on: the record port of the running video. */
	public int getVideoPort()
	{
		CallSession ep = getVideoEndpoint();
		return (ep != null && ep.videoChannel != null ? ep.videoChannel : getDefaultVideo(0)).getRecordPort();
	}

	public int getPayloadType(int payload) { return payload > 0 ? payload : videoPayload; }

	/** The codec (-1020 H.264, -1021 MPEG-4, -1022 H.263, -1023 H.261, -1024 Theora, -1025 VP8, -1027 MPEG-2, -1028 VP9, -1029 H.265) the video call's rtpmap names for payload; H.264 when none does. */
	public int getCodecId(int payload)
	{
		CallSession ep = getVideoEndpoint();
		String map = ep == null ? "" : ep.sdp.getAttributes(getPayloadType(payload)).toUpperCase();
		String[] names = { " H264/", " MP4V-ES/", " H263", " H261/", " THEORA/", " VP8/", "#", " MPV/", " VP9/", " H265/" };
		for (int i = 0; i < names.length; i++)
		{
			if (map.contains(names[i])) return -1020 - i;
		}
		return -1020;
	}

	/** The version line of ffmpeg (ffplay when asked), "" when it does not run; cached: the last check's answer. */
	public String checkFfmpegBinaries(boolean ffplay, boolean cached)
	{
		if (!cached)
		{
			ffmpegVersion = firstItem(runCommand("ffmpeg", "-version"), "\n", true).trim();
			ffplayVersion = firstItem(runCommand("ffplay", "-version"), "\n", true).trim();
			log(5, "EVENT,video binaries: " + ffmpegVersion + " / " + ffplayVersion);
		}
		return ffplay ? ffplayVersion : ffmpegVersion;
	}

	// what a short command prints ("" when it does not start)
	String runCommand(String... cmd)
	{
		try
		{
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			p.waitFor();
			return out;
		}
		catch (Throwable t)
		{
			logException(3, "run " + cmd[0], t);
			return "";
		}
	}

	/** Lists the cameras ffmpeg finds and sends them as the VIDEODEVICES event. */
	public void getVideoDevices()
	{
		videoDevicesResult = listVideoDevices(0, false, "ffmpeg");
		sendEvent("VIDEODEVICES," + replaceList(videoDevicesResult, "\r\n", ",", true), 247);
	}

	/** The cameras ffmpeg finds (dshow, avfoundation or v4l2), one a line. */
	public String listVideoDevices(int mode, boolean quiet, String tool)
	{
		String type = isWindows() ? "dshow" : isMac() ? "avfoundation" : "v4l2";
		StringBuilder sb = new StringBuilder();
		for (String l : runCommand("ffmpeg", "-hide_banner", "-sources", type).split("\r?\n"))
		{
			l = stripEnclosing(l.trim(), "* ", "");
			if (l.length() > 0 && !l.startsWith("Auto-detected")) sb.append(l.split(" \\[")[0]).append("\r\n");
		}
		if (!quiet) log(5, "EVENT,video devices for " + tool + ": " + replaceList(sb.toString(), "\r\n", ",", true));
		return sb.toString();
	}

	/** Loads the camera list once. */
	public void loadVideoDevices(int mode)
	{
		if (videoDevicesResult == null) videoDevicesResult = listVideoDevices(mode, true, "ffmpeg");
	}

	/** Ends a process already asked to quit: destroy, and force it when it is still there after a second; mode 1 does it in the background (by name after 5 s). */
	public void stopProcess(Process p, int mode, String name)
	{
		if (!isProcessAlive(p)) return;
		if (mode == 1)
		{
			new AsyncTask(this, AsyncTask.TYPE_PROCESS_DESTROY, p);
			new AsyncTask(this, AsyncTask.TYPE_PROCESS_DESTROY2, p, name, "");
			return;
		}
		destroyProcess(p, false);
		try
		{
			if (p.waitFor(1, java.util.concurrent.TimeUnit.SECONDS)) return;
		}
		catch (InterruptedException e)
		{
		}
		destroyProcess(p, true);
	}

	public void destroyProcess(Process p, boolean force) { if (p != null) { if (force) p.destroyForcibly(); else p.destroy(); } }
	public boolean isProcessAlive(Process p) { return p != null && p.isAlive(); }

	/** A process of this program (started by it, or below) named name runs. */
	public boolean isProcessRunning(String name)
	{
		return ProcessHandle.current().descendants().anyMatch(h -> isNamed(h, name));
	}

	/** Kills this program's processes named name (no other program's). */
	public void killProcess(String name)
	{
		log(5, "EVENT,kill process " + name);
		ProcessHandle.current().descendants().filter(h -> isNamed(h, name)).forEach(ProcessHandle::destroyForcibly);
	}

	static boolean isNamed(ProcessHandle h, String name)
	{
		String command = new File(h.info().command().orElse("")).getName();
		return command.equals(name) || command.equals(name + ".exe");
	}
}
