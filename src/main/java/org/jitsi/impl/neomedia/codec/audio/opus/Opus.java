/*
 * Wraps a native Opus encoder or decoder, chosen once in init, behind a background thread that
 * loads the native library and builds the codec handle. init copies preset and configured settings
 * from the engine and starts the thread. run loads the library (from the system, bundled resources
 * or a download), creates the native handle through initInner, and then checks every 200 ms for a
 * rebuild request. encode and decode return 0 until state reaches 4, and they count failures so
 * that repeated errors make the thread rebuild the handle. destroy releases the handles and ends
 * the polling loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.PhoneEngine;

/**
 * Each instance works in one direction only: isencoder decides whether initInner builds an encoder
 * or a decoder handle. state, subserrors and needreinit are shared between the polling thread and
 * the threads that call encode and decode.
 */
public class Opus extends Thread {

    /**
     * These values are passed unchanged to encoder_set_bandwidth and compared with
     * encoder_get_bandwidth; initInner also accepts 0 to 4 as short forms of them.
     */
    public static final int BANDWIDTH_NARROWBAND = 1101;
    public static final int BANDWIDTH_MEDIUMBAND = 1102;
    public static final int BANDWIDTH_WIDEBAND = 1103;
    public static final int BANDWIDTH_SUPERWIDEBAND = 1104;
    public static final int BANDWIDTH_FULLBAND = 1105;

    public static final int OPUS_OK = 0;
    /**
     * Used as the bandwidth value whenever no fixed band is chosen, which leaves the band choice
     * to the encoder.
     */
    public static final int OPUS_AUTO = -1000;

    public static final int INVALID_PACKET = -4;
    /**
     * Passed as the output capacity to native encode, so the bytes array given to encode(byte[],
     * int, byte[]) must hold at least this many bytes.
     */
    public static final int MAX_PACKET = 1276;

    // decoder stuff
    private long decoderHandle = 0L; // pointer to decoder
    /**
     * Fixed at 1 here and passed to both create calls; encode and decode size their buffers
     * assuming one channel of two-byte samples.
     */
    public int channels = 1;

    private long _encoderHandle;
    private boolean _reserveded = false;
    private byte[] buffer = null; // byte buffer
    private int _reservedBufferLength = 0;

    // encoder stuff
    private long encoderHandle = 0L; // pointer to encoder
    private double frameSizeMs = 20.0;
    private int reservedStreams = 1;
    private int bitrateBps;
    private boolean _reserved = false;

    private boolean _reservedPlc;
    /**
     * The resolved bandwidth that initInner actually sent to the encoder, after mapping the
     * bandwidth field.
     */
    private int opusBandwidth;

    // common stuff
    PhoneEngine common = null;
    int complexity = 10;
    int FEC = 0;
    boolean terminated = false;
    public boolean autoterminate = false;
    /**
     * Lifecycle marker: 1 after construction, 2 while initialize runs, 3 once the library is
     * loaded, 4 when the handle is ready, -1 on failure and 5 after destroy. encode and decode do
     * nothing unless it is 4.
     */
    private int state = 0;

    public boolean isencoder = false;
    public int sampleRate = 48000;
    public int bandwidth = -1;
    /**
     * Taken as kbit/s when below 1000 and as bit/s otherwise; initInner does the conversion.
     */
    public int bitrate = 32;
    public int DTX = 0;
    public int VBR = -1;

    public int packetloss = 0;

    /**
     * Set by encode or decode after too many consecutive errors, and cleared by run before it
     * calls reinit.
     */
    boolean needreinit = false;
    int reinitcount = 0;
    int subserrors = 0;

    public Opus() {
        state = 1;
    }

    public static native int encoder_get_size(int channels);

    public static native long encoder_create(int sampleRate, int channels);

    public static native void encoder_destroy(long encoder);

    public static native int encoder_set_bitrate(long encoder, int bitrate);

    public static native int encoder_get_bitrate(long encoder);

    public static native int encoder_set_bandwidth(long encoder, int bandwidth);

    public static native int encoder_get_bandwidth(long encoder);

    public static native int encoder_set_vbr(long encoder, int useVbr);

    public static native int encoder_get_vbr(long encoder);

    public static native int encoder_set_vbr_constraint(long encoder, int useConstraint);

