package com.solbelio.client.dlss;

import com.mojang.blaze3d.textures.GpuTexture;
import com.solbelio.Solbelio;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Pure-Java facade for the native DLSS Frame Generation bridge
 * ({@code solbelio_dlssg.dll}). Every call here is guarded:
 * <ul>
 *   <li>{@link System#load} is skipped entirely when the DLL is absent from the
 *       natives directory;</li>
 *   <li>{@link #isAvailable()} is the single gate - callers keep their in-house
 *       frame-gen fallback when it is false;</li>
 *   <li>a failing native call disables DLSS-G for the session.</li>
 * </ul>
 *
 * <p>Only the Vulkan backend is supported: {@link #ensureAvailable()} bails unless
 * {@link SolbelioVulkan#isVulkanBackend()} is true. Streamline is bootstrapped
 * separately via {@link #bootstrapStreamline(String)}; the device is bound lazily
 * on the first {@link #ensureAvailable()} call once Minecraft's Vulkan handles
 * can be read.</p>
 */
public final class SolbelioDLSSG {

    /* DLSS-G mode ids passed to the native bridge. */
    public static final int MODE_OFF = 0;
    /**
     * Public, so callers can pass these ids to setOptions.
     */
    public static final int MODE_ON = 1;
    public static final int MODE_AUTO = 2;
    public static final int MODE_DYNAMIC = 3;

    /** Present marker ids passed to the native bridge. */
    private static final int MARKER_PRESENT_START = 0;
    private static final int MARKER_PRESENT_END = 1;

    /** Bridge ABI this Java side expects; a mismatch disables DLSS-G. */
    private static final int EXPECTED_ABI = 1;

    /** Native bridge location, same convention as {@link SolbelioDLSS} ("solbelio_natives"). */
    private static final String NATIVES_DIR = "solbelio_natives";
    /** Subdirectory of the natives dir handed to the bridge when binding the device. */
    private static final String SL_SUBDIR = "dlssg";
    /**
     * Unlike SolbelioDLSS, nothing is extracted from the jar; this DLL has to be placed in the
     * natives dir already.
     */
    private static final String LIB_NAME = "solbelio_dlssg.dll";

    private SolbelioDLSSG() {}

    private static boolean loadTried = false;
    private static boolean libLoaded = false;
    /**
     * Unlike initTried in SolbelioDLSS, this is reset when the Vulkan handles are not readable
     * yet, so the bind can be retried.
     */
    private static boolean deviceBindTried = false;
    private static boolean available = false;
    private static boolean disabled = false;

    /** Cached Vulkan handles for the current device. */
    private static SolbelioVulkan.VkHandles handles;

    /** Lazily {@code System.load} the native bridge. No-op when not installed. */
    private static synchronized void loadLibrary() {
        if (loadTried) return;
        loadTried = true;
        try {
            final Path dir = FabricLoader.getInstance().getGameDir().resolve(NATIVES_DIR);
            final Path lib = dir.resolve(LIB_NAME);
            if (!Files.isRegularFile(lib)) {
                Solbelio.LOGGER.info("[Solbelio] DLSS-G native bridge not installed ({})."
                    + " Frame generation falls back to the in-house interpolation path."
                    + " See native/solbelio_dlssg/README.md to enable real DLSS-G.", lib);
                return;
            }
            System.load(lib.toAbsolutePath().toString());
            libLoaded = true;
            Solbelio.LOGGER.info("[Solbelio] DLSS-G native bridge loaded from {}", lib);
        } catch (final Throwable t) {
            Solbelio.LOGGER.warn("[Solbelio] Failed to load DLSS-G native bridge;"
                + " using in-house frame-gen", t);
        }
    }

    /**
     * Lazily loads the native bridge and binds it to Minecraft's live Vulkan device.
     * Returns whether real DLSS-G is active. Never throws; if the handles cannot be read
     * yet, the bind is retried on a later call.
     */
    public static boolean ensureAvailable() {
        if (disabled) return false;
        if (!loadTried) loadLibrary();
        if (!libLoaded) return false;
        // Checked before deviceBindTried, so calls made before the Vulkan device exists, or on
        // another backend, do not use up the one bind attempt.
        if (!SolbelioVulkan.isVulkanBackend()) return false; // DLSS-G needs the Vulkan backend.
        if (deviceBindTried) return available;
        deviceBindTried = true;
        try {
            int abi;
            // An old DLL without the ABI export maps to -1, which always mismatches.
            try { abi = nAbiVersion(); } catch (final UnsatisfiedLinkError e) { abi = -1; }
            if (abi != EXPECTED_ABI) {
                disabled = true;
                Solbelio.LOGGER.warn("[Solbelio] DLSS-G native bridge ABI mismatch (dll={},"
                    + " expected {}). Rebuild/replace solbelio_dlssg.dll. Falling back to in-house frame-gen.",
                    abi, EXPECTED_ABI);
                return false;
            }
            handles = SolbelioVulkan.handles();
            // Resetting the flag makes the next call retry, including the ABI query, until the
            // handles can be read.
            if (handles == null) { deviceBindTried = false; return false; } // retry on a later frame.
            // Native logs go to a dlssg subfolder, apart from the DLSS bridge's files.
            final String logDir = FabricLoader.getInstance().getGameDir()
                .resolve(NATIVES_DIR).resolve(SL_SUBDIR).toAbsolutePath().toString();
            available = nBindDevice(logDir, handles.vkInstance(), handles.vkPhysicalDevice(),
                handles.vkDevice(), handles.vkGraphicsQueue(), handles.graphicsQueueFamily());
            Solbelio.LOGGER.info("[Solbelio] DLSS-G native bind: {}",
                available ? "SUPPORTED - real DLSS Frame Generation active"
                          : "unsupported (missing sl.dlss_g/nvngx_dlssg, driver/OS requirement,"
                            + " or bootstrap did not run) - using in-house frame-gen");
        } catch (final Throwable t) {
            available = false;
            disabled = true;
            Solbelio.LOGGER.warn("[Solbelio] DLSS-G native bind threw; disabling DLSS-G for this session", t);
        }
        return available;
    }

    /** Bootstraps Streamline through the native bridge. Returns false when the bridge is
     *  absent, its ABI does not match, or the native init fails. */
    static boolean bootstrapStreamline(final String logDir) {
        // Ignores the disabled flag and the backend check, so it can run before any Vulkan device
        // exists. It never sets available.
        if (!loadTried) loadLibrary();
        if (!libLoaded) return false;
        try {
            int abi;
            try { abi = nAbiVersion(); } catch (final UnsatisfiedLinkError e) { abi = -1; }
            if (abi != EXPECTED_ABI) {
                disabled = true;
                Solbelio.LOGGER.warn("[Solbelio] DLSS-G bridge ABI mismatch (dll={}, expected {});"
                    + " skipping Streamline bootstrap.", abi, EXPECTED_ABI);
                return false;
            }
            // A false result only logs. It does not set disabled, so ensureAvailable() may still
            // attempt the bind afterwards.
            final boolean ok = nBootstrapInit(logDir);
            Solbelio.LOGGER.info("[Solbelio] Streamline (Vulkan/manual-hooking) slInit: {}",
                ok ? "OK - DLSS-G may activate once the device is created"
                   : "failed (sl.interposer.dll / driver issue) - DLSS-G disabled");
            return ok;
        } catch (final Throwable t) {
            disabled = true;
            Solbelio.LOGGER.warn("[Solbelio] Streamline Vulkan bootstrap threw; DLSS-G disabled this session", t);
            return false;
        }
    }

    /**
     * Does not trigger loading or binding; false until ensureAvailable() has bound successfully.
     */
    public static boolean isAvailable() {
        return libLoaded && available && !disabled;
    }

    /**
     * DLSS-G {@code numFramesToGenerate} for an N× target (N-1 generated frames).
     * {@code factor=0/2} -> 1, {@code 3} -> 2, {@code 4} -> 3. Floors at 1.
     */
    public static int framesToGenerateFor(final int factor) {
        // Worked numbers: factor 4 gives 3 and factor 3 gives 2. Factors 2, 1, 0 and any negative
        // value all give 1.
        return Math.max(1, factor - 1);
    }

    // --- DLSS-G option / constant / tag / pacing passthroughs --------------------------
    // Each forwards to the native bridge. A failing call disables DLSS-G for the session,
    // so frame generation falls back to the in-house interpolation path.

    /** Sets the DLSS-G mode + number of frames to generate (see {@code MODE_*}). */
    public static void setOptions(final int mode, final int numFramesToGenerate) {
        if (!isAvailable()) return;
        // The frame count is clamped to at least 1 again, and flags are always 0.
        try { nSetOptions(mode, Math.max(1, numFramesToGenerate), 0); }
        catch (final Throwable t) { hardFail("setOptions", t); }
    }

    /** Hands DLSS-G this frame's constants: camera matrices, jitter, mvec scale, depth
     *  inversion, the reset flag, and frame index. */
    public static void setConstants(final float[] cameraMatrices, final float jitterX, final float jitterY,
            final float mvecScaleX, final float mvecScaleY, final boolean depthInverted,
            final boolean reset, final int frameIndex) {
        if (!isAvailable()) return;
        try {
            nSetConstants(cameraMatrices, jitterX, jitterY, mvecScaleX, mvecScaleY,
                depthInverted, reset, frameIndex);
        } catch (final Throwable t) { hardFail("setConstants", t); }
    }

    /**
     * Tags this frame's resources for Streamline on the given command buffer. {@code
     * hudless}/{@code ui} are optional (pass {@code null} when not produced).
     *
     * @return whether DLSS-G will engage this frame; false means draw the in-house fallback.
     */
    public static boolean tagBuffers(final GpuTexture depth, final GpuTexture motion,
            final GpuTexture hudless, final GpuTexture ui,
            final int renderW, final int renderH, final int colorW, final int colorH,
            final long cmdBufferHandle, final int frameIndex) {
        if (!isAvailable()) return false;
        final long depthImg = SolbelioVulkan.vkImage(depth);
        final long mvecImg = SolbelioVulkan.vkImage(motion);
        // vkImage returns 0 for textures that are not Vulkan images. Missing depth or motion skips
        // DLSS-G for this frame without disabling it.
        if (depthImg == 0 || mvecImg == 0) return false; // not Vulkan-backed.
        // Absent hudless or UI textures are passed to the native side as a 0 handle.
        final long hudlessImg = hudless != null ? SolbelioVulkan.vkImage(hudless) : 0L;
        final long uiImg = ui != null ? SolbelioVulkan.vkImage(ui) : 0L;
        try {
            return nTag(depthImg, mvecImg, hudlessImg, uiImg, renderW, renderH, colorW, colorH,
                cmdBufferHandle, frameIndex);
        } catch (final Throwable t) {
            // Any throw from tagging disables DLSS-G for the session, not just for this frame.
            hardFail("tagBuffers", t);
            return false;
        }
    }

    /** Frame-pacing: mark the start of present for {@code frameIndex}. */
    public static void presentMarkerStart(final int frameIndex) { marker(MARKER_PRESENT_START, frameIndex); }

    /** Frame-pacing: mark the end of present for {@code frameIndex}. */
    public static void presentMarkerEnd(final int frameIndex) { marker(MARKER_PRESENT_END, frameIndex); }

    /**
     * Marker failures are logged at debug only and never disable DLSS-G.
     */
    private static void marker(final int marker, final int frameIndex) {
        if (!isAvailable()) return;
        try { nPresentMarker(marker, frameIndex); }
        catch (final Throwable t) {
            Solbelio.LOGGER.debug("[Solbelio] DLSS-G present marker failed (ignored)", t);
        }
    }

    /** Polled runtime state from the native bridge (five values), or {@code null} when
     *  DLSS-G is unavailable or the query failed. */
    public static long[] getState() {
        if (!isAvailable()) return null;
        try {
            // The native side fills this array, so its length of 5 must match what nGetState
            // writes.
            final long[] out = new long[5];
            return nGetState(out) ? out : null;
        } catch (final Throwable t) {
            hardFail("getState", t);
            return null;
        }
    }

    /** Tear down the native bridge if the device bind was attempted and not disabled. */
    public static void shutdown() {
        // If the bind was never attempted, or was reset while waiting for handles, there is
        // nothing to tear down. A bootstrap alone never triggers nShutdown.
        if (!libLoaded || !deviceBindTried || disabled) return;
        try { nShutdown(); } catch (final Throwable t) {
            Solbelio.LOGGER.warn("[Solbelio] DLSS-G native shutdown threw", t);
        }
    }

    /**
     * Sticky: nothing here clears disabled, so every passthrough becomes a no-op for the rest of
     * the session.
     */
    private static void hardFail(final String where, final Throwable t) {
        disabled = true;
        Solbelio.LOGGER.error("[Solbelio] DLSS-G {} failed; disabling DLSS-G for this session", where, t);
    }

    // --- native methods (JNI exports in solbelio_dlssg.dll, symbol prefix Java_com_solbelio_client_dlss_SolbelioDLSSG_) ---

    /** Initializes Streamline; returns whether it succeeded. */
    private static native boolean nBootstrapInit(String logDir);

    /** Binds the bridge to Minecraft's live Vulkan device. */
    private static native boolean nBindDevice(String logDir, long vkInstance, long vkPhysicalDevice,
            long vkDevice, long vkGraphicsQueue, int graphicsQueueFamily);

    /** Apply the DLSS-G mode + frame count. */
    private static native boolean nSetOptions(int mode, int numFramesToGenerate, int flags);

    /** Pass this frame's constants to DLSS-G. */
    private static native boolean nSetConstants(float[] cameraMatrices, float jitterX, float jitterY,
            float mvecScaleX, float mvecScaleY, boolean depthInverted, boolean reset, int frameIndex);

    /** Tag this frame's resources on the given command buffer. */
    private static native boolean nTag(long depthImg, long mvecImg, long hudlessImg, long uiImg,
            int renderW, int renderH, int colorW, int colorH, long cmdBufferHandle, int frameIndex);

    /** Set the given present marker. */
    private static native void nPresentMarker(int marker, int frameIndex);

    /** Fill {@code out} with the runtime state; returns false if the query failed. */
    private static native boolean nGetState(long[] out);

    /** Tear down the native bridge. */
    private static native void nShutdown();

    /** Bridge ABI version the DLL reports - compared against {@link #EXPECTED_ABI}. */
    private static native int nAbiVersion();
}
