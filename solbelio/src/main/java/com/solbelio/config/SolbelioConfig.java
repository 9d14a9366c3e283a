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

/**
 * Mutable settings for Solbelio, persisted to {@code config/solbelio.json}.
 * Holds the active upscaler, the simple {@link Quality} tier (which drives the render scale),
 * a custom-scale fallback, and all frame-generation settings.
 */
public final class SolbelioConfig {

    // ===================== Capability flags ================================================
    /** Temporal upscaling support. */
    public static final boolean SUPPORTS_TEMPORAL  = true;
    /** Frame generation support. */
    public static final boolean SUPPORTS_FRAME_GEN = true;
    /** DLSS support. */
    public static final boolean SUPPORTS_DLSS      = false;

    /** Short human-readable summary for logs: what this build supports. */
    public static String capabilitySummary() {
        return "upscaling=yes, " +
                "temporal=" + (SUPPORTS_TEMPORAL ? "yes" : "no") + ", " +
                "frameGen=" + (SUPPORTS_FRAME_GEN ? "yes" : "no") + ", " +
                "dlss=" + (SUPPORTS_DLSS ? "yes" : "no");
    }

    // ===================== Performance presets ============================================
    /** One-click bundles of the performance-relevant knobs. {@link #CUSTOM_PRESET} is a label only. */
    public enum Preset { MAX_FPS, PERFORMANCE_PRESET, BALANCED_PRESET, QUALITY_PRESET, CUSTOM_PRESET }

    /** Which preset the current values match (a preset is re-applied unchanged), else {@code CUSTOM_PRESET}. */
    public Preset matchingPreset() {
        // Each candidate preset is applied to a fresh config, so presets are defined only in
        // applyPreset. Only mode, quality, sharpness (within 0.001) and fgFactor are compared; the
        // smart toggles a preset also sets do not affect the match. The first preset that matches
        // wins.
        for (Preset p : new Preset[]{Preset.MAX_FPS, Preset.PERFORMANCE_PRESET, Preset.BALANCED_PRESET, Preset.QUALITY_PRESET}) {
            SolbelioConfig probe = new SolbelioConfig();
            probe.applyPreset(p);
            if (probe.mode == mode && probe.quality == quality
                    && Math.abs(probe.sharpness - sharpness) < 1e-3f && probe.fgFactor == fgFactor) return p;
        }
        return Preset.CUSTOM_PRESET;
    }

    /**
     * Applies a preset, overwriting the performance-relevant knobs (upscaler, quality, sharpness,
     * frame-gen, smart/rescue/refine). {@link Preset#CUSTOM_PRESET} leaves the fields untouched.
     * The preset is coerced to a working upscaler for this version. Does NOT save.
     */
    public void applyPreset(Preset p) {
        // CUSTOM_PRESET returns before any field, including the overrides below, is touched.
        if (p == Preset.CUSTOM_PRESET) return;
        enabled = true;
        // Peek and compare force native output (see isActive and isFrameGenActive), so they are
        // cleared for the preset to show.
        peekNative = false;
        compareView = false;
        switch (p) {
            case MAX_FPS -> {
                mode = UpscaleMode.NEAREST; quality = Quality.PERFORMANCE; sharpness = 0.65f;
                fgFactor = 3; motionAdaptive = true; lowFpsRescue = true; staticRefine = false;
            }
            case PERFORMANCE_PRESET -> {
                mode = UpscaleMode.NEAREST; quality = Quality.BALANCED; sharpness = 0.60f;
                fgFactor = 2; motionAdaptive = true; lowFpsRescue = true; staticRefine = false;
            }
            case BALANCED_PRESET -> {
                mode = UpscaleMode.XAIS2_ULTRA; quality = Quality.QUALITY; sharpness = 0.50f;
                fgFactor = 2; motionAdaptive = false; lowFpsRescue = true; staticRefine = true;
            }
            case QUALITY_PRESET -> {
                mode = UpscaleMode.XAIS2_ULTRA; quality = Quality.NATIVE_AA; sharpness = 0.45f;
                fgFactor = 1; motionAdaptive = false; lowFpsRescue = false; staticRefine = false;
            }
            default -> { }
        }
        // Every preset result goes through the same coercion as a loaded config.
        mode = coerceSupportedMode(mode);
    }