    public static native int encoder_get_vbr_constraint(long encoder);

    public static native int encoder_set_complexity(long encoder, int complexity);

    public static native int encoder_set_inband_fec(long encoder, int useFec);

    public static native int encoder_set_force_channels(long encoder, int forceChannels);

    public static native int encoder_set_dtx(long encoder, int useDtx);

    public static native int encoder_get_dtx(long encoder);

    public static native int encoder_set_packet_loss_perc(long encoder, int percentage);

    public static native int encoder_set_max_bandwidth(long encoder, int maxBandwidth);

    public static native int encode(long encoder, byte[] input, int inputOffset, int inputFrameSize, byte[] output, int outputOffset, int outputLength);

    public static native int decoder_get_size(int channels);

    public static native long decoder_create(int sampleRate, int channels);

    public static native void decoder_destroy(long decoder);

    public static native int decode(long decoder, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset, int outputFrameSize, int decodeFec);

    public static native int packet_get_bandwidth(byte[] data, int offset);

    public static native int packet_get_nb_channels(byte[] data, int offset);

    public static native int packet_get_nb_frames(byte[] packet, int offset, int length);

    public static native int decoder_get_nb_samples(long decoder, byte[] packet, int offset, int length);

    public static native int get_version();

    /**
     * Runs on the codec thread and returns true only when state ends at 4. Any failure marks
     * opusFailed on the engine, so every later instance skips loading right away. Library loading
     * and handle creation hold initLock, so instances that start at the same time load the native
     * library one after another.
     */
    private boolean initialize() {

        try {

            try {

                state = 2;
                common.log(5, "EVENT,opus thread started");

                if (common.opusFailed) {
                    common.log(5, "WARNING,skip opus because init failed before");
                } else {

                    // opusInitTime is stamped only if no one else has set it, and it is cleared
                    // again afterwards unless it holds 0 or 1.
                    if (common.opusInitTime == 0) {
                        common.opusInitTime = common.now();
                    }

                    synchronized (common.initLock) {
                        // a reinit finds the library loaded already
                        if (reinitcount > 0 || this.load()) {
                            state = 3;
                            common.codecLoadState = 2;
                            if (initInner()) {
                                state = 4;
                            } else {
                                state = -1;
                            }
                        } else {
                            state = -1;
                        }
                    }

                    if (common.opusInitTime != 0 && common.opusInitTime != 1) {
                        common.opusInitTime = 0;
                    }

                }

                if (state != 4) {
                    common.log(5, "WARNING,opus init failed");
                    common.opusFailed = true;
                }

                common.log(5, "EVENT,opus thread init finished");

                if (state != 4) {
                    return false;
                }

            } catch (Throwable e3) {
                common.opusFailed = true;
                common.logException(3, "opus.run", e3);
                return false;
            }

        } catch (Throwable e0) {
            common.logFatal("FATALCATCH: ggcr");
            return false;
        }

        return true;
    }

    /**
     * Gives up without doing anything after ten rebuilds: on the eleventh call the counter reaches
     * 11 and the method returns. In that case subserrors is not reset, so later errors keep
     * raising needreinit and each new request just increments the counter.
     */
    private void reinit() {

        this.reinitcount++;
        if (this.reinitcount > 10) {
            return;
        }

        // Because reinitcount is now above 0, initialize skips load() and only recreates the
        // handle through initInner. initInner destroys the old handle first.
        this.initialize();

        this.subserrors = 0;
        this.needreinit = false;
    }

    /**
     * The thread body: it initializes once, then polls needreinit every 200 ms until terminated is
     * set, which destroy does. With autoterminate set, the handle is destroyed right after
     * initialization and the loop never runs.
     */
    @Override
    public void run() {

        try {

            try {

                common.registerThread("opus");

                this.initialize();

                try {
                    // Priority failures are ignored because they do not affect whether the codec
                    // works.
                    this.setPriority(Thread.MIN_PRIORITY);
                } catch (Throwable e1) {
                }

                if (this.autoterminate) {
                    common.log(5, "EVENT,opus thread autoterminated");
                    this.destroy();
                    this.terminated = true;
                }

                while (!this.terminated) {

                    if (this.needreinit) {
                        this.needreinit = false;

                        try {
                            // Priority is raised only for the duration of the rebuild and lowered
                            // again afterwards.
                            this.setPriority(Thread.NORM_PRIORITY);
                        } catch (Throwable e1) {
                        }

                        this.reinit();

                        try {
                            this.setPriority(Thread.MIN_PRIORITY);
                        } catch (Throwable e1) {
                        }

                    }

                    common.sleepMs(200L);
                }

            } catch (Throwable e3) {
                common.opusFailed = true;
                common.logException(3, "opus.run", e3);
            }

            try {
                common.log(5, "EVENT,opus thread terminated");
                // Runs on every exit path from the loop, including after an exception, so the
                // native handles are always released when the thread ends.
                this.destroy();
                this.terminated = true;
            } catch (Throwable e4) {
            }

        } catch (Throwable e0) {
            common.logFatal("FATALCATCH: ggcr");
        }

    }

