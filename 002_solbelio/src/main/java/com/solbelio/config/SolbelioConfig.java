package com.solbelio.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solbelio.Solbelio;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Persistent settings, read from / written to {@code config/solbelio.json}. */
public final class SolbelioConfig {

    public static final boolean DLSS_TEMP_DISABLED = false;
    public static final boolean DLSSG_TEMP_DISABLED = true;

    public enum UpscaleMode { OFF, NEAREST, BILINEAR, BICUBIC, NIS_STYLE, FSR1, FSR3, XAIS1, XAIS2_ULTRA, XESS, DLSS, DLAA, SHARPEN, COMMUNITY }

    public boolean enabled = true;
    public UpscaleMode mode = UpscaleMode.NEAREST;

    /** Render-scale presets; CUSTOM uses customRenderScale, DYNAMIC uses dynamicScale. */
    public enum Quality {
        /**
         * DYNAMIC and CUSTOM carry NaN, and effectiveRenderScale never reads their scale field.
         * Any new caller must handle them first as well.
         */
        SSAA_2X(2.0f), SSAA_15X(1.5f), ULTRA_QUALITY(0.77f), QUALITY(0.667f), BALANCED(0.59f),
        PERFORMANCE(0.50f), ULTRA_PERFORMANCE(0.33f), DYNAMIC(Float.NaN), CUSTOM(Float.NaN);
        public final float scale;
        Quality(float scale) { this.scale = scale; }
    }
    public Quality quality = Quality.BALANCED;
    /** Selected community filter id; "" = none. */
    public String communityId = "";
    public float customRenderScale = 0.667f;  // used when quality == CUSTOM
    public float sharpness = 0.5f;
    /** Optional extra sharpening of the output. */
    public boolean outputSharpen = false;
    public float outputSharpenStrength = 0.5f;
    /** Sharpen only the areas that moved. */
    public boolean motionSharpen = false;
    public float motionSharpenStrength = 0.5f;
    /** Also sharpen on camera turns (off by default). */
    public boolean motionSharpenCamera = false;
    /** Spatial reprojection (off by default). */
    public boolean spatialReproject = false;

    // === Adaptive quality (pixel) + frame generation (FPS) ===
    public enum TargetFps { FPS60(60), FPS90(90), FPS120(120), FPS144(144); public final int value; TargetFps(int v){value=v;} }
    public TargetFps targetFps = TargetFps.FPS60;
    public enum FrameGen {
        OFF(1), X2(2), X3(3), X4(4), X5(5);
        public final int factor; FrameGen(int f){factor=f;}
        /** Generated (synthetic) frames per rendered frame. */
        public int generatedFrames() { return factor - 1; }
    }
    public enum FgEngine { INTERPOLATION, OPTICAL_FLOW, REPROJECTION, ADAPTIVE, SMART, HYBRID, FLUID, CINEMATIC }
    /** Live-reprojection quality tier. */
    public enum FgReprojectQuality { STANDARD, BALANCED, QUALITY }

    public boolean showOverlay = false;
    public boolean overlayDetailed = false;
    public boolean motionAdaptive = false;
    public boolean staticRefine = false;
    public boolean lowFpsRescue = true;
    public boolean fxaa = false;
    public boolean rayReconDenoise = false;

