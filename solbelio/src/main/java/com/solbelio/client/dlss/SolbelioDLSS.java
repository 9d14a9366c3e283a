package com.solbelio.client.dlss;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;
import com.solbelio.Solbelio;
import com.solbelio.config.SolbelioConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Pure-Java facade over the native {@code solbelio_dlss.dll} bridge that runs
 * NVIDIA DLSS Super Resolution on Minecraft's OpenGL textures.
 *
 * <p>{@code System.load} resolves the {@code Java_com_solbelio_client_dlss_SolbelioDLSS_*}
 * exports from the DLL. When any step is unavailable (no DLL, ABI mismatch, no GPU/driver
 * support, or a native failure), the whole path disables itself and callers fall back to
 * XAIS 2.</p>
 */
public final class SolbelioDLSS {

    /* DLSS quality mode ids passed to the native bridge. */
    private static final int MODE_OFF = 0;
    private static final int MODE_MAX_PERFORMANCE = 1;
    private static final int MODE_BALANCED = 2;
    private static final int MODE_MAX_QUALITY = 3;
    private static final int MODE_ULTRA_PERFORMANCE = 4;
    private static final int MODE_ULTRA_QUALITY = 5;
    private static final int MODE_DLAA = 6;

    /** ABI version this Java side expects the native bridge to report. A mismatch
     *  disables DLSS at init time. */
    private static final int EXPECTED_ABI = 3;

    /** Directory under the game dir where the bridge DLL and the NVIDIA
     *  redistributables are extracted from the jar's {@code /solbelio_natives/<name>}
     *  resources. */
    private static final String NATIVES_DIR = "solbelio_natives";
    private static final String LIB_NAME = "solbelio_dlss.dll";

    /** NVIDIA runtime files bundled in the jar and extracted beside the DLL. */
    private static final String[] BUNDLED_NATIVES = {
        "sl.interposer.dll", "sl.common.dll", "sl.dlss.dll",
        "sl.reflex.dll", "sl.pcl.dll", "NvLowLatencyVk.dll", "nvngx_dlss.dll",
    };

    private static boolean loadTried = false;
    private static boolean libLoaded = false;
    private static boolean initTried = false;
    private static boolean available = false;
    private static boolean disabled = false;

    private SolbelioDLSS() {}

    /** Extracts the bundled natives and {@code System.load}s the bridge DLL, once. */
    private static synchronized void loadLibrary() {
        if (loadTried) return;
        // Set before any work, so a load that throws is never retried on a later call.
        loadTried = true;
        try {
            final Path dir = FabricLoader.getInstance().getGameDir().resolve(NATIVES_DIR);
            // Extraction comes before the file check, so a bridge bundled in the jar is on disk by
            // the time the check runs, even on a first launch.
            extractBundledNatives(dir); // also seeds sl.*.dll etc. next to solbelio_dlss.dll

            final Path lib = dir.resolve(LIB_NAME);
            if (!Files.isRegularFile(lib)) {
                Solbelio.LOGGER.info("[Solbelio] DLSS native bridge not installed ({})."
                    + " DLSS mode will fall back to XAIS 2. See native/solbelio_dlss/README.md to enable real DLSS.", lib);
                return;
            }
            // Prepend the natives dir to java.library.path if it is not already there.
            final String prev = System.getProperty("java.library.path", "");
            // This is a substring test on the whole property, so any entry that contains the dir's
            // text counts as already present.
            if (!prev.contains(dir.toString())) {
                System.setProperty("java.library.path", dir + File.pathSeparator + prev);
            }
            // System.load requires an absolute path name, which is why the path is made absolute
            // first.
            System.load(lib.toAbsolutePath().toString());
            libLoaded = true;
            Solbelio.LOGGER.info("[Solbelio] DLSS native bridge loaded from {}", lib);
        } catch (final Throwable t) {
            Solbelio.LOGGER.warn("[Solbelio] Failed to load DLSS native bridge;"
                + " DLSS falls back to XAIS 2", t);
        }
    }