    // ===================== Upscaling tunables ==============================================
    public enum UpscaleMode {
        OFF, NEAREST, BILINEAR, BICUBIC, NIS_STYLE, FSR1, FSR3,
        XAIS1, XAIS2_ULTRA, XESS, DLAA, SHARPEN, COMMUNITY
    }

    /** Quality tiers map to a render-scale factor; {@code quality.scale * nativeWidth}. */
    public enum Quality {
        /**
         * Values above 1.0 supersample. DYNAMIC and CUSTOM carry NaN, so any arithmetic on their
         * scale yields NaN; effectiveRenderScale substitutes dynamicScale or customRenderScale for
         * them.
         */
        SSAA_2X(2.0f), SSAA_15X(1.5f), SSAA_125X(1.25f), NATIVE_AA(1.0f),
        MAX_QUALITY(0.87f), ULTRA_QUALITY(0.77f), QUALITY(0.667f), BALANCED(0.59f),
        PERFORMANCE(0.50f), ULTRA_PERFORMANCE(0.33f),
        DYNAMIC(Float.NaN), CUSTOM(Float.NaN);

        public final float scale;
        Quality(float scale) { this.scale = scale; }
    }

    /** Target frame rates. */
    public enum TargetFps { FPS60(60), FPS90(90), FPS120(120), FPS144(144);
        public final int value; TargetFps(int v){value=v;} }

    // ===================== Frame Generation tunables =======================================
    public enum FrameGen {
        OFF(1), X2(2), X3(3), X4(4), X5(5);
        public final int factor;
        FrameGen(int factor) { this.factor = factor; }
        /**
         * OFF gives 0 generated frames and X3 gives 2.
         */
        public int generatedFrames() { return factor - 1; }
    }

    /**
     * Frame-generation engine:
     * <ul>
     *   <li>{@link #INTERPOLATION} — blends the two newest frames.</li>
     *   <li>{@link #OPTICAL_FLOW} — motion-guided warp onto the newest frame.</li>
     *   <li>{@link #REPROJECTION} — reprojects past frames along their motion.</li>
     *   <li>{@link #ADAPTIVE} — switches between reprojection and interpolation.</li>
     *   <li>{@link #SMART} — blends optical-flow reprojection with interpolation.</li>
     *   <li>{@link #HYBRID} — runs both and arbitrates between them.</li>
     *   <li>{@link #FLUID} — optical-flow warp with neighbour fill.</li>
     *   <li>{@link #CINEMATIC}</li>
     * </ul>
     */
    public enum FgEngine { INTERPOLATION, OPTICAL_FLOW, REPROJECTION, ADAPTIVE, SMART, HYBRID, FLUID, CINEMATIC }

    /** Reprojection quality tier (warp block and fill granularity). */
    public enum FgReprojectQuality { STANDARD, BALANCED, QUALITY }

    // ===================== Fields (serialized) =============================================
    public boolean enabled = true;
    public UpscaleMode mode = UpscaleMode.XAIS2_ULTRA;
    public Quality quality = Quality.QUALITY;
    public String communityId = "";

    /**
     * Clamped to [0.01, 1] where it is used, not when it is set.
     */
    public float customRenderScale = 0.667f;
    public float sharpness = 0.5f;

    /** Whether the Advanced tuning section is expanded. */
    public boolean advancedOpen = true;

    // --- Output sharpening ---
    /** CAS-style output sharpening. OFF by default. */
    public boolean outputSharpen = false;
    public float outputSharpenStrength = 0.5f;

    // --- Motion-adaptive sharpening ---
    /** Gate sharpening by per-pixel motion. OFF by default. */
    public boolean motionSharpen = false;
    /** Motion-adaptive sharpening strength. */
    public float motionSharpenStrength = 0.5f;
    /** Also react to camera motion when weighting motion-adaptive sharpening. */
    public boolean motionSharpenCamera = false;

    /** Spatial reprojection of history. OFF by default. */
    public boolean spatialReproject = false;

    public TargetFps targetFps = TargetFps.FPS60;

    /** Transient: current dynamic render scale (not persisted). */
    public transient float dynamicScale = 0.667f;