    /** Which in-between-frame engine drives frame generation; missing in old configs and migrated on load. */
    public FgEngine fgEngine = null;
    /** Reprojection quality tier. */
    public FgReprojectQuality reprojectQuality = FgReprojectQuality.BALANCED;
    /** Guard against ghost doubles on quick turns. */
    public boolean fgQuickTurnGuard = true;
    /** 0..1 knob for guard aggressiveness. */
    public float fgArtifactGuard = 0.5f;
    /** Reproject-only: fill edges exposed by camera turns. */
    public boolean fgEdgeFill = true;
    /** Post: gently denoise synthetic frames. */
    public boolean fgDenoise = false;
    public float fgDenoiseStrength = 0.5f;
    /** Post: subtle contrast/clarity for synthetic frames. */
    public boolean fgClarity = false;
    public float fgClarityStrength = 0.5f;
    /** Pace real frames evenly for lower effective input latency. */
    public boolean fgRealisticLatency = true;
    /** Display pacing mode. */
    public boolean framePacing = false;
    /** Black-frame-insertion display mode (strobe). */
    public boolean bfi = false;
    public float bfiStrength = 0.6f;
    /** Display vibrance / saturation boost (post color grade). */
    public boolean vibrance = false;
    public float vibranceStrength = 0.4f;
    /** Temporal history strength for the history upscalers. */
    public float historyStrength = 1.0f;
    /** Reprojection ghost/blur reduction; maps to the blend-threshold widen. */
    public float ghostReduction = 0.5f;
    /** Motion vectors for entities/particles. */
    public boolean entityMvec = false;
    /** Motion vectors for the first-person hand. */
    public boolean handMvec = true;
    /** DLSS preset; sl is the value handed to the native layer. */
    public enum DlssPreset {
        /**
         * The sl values are handed to the native layer as they are, so they must not be
         * renumbered. Declaration order does not matter.
         */
        DEFAULT(0), TRANSFORMER_K(11), TRANSFORMER_J(10), CNN_E(5);
        public final int sl;
        DlssPreset(int sl) { this.sl = sl; }
    }
    public DlssPreset dlssPreset = DlssPreset.DEFAULT;
    /** NVIDIA Reflex low-latency mode. */
    public enum ReflexMode { OFF(0), ON(1), BOOST(2); public final int sl; ReflexMode(int v){sl=v;} }
    public ReflexMode reflexMode = ReflexMode.OFF;

    /** Render scale actually applied right now: preset/custom (or motion-adaptive) plus rescue. */
    public float effectiveRenderScale() {
        // Supersample presets return their raw scale (2.0 or 1.5) before any other step, so motion
        // scaling, static refinement and rescue never change them.
        if (isSupersample()) return quality.scale;            // SSAA above native: pure supersampling, no adaptive
        if (isDlssMode()) {
            // DLSS ignores the preset scales and uses fixed ratios, with no motion, refine or
            // rescue applied. BALANCED gives 1/1.724 ≈ 0.58 rather than the preset's 0.59. DYNAMIC
            // and CUSTOM fall through to 2/3.
            return switch (quality) {                         // fixed DLSS ratios
                case ULTRA_QUALITY -> 1f / 1.3f;
                case BALANCED -> 1f / 1.724f;
                case PERFORMANCE -> 0.5f;
                case ULTRA_PERFORMANCE -> 1f / 3f;
                default -> 2f / 3f;                           // QUALITY and fallback
            };
        }
        float s;
        if (quality == Quality.CUSTOM) {
            // CUSTOM may go as low as 0.01, well under the 0.33 floor that presets get.
            s = Math.max(0.01f, Math.min(1f, customRenderScale));
        } else {
            // DYNAMIC snaps to 5% steps. The default 0.667 gives 0.667/0.05 = 13.34, which rounds
            // to 13 and yields 0.65. The result is then clamped to 0.33..1.
            s = quality == Quality.DYNAMIC ? Math.round(dynamicScale / 0.05f) * 0.05f  // snap to 5% steps
                    : quality.scale;
            s = Math.max(0.33f, Math.min(1f, s));
        }
        // Motion scaling has its own 0.2 floor. For example, BALANCED 0.59 with motionScale 0.5
        // gives 0.295.
        if (motionAdaptive || (fgMotionResolution && isFrameGenActive())) s = Math.max(0.2f, Math.min(1f, s * motionScale));
        if (staticRefineActive()) {                            // still: sharpen by climbing toward NATIVE (scale->1)
            float p = Math.max(0f, Math.min(1f, staticProgress));
            // Moves toward native by the still fraction. With s = 0.59 and p = 0.5 this gives
            // 0.795, and p = 1 reaches exactly 1.
            s = Math.min(1f, s + (1f - s) * p);
        }
        // Rescue has a 0.33 floor, so a motion-scaled value under 0.33 comes out as 0.33 whenever
        // rescue is active.
        if (rescueScale < 0.999f) s = Math.max(0.33f, s * rescueScale);  // rescue is applied last
        return s;
    }
    /** Clamped 0..1 temporal history strength. */
    public float historyStrengthFactor() { return Math.max(0f, Math.min(1f, historyStrength)); }
    /** Widen multiplier for the reprojection blend-threshold: 0.5..2.0. */
    public float ghostMultiplier() { return 0.5f + 1.5f * Math.max(0f, Math.min(1f, ghostReduction)); }