    /**
     * Tries to load the native library from the program's library folder and otherwise downloads
     * it. It returns true as soon as any System.load succeeds and returns false on every failure.
     * step only labels the stage reached, for the error log, which is written when debugLevel is
     * above 3.
     */
    boolean loadLibFromWeb(String name) {

        // progress marker for error reports
        int step = 0;

        String libDir = "";

        try {

            common.log(5, "EVENT,opus load from web starting...");

            step = 1;

            String remoteFileName = "";

            // The remote file may carry a custom extension, but the local file always uses the
            // platform extension.
            if (common.customLibExtension.length() > 0) {
                remoteFileName = name + "." + common.customLibExtension;
            } else {
                remoteFileName = name + "." + common.getLibExtension();
            }

            String libFileName = name + "." + common.getLibExtension();

            // the program's own folder, not the shared temp directory that anybody can write to
            libDir = common.libDirectory;
            if (libDir.length() < 1) {
                libDir = common.workDir;
            }

            libDir = common.normalizeDir(libDir);

            // The copy index cycles through 1 to 8: a value of 8 becomes 9 and wraps to 1. This
            // way successive calls load from different numbered copies, for example name3 and then
            // name4 with the platform extension.
            common.libCopyIndex++;
            if (common.libCopyIndex > 8) {
                common.libCopyIndex = 1;
            }

            String libCopyName = name + common.intToStr(common.libCopyIndex) + "." + common.getLibExtension();

            common.log(5, "EVENT,opus load from web checking file cache1 " + libDir + libCopyName);

            // First choice is an existing numbered copy that passes the engine's existence check
            // and is not in use.
            if (common.fileExists(libDir + libCopyName, 50000) && (!common.isFileInUse(libDir + libCopyName))) {

                try {

                    common.log(5, "EVENT,opus load from web load from file cache1 " + libDir + libCopyName);

                    System.load(libDir + libCopyName);

                    common.log(5, "EVENT,opus loaded1 from " + libDir + libCopyName);

                    return true;
                } catch (Throwable e2) {
                    common.logError(3, "opusloadlib0 from " + libDir + libCopyName, e2);
                }
            }

            common.log(5, "EVENT,opus load from web checking file cache2 " + libDir + libFileName);

            // Second choice is the plain downloaded file. It is copied to the numbered name and
            // loaded from there; if the copy or that load fails, the plain file is loaded
            // directly.
            if (common.fileExists(libDir + libFileName, 50000) && (!common.isFileInUse(libDir + libFileName))) {

                common.log(5, "EVENT,opus load from web copy file cache2 " + libDir + libFileName);
                if (common.copyFile(libDir + libFileName, libDir + libCopyName)) {

                    try {

                        common.log(5, "EVENT,opus load from web load file cache2 " + libDir + libFileName);

                        System.load(libDir + libCopyName);

                        common.log(5, "EVENT,opus loaded2 from " + libDir + libCopyName);
                        return true;
                    } catch (Throwable e3) {
                        common.logError(3, "loadlib1 from " + libDir + libCopyName, e3);
                    }

                }

                try {
                    common.log(5, "EVENT,opus load from web load file cache3 " + libDir + libFileName);
                    System.load(libDir + libFileName);
                    common.log(5, "EVENT,opus loaded3 from " + libDir + libFileName);
                    return true;
                } catch (Throwable e4) {
                    common.logError(3, "loadlib2 from " + libDir + libFileName, e4);
                }
            }

            step = 2;

            common.log(5, "EVENT,opus load from web 3");

            step = 510;

            String libUrl = common.getCodeBase();

            common.log(5, "EVENT,opus load from web4  " + libUrl);

            // A code base shorter than three characters, one starting with "file", or one whose
            // second character is ':' (a drive-letter path) is replaced with the default server
            // URL.
            if (libUrl.length() < 3 || libUrl.indexOf("file") == 0 || libUrl.charAt(1) == ':') {
                libUrl = common.defaultServerUrl + "/";
            }

            // Appends a separator if none ends the URL. A backslash is used only when the string
            // has no '/' but has a backslash after its first character; for example, "srv\lib"
            // becomes "srv\lib\".
            if (libUrl.length() > 0 && (libUrl.charAt(libUrl.length() - 1) != '/')) {
                if (libUrl.indexOf("/") < 0 && libUrl.indexOf("\\") > 0) {
                    libUrl += "\\";
                } else {
                    libUrl += "/";
                }
            }

            libUrl += remoteFileName;

            step = 511;

            if (libUrl.indexOf("https") == 0 || libUrl.indexOf("HTTPS") == 0) {
                common.prepareHttps();
            }

            URL url = common.toUrl(libUrl);

            URLConnection urlConnection = url.openConnection();

            step = 512;
            urlConnection.setAllowUserInteraction(false);
            // The timeouts are in milliseconds: 6 seconds to connect and 14 seconds for each read.
            urlConnection.setConnectTimeout(6000);
            urlConnection.setReadTimeout(14000);

            step = 513;
            common.log(5, "EVENT,opus load from web5");

            InputStream inputStream = null;

            try {
                step = 514;
                inputStream = urlConnection.getInputStream();
            } catch (Throwable e) {
                common.logFailure(3, "loadlib from f " + libUrl, e);
            }

            step = 515;

            // Retries once against the default server when the first connection gave no stream and
            // the URL does not already contain the fixed host string after its first character. An
            // exception in this retry goes to the outer catch, which returns false.
            if (inputStream == null && (libUrl.indexOf("phonevendor.example") < 1)) {

                common.log(5, "EVENT,opus load from web6");
                step = 516;


                libUrl = common.defaultServerUrl;
                libUrl = libUrl + "/" + remoteFileName;
                url = common.toUrl(libUrl);

                step = 517;

                if (libUrl.indexOf("https") == 0 || libUrl.indexOf("HTTPS") == 0) {
                    common.prepareHttps();
                }

                urlConnection = url.openConnection();

                urlConnection.setConnectTimeout(6000);
                urlConnection.setReadTimeout(14000);

                step = 518;
                inputStream = urlConnection.getInputStream();

            }

            step = 519;

            if (inputStream == null) {
                common.log(3, "WARNING,opus cannot download " + libUrl);
                return false;
            }

            // native code is taken over https only, so that nobody on the way can change it
            if (libUrl.indexOf("https") != 0 && libUrl.indexOf("HTTPS") != 0) {
                common.log(3, "WARNING,opus no download over plain http from " + libUrl);
                inputStream.close();
                return false;
            }

            common.log(5, "EVENT,opus download from " + libUrl);

            step = 520;

            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream));