    /** Extracts the bundled natives into {@code dir}: the bridge DLL is always
     *  overwritten, the NVIDIA redistributables only when missing. Each extraction is
     *  independently best-effort; on failure the on-disk copy is kept. */
    private static void extractBundledNatives(final Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (final IOException ioe) {
            // If the directory cannot be created, nothing is extracted, and loadLibrary only finds
            // a bridge that was already on disk.
            return;
        }
        extractOne(dir, LIB_NAME, true); // the JNI bridge: always prefer the jar's build
        for (final String name : BUNDLED_NATIVES) {
            extractOne(dir, name, false);
        }
    }

    /** Extracts one bundled native {@code name} into {@code dir}. Never throws. */
    private static void extractOne(final Path dir, final String name, final boolean overwrite) {
        final Path target = dir.resolve(name);
        // Existing redistributables are left alone, so a copy placed on disk by hand survives
        // later launches.
        if (!overwrite && Files.exists(target)) {
            return; // already present on disk; keep it.
        }
        // The leading slash makes this an absolute resource path, so it does not resolve relative
        // to this class's package.
        try (final InputStream in = SolbelioDLSS.class.getResourceAsStream("/" + NATIVES_DIR + "/" + name)) {
            if (in == null) return; // optional resource not bundled into this jar.
            // REPLACE_EXISTING is only needed for the bridge (overwrite=true); for the other files
            // the target was absent a moment ago.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            Solbelio.LOGGER.info("[Solbelio] Extracted bundled native '{}' -> {}", name, target);
        } catch (final IOException | RuntimeException e) {
            Solbelio.LOGGER.warn("[Solbelio] Could not extract bundled native '{}'"
                + " (keeping on-disk copy if any)", name, e);
        }
    }

    /** One-time init of the native bridge. Returns whether DLSS is usable on this machine
     *  (DLL loaded, matching ABI, DLSS supported). Never throws. */
    public static boolean ensureAvailable() {
        // A disabled bridge stays off for the session; no path here clears the flag.
        if (disabled) return false;
        if (!loadTried) loadLibrary();
        if (!libLoaded) return false;
        if (initTried) return available;
        // Set before any native call, so an init that throws or returns false is not attempted
        // again.
        initTried = true;
        try {
            // Guard against a stale solbelio_dlss.dll; if even the ABI query is
            // missing, treat it as a mismatch.
            int abi;
            // An old DLL without this export throws UnsatisfiedLinkError. -1 can never equal
            // EXPECTED_ABI, so that case takes the mismatch branch.
            try { abi = nAbiVersion(); } catch (final UnsatisfiedLinkError e) { abi = -1; }
            if (abi != EXPECTED_ABI) {
                // Setting disabled also makes shutdown() skip nShutdown on a DLL whose ABI is not
                // the expected one.
                disabled = true;
                Solbelio.LOGGER.warn("[Solbelio] DLSS native bridge ABI mismatch (dll={}, expected {})."
                    + " The solbelio_dlss.dll in {}/ is out of date - rebuild/replace it. Falling back to XAIS 2.",
                    abi, EXPECTED_ABI, NATIVES_DIR);
                return false;
            }
            final Path logDir = FabricLoader.getInstance().getGameDir().resolve(NATIVES_DIR);
            // The native log goes into the same natives directory the DLL was loaded from.
            available = nInit(logDir.toAbsolutePath().toString());
            Solbelio.LOGGER.info("[Solbelio] DLSS native init: {}",
                available ? "SUPPORTED - real DLSS active" : "unsupported on this GPU/driver - falling back to XAIS 2");
            if (available) {
                Solbelio.LOGGER.info("[Solbelio] Reflex (low latency): {}",
                    nReflexSupported() ? "SUPPORTED" : "unavailable (sl.reflex.dll missing or unsupported)");
            }
        } catch (final Throwable t) {
            available = false;
            disabled = true;
            Solbelio.LOGGER.warn("[Solbelio] DLSS native init threw; disabling DLSS for this session", t);
        }
        return available;
    }

    /**
     * Does not trigger loading or init; stays false until ensureAvailable() has succeeded.
     */
    public static boolean isAvailable() {
        return libLoaded && available && !disabled;
    }