    // === Frame generation (inserted synthetic frames) + target FPS ===
    /** Legacy frame-gen preset; used to seed fgFactor in old configs. */
    public FrameGen frameGen = FrameGen.OFF;
    /** Frame-gen amount: 1 = OFF, N = xN. 0 (old configs) is migrated on load. */
    public int fgFactor = 0;
    /**
     * Bounds both the load-time clamp and the cycle wrap.
     */
    public static final int FG_FACTOR_MAX = 10;
    /** Real base-FPS cap (0 = off). */
    public int baseFpsCap = 0;
    /** Also run NVIDIA DLSS Frame Generation for Vulkan. */
    public boolean dlssgVulkan = false;
    /** Lower the render resolution by motionScale while frame generation is active. */
    public boolean fgMotionResolution = true;

    // --- Runtime state (not saved) ---
    public transient int dynamicFgFactor = 2;    // dynamic frame-gen factor, clamped to 2..4 when used
    /** Motion-driven render-scale multiplier (1 = full render res). */
    public transient float motionScale = 1.0f;
    public transient float staticProgress = 0f;  // 0 moving .. 1 still (drives static refinement)
    public transient boolean autoFgEngaged = false;  // FG currently auto-engaged
    /** Compare mode: hold raw native output. */
    public transient boolean peekNative = false;
    /** Compare mode toggle. */
    public transient boolean compareView = false;
    /** First-run auto-benchmark done; set whenever an existing config is loaded. */
    public boolean benchmarked = false;
    /** Transient: a benchmark is currently running — processing steps aside so it times native. */
    public transient boolean benchmarkActive = false;
    /** Per-frame depth reprojection (framegen-lite). */
    public boolean frameWarp = true;
    /** Legacy flag: migrated to fgEngine = REPROJECTION on load. */
    public boolean liveReproject = false;
    /** Legacy flag: migrated to fgEngine = OPTICAL_FLOW on load. Off by default. */
    public boolean opticalFlow = false;

    public boolean isLiveReproject() { return fgEngine == FgEngine.REPROJECTION; }
    public boolean isOpticalFlow() { return fgEngine == FgEngine.OPTICAL_FLOW; }
    /** True if the chosen engine may use optical flow. */
    public boolean mayUseOpticalFlow() { return fgEngine == FgEngine.OPTICAL_FLOW || fgEngine == FgEngine.SMART
            || fgEngine == FgEngine.HYBRID || fgEngine == FgEngine.FLUID; }

    public boolean isTemporalMode() { return mode == UpscaleMode.FSR3 || mode == UpscaleMode.XAIS1 || mode == UpscaleMode.XAIS2_ULTRA || mode == UpscaleMode.DLAA || mode == UpscaleMode.XESS || mode == UpscaleMode.DLSS; }
    public boolean isDlssMode() { return mode == UpscaleMode.DLSS; }
    public boolean isSupersample() { return quality == Quality.SSAA_2X || quality == Quality.SSAA_15X; }
    /** DLSS frame generation is never requested. */
    public boolean wantsDlssgFrameGen() { return false; }
    /** Modes that never upscale (render at native). */
    public boolean isNativePostMode() { return mode == UpscaleMode.DLAA || mode == UpscaleMode.SHARPEN; }
    /** Static refinement converges toward native while still; not for native-post or temporal modes, nor
     *  while a rescue level is active. */
    public boolean staticRefineActive() {
        // Temporal modes and any active rescue level turn refinement off, so it never competes
        // with rescue over the scale.
        return staticRefine && enabled && !isNativePostMode()
                && !isTemporalMode() && rescueLevel == 0;
    }
    /** Mode is a simple spatial filter. */
    public boolean isSimpleSpatial() {
        return mode == UpscaleMode.NEAREST || mode == UpscaleMode.BILINEAR || mode == UpscaleMode.BICUBIC
                || mode == UpscaleMode.NIS_STYLE || mode == UpscaleMode.COMMUNITY;
    }