            common.log(5, "EVENT,opus load from web6");

            step = 3;

            File file = new File(libDir + libFileName);

            step = 4;

            OutputStream fileOutputStream = new FileOutputStream(file);
            byte data[] = new byte[1024];

            int count = 0;
            step = 5;

            try {
                // Copies in 1 KB chunks until read returns -1. On a read or write error both
                // streams are closed and the error is rethrown to the outer catch, which returns
                // false.
                while ((count = dataInputStream.read(data)) > 0) {
                    fileOutputStream.write(data, 0, count);
                }
            } catch (Throwable e1) {
                dataInputStream.close();
                fileOutputStream.close();
                throw e1;
            }

            try {

                step = 6;

                dataInputStream.close();
                inputStream.close();
                step = 66;
                fileOutputStream.close();
                data = null;

            } catch (Throwable e1) {
            }

            step = 7;

            common.log(5, "EVENT,opus load from web7 from " + libDir + libFileName + " to " + libDir + libCopyName);

            // The downloaded file is loaded through a numbered copy when copying works. Otherwise
            // the plain file is loaded directly.
            if (common.copyFile(libDir + libFileName, libDir + libCopyName)) {

                // file download succeed
                try {

                    common.log(5, "EVENT,opus load from web8");
                    System.load(libDir + libCopyName);
                    common.log(5, "EVENT,opus loaded5 from " + libDir + libCopyName);
                    return true;
                } catch (Throwable e5) {
                    common.logFailure(3, "loadlib5 from " + libDir + libCopyName, e5);
                }
            }

