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
	public String settingsFile = "quarivia.properties";
	Properties props = new Properties();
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
	public LogWriter logWriter = null;
	public CallManager api = null;
	public SipStack mainLogic = null;
	public CallManager packetHandler = null;
	public MainWindow windowManager = null;
	public RtspServer rtspServer = null;
	public CallState portKnock = null;
	public Mediaench mediaench = null;
	public NatCheckThread natCheckThread = null;
	public AsyncTask fileWriterTask = null;
	public G7221 codec = null;
	public Object lock = null;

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
	public byte sendKey = 0;
	public byte separatorByte = 0;
	public byte separatorKey1 = 0;
	public byte separatorKey2 = 0;
	public byte separatorKey3 = 0;
	public byte separatorKey4 = 0;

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
		if (!java.awt.GraphicsEnvironment.isHeadless())
		{
			javax.swing.SwingUtilities.invokeAndWait(() -> {
				uiThreadId = Thread.currentThread().getId();
				windowManager = new MainWindow(this);
				windowManager.setVisible(true);
			});
		}
		api = new CallManager(this);
		api.wpapi = new WpApi(this);
		packetHandler = api;
		mainLogic = new SipStack(this, api);
		natCheckThread = new NatCheckThread(this);
		natCheckThread.start();
		if (settings.tcpServerPort > 0)
		{
			rtspServer = new RtspServer(this, settings.tcpServerPort, settings.tcpServerMode);
			rtspServer.start();
		}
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
		settingsFile = file;
		try (InputStream in = new FileInputStream(file)) { props.load(in); } catch (Throwable t) { }
		File dir = new File(file).getAbsoluteFile().getParentFile();
		workDir = getSetting("workdir", dir.getPath() + File.separator);
		logLevel = getIntSetting("loglevel", logLevel);
		logToFile = getIntSetting("logtofile", logToFile);
		logFile = getSetting("logfile", workDir + "quarivia.log");
		settings.serveraddr = getSetting("serveraddress", settings.serveraddr);
		settings.serverport = getIntSetting("serverport", settings.serverport);
		settings.serverdomainandport = getSetting("serverdomainandport", settings.serverdomainandport);
		settings.proxyaddr = getSetting("proxyaddress", settings.proxyaddr);
		settings.proxyport = getIntSetting("proxyport", settings.proxyport);
		settings.username = getSetting("username", settings.username);
		settings.password = getSetting("password", settings.password);
		serverDomain = getSetting("serverdomain", settings.serveraddr);
		transport = getIntSetting("transport", transport);
		trustedCertFile = getSetting("trustedcert", trustedCertFile);
		tlsVerifyLevel = getIntSetting("tlsverifylevel", tlsVerifyLevel);
		natServer = getSetting("natserver", natServer);
		stunHost1 = getSetting("stunhost1", stunHost1);
		stunHost2 = getSetting("stunhost2", stunHost2);
		natCheckPort = getIntSetting("natcheckport", natCheckPort);
		licenseServer = getSetting("licenseserver", licenseServer);
		licenseKey = getSetting("licensekey", licenseKey);
		settings.tcpServerPort = getIntSetting("tcpserverport", settings.tcpServerPort);
		settings.tcpServerMode = getIntSetting("tcpservermode", settings.tcpServerMode);
		settings.apiPort = getIntSetting("apiport", settings.apiPort);
	}

	public String getSetting(String name, String def)
	{
		return props.getProperty(name, def);
	}

	public void saveSetting(String name, String value)
	{
		props.setProperty(name, value);
		try (FileOutputStream out = new FileOutputStream(settingsFile)) { props.store(out, null); } catch (Throwable t) { logException(3, "saveSetting", t); }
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

	public String getHostString(InetSocketAddress a)
	{
		return a.getHostString();
	}

	/** An IP address cut to maxLength parts of trailing text (":port", "/", spaces) removed. */
	public String cleanIp(String ip, int minLength, boolean keepPort)
	{
		if (ip == null) return "";
		ip = ip.trim();
		if (ip.startsWith("/")) ip = ip.substring(1);
		if (!keepPort) ip = stripPort(ip);
		return ip.length() < minLength - 3 ? ip : ip;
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

	public boolean isOwnIp(String ip)
	{
		return ip.equals(getLocalIp()) || ip.equals(localIpFromGoogle);
	}

	public boolean isProviderIp(String ip)
	{
		return ip.equals(resolveHost(settings.serveraddr));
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
	}

	public void showStatus(String text, String detail)
	{
		showStatus(text + " " + detail);
	}

	public void sendEvent(String text, int id)
	{
		log(5, "EVENT," + text);
	}

	// ---------- start-up and licence (issue 9) ----------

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

	public void checkLicense(String key) { }
	public void checkGeo(boolean force) { }
	public void commonInit2() { }
	public void runDelayedStartup(int step, boolean force) { }
	public void onLicenseKeyInput(String key) { }
	public void displayLicenseError() { }
	public void downloadTlsCert(boolean force) { }
	public void installTrustedCerts() { }
	public void reportException(int level, String text, Throwable t) { logException(level, text, t); }
	public void openFile(boolean edit, String name) { }
	public String resolveAddress(String host, int port) { return resolveHost(host); }
	public static boolean isVideoAllowed() { return !videoDisabled; }

	// ---------- DNS and network tasks (issue 9) ----------

	public String lookupA(String host, boolean flush, int mode) { return resolveHost(host); }
	public String lookupAWithResolver(String host, boolean flush, int mode) { return lookupA(host, flush, mode); }
	public String lookupSrv(String name, boolean flush, int mode) { return ""; }
	public String resolveServer(String host, int port, int mode, boolean update) { return resolveHost(host); }
	public String getKnownAddress(String host) { return ""; }
	public void updateServerAddress(String host, String address, String extra, int port, int transport) { }
	public boolean isServerDomain(String host) { return host.equalsIgnoreCase(serverDomain); }
	public void onServerAddressChanged() { }
	public String getLocalIpFromGoogle() { return ""; }
	public InetAddress getLocalAddress(int mode) { return toAddress(getLocalIp()); }
	public String httpRequest(String url, String data) { return ""; }
	public String apiRequest(String query) { return ""; }
	public void writeTextFile(String name, String text, boolean append) { }
	public void writeBinaryFile(byte[] data, int length, String name) { }

	// ---------- signaling helpers (issues 5, 8) ----------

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
	public String getProxyHost(String host, String def) { return host.length() > 0 ? host : hostOf(def); }
	public int getProxyPort(int port, String def) { return port > 0 ? port : portOf(def, 0); }
	public int buildKeyPacket(byte[] packet, int key, boolean a, boolean b, boolean c) { return 0; }
	public int detectKeyPacket(byte[] data, int length) { return 0; }
	public int decodeInto(byte[] to, int offset, byte[] from, int length) { System.arraycopy(from, 0, to, offset, length); return offset + length; }
	public String buildDigestAuth(String challenge, String uri, String method, String user, String password) { return ""; }
	public String buildBasicAuth(String challenge, String user, String password) { return ""; }

	// ---------- NAT (issue 4) ----------

	public boolean canUseMediaench() { return false; }

	// ---------- calls and audio (issues 5, 6) ----------

	public boolean isInCall() { return false; }
	public boolean isBusy() { return false; }
	public int getAudioConfig() { return 0; }
	public int getMixerInfo() { return 0; }
	public String refreshMixers() { return ""; }
	public String codecName(int id) { return intToStr(id); }
	public String getCodeBase() { return workDir; }
	public String getLibExtension() { return isWindows() ? "dll" : isMac() ? "dylib" : "so"; }
	public boolean loadLibrary(String name) { return false; }
	public boolean loadBundledLibrary(String name) { return false; }
	public void prepareHttps() { }
	public URL toUrl(String s) { try { return new URL(s); } catch (Throwable t) { return null; } }

	// ---------- video and processes (issue 10) ----------

	public CallSession2 getVideoEndpoint() { return null; }
	public Command getDefaultVideo(int line) { return null; }
	public int getVideoPort() { return 0; }
	public int getPayloadType(int payload) { return payload; }
	public int getCodecId(int payload) { return payload; }
	public String checkFfmpegBinaries(boolean ffplay, boolean quiet) { return ""; }
	public void getVideoDevices() { }
	public String listVideoDevices(int mode, boolean quiet, String tool) { return ""; }
	public void loadVideoDevices(int mode) { }
	public void stopProcess(Process p, int mode, String name) { }
	public void destroyProcess(Process p, boolean force) { if (p != null) { if (force) p.destroyForcibly(); else p.destroy(); } }
	public boolean isProcessAlive(Process p) { return p != null && p.isAlive(); }
	public boolean isProcessRunning(String name) { return false; }
	public void killProcess(String name) { }
}