    /** Frame generation runs when a factor >= 2 is set, FSR3 is selected or auto FG is engaged. */
    public boolean isFrameGenActive() {
        // FSR3 turns frame generation on even when fgFactor is 1. Compare and benchmark modes
        // suppress it.
        return enabled && !peekNative && !compareView && !benchmarkActive && (fgFactor >= 2 || mode == UpscaleMode.FSR3 || autoFgEngaged);
    }

    /**
     * FSR3 uses the dynamic factor only while no explicit factor of 2 or more is set.
     */
    public boolean usesDynamicFrameGen() { return (mode == UpscaleMode.FSR3 && fgFactor < 2) || autoFgEngaged; }
    /**
     * The dynamic factor is held to 2..4. Otherwise a 0 factor reads as 1.
     */
    public int frameGenFactor() { return usesDynamicFrameGen() ? Math.max(2, Math.min(4, dynamicFgFactor)) : Math.max(1, fgFactor); }
    public int frameGenGenerated() { return Math.max(0, frameGenFactor() - 1); }

    /** Engines that use the reprojection warp path (Reprojection/Adaptive/Smart/Hybrid). */
    public boolean isReprojectionCapable() {
        return fgEngine == FgEngine.REPROJECTION || fgEngine == FgEngine.ADAPTIVE
                || fgEngine == FgEngine.SMART || fgEngine == FgEngine.HYBRID;
    }

    /** True when any processing would alter the frame (so the pre-present hook has work to do). */
    public boolean isActive() {
        if (!enabled || peekNative || benchmarkActive || mode == UpscaleMode.OFF) return false;
        // Native-post modes return before the scale test because their scale can be exactly 1.
        if (isNativePostMode()) return true;     // DLAA/SHARPEN render at NATIVE res yet still need the hook
        float s = effectiveRenderScale();
        // The tolerance band treats float noise around 1.0 as passthrough. Supersample scales
        // above 1 still count as active.
        return s < 0.999f || s > 1.001f;         // scale 1.0 is a passthrough
    }

    /** Committed dynamic render scale (runtime only). */
    public transient float dynamicScale = 0.667f;
    public transient float rescueScale = 1.0f;    // multiplied on during low-FPS rescue
    public transient int rescueLevel = 0;
    public boolean lowLatency = false;

    // === Performance Mode: ONE-TAP master optimization ===
    /** ON = aggressively optimize for higher FPS; off = restore the previous settings. */
    public boolean performanceMode = false;
    /** Settings stashed when Performance Mode was turned on, restored when it is turned off. */
    public SolbelioConfig perfBackup = null;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static SolbelioConfig instance;

    private static Path configPath() { return FabricLoader.getInstance().getConfigDir().resolve("solbelio.json"); }

    public static SolbelioConfig get() {
        // Loads lazily on the first call, and later calls return the same instance.
        if (instance == null) instance = load();
        return instance;
    }