    /** Maps a Solbelio quality preset to the native DLSS mode id. */
    public static int dlssModeFor(final SolbelioConfig.Quality q) {
        // Only these five presets are mapped. Anything else gets MODE_MAX_QUALITY, and MODE_OFF
        // and MODE_DLAA are never produced here.
        return switch (q) {
            case ULTRA_QUALITY -> MODE_ULTRA_QUALITY;
            case QUALITY -> MODE_MAX_QUALITY;
            case BALANCED -> MODE_BALANCED;
            case PERFORMANCE -> MODE_MAX_PERFORMANCE;
            case ULTRA_PERFORMANCE -> MODE_ULTRA_PERFORMANCE;
            default -> MODE_MAX_QUALITY;
        };
    }

    /**
     * Evaluate DLSS for one frame.
     *
     * @return true if the native side rendered {@code output}; false -> fall back.
     */
    public static boolean evaluate(
            final GpuTexture color, final GpuTexture depth, final GpuTexture motion, final GpuTexture output,
            final int inW, final int inH, final int outW, final int outH,
            final int dlssMode, final int dlssPreset,
            final float jitterX, final float jitterY,
            final float sharpness,
            final float[] cameraMatrices, final boolean reset, final int frameIndex) {
        // Only checks the state; it does not load or init, so ensureAvailable() must have run
        // first.
        if (!isAvailable()) return false;
        final int colorId = glId(color), depthId = glId(depth), motionId = glId(motion), outputId = glId(output);
        // A texture that is not GL-backed makes this frame fall back without disabling DLSS.
        if (colorId < 0 || depthId < 0 || motionId < 0 || outputId < 0) return false; // not GL-backed
        try {
            return nEvaluate(colorId, depthId, motionId, outputId, inW, inH, outW, outH,
                dlssMode, dlssPreset, jitterX, jitterY, sharpness, cameraMatrices, reset, frameIndex);
        } catch (final Throwable t) {
            // After a native throw DLSS stays off for the session, and shutdown() will not call
            // back into the bridge.
            disabled = true;
            Solbelio.LOGGER.error("[Solbelio] DLSS evaluate failed; disabling DLSS for this session", t);
            return false;
        }
    }

    // --- Reflex (low-latency) passthrough --------------------------------------------
    // Reflex runs on the same native bridge. Failures here are ignored and do not
    // disable DLSS.

    /** Forwards a manual Reflex sleep to the native frame-pacing driver. */
    public static void reflexSleep(final int mode, final int fpsCapUs, final int frameIndex) {
        if (!isAvailable()) return;
        // Reflex failures are logged at debug only and leave the DLSS state untouched.
        try { nReflexSleep(mode, fpsCapUs, frameIndex); } catch (final Throwable t) {
            Solbelio.LOGGER.debug("[Solbelio] Reflex sleep failed (ignored)", t);
        }
    }

    /** Whether Reflex (sl.reflex.dll) is usable on this GPU/driver. */
    public static boolean reflexAvailable() {
        if (!isAvailable()) return false;
        try { return nReflexSupported(); } catch (final Throwable t) { return false; }
    }

    /** Tear down the native bridge if it was initialized and not disabled. */
    public static void shutdown() {
        // nShutdown runs only after an init attempt and only if nothing has set disabled.
        if (!libLoaded || !initTried || disabled) return;
        try { nShutdown(); } catch (final Throwable t) {
            Solbelio.LOGGER.warn("[Solbelio] DLSS native shutdown threw", t);
        }
    }

    /** OpenGL texture id of a GpuTexture, or -1 if it is not GL-backed. */
    private static int glId(final GpuTexture t) {
        return (t instanceof GlTexture gl) ? gl.glId() : -1;
    }

    // --- native methods (JNI exports resolved by the DLL) ---
    private static native boolean nInit(String logDir);

    /**
     * Parameter order and types must match the native export exactly. A change on either side
     * should come with a new EXPECTED_ABI.
     */
    private static native boolean nEvaluate(int colorId, int depthId, int motionId, int outputId,
            int inW, int inH, int outW, int outH,
            int dlssMode, int dlssPreset, float jitterX, float jitterY, float sharpness,
            float[] cameraMatrices, boolean reset, int frameIndex);

    private static native void nShutdown();

    /** Bridge ABI version the DLL implements - see EXPECTED_ABI. */
    private static native int nAbiVersion();

    /** Whether Reflex is usable on this GPU/driver. */
    private static native boolean nReflexSupported();
    /** Forwards a manual Reflex sleep to the native frame-pacing driver. */
    private static native void nReflexSleep(int mode, int fpsCapUs, int frameIndex);
}