    public boolean showOverlay = false;    // on-screen stats window (read-only)
    public boolean overlayDetailed = false; // more detailed overlay
    public boolean motionAdaptive = false; // Smart: drop render res while the camera moves (MotionScale)
    /** Smart: while the camera is still, ramp resolution to native. */
    public boolean staticRefine = false;
    /** Smart: under FPS pressure, progressively lower the render scale via {@link #rescueScale}. Default on. */
    public boolean lowFpsRescue = true;            // user toggle
    /**
     * Only values below 0.999 change the render scale.
     */
    public transient float rescueScale = 1.0f;     // effective render-res multiplier (1=off)
    public transient int    rescueLevel = 0;       // 0 = none
    /** Whether Performance Mode is on; the prior settings are kept in {@link #perfBackup}. */
    public boolean performanceMode = false;
    /** Snapshot of pre-Performance-Mode settings, restored via {@link #applyFrom} on toggle-off. */
    public SolbelioConfig perfBackup = null;
    public boolean fxaa = false;           // anti-aliasing pass

    // --- Render & AI tuning ---
    /** Ray-reconstruction style image denoise. */
    public boolean rayReconDenoise = false;
    /** Prefer lowest input latency (often alongside frame gen). */
    public boolean lowLatency = false;

    // --- Frame Generation ---
    public FrameGen frameGen = FrameGen.OFF;
    /** User-set frame-gen multiplier (total frames shown per rendered frame): 1=off, up to 10. */
    public int fgFactor = 0;

    /** Frame-gen multiplier ceiling. */
    public static final int FG_FACTOR_MAX = 10;
    /** Frame-gen base-FPS cap: real frames rendered per second. */
    public int baseFpsCap = 0;
    /** Also run NVIDIA DLSS Frame Generation for Vulkan. */
    public boolean dlssgVulkan = false;
    /** Dynamic resolution: apply the motion render-scale multiplier while frame gen is active. */
    public boolean fgMotionResolution = true;
    /** Auto frame pacing of generated frames. Default on. */
    public boolean fgPacing = true;
    /** Real-frame floor for frame generation. */
    public int fgMinRealFps = 0;

    /**
     * Clamped to 2..4 by frameGenFactor before use.
     */
    public transient int dynamicFgFactor = 2;      // controller-chosen factor when frame gen is dynamic
    public transient float motionScale = 1.0f;     // render-scale multiplier while moving
    public transient float staticProgress = 0.0f;  // 0..1 static-refine ramp toward native
    public transient boolean autoFgEngaged = false; // renderer-engaged automatic frame gen
    public transient boolean peekNative = false;    // temporarily show native frames
    public transient boolean compareView = false;   // side-by-side comparison view
    public boolean benchmarked = false;
    public transient boolean benchmarkActive = false;

    /** Reproject the held frame for generated frames. */
    public boolean frameWarp = true;

    /** Legacy engine flags; only used to pick {@link #fgEngine} when it is missing on load. */
    public boolean liveReproject = false;
    public boolean opticalFlow = false;

    // --- Frame-gen engine ------------------------------------------------------------------
    /** Which frame-generation engine to use (see {@link FgEngine}); resolved on load when missing. */
    public FgEngine fgEngine = null;
    /** Reprojection quality tier (see {@link FgReprojectQuality}). BALANCED default. */
    public FgReprojectQuality reprojectQuality = FgReprojectQuality.BALANCED;
    /** Extra protection while the camera turns fast. */
    public boolean fgQuickTurnGuard = true;
    /** Stability-over-pop bias for the occlusion machinery (0=pop, 1=hold). */
    public float fgArtifactGuard = 0.5f;
    /** Fill gaps from neighbouring cells. Default on. */
    public boolean fgEdgeFill = true;
    /** Spatial denoise of the warped frame. */
    public boolean fgDenoise = false;
    /** Denoise blend strength [0..1]. */
    public float fgDenoiseStrength = 0.5f;
    /** Clarity pass on generated frames. */
    public boolean fgClarity = false;
    /** Clarity blend strength [0..1]. */
    public float fgClarityStrength = 0.5f;
    /** Compositor latency mitigation. Default on. */
    public boolean fgRealisticLatency = true;
    /** Mid-frame present pacing. Default off. */
    public boolean framePacing = false;
    /** Black-frame insertion. */
    public boolean bfi = false;
    /** Black-frame duty. */
    public float bfiStrength = 0.6f;