    public static SolbelioConfig load() {
        Path path = configPath();
        SolbelioConfig cfg;
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // Gson returns null for an empty file, and it maps an enum value matching no
                // constant to null. The null checks below restore defaults for those cases.
                cfg = GSON.fromJson(reader, SolbelioConfig.class);
                if (cfg == null) cfg = new SolbelioConfig();
                if (cfg.mode == null) cfg.mode = UpscaleMode.NEAREST;
                if (cfg.communityId == null) cfg.communityId = "";
                if (cfg.quality == null) cfg.quality = Quality.BALANCED;
                if (cfg.frameGen == null) cfg.frameGen = FrameGen.OFF;
                if (cfg.targetFps == null) cfg.targetFps = TargetFps.FPS60;
                if (cfg.dlssPreset == null) cfg.dlssPreset = DlssPreset.DEFAULT;
                if (cfg.reflexMode == null) cfg.reflexMode = ReflexMode.OFF;
                // Loading any existing file, even one that needed repairs, marks the benchmark as
                // done.
                cfg.benchmarked = true;   // an existing config skips the first-run benchmark
            } catch (IOException | RuntimeException e) {
                Solbelio.LOGGER.warn("[Solbelio] Failed to read config, using defaults (the file is kept as solbelio.json.broken)", e);
                cfg = new SolbelioConfig();
                // The unreadable file is copied aside before the save at the end of load
                // overwrites it with defaults.
                try { Files.copy(path, path.resolveSibling("solbelio.json.broken"), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
                catch (IOException copyError) { Solbelio.LOGGER.warn("[Solbelio] Could not keep the unreadable config: {}", copyError.toString()); }
            }
        } else {
            cfg = new SolbelioConfig();
        }
        // Migrate the legacy engine flags and frame-gen preset.
        if (cfg.fgEngine == null) {
            // When both legacy flags are set, liveReproject wins over opticalFlow.
            cfg.fgEngine = cfg.liveReproject ? FgEngine.REPROJECTION
                    : cfg.opticalFlow ? FgEngine.OPTICAL_FLOW : FgEngine.INTERPOLATION;
        }
        if (cfg.reprojectQuality == null) cfg.reprojectQuality = FgReprojectQuality.BALANCED;
        // A factor of 0 means the field was absent. It is seeded from the legacy frameGen preset
        // and then clamped to 1..FG_FACTOR_MAX.
        if (cfg.fgFactor == 0) cfg.fgFactor = cfg.frameGen != null ? cfg.frameGen.factor : 1;
        cfg.fgFactor = Math.max(1, Math.min(FG_FACTOR_MAX, cfg.fgFactor));
        // Assigned before save so that get() returns this config from now on, including after an
        // explicit load().
        instance = cfg;
        // Writes migrated and repaired values back, so the file already holds fgEngine and
        // fgFactor on the next start. On first run this also creates the file.
        cfg.save();
        return cfg;
    }