            // copy failed, load the downloaded file directly
            try {
                common.log(5, "EVENT,opus load from web9");
                System.load(libDir + libFileName);
                common.log(5, "EVENT,opus loaded6 from " + libDir + libFileName);
                return true;
            } catch (Throwable e6) {
                common.logFailure(3, "opusloadlib6 from " + libDir + libFileName, e6);
            }

            common.log(5, "EVENT,opus load from web ready");
            step = 77;

        } catch (Throwable e) {

            if (common.debugLevel > 3) {
                common.logError(3, "loadlib from g " + libDir + " (" + common.intToStr(step) + ")", e);
            }

            return false;
        }

        return false;
    }

    /**
     * Chooses the library name and tries the loaders in an order that depends on the engine's
     * settings. It returns false when opusFailed is already set, when the web-enabled path finds
     * no loader that works, or when loading took more than 10 seconds.
     */
    boolean load() {
        int step = 0;
        try {
            common.log(5, "EVENT,opus instance initx");
            step = 1;
            if (common.opusFailed) {
                return false;
            }
            String libname = "op";
            if (common.detailedLog) {
                if (common.isMac()) {
                    common.log(5, "EVENT,ismac: yes");
                } else {
                    common.log(5, "EVENT,ismac: no");
                }
                if (common.use32BitJniLib) {
                    common.log(5, "EVENT,use32bitjnlib: yes");
                } else {
                    common.log(5, "EVENT,use32bitjnlib: no");
                }
            }
            // The x64 build is used on a 64-bit JVM, except on a Mac with use32BitJniLib set. For
            // example, a 64-bit JVM on a Mac with that flag loads "opx32".
            if (!common.is32BitJvm() && (!common.isMac() || !common.use32BitJniLib)) {
                libname += "x64";
            } else {
                libname += "x32";
            }
            step = 2;
            long loadStart = common.now();
            if (common.isEnabled(common.webLibLoad)) {
                common.log(5, "EVENT,opus load from web " + common.webLibLoad);
                // With web loading enabled, the order is: download, then the system library, then
                // the bundled copy. The first one that succeeds stops the chain.
                if (loadLibFromWeb(libname) || common.loadLibrary(libname) || common.loadBundledLibrary(libname)) {
                    ;
                } else {
                    common.log(5, "EVENT,opus  load from web failed");
                    return false;
                }
            } else {
                common.log(5, "EVENT,opus load from system " + libname);
                // Without web loading, the system library comes first. After that, the bundled
                // copy comes before the download when bundling is preferred or forced, and the
                // download comes first otherwise. When every loader fails here, the result is only
                // logged, and the return value then depends on the elapsed-time check below.
                if (common.loadLibrary(libname)) {
                    ;
                } else {
                    if (common.preferBundledLib || common.forceBundledLib) {
                        if (common.loadBundledLibrary(libname)) {
                            ;
                        } else if (loadLibFromWeb(libname) || common.loadBundledLibrary(libname)) {
                            ;
                        } else {
                            common.log(5, "EVENT,opus load from system finished");
                        }
                    } else {
                        if (loadLibFromWeb(libname) || common.loadBundledLibrary(libname)) {
                            ;
                        } else {
                            common.log(5, "EVENT,opus load from system finished");
                        }
                    }
                }
            }
            long elapsed = common.now() - loadStart;
            // A load slower than 10 seconds counts as failure even when it succeeded. For example,
            // a 12 000 ms download returns false, which leads initialize to set state -1 and mark
            // opusFailed.
            if (elapsed > 10000) {
                step = 3456;
                common.log(5, "WARNING,opus download took too much time to complete " + common.longToStr(common.now() - loadStart));
                return false;
            }
            step = 3;
            common.log(5, "EVENT,opus load ready");
        } catch (Throwable e) {
            if (common.debugLevel > 3) {
                common.logException(3, "opus Load " + common.intToStr(step), e);
            }
            return false;
        }
        return true;
    }

    /**
     * Must be called once, before any encode or decode, because it stores the engine and starts
     * the thread. Settings are applied in layers: the preset for mode, then a complexity drop on
     * slow machines, then automatic bandwidth, then every configured setting that is 0 or above.
     */
    public void init(PhoneEngine caller, boolean encoder, int mode) {
        try {
            common = caller;
            isencoder = encoder;
            if (isencoder) {
                common.log(5, "EVENT,opus encoder preinit " + common.intToStr(mode));
            } else {
                common.log(5, "EVENT,opus decorder preinit " + common.intToStr(mode));
            }
            switch (mode) { // predefined modes
                case -1013:
                {
                    sampleRate = 48000;
                    bandwidth = BANDWIDTH_FULLBAND;
                    complexity = 10;
                    bitrate = 40;
                    FEC = 1;
                }
                break;
                case -1012:
                {
                    sampleRate = 24000;
                    bandwidth = BANDWIDTH_SUPERWIDEBAND;
                    complexity = 10;
                    bitrate = 20;
                    FEC = 1;
                }
                break;
                case -109:
                    sampleRate = 8000;
                    bandwidth = BANDWIDTH_NARROWBAND;
                    complexity = 6;
                    bitrate = 10;
                    FEC = 0;
                    break;
                case -100:
                case -101:
                case -102:
                // Any mode without its own case, including -100 to -102, gets the 16 kHz wideband
                // preset.
                default:
                {
                    sampleRate = 16000;
                    bandwidth = BANDWIDTH_WIDEBAND;
                    complexity = 8;
                    bitrate = 20;
                    FEC = 1;
                }
            }
            // Lowers complexity by two on machines scoring below 4000, for example 10 becomes 8. A
            // configured complexity, applied later, is not reduced.
            if (common.getPerformanceScore() < 4000) {
                complexity = complexity - 2;
            }

            if (common.autoQualityMode > 0) {
                bandwidth = OPUS_AUTO;
            }

            // configured settings override the preset values
            if (common.opusFecSetting >= 0) {
                FEC = common.opusFecSetting;
            }

            if (common.opusDtxSetting >= 0) {
                DTX = common.opusDtxSetting;
            }

            // opusDtxSetting of -1 (unset) also passes this test. So with silenceSuppression on,
            // DTX becomes 1 unless the setting is exactly 0.
            if (common.opusDtxSetting != 0 && common.silenceSuppression > 0) {
                DTX = 1;
            }

            if (common.opusVbrSetting >= 0) {
                VBR = common.opusVbrSetting;
            }

            if (common.opusSampleRateSetting >= 0) {
                sampleRate = common.opusSampleRateSetting;
            }

            if (common.opusBitrateSetting >= 0) {
                bitrate = common.opusBitrateSetting;
            }

            if (common.opusBandwidthSetting >= 0) {
                bandwidth = common.opusBandwidthSetting;
            }

            if (common.opusPacketLossSetting >= 0) {
                packetloss = common.opusPacketLossSetting;
            }

            if (common.opusComplexitySetting >= 0) {
                complexity = common.opusComplexitySetting;
            }

            // The thread's run method does the loading and handle creation, so init returns before
            // the codec is ready.
            this.start();
        } catch (Throwable e) {
            common.opusFailed = true;
            common.logException(3, "opus.init", e);
        }
    }

    /**
     * Creates a fresh native handle for the chosen direction and applies the settings. Any
     * existing handle is destroyed first, which allows reinit to call it again. It returns false
     * when creation yields a 0 handle or when anything throws.
     */
    boolean initInner() {
        try {
            if (common.logLevel >= 5) {
                common.log(5, "EVENT, opus initialising");
            }
            if (isencoder) {
                if (encoderHandle != 0L) {
                    encoder_destroy(encoderHandle);
                }
                encoderHandle = encoder_create(sampleRate, channels);
                if (encoderHandle == 0L) {
                    return false;
                }
                String bandwidthstr = "auto";
                opusBandwidth = OPUS_AUTO;
                // Any value other than 0 to 4 or 1101 to 1105, such as -1 or OPUS_AUTO, leaves
                // opusBandwidth at OPUS_AUTO.
                switch (bandwidth) {
                    case 0:
                    case BANDWIDTH_NARROWBAND:
                        opusBandwidth = BANDWIDTH_NARROWBAND;
                        bandwidthstr = "NARROWBAND";
                        break;
                    case 1:
                    case BANDWIDTH_MEDIUMBAND:
                        opusBandwidth = BANDWIDTH_MEDIUMBAND;
                        bandwidthstr = "MEDIUMBAND";
                        break;
                    case 2:
                    case BANDWIDTH_WIDEBAND:
                        opusBandwidth = BANDWIDTH_WIDEBAND;
                        bandwidthstr = "WIDEBAND";
                        break;
                    case 3:
                    case BANDWIDTH_SUPERWIDEBAND:
                        opusBandwidth = BANDWIDTH_SUPERWIDEBAND;
                        bandwidthstr = "SUPERWIDEBAND";
                        break;
                    case 4:
                    case BANDWIDTH_FULLBAND:
                        opusBandwidth = BANDWIDTH_FULLBAND;
                        bandwidthstr = "FULLBAND";
                        break;
                }
                encoder_set_bandwidth(encoderHandle, opusBandwidth);
                // Converts the bitrate to bit/s and clamps it to the range 500 to 512000. For
                // example, 20 becomes 20000, 600 becomes 600000 and is cut to 512000, and 0 stays
                // 0 and is raised to 500.
                bitrateBps = bitrate;
                if (bitrateBps < 1000) {
                    bitrateBps = bitrateBps * 1000;
                }
                if (bitrateBps < 500) {
                    bitrateBps = 500;
                }
                if (bitrateBps > 512000) {
                    bitrateBps = 512000;
                }

                int br = bitrateBps;

                // With automatic quality at level 2 or above and no positive configured bitrate,
                // no bitrate is set on the encoder. br is -9 only so that the log shows this case.
                if (common.autoQualityMode >= 2 && common.opusBitrateSetting <= 0) {
                    // leave the bitrate to the codec
                    br = -9;
                } else {
                    encoder_set_bitrate(encoderHandle, bitrateBps);
                }

                encoder_set_complexity(encoderHandle, complexity);
                encoder_set_inband_fec(encoderHandle, FEC);
                encoder_set_packet_loss_perc(encoderHandle, packetloss);
                encoder_set_dtx(encoderHandle, DTX);

                // The default of -1 leaves VBR at the encoder's own default.
                if (VBR >= 0) {
                    encoder_set_vbr(encoderHandle, VBR);
                }

                // The bandwidth is read back from the encoder only for the log line, so the log
                // shows both the requested and the reported band.
                int curbandwidth = encoder_get_bandwidth(encoderHandle);
                String curbandwidthstr = "auto";
                curbandwidthstr = "AUTO";
                switch (curbandwidth) {
                    case BANDWIDTH_NARROWBAND:
                        curbandwidthstr = "NARROWBAND";
                        break;
                    case BANDWIDTH_MEDIUMBAND:
                        curbandwidthstr = "MEDIUMBAND";
                        break;
                    case BANDWIDTH_WIDEBAND:
                        curbandwidthstr = "WIDEBAND";
                        break;
                    case BANDWIDTH_SUPERWIDEBAND:
                        curbandwidthstr = "SUPERWIDEBAND";
                        break;
                    case BANDWIDTH_FULLBAND:
                        curbandwidthstr = "FULLBAND";
                        break;
                }

                String options = "";

                if (common.detailedLog) {
                    options += ", VBR: " + common.intToStr(VBR) + ", DTX: " + common.intToStr(DTX) + ", FEC: " + common.intToStr(FEC) + ", packetloss: " + common.intToStr(packetloss) + ", complexity: " + common.intToStr(complexity) + ", bitrate: " + common.intToStr(br);
                }

                if (common.logLevel >= 5) {
                    common.log(5, "EVENT, opus encoder init with samplerate: " + common.intToStr(sampleRate) + ",bandwidth: " + bandwidthstr + " " + curbandwidthstr + ", kbits: " + common.intToStr(bitrate) + options);
                }

            } else {
                if (decoderHandle != 0L) {
                    decoder_destroy(decoderHandle);
                }
                decoderHandle = decoder_create(sampleRate, channels);
                if (decoderHandle == 0L) {
                    return false;
                }
                if (common.logLevel >= 5) {
                    common.log(5, "EVENT, opus decoder init with samplerate: " + common.intToStr(sampleRate) + ", channels: " + common.intToStr(channels));
                }
            }
        } catch (Throwable e) {
            common.logException(3, "opus.InitInner", e);
            return false;
        }
        return true;
    }

    /**
     * Encodes one frame of raw bytes into the bytes array and returns the packet length, or 0 on
     * any failure. The frame size passed to native encode is rawlength / 2, which treats the input
     * as two-byte mono samples: 640 bytes at 16 kHz give 320 samples, or 20 ms.
     */
    public int encode(byte[] rawdata, int rawlength, byte[] bytes) {
        try {
            if (state != 4) {
                return 0;
            }

            if (rawlength < 1) {
                common.log(3, "ERROR,invalid opus packet length on encode " + common.intToStr(rawlength));
                return 0;
            }

            int outlen = 0;

            if (encoderHandle == 0L) {
                return outlen;
            }

            outlen = encode(encoderHandle, rawdata, 0, (rawlength / 2), bytes, 0, MAX_PACKET);

            // A result below 1 is an error. More than ten in a row, that is the eleventh, raise
            // needreinit so the thread rebuilds the encoder. Any successful encode resets the
            // count.
            if (outlen < 1) {
                subserrors++;
                if (subserrors > 10) {
                    needreinit = true;
                }
                common.log(5, "ERROR, opus encode error " + common.intToStr(outlen) + " for " + common.intToStr(rawlength) + " bytes");
                return 0;
            }

            subserrors = 0;

            return outlen;

        } catch (Throwable e) {
            common.logException(3, "opusencode", e);
            subserrors++;
            if (subserrors > 10) {
                needreinit = true;
            }
            return 0;
        }
    }

    /**
     * Decodes one packet of outlen bytes into pcmbytes and returns the number of PCM bytes, which
     * is twice the sample count. The packet's own sample count, taken from decoder_get_nb_samples,
     * is used as the output frame size, so pcmbytes must hold that many two-byte samples. fec is
     * passed through to the native decoder, and successful decodes with fec above 0 are counted on
     * the engine.
     */
    public int decode(byte[] bytes, int outlen, byte[] pcmbytes, int fec) {
        try {

            if (state != 4) {
                return 0;
            }

            int len = 0;

            if (outlen < 1) {
                common.log(3, "ERROR,invalid opus packet length on decode " + common.intToStr(outlen));
                return 0;
            }

            if (decoderHandle == 0L) {
                return len;
            }

            len = decoder_get_nb_samples(decoderHandle, bytes, 0, outlen);

            len = decode(decoderHandle, bytes, 0, outlen, pcmbytes, 0, len, fec);

            if (len > 0) {
                if (fec > 0) {
                    common.fecDecodeCount++;
                }
                subserrors = 0;
                return len * 2;
            } else {
                // Native decode failures allow up to 15 in a row before a rebuild is requested,
                // while exceptions below allow only 10.
                subserrors++;
                if (subserrors > 15) {
                    needreinit = true;
                }
                return 0;
            }

        } catch (Throwable e) {
            common.logException(3, "opusdecode " + common.intToStr(outlen), e);
            subserrors++;
            if (subserrors > 10) {
                needreinit = true;
            }
            return 0;
        }
    }

    /**
     * Sets state 5 first, so encode and decode stop at once, and then releases both handles. Each
     * handle field is cleared before its native destroy call, so a later call here or in initInner
     * never destroys the same handle twice. Setting terminated ends run's polling loop.
     */
    public void destroy() {
        try {
            if (common.logLevel >= 5) {
                common.log(5, "EVENT,opus destroy");
            }
            state = 5;
            if (decoderHandle != 0) {
                long l = decoderHandle;
                decoderHandle = 0L;
                decoder_destroy(l);
            }
            if (encoderHandle != 0) {
                long l = encoderHandle;
                encoderHandle = 0L;
                encoder_destroy(l);
            }
            if (common.logLevel >= 5) {
                common.log(5, "EVENT,opus destroy finished");
            }
            this.terminated = true;
        } catch (Throwable e0) {
            common.logException(5, "opus.Destroy", e0);
        }
    }
}