    /** Final-pass vibrance colour grade. */
    public boolean vibrance = false;
    public float vibranceStrength = 0.4f; // 0..1
    /** Temporal history blend: 0 = no history, 1 = full; clamped to [0,1] by {@link #historyStrengthFactor}. */
    public float historyStrength = 1.0f;
    /** Ghosting penalty: effective multiplier = 0.5 + 1.5*value (0 → 0.5x, 0.5 → 1.25x, 1 → 2x). */
    public float ghostReduction = 0.5f;
    /** Entity motion vectors. Default on. */
    public boolean entityMvec = true;
    /** First-person hand motion vectors. Default on. */
    public boolean handMvec = true;
    /** Render the first-person hand at screen resolution. Default OFF. */
    public boolean handNative = false;

    /** Render scale for this frame, after dynamic, motion, static-refine and rescue adjustments. */
    public float effectiveRenderScale() {
        // Supersample tiers return their scale unchanged. Motion, refine and rescue adjustments
        // apply only at or below native.
        if (isSupersample()) return quality.scale;
        float s;
        if (quality == Quality.CUSTOM) {
            s = Math.max(0.01f, Math.min(1f, customRenderScale));
        } else {
            // Dynamic scale snaps to 5% steps.
            s = quality == Quality.DYNAMIC ? Math.round(dynamicScale / 0.05f) * 0.05f : quality.scale;
            // Worked example: dynamicScale 0.667 / 0.05 = 13.34, rounded to 13, gives 0.65. Tier
            // and dynamic scales are then held to [0.33, 1]; only CUSTOM may go lower.
            s = Math.max(0.33f, Math.min(1f, s));
        }
        // Motion scaling may take the scale down to 0.2. For example, 0.667 × 0.5 gives about
        // 0.33.
        if (motionAdaptive || (fgMotionResolution && isFrameGenActive()))
            s = Math.max(0.2f, Math.min(1f, s * motionScale));
        if (staticRefineActive()) {
            float p = Math.max(0f, Math.min(1f, staticProgress));
            // Moves s toward 1 by the refine progress: with s 0.5 and progress 0.5 the result is
            // 0.75.
            s = Math.min(1f, s + (1f - s) * p);
        }
        // Rescue multiplies the scale and floors the result at 0.33. For example, 0.667 × 0.8
        // gives about 0.53.
        if (rescueScale < 0.999f) s = Math.max(0.33f, s * rescueScale);
        return s;
    }

    /** History blend weight clamped to [0,1]. */
    public float historyStrengthFactor() { return Math.max(0f, Math.min(1f, historyStrength)); }

    /** Multiplier for the ghost penalties: 0.5 + 1.5 * ghostReduction (clamped to [0,1]). */
    public float ghostMultiplier() {
        return 0.5f + 1.5f * Math.max(0f, Math.min(1f, ghostReduction));
    }

    public boolean isSupersample()  { return quality == Quality.SSAA_2X || quality == Quality.SSAA_15X || quality == Quality.SSAA_125X; }
    public boolean isNativeAa()     { return quality == Quality.NATIVE_AA; }

    /** Coerces an upscaler to one that exists on this Minecraft version, logging when it falls back. */
    public UpscaleMode coerceSupportedMode(UpscaleMode requested) {
        boolean ok = switch (requested) {
            case XAIS1, XAIS2_ULTRA, XESS, DLAA -> true;
            default        -> true;
        };
        if (ok) return requested;
        UpscaleMode fallback = UpscaleMode.XAIS2_ULTRA;
        Solbelio.LOGGER.info("[Solbelio] Upscaler '{}' is not available on this Minecraft version ({}); using '{}' instead.",
                requested, capabilitySummary(), fallback);
        return fallback;
    }

    // === resolved accessors ===============================================================

    /** Frame generation runs when enabled and the frame-gen factor is ≥2x, the FSR3 upscaler is
     *  selected, or auto frame gen is engaged. Peek/compare/benchmark force native frames. */
    public boolean isFrameGenActive()
    { if (peekNative || compareView || benchmarkActive) return false;
        // FSR3 or auto frame gen turns generation on even when fgFactor is below 2.
        return enabled && (fgFactor >= 2 || mode == UpscaleMode.FSR3 || autoFgEngaged); }

    /** Whether the reprojection engine is selected. */
    public boolean isLiveReproject() { return fgEngine == FgEngine.REPROJECTION; }

    /** Whether optical-flow warping is the selected frame-gen engine. */
    public boolean isOpticalFlow() { return fgEngine == FgEngine.OPTICAL_FLOW; }