    public void save() {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                // Gson skips transient fields, so runtime state is never persisted. A non-null
                // perfBackup is written nested inside the file.
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            Solbelio.LOGGER.warn("[Solbelio] Failed to write config", e);
        }
    }

    /** Copies the user-facing settings from another config. */
    public void applyFrom(SolbelioConfig o) {
        if (o == null) return;
        enabled = o.enabled;
        mode = o.mode != null ? o.mode : mode;
        quality = o.quality != null ? o.quality : quality;
        // A null id becomes "" (no filter) rather than keeping the current one.
        communityId = o.communityId != null ? o.communityId : "";
        customRenderScale = o.customRenderScale;
        sharpness = o.sharpness;
        outputSharpen = o.outputSharpen;
        outputSharpenStrength = o.outputSharpenStrength;
        motionSharpen = o.motionSharpen;
        motionSharpenStrength = o.motionSharpenStrength;
        motionSharpenCamera = o.motionSharpenCamera;
        spatialReproject = o.spatialReproject;
        targetFps = o.targetFps != null ? o.targetFps : targetFps;
        showOverlay = o.showOverlay;
        overlayDetailed = o.overlayDetailed;
        motionAdaptive = o.motionAdaptive;
        staticRefine = o.staticRefine;
        lowFpsRescue = o.lowFpsRescue;
        fxaa = o.fxaa;
        rayReconDenoise = o.rayReconDenoise;
        lowLatency = o.lowLatency;
        // A null preset becomes OFF rather than keeping the current one.
        frameGen = o.frameGen != null ? o.frameGen : FrameGen.OFF;
        // A factor below 1 in the source keeps the current value, raised to at least 1.
        fgFactor = o.fgFactor >= 1 ? o.fgFactor : Math.max(1, fgFactor);
        baseFpsCap = o.baseFpsCap;
        dlssgVulkan = o.dlssgVulkan;
        fgMotionResolution = o.fgMotionResolution;
        frameWarp = o.frameWarp;
        fgEngine = o.fgEngine != null ? o.fgEngine : fgEngine;
        reprojectQuality = o.reprojectQuality != null ? o.reprojectQuality : reprojectQuality;
        fgQuickTurnGuard = o.fgQuickTurnGuard;
        fgArtifactGuard = o.fgArtifactGuard;
        fgEdgeFill = o.fgEdgeFill;
        fgDenoise = o.fgDenoise;
        fgDenoiseStrength = o.fgDenoiseStrength;
        fgClarity = o.fgClarity;
        fgClarityStrength = o.fgClarityStrength;
        fgRealisticLatency = o.fgRealisticLatency;
        framePacing = o.framePacing;
        bfi = o.bfi;
        bfiStrength = o.bfiStrength;
        vibrance = o.vibrance;
        vibranceStrength = o.vibranceStrength;
        historyStrength = o.historyStrength;
        ghostReduction = o.ghostReduction;
        entityMvec = o.entityMvec;
        handMvec = o.handMvec;
        dlssPreset = o.dlssPreset != null ? o.dlssPreset : DlssPreset.DEFAULT;
        reflexMode = o.reflexMode != null ? o.reflexMode : ReflexMode.OFF;
    }

    public void markCustom() {}

    public void toggleEnabled() {
        enabled = !enabled;
        save();
    }

    /** Turns Performance Mode on (stashing the current settings) or off (restoring them). */
    public boolean setPerformanceMode(boolean on) {
        // A repeated request for the current state does nothing, so the first stashed backup is
        // kept.
        if (on == performanceMode) return performanceMode;
        if (on) {
            // A JSON round trip makes a detached copy. Transient runtime fields take constructor
            // defaults in the copy.
            SolbelioConfig snap = GSON.fromJson(GSON.toJson(this), SolbelioConfig.class);
            snap.performanceMode = false;
            // Clearing the nested backup keeps snapshots from chaining inside each other.
            snap.perfBackup = null;
            perfBackup = snap;
            enabled = true;
            mode = UpscaleMode.NEAREST;
            quality = Quality.PERFORMANCE;
            fgFactor = 2;
            motionAdaptive = true;
            fgMotionResolution = true;
            lowFpsRescue = true;
            staticRefine = false;
            frameWarp = true;
            outputSharpen = true;
            outputSharpenStrength = 0.35f;
            fxaa = false;
            vibrance = false;
            rayReconDenoise = false;
            bfi = false;
            framePacing = false;
            fgEngine = FgEngine.INTERPOLATION;
            performanceMode = true;
        } else {
            performanceMode = false;
            if (perfBackup != null) {
                // applyFrom does not touch performanceMode, perfBackup or benchmarked, so the flag
                // cleared above stays cleared.
                applyFrom(perfBackup);
                perfBackup = null;
            }
        }
        save();
        return performanceMode;
    }

    public void cycleFrameGen() {
        int f = Math.max(1, fgFactor);
        // Cycles 1..FG_FACTOR_MAX and wraps to 1. A stored 0 is treated as 1, so the next value is
        // 2.
        fgFactor = f >= FG_FACTOR_MAX ? 1 : f + 1;
        save();
    }

    public void cycleQuality() {
        Quality[] order = { Quality.ULTRA_QUALITY, Quality.QUALITY, Quality.BALANCED, Quality.PERFORMANCE,
                Quality.ULTRA_PERFORMANCE };
        // If the current quality is not in the list (supersample, DYNAMIC, CUSTOM), idx stays 0
        // and the next value is QUALITY.
        int idx = 0;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == quality) { idx = i; break; }
        }
        quality = order[(idx + 1) % order.length];
        save();
    }
}