    /** Whether this engine can use optical-flow warping as part of its pipeline. */
    public boolean mayUseOpticalFlow() {
        return fgEngine == FgEngine.OPTICAL_FLOW || fgEngine == FgEngine.SMART
                || fgEngine == FgEngine.HYBRID || fgEngine == FgEngine.FLUID;
    }

    /** Whether this upscaler is temporal and needs the jitter path (incl. DLAA anti-aliasing). */
    public boolean isTemporalMode() {
        return mode == UpscaleMode.FSR3 || mode == UpscaleMode.XAIS1
                || mode == UpscaleMode.XAIS2_ULTRA || mode == UpscaleMode.DLAA || mode == UpscaleMode.XESS;
    }

    /** Post-time modes: DLAA/sharpen filter the already-rendered frame. */
    public boolean isNativePostMode() {
        return mode == UpscaleMode.DLAA || mode == UpscaleMode.SHARPEN
                ;
    }

    /**
     * Whether the resolution should ramp back to native while the camera sits still. Off for post
     * upscalers, temporal ones, and while the low-FPS rescue is engaged.
     */
    public boolean staticRefineActive() {
        return staticRefine && enabled && !isNativePostMode() && !isTemporalMode() && rescueLevel == 0;
    }

    /** Simple spatial upscales (nearest/bilinear/bicubic/NIS/community). */
    public boolean isSimpleSpatial() {
        return mode == UpscaleMode.NEAREST || mode == UpscaleMode.BILINEAR
                || mode == UpscaleMode.BICUBIC || mode == UpscaleMode.NIS_STYLE
                || mode == UpscaleMode.COMMUNITY;
    }

    /** True when the frame-gen factor is decided dynamically rather than fixed by the user: FSR3
     *  with a factor below 2, or whenever {@link #autoFgEngaged} is set. */
    public boolean usesDynamicFrameGen() {
        return (mode == UpscaleMode.FSR3 && fgFactor < 2) || autoFgEngaged;
    }

    /** The frame-gen factor for this tick: the dynamic pick (2..4) when dynamic, else
     *  {@code fgFactor}. Always ≥1, clamped to {@link #fgFactorCeiling}. */
    public int frameGenFactor() {
        // For example, dynamic mode with dynamicFgFactor 6 and ceiling 3 gives 4 after the 2..4
        // clamp, then 3. A ceiling below 1 still yields 1.
        int f = usesDynamicFrameGen() ? Math.max(2, Math.min(4, dynamicFgFactor)) : Math.max(1, fgFactor);
        return Math.max(1, Math.min(f, fgFactorCeiling)); }

    // --- Mutable back-end tunables ---
    /** Transient ceiling for the frame-gen factor. 10 = no limit. */
    public transient int fgFactorCeiling = FG_FACTOR_MAX;
    /** Generated intermediate frames per rendered frame (factor 3 → 2 generated). */
    public int frameGenGenerated() { return Math.max(0, frameGenFactor() - 1); }

    /** True when the active engine can use the reprojection path. */
    public boolean isReprojectionCapable() { return fgEngine == FgEngine.REPROJECTION || fgEngine == FgEngine.ADAPTIVE
            || fgEngine == FgEngine.SMART || fgEngine == FgEngine.HYBRID; }

    public boolean isActive() {
        // Peek-native and benchmark render native. Native post-modes have no
        // scale but still filter-render.
        if (!enabled || peekNative || benchmarkActive || mode == UpscaleMode.OFF) return false;
        // Post modes and native AA render at native scale yet still need their pass, so they count
        // as active before the scale check.
        if (isNativePostMode() || isNativeAa()) return true;
        float s = effectiveRenderScale();
        // A scale within 0.001 of 1 counts as native and leaves the frame untouched.
        return s < 0.999f || s > 1.001f;
    }

    // ===================== Persistence =====================================================
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static SolbelioConfig instance;

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("solbelio.json");
    }

    public static SolbelioConfig get() {
        // Loads on first use. load() also stores its result in instance.
        if (instance == null) instance = load();
        return instance;
    }

    public static SolbelioConfig load() {
        Path path = configPath();
        SolbelioConfig cfg;
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // Gson returns null for an empty file, which is handled just below. Keys absent
                // from the file keep the field initializers; the null checks catch explicit nulls
                // and unrecognized enum names.
                cfg = GSON.fromJson(reader, SolbelioConfig.class);
                if (cfg == null) cfg = new SolbelioConfig();
                // A null mode becomes NEAREST here, not the field default XAIS2_ULTRA.
                if (cfg.mode == null) cfg.mode = UpscaleMode.NEAREST;
                if (cfg.communityId == null) cfg.communityId = "";
                if (cfg.quality == null) cfg.quality = Quality.BALANCED;
                if (cfg.frameGen == null) cfg.frameGen = FrameGen.OFF;
                if (cfg.targetFps == null) cfg.targetFps = TargetFps.FPS60;
                cfg.mode = cfg.coerceSupportedMode(cfg.mode); // never activate an upscaler this MC can't run
                // Only a readable existing file sets this. A missing or broken file keeps false.
                cfg.benchmarked = true; // an existing config counts as benchmarked
            } catch (IOException | RuntimeException e) {
                Solbelio.LOGGER.warn("[Solbelio] Failed to read config, using defaults (the file is kept as solbelio.json.broken)", e);
                cfg = new SolbelioConfig();
                // The copy must happen before save() below overwrites the original with defaults.
                try { Files.copy(path, path.resolveSibling("solbelio.json.broken"), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
                catch (IOException copyError) { Solbelio.LOGGER.warn("[Solbelio] Could not keep the unreadable config: {}", copyError.toString()); }
            }
        } else {
            cfg = new SolbelioConfig();
        }
        // Back-fill fields missing from older configs (absent ints gson-default to 0).
        if (cfg.fgEngine == null)
            cfg.fgEngine = cfg.liveReproject ? FgEngine.REPROJECTION : cfg.opticalFlow ? FgEngine.OPTICAL_FLOW : FgEngine.INTERPOLATION;
        if (cfg.reprojectQuality == null) cfg.reprojectQuality = FgReprojectQuality.BALANCED;
        // A factor of 0 means the key was absent, so it is taken from the legacy frameGen enum (X3
        // gives 3) and then clamped to 1..10.
        if (cfg.fgFactor == 0) cfg.fgFactor = (cfg.frameGen != null) ? cfg.frameGen.factor : 1;
        cfg.fgFactor = Math.max(1, Math.min(FG_FACTOR_MAX, cfg.fgFactor));
        instance = cfg;
        // Always writes back, so the first launch creates the file and a broken one is replaced by
        // defaults.
        cfg.save(); // write out any defaults that were missing
        return cfg;
    }

    public void save() {
        Path path = configPath();
        try {
            // Creates the config folder if needed before opening the writer, which truncates any
            // existing file.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            Solbelio.LOGGER.warn("[Solbelio] Failed to write config", e);
        }
    }

    /**
     * Copies the user settings from {@code other} into this instance, in place (used to restore
     * {@link #perfBackup}). Null enum values keep the current value.
     */
    public void applyFrom(SolbelioConfig other) {
        // A null source leaves every field unchanged.
        if (other == null) return;
        // Transient state, performanceMode, perfBackup, benchmarked and the legacy engine flags
        // are not copied.
        this.enabled = other.enabled;
        this.mode = other.mode != null ? other.mode : this.mode;
        this.quality = other.quality != null ? other.quality : this.quality;
        // Unlike the other nullable fields, a null communityId resets to "" and a null frameGen
        // resets to OFF instead of keeping the current value.
        this.communityId = other.communityId != null ? other.communityId : "";
        this.customRenderScale = other.customRenderScale;
        this.sharpness = other.sharpness;
        this.outputSharpen = other.outputSharpen;
        this.outputSharpenStrength = other.outputSharpenStrength;
        this.motionSharpen = other.motionSharpen;
        this.motionSharpenStrength = other.motionSharpenStrength;
        this.motionSharpenCamera = other.motionSharpenCamera;
        this.spatialReproject = other.spatialReproject;
        this.targetFps = other.targetFps != null ? other.targetFps : this.targetFps;
        this.showOverlay = other.showOverlay;
        this.overlayDetailed = other.overlayDetailed;
        this.motionAdaptive = other.motionAdaptive;
        this.staticRefine = other.staticRefine;
        this.lowFpsRescue = other.lowFpsRescue;
        this.fxaa = other.fxaa;
        this.rayReconDenoise = other.rayReconDenoise;
        this.lowLatency = other.lowLatency;
        this.frameGen = other.frameGen != null ? other.frameGen : FrameGen.OFF;
        // An fgFactor below 1 keeps the current factor, raised to at least 1.
        this.fgFactor = other.fgFactor >= 1 ? other.fgFactor : Math.max(1, this.fgFactor);
        this.baseFpsCap = other.baseFpsCap;
        this.fgMotionResolution = other.fgMotionResolution;
        this.fgPacing = other.fgPacing;
        this.fgMinRealFps = other.fgMinRealFps;
        this.frameWarp = other.frameWarp;
        this.fgEngine = other.fgEngine != null ? other.fgEngine : this.fgEngine;
        this.reprojectQuality = other.reprojectQuality != null ? other.reprojectQuality : this.reprojectQuality;
        this.fgQuickTurnGuard = other.fgQuickTurnGuard;
        this.fgArtifactGuard = other.fgArtifactGuard;
        this.fgEdgeFill = other.fgEdgeFill;
        this.fgDenoise = other.fgDenoise;
        this.fgDenoiseStrength = other.fgDenoiseStrength;
        this.fgClarity = other.fgClarity;
        this.fgClarityStrength = other.fgClarityStrength;
        this.fgRealisticLatency = other.fgRealisticLatency;
        this.framePacing = other.framePacing;
        this.bfi = other.bfi;
        this.bfiStrength = other.bfiStrength;
        this.vibrance = other.vibrance;
        this.vibranceStrength = other.vibranceStrength;
        this.historyStrength = other.historyStrength;
        this.ghostReduction = other.ghostReduction;
        this.entityMvec = other.entityMvec;
        this.handMvec = other.handMvec;
        this.handNative = other.handNative;
        this.advancedOpen = other.advancedOpen;
    }

    /** Marks the current settings as a non-preset; currently does nothing. */
    public void markCustom() {}

    /** One-tap: enable/disable Solbelio (hotkey). Persists immediately. */
    public void toggleEnabled() {
        enabled = !enabled;
        save();
    }

    /**
     * One-tap performance mode. ON: snapshots the current settings into {@link #perfBackup},
     * then switches to a fast profile. OFF: restores the snapshot. Persists when the mode
     * actually changed; returns the resulting state.
     */
    public boolean setPerformanceMode(boolean on) {
        // Requesting the current state does nothing and does not save.
        if (on == performanceMode) return performanceMode;
        if (on) {
            // Snapshot = full object clone via the serialized shape.
            SolbelioConfig snap = GSON.fromJson(GSON.toJson(this), SolbelioConfig.class);
            // Gson skips transient fields, so the snapshot holds only persisted settings. Clearing
            // its own flag and backup keeps backups from nesting.
            snap.performanceMode = false;
            snap.perfBackup = null;
            this.perfBackup = snap;
            // Fast profile: cheap upscaler, 2x frame gen, costly extras off.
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
            this.performanceMode = true;
        } else {
            // Cleared here because applyFrom does not copy performanceMode.
            performanceMode = false;
            // Without a snapshot, turning the mode off only clears the flag and the fast profile
            // stays.
            if (perfBackup != null) {
                applyFrom(perfBackup);
                perfBackup = null;
            }
        }
        save();
        return this.performanceMode;
    }

    /** One-tap: cycle the frame-generation multiplier (hotkey). Persists immediately. */
    public void cycleFrameGen() {
        // 0 counts as 1, so the cycle runs 1, 2 … 10 and then wraps to 1.
        int f = Math.max(1, fgFactor);
        fgFactor = (f >= FG_FACTOR_MAX) ? 1 : f + 1;
        save();
    }

    /** One-tap: cycle the quality preset (hotkey). Persists immediately. */
    public void cycleQuality() {
        Quality[] order = { Quality.ULTRA_QUALITY, Quality.QUALITY, Quality.BALANCED,
                Quality.PERFORMANCE, Quality.ULTRA_PERFORMANCE };
        // A quality outside this list, such as NATIVE_AA or DYNAMIC, leaves idx at 0, so the next
        // step is QUALITY. ULTRA_PERFORMANCE wraps to ULTRA_QUALITY.
        int idx = 0;
        for (int i = 0; i < order.length; i++) if (order[i] == quality) { idx = i; break; }
        quality = order[(idx + 1) % order.length];
        save();
    }
}
