package com.solbelio.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.solbelio.Solbelio;
import com.solbelio.client.hud.SolbelioHud;
import com.solbelio.client.upscaler.CommunityUpscaler;
import com.solbelio.client.upscaler.SolbelioUpscalerRegistry;
import com.solbelio.config.SolbelioConfig;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;

/**
 * The core frame loop. Per frame, on the render thread:
 *
 * <ol>
 *   <li>{@link #beginLevel} - update the adaptive scales, maintain the {@link #sceneTarget() low-res target}, advance the
 *       jitter sequence.
 *   <li>The level is rendered into the low-res target.
 *   <li>{@link #upscaleTo} - upscale (spatial, FSR 1.0 EASU + RCAS, or a temporal resolve) into the output, run the optional
 *       post passes, then roll the frame-generation snapshots.
 * </ol>
 */
public final class SolbelioRenderer {
    /**
     * Never instantiated; all state is static and used from the render thread.
     */
    private SolbelioRenderer() {}

    /**
     * An empty clear colour means passes draw over the target's existing contents without clearing
     * it first.
     */
    private static final Optional<Vector4fc> NO_CLEAR = Optional.empty();

    // === GPU-facing helpers. ==========================================================================

    /** Fullscreen triangle. */
    private static void draw(RenderPass pass) {
        // Three vertices and one instance. The vertex shader places the triangle to cover the
        // screen.
        pass.draw(3, 1, 0, 0);
    }

    private static void bindTex(RenderPass pass, String name, GpuTextureView view, boolean linear) {
        // Linear and point samplers come from ensureResources; a pass must not bind before they
        // exist.
        pass.bindTexture(name, view, linear ? linearSampler : pointSampler);
    }

    /** True once the samplers have been created. */
    private static boolean samplersReady() {
        // Both samplers are created in the same step of ensureResources, so the point sampler
        // stands in for both.
        return pointSampler != null;
    }

    /** 1 when the device uses [0..1] clip depth, 0 when [-1..1]. */
    private static float zZeroToOne(GpuDevice device) {
        // Sent to the shaders so that depth reconstruction matches the device's clip-depth
        // convention.
        return device.getDeviceInfo().isZZeroToOne() ? 1.0f : 0.0f;
    }

    // === Render-target creation. ==========================================================================

    private enum Fmt { RGBA8, RG16F, R32F }

    /**
     * depth = true adds a depth attachment. Only the scene target is created with one.
     */
    private static TextureTarget makeTarget(String name, int w, int h, boolean depth, Fmt fmt) {
        GpuFormat g = switch (fmt) {
            case RGBA8 -> GpuFormat.RGBA8_UNORM;
            case RG16F -> GpuFormat.RG16_FLOAT;
            case R32F  -> GpuFormat.R32_FLOAT;
        };
        return new TextureTarget(name, w, h, depth, g);
    }

    /**
     * Shared layout of every single-pass uniform ("FsrConfig"): a vec4 of input and output sizes
     * plus one float parameter.
     */
    private static final int UBO_SIZE = new Std140SizeCalculator().putVec4().putFloat().get();

    // === State. =================================================================================

    private static boolean insideLevel = false;
    private static boolean pipelinesReady = false;
    private static boolean spatialReady = false;
    private static boolean spatialTried = false;
    private static boolean xs1Ready = false;
    private static boolean nisReady = false;
    private static boolean nisTried = false;
    private static TextureTarget sceneTarget;
    private static TextureTarget easuTarget;
    private static GpuBuffer easuUbo;
    private static GpuBuffer rcasUbo;
    private static GpuSampler pointSampler;
    private static GpuSampler linearSampler;

    // Frame gen: two real-frame snapshots interpolated between.
    private static TextureTarget fgColorA, fgColorB;
    private static TextureTarget fgDepthA, fgDepthB;   // per-snapshot depth copies (R32F)
    private static boolean fgDepthReady = false;       // depth-copy resources compiled + allocated
    private static GpuBuffer interpUbo;
    private static boolean interpReady = false;
    private static boolean interpFlowReady = false;   // INTERP_FLOW precompiled (optional; fallback INTERP).
    private static boolean interpFlowTried = false;
    private static int fgPairCount = 0;                // 0 idle, 1 one real frame captured, 2 pair ready.
    private static final Matrix4f fgVpA = new Matrix4f();     // prior real frame
    private static final Matrix4f fgVpB = new Matrix4f();     // current real frame
    private static double fgPosAX, fgPosAY, fgPosAZ;          // prior frame camera world-pos
    private static double fgPosBX, fgPosBY, fgPosBZ;          // current frame camera world-pos
    private static final Matrix4f fgPendingVp = new Matrix4f();
    private static double fgPendX, fgPendY, fgPendZ;          // pending frame camera world-pos
    private static boolean fgPendingValid = false;
    private static boolean frameGenBroken = false;    // per-session kill switch on FG failure
    // Camera orientation (yaw/pitch) per frame.
    private static float fgYawA, fgPitchA, fgYawB, fgPitchB;     // frame angles (prior / current)
    private static float fgPendYaw, fgPendPitch;           // pending frame angles
    private static boolean fgCapWarned = false;            // one-shot present-cap note
    private static final float DEG2RAD = (float) (Math.PI / 180.0);
    // Scratch for the live-mode view rotation each present (allocation-free).
    private static final float[] fgLiveAngles = new float[2];                 // [yaw, pitch]
    private static final Quaternionf FG_Q_B = new Quaternionf();
    private static final Quaternionf FG_Q_LIVE = new Quaternionf();
    private static final Quaternionf FG_Q_DELTA = new Quaternionf();
    private static final Matrix4f FG_M_MID = new Matrix4f();
    private static final Matrix4f FG_M_DELTA = new Matrix4f();
    private static final Matrix4f FG_M_INV = new Matrix4f();

    // TAA temporal resolve.
    private static TextureTarget taaCurrentTarget, taaHistoryTarget;
    private static GpuBuffer taaUbo;
    private static boolean taaReady = false;
    private static boolean taaHistoryValid = false;
    /**
     * Compared against resolvePipeline() on each ensure, so a mode change forces a recompile.
     */
    private static RenderPipeline taaCompiledPipeline = null; // pipeline TAA was compiled for (hot-swap aware)
    // mat4 invViewProj + mat4 prevViewProj + vec4 delta + vec4 params + vec4 screenData.
    private static final int TAA_UBO_SIZE = new Std140SizeCalculator()
            .putMat4f().putMat4f().putVec4().putVec4().putVec4().get();
    // History blend weights per temporal mode (current weight = 1 - w).
    private static final float TAA_HISTORY_WEIGHT = 0.85f;
    private static final float XAIS_HISTORY_WEIGHT = 0.93f;
    private static final float XAIS2_HISTORY_WEIGHT = 0.95f;
    private static final float XESS_HISTORY_WEIGHT = 0.90f;

    /** The TAA resolve pipeline the current mode selects. Shared by {@link #ensureTaaResources} (compile + hot-swap) and
     * {@link #taaResolve} (bind). */
    private static RenderPipeline resolvePipeline() {
        // DLAA shares the XAIS pipeline with XAIS1. Every other mode, including spatial modes that
        // reproject, resolves with TAA.
        SolbelioConfig.UpscaleMode m = SolbelioConfig.get().mode;
        if (m == SolbelioConfig.UpscaleMode.XAIS2_ULTRA) return SolbelioShaders.XAIS2;
        if (m == SolbelioConfig.UpscaleMode.XESS) return SolbelioShaders.XESS;
        if (m == SolbelioConfig.UpscaleMode.XAIS1 || m == SolbelioConfig.UpscaleMode.DLAA) return SolbelioShaders.XAIS;
        return SolbelioShaders.TAA;
    }

    /** History blend weight for the current mode: XAIS2 heaviest, then XAIS, XESS, TAA lightest. */
    private static float historyWeight() {
        // For example, 0.85 means the current frame contributes 15%. taaResolve scales this by the
        // history-strength factor.
        SolbelioConfig.UpscaleMode m = SolbelioConfig.get().mode;
        float base;
        if (m == SolbelioConfig.UpscaleMode.XAIS2_ULTRA) base = XAIS2_HISTORY_WEIGHT;
        else if (m == SolbelioConfig.UpscaleMode.XESS) base = XESS_HISTORY_WEIGHT;
        else if (m == SolbelioConfig.UpscaleMode.XAIS1 || m == SolbelioConfig.UpscaleMode.DLAA) base = XAIS_HISTORY_WEIGHT;
        else base = TAA_HISTORY_WEIGHT;
        return base;
    }

    // Frame-gen timing.
    private static long fgRealStartNs = 0L;            // start of the current real frame's work
    /**
     * Seeds used until the first real measurements. Both are smoothed 0.85 old / 0.15 new in
     * frameGenRollAndPresent.
     */
    private static float fgRenderMs = 16.0f;           // smoothed real per-frame work time
    private static float fgCycleMs = 33.0f;            // smoothed real-present to real-present cycle
    private static long fgLastRealPresentNs = 0L;      // when the last REAL frame was presented
    private static int consecutiveGenerated = 0;       // generated frames presented since the last real present
    private static int lastOutW = 0, lastOutH = 0;     // output (native) resolution last upscaled to
    // Internal size the scene was last rendered at; small size changes snap to it to avoid reallocating every frame.
    private static int sceneAppliedW = 0, sceneAppliedH = 0;
    // mat4 invVp + mat4 vpA + mat4 vpB + vec4 posA + vec4 posB + vec4 screenData + vec4 extraData.
    private static final int INTERP_UBO_SIZE = new Std140SizeCalculator()
            .putMat4f().putMat4f().putMat4f().putVec4().putVec4().putVec4().putVec4().get();

    private static final boolean FLIP_Y = false;

    private static final long FG_STALE_NS = 500_000_000L;            // 0.5s without a real present resets the pair
    /**
     * Bends frac toward B earlier. For example, rawFrac 0.25 becomes about 0.435.
     */
    private static final float LOW_LATENCY_EXPONENT = 0.6f;          // frac curve exponent with lowLatency
    /**
     * Lets frac exceed 1 and extrapolate past frame B. For example, rawFrac 0.5 gives 1.05, and
     * rawFrac 1.0 gives 2.1, capped to 1.6.
     */
    private static final float FRAME_WARP_GAIN = 2.1f;               // frac multiplier with frameWarp
    private static final float FRAME_WARP_MAX = 1.6f;                // cap on the frame-warp frac
    /**
     * With realistic latency at three generated frames, extraGen is 2, so 0.36 is taken off frac,
     * floored at 0.
     */
    private static final float FG_LATENCY_PER_GEN = 0.18f;           // frac subtracted per extra generated frame
    // Thresholds (deg / blocks) below which a frame pair counts as static.
    private static final float FG_STATIC_DEG = 0.03f;
    /**
     * In blocks of camera travel between the two real frames.
     */
    private static final double FG_STATIC_POS = 0.0015;
    private static final float FG_FLICK_DEG = 10.0f;       // view-angle delta (deg) above which a pair is a flick
    // Motion-adaptive internal resolution thresholds (px of camera motion).
    private static final float MOTION_LO_PX = 4f, MOTION_HI_PX = 12f;
    /**
     * Lowering the scale needs only 50ms (see updateMotionScale), so resolution drops fast and
     * recovers slowly.
     */
    private static final long MOTION_DWELL_NS = 200_000_000L;  // a higher target must persist 200ms before it applies
    private static float motionPendingTarget = 1.0f;           // candidate scale the raw motion wants
    private static long motionPendingSinceNs = 0L;             // when motionPendingTarget first appeared
    // Static refinement level banking.
    private static final float STATIC_STILL_PX = 1.0f;  // px motion under which the level may build
    /**
     * Published progress moves in 0.1 steps. The raw level stays continuous.
     */
    private static final float STATIC_STEP = 0.1f;       // level quantization step
    /**
     * At 3 per second the level goes from 0 to 1 in about 0.33s.
     */
    private static final float STATIC_BUILD_PER_SEC = 3.0f;     // build / drain rate
    /**
     * For example, 3px of motion is 2px over stillness, which drains the level at 0.7 per second.
     */
    private static final float STATIC_FALL_PER_PX_PER_SEC = 0.35f; // drain rate per px above stillness
    private static float staticLevelRaw = 0.0f;   // continuous (unquantized) refinement level
    private static long staticLastNs = 0L;

    // AUTO mode: frame gen engages once dynamic resolution has dropped to this scale and FPS is still short.
    private static final float AUTO_RES_FLOOR = 0.46f;
    /**
     * Counts consecutive updateAutoFps calls that meet the engage or disengage condition. Any miss
     * resets it.
     */
    private static int autoEngageTicks = 0;
    // Low-FPS rescue: step the internal resolution down under sustained low FPS, then engage frame gen as last resort.
    private static final float RESCUE_ENTER_FPS = 32f;   // engage when real FPS stays below this
    private static final float RESCUE_EXIT_FPS = 48f;    // recover when real FPS stays above this
    /**
     * Indexed by cfg.rescueLevel. Level 0 means no reduction, and the last entry is the bottom
     * rung.
     */
    private static final float[] RESCUE_SCALES = {1.0f, 0.85f, 0.7f, 0.55f};   // internal render-res ladder
    /**
     * The three timers make stepping asymmetric: down after 1.2s below, up after 3s above, and
     * frame gen after a further 2s on the last rung.
     */
    private static final long RESCUE_STEP_DOWN_NS = 1_200_000_000L;            // time below before a step down
    private static final long RESCUE_STEP_UP_NS = 3_000_000_000L;              // time above before a step up
    private static final long RESCUE_FG_NS = 2_000_000_000L;                   // time at the last step before adding frame gen
    private static long rescueBelowSinceNs = 0L, rescueAboveSinceNs = 0L;      // sustained below / above timers
    private static boolean rescueFgActive = false;                              // the rescue engaged frame gen

    // Post chain (FXAA / sharpen / vibrance / motion sharpen / compare), ping-ponged through postA/postB.
    private static TextureTarget postA, postB;
    private static GpuBuffer fxaaUbo, compareUbo, sharpenUbo, vibranceUbo;
    private static boolean fxaaReady = false, fxaaTried = false;
    private static boolean compareReady = false, compareTried = false;
    private static boolean vibranceReady = false, vibranceTried = false;
    // Motion sharpen: blends against the previous output frame.
    private static TextureTarget motionPrevTarget;                  // last frame's output
    private static GpuBuffer motionUbo;
    private static boolean motionSharpenReady = false, motionSharpenTried = false;
    private static boolean motionPrevValid = false;                 // previous output captured yet
    // vec4 outSize/inSize + vec4 [strength, camPan, lumaEnable, _].
    private static final int MOTION_UBO_SIZE = new Std140SizeCalculator().putVec4().putVec4().get();
    /**
     * For example, 8px of camera motion gives a pan gate of 0.5. 16px or more saturates at 1.
     */
    private static final float MOTION_SHARPEN_PAN_NORM = 16.0f;     // camera motion (px) mapped to a full camera-pan gate

    // Ray Reconstruction-style denoise of the temporal current frame.
    private static TextureTarget rrDenoiseScratch;
    private static GpuBuffer rrDenoiseUbo;
    private static boolean rrDenoiseReady = false, rrDenoiseTried = false;

    // Black frame insertion strobe.
    private static TextureTarget bfiScratch;
    private static GpuBuffer bfiUbo;
    private static boolean bfiReady = false, bfiTried = false;
    /**
     * Advanced only once BFI is enabled and not suppressed. Odd counts strobe, even counts pass
     * through.
     */
    private static long bfiParity = 0L;            // strobes every other frame
    /**
     * Measured with the client FPS, not the real-frame rate.
     */
    private static final float BFI_MIN_FPS = 90f;  // strobe only at/above this FPS

    // Frame-generation cleanup (fgDenoise + fgClarity), applied to generated frames only.
    private static TextureTarget fgCleanScratch;
    private static GpuBuffer fgCleanUbo;
    private static boolean fgCleanReady = false, fgCleanTried = false;
    // vec4 outSize/inSize + vec4 [denoiseStrength, clarityStrength, _, _].
    private static final int FG_CLEAN_UBO_SIZE = new Std140SizeCalculator().putVec4().putVec4().get();

    // Motion vectors + depth copy.
    private static TextureTarget mvecTarget;
    private static GpuBuffer mvecUbo, depthCopyUbo;
    private static boolean mvecReady = false, mvecTried = false;
    private static boolean depthCopyReady = false, depthCopyTried = false;
    private static final int MVEC_UBO_SIZE = new Std140SizeCalculator()
            .putMat4f().putMat4f().putVec4().putVec4().get();
    private static final float HAND_DEPTH_MAX = 0.93f;

    private static GpuBuffer entityMvecUbo;
    private static boolean entityMvecReady = false, entityMvecTried = false;
    /**
     * Computed once at class load. The header is followed by 96 vec4 slots.
     */
    private static final int ENTITY_MVEC_UBO_SIZE = entityMvecUboSize();

    /** UBO byte size: mat4 + mat4 + vec4 + vec4 + 96 vec4. */
    private static int entityMvecUboSize() {
        Std140SizeCalculator sizeCalc = new Std140SizeCalculator()
                .putMat4f().putMat4f().putVec4().putVec4();
        for (int i = 0; i < 96; i++) sizeCalc.putVec4();
        return sizeCalc.get();
    }

    // Frame pacing when frame gen is off.
    private static long paceLastReleaseNs = 0L;
    /**
     * Seed work time until the first measured interval.
     */
    private static float paceWorkMs = 16.0f;

    // -Dsolbelio.profile=true -> periodic pipeline-state log.
    private static final boolean PROFILE = Boolean.getBoolean("solbelio.profile");
    private static long profWindowNs = 0L;
    private static int profPresent = 0, profReal = 0, profGen = 0;
    private static float profFracMin = 1f, profFracMax = 0f;

    /**
     * Counts presents over windows of about 2 seconds, logs the rates, then starts a new window.
     */
    private static void profPresentTick() {
        long now = System.nanoTime();
        if (profWindowNs == 0L) profWindowNs = now;
        profPresent++;
        long elapsed = now - profWindowNs;
        // For example, 240 presents in 2.0s logs 120 fps.
        if (elapsed >= 2_000_000_000L) {
            double sec = elapsed / 1e9;
            Solbelio.LOGGER.info("[Solbelio/PROF] present={} fps | real={} fps | gen={}% | renderMs={} | cycleMs={} | frac=[{}..{}]",
                    Math.round(profPresent / sec), Math.round(profReal / sec),
                    Math.round(100.0 * profGen / Math.max(1, profPresent)),
                    String.format("%.1f", fgRenderMs), String.format("%.1f", fgCycleMs),
                    String.format("%.2f", profFracMin), String.format("%.2f", profFracMax));
            profPresent = 0; profReal = 0; profGen = 0; profFracMin = 1f; profFracMax = 0f;
            profWindowNs = now;
        }
    }

    // === Query API. =================================================================================

    public static boolean isInsideLevel() { return insideLevel; }

    /** The target the main view is rendered into. Created in {@link #beginLevel}. */
    public static RenderTarget sceneTarget() { return sceneTarget; }

    /**
     * Returns -1 until beginLevel has created the scene target.
     */
    public static int internalWidth() { return sceneTarget != null ? sceneTarget.width : -1; }
    public static int internalHeight() { return sceneTarget != null ? sceneTarget.height : -1; }
    /** Last output (native) resolution seen by {@link #beginLevel}. */
    public static int outputWidth() { return lastOutW; }
    public static int outputHeight() { return lastOutH; }

    private static boolean firstUpscaleLogged = false;

    /** One-shot log of the active upscale configuration, the first frame an upscale runs. */
    private static void logFirstUpscale(RenderTarget mainTarget) {
        // Latched for the whole session; dispose does not reset it.
        if (firstUpscaleLogged) return;
        firstUpscaleLogged = true;
        SolbelioConfig cfg = SolbelioConfig.get();
        boolean irisLoaded = FabricLoader.getInstance().isModLoaded("iris");
        Solbelio.LOGGER.info(
                "[Solbelio] Upscaling engaged: {}x{} -> {}x{} (mode={}, quality={}, frameGen={}x, shaderMod={})",
                sceneTarget != null ? sceneTarget.width : -1, sceneTarget != null ? sceneTarget.height : -1,
                mainTarget.width, mainTarget.height,
                cfg.mode, cfg.quality, cfg.frameGenFactor(),
                irisLoaded ? "iris present" : "none");
    }

    /** Smoothed real-present cycle in ms. */
    public static float realCycleMs() { return fgCycleMs; }

    // === Hand deferred redraw. ============

    /** True while the hand is being redrawn, so the redraw itself is not deferred again. */
    private static boolean redrawingHand = false;

    /** Should the hand be deferred this frame and redrawn at native resolution? */
    public static boolean shouldDeferHand() {
        SolbelioConfig cfg = SolbelioConfig.get();
        // redrawingHand keeps the native-resolution hand redraw from being deferred again, which
        // would otherwise recurse.
        return !redrawingHand && cfg.handNative && insideLevel && cfg.isActive() && sceneTarget != null;
    }

    public static void beginHandRedraw() { redrawingHand = true; }
    public static void endHandRedraw() { redrawingHand = false; }

    // === Frame lifecycle. ===========================================================================

    public static void markOutsideLevel() { insideLevel = false; }

    /** Whether Solbelio should engage this frame: enabled, or its scene target still exists. */
    public static boolean shouldEngage() {
        // Once disabled, frames still pass through upscaleTo (a plain copy) while the scene target
        // exists.
        return SolbelioConfig.get().enabled || sceneTarget != null;
    }

    /**
     * Update the adaptive scales, size the scene target to the effective render scale and advance the jitter.
     */
    public static void beginLevel(RenderTarget mainTarget) {
        SolbelioConfig cfg = SolbelioConfig.get();

        // Dynamic scale is updated before the branch below, so the AUTO check sees this frame's
        // scale.
        if (cfg.quality == SolbelioConfig.Quality.DYNAMIC) updateDynamicScale(cfg);

        // Dynamic resolution owns the scale when on; otherwise the low-FPS rescue may act; else everything is reset.
        if (cfg.quality == SolbelioConfig.Quality.DYNAMIC && cfg.enabled) {
            // Dynamic mode owns the scale, so any rescue state is dropped to keep its ladder from
            // stacking on top of it.
            resetRescue(cfg);
            updateAutoFps(cfg);
        } else if (rescueEligible(cfg)) {
            updateLowFpsRescue(cfg);
            autoEngageTicks = 0;
        } else {
            resetRescue(cfg);
            // When neither dynamic mode nor the rescue applies, AUTO-engaged frame gen is switched
            // off here.
            cfg.autoFgEngaged = false;
            autoEngageTicks = 0;
        }

        // Motion-adaptive internal resolution; deeper steps while frame gen is on with fgMotionResolution.
        boolean fgMotion = cfg.fgMotionResolution && cfg.isFrameGenActive();
        // Native post mode renders at full resolution, so the motion scale is pinned there.
        boolean allowMotion = (cfg.motionAdaptive || fgMotion) && cfg.isActive() && !cfg.isNativePostMode();
        // Otherwise motionScale is pinned to 1 so it cannot keep lowering the render scale.
        if (allowMotion) updateMotionScale(cfg, fgMotion);
        else cfg.motionScale = 1.0f;

        // When static refine is off, its level, progress and clock are reset so it restarts from
        // zero.
        if (cfg.staticRefineActive()) updateStaticRefine(cfg);
        else { cfg.staticProgress = 0.0f; staticLevelRaw = 0.0f; staticLastNs = 0L; }

        int outW = mainTarget.width;
        int outH = mainTarget.height;
        lastOutW = outW;
        lastOutH = outH;
        int lowW = outW;
        int lowH = outH;
        // Native post mode keeps the output size, except in supersample.
        if (cfg.isActive() && (!cfg.isNativePostMode() || cfg.isSupersample())) {
            float scale = cfg.effectiveRenderScale();
            // For example, 1920 * 0.67 = 1286.4 rounds to 1286. max(1) keeps a tiny scale from
            // producing a zero-size target.
            lowW = Math.max(1, Math.round(outW * scale));
            lowH = Math.max(1, Math.round(outH * scale));
        }

        // Size hysteresis: a small change keeps the previously applied size so the scene target isn't reallocated.
        if (!cfg.isSupersample() && lowW < outW && sceneAppliedW > 0 && sceneAppliedW <= outW) {
            // Tolerance is the larger of 12px and a twelfth of the applied size. For example, 1280
            // allows ±106px.
            int tolW = Math.max(12, sceneAppliedW / 12);
            int tolH = Math.max(12, sceneAppliedH / 12);
            // Both axes must be within tolerance. Otherwise the new size applies and becomes the
            // new anchor.
            if (Math.abs(lowW - sceneAppliedW) <= tolW && Math.abs(lowH - sceneAppliedH) <= tolH) {
                lowW = sceneAppliedW;
                lowH = sceneAppliedH;
            }
        }
        // Always recorded. The sceneAppliedW <= outW check above drops the anchor once the window
        // shrinks below it.
        sceneAppliedW = lowW;
        sceneAppliedH = lowH;

        // Compiles the pipelines and sizes the scene target to lowW x lowH before the level
        // renders into it.
        ensureResources(lowW, lowH, outW, outH);

        // Advance jitter once per level frame; only temporal modes jitter.
        if (SolbelioConfig.get().isTemporalMode() && SolbelioConfig.get().isActive()
                && !SolbelioConfig.get().isSupersample()) SolbelioJitter.advance(lowW, lowH);
        else SolbelioJitter.reset();
        // Set last, so shouldDeferHand only turns true after the scene target exists.
        insideLevel = true;
    }

    public static boolean isTemporalActive() { return SolbelioConfig.get().isTemporalMode() && taaReady; }

    public static boolean jitterActive() {
        SolbelioConfig cfg = SolbelioConfig.get();
        // Even in temporal modes, jitter only applies once the TAA pipeline is ready.
        return cfg.isActive() && !cfg.isSupersample() && isTemporalActive(); // supersample has no jitter
    }

    /** Adjust {@link SolbelioConfig#dynamicScale} so the real frame rate holds {@link SolbelioConfig#targetFps}. */
    private static void updateDynamicScale(SolbelioConfig cfg) {
        // Under frame gen this is the real rate, not the presented one.
        float fps = realFpsForAuto();
        float target = cfg.targetFps.value;
        // With frame gen the real rate needed for the presented target is lower by (2f-1)/f^2.
        if (cfg.isFrameGenActive()) {
            int f = cfg.frameGenFactor();
            // This is the inverse of updateDynamicFrameGenFactor's f^2/(2f-1) gain. For example,
            // at target 120 with f = 2 the real target is 90, and with f = 3 it is about 66.7.
            target = target * (2f * f - 1f) / (f * f);
        }
        float s = cfg.dynamicScale;
        // Between target - 3 and target + 8 the scale holds, so small FPS noise does not move it.
        if (fps < target - 3f) {
            // Proportional drop, capped at 0.04 per tick.
            float err = (target - fps) / target;
            // For example, at target 60 and 45 fps the error is 0.25, so the scale drops 0.01 this
            // call.
            s -= Math.min(0.04f, err * 0.04f);
        } else if (fps > target + 8f) {
            // Raises by a fixed 0.01 per call, slower than a large drop.
            s += 0.01f;
        }
        // Kept within 0.4..1.0.
        cfg.dynamicScale = Math.max(0.4f, Math.min(1.0f, s));
    }

    /** The real frame rate: from the smoothed real-present cycle under frame gen, else the client FPS. */
    public static float realFpsForAuto() {
        SolbelioConfig cfg = SolbelioConfig.get();
        // fgCycleMs times real presents only. The 0.1ms guard skips it before a cycle has been
        // measured.
        if (cfg.isFrameGenActive() && fgCycleMs > 0.1f) return 1000.0f / fgCycleMs;
        return Minecraft.getInstance().getFps();
    }

    /** AUTO: engage frame gen once dynamic resolution is exhausted and still short of the target; disengage on sustained
     * headroom at full scale. */
    public static void updateAutoFps(SolbelioConfig cfg) {
        float realFps = realFpsForAuto();
        int target = cfg.targetFps.value;
        float scale = cfg.dynamicScale;
        if (!cfg.autoFgEngaged) {
            // Engages only after 20 consecutive calls with the scale at or below 0.46 and FPS more
            // than 3 under target.
            if (scale <= AUTO_RES_FLOOR && realFps < target - 3) {
                if (++autoEngageTicks >= 20) {
                    cfg.autoFgEngaged = true; autoEngageTicks = 0;
                    Solbelio.LOGGER.info("[Solbelio] AUTO: dynamic resolution exhausted, engaging frame gen to hold {} fps", target);
                }
            } else autoEngageTicks = 0;
        } else {
            // Disengaging needs 40 consecutive calls at scale ≥ 0.95 and over 10 fps of headroom,
            // twice as long as engaging.
            if (scale >= 0.95f && realFps > target + 10) {
                if (++autoEngageTicks >= 40) {
                    cfg.autoFgEngaged = false; autoEngageTicks = 0;
                    Solbelio.LOGGER.info("[Solbelio] AUTO: headroom recovered, disengaging frame gen");
                }
            } else autoEngageTicks = 0;
        }
    }

    /** Whether the low-FPS rescue may act: opted in, enabled, not dynamic, not supersample/native-post/off, and not during
     * benchmark, peek or compare. */
    private static boolean rescueEligible(SolbelioConfig cfg) {
        return cfg.lowFpsRescue && cfg.enabled && cfg.quality != SolbelioConfig.Quality.DYNAMIC
                && !cfg.isSupersample() && !cfg.isNativePostMode()
                && cfg.mode != SolbelioConfig.UpscaleMode.OFF
                && !cfg.benchmarkActive && !cfg.peekNative && !cfg.compareView;
    }

    /** Reset the rescue's own state; frame gen is only turned off if the rescue engaged it. */
    private static void resetRescue(SolbelioConfig cfg) {
        // rescueScale returns to 1.0 so the render scale stops including the ladder.
        cfg.rescueLevel = 0;
        cfg.rescueScale = 1.0f;
        rescueBelowSinceNs = 0L;
        rescueAboveSinceNs = 0L;
        // autoFgEngaged is cleared only if the rescue set it, so frame gen engaged by AUTO
        // survives the reset.
        if (rescueFgActive) {
            rescueFgActive = false;
            cfg.autoFgEngaged = false;
        }
    }

    /** Low-FPS rescue: under sustained low FPS step down the resolution ladder, then engage frame gen once the ladder is
     * exhausted; under sustained headroom reverse frame gen first, then step back up. */
    private static void updateLowFpsRescue(SolbelioConfig cfg) {
        float fps = realFpsForAuto();
        long now = System.nanoTime();
        // fps > 0.5 excludes a zero reading before the FPS counter has a value.
        if (fps > 0.5f && fps < RESCUE_ENTER_FPS) {
            rescueAboveSinceNs = 0L;
            if (rescueBelowSinceNs == 0L) rescueBelowSinceNs = now;
            else if (cfg.rescueLevel < RESCUE_SCALES.length - 1
                    && now - rescueBelowSinceNs >= RESCUE_STEP_DOWN_NS) {
                // The timer restarts, so each further rung needs another full 1.2s below.
                cfg.rescueLevel++;
                rescueBelowSinceNs = now;
                Solbelio.LOGGER.info("[Solbelio] Low-FPS rescue: {} fps, internal resolution step {} ({}%)",
                        Math.round(fps), cfg.rescueLevel, Math.round(RESCUE_SCALES[cfg.rescueLevel] * 100));
            } else if (!rescueFgActive && cfg.rescueLevel >= RESCUE_SCALES.length - 1
                    && cfg.fgFactor < 2 && now - rescueBelowSinceNs >= RESCUE_FG_NS) {
                // Frame gen is added only on the last rung, after 2s more, and only when the
                // configured factor is below 2.
                rescueFgActive = true;
                cfg.autoFgEngaged = true;
                rescueBelowSinceNs = now;
                SolbelioHud.showToast("Solbelio", "Low-FPS boost: frame gen on");
                Solbelio.LOGGER.info("[Solbelio] Low-FPS rescue: resolution exhausted, engaging frame generation");
            }
        } else if (fps > RESCUE_EXIT_FPS) {
            rescueBelowSinceNs = 0L;
            if (rescueAboveSinceNs == 0L) rescueAboveSinceNs = now;
            else if (now - rescueAboveSinceNs >= RESCUE_STEP_UP_NS) {
                // Recovery undoes frame gen first, then climbs one rung per 3s window.
                rescueAboveSinceNs = now;
                if (rescueFgActive) {
                    rescueFgActive = false;
                    cfg.autoFgEngaged = false;
                    SolbelioHud.showToast("Solbelio", "Low-FPS boost off");
                    Solbelio.LOGGER.info("[Solbelio] Low-FPS rescue: headroom recovered, frame generation off");
                } else if (cfg.rescueLevel > 0) {
                    cfg.rescueLevel--;
                    Solbelio.LOGGER.info("[Solbelio] Low-FPS rescue: recovering, resolution step {} ({}%)",
                            cfg.rescueLevel, Math.round(RESCUE_SCALES[cfg.rescueLevel] * 100));
                }
            }
        } else {
            rescueBelowSinceNs = 0L;
            rescueAboveSinceNs = 0L;
        }
        // Written on every call, so rescueScale always matches the current rung.
        cfg.rescueScale = RESCUE_SCALES[cfg.rescueLevel];
    }

    /** Move {@link SolbelioConfig#motionScale} to a motion-tiered target once that target has held long enough: 50ms
     * when lowering the scale, {@link #MOTION_DWELL_NS} when raising it. {@code deep} uses the lower frame-gen tiers. */
    private static void updateMotionScale(SolbelioConfig cfg, boolean deep) {
        // Deep tiers (0.55 / 0.72) sit below the normal ones (0.7 / 0.85) for frame-gen motion
        // resolution.
        float motion = SolbelioFrameHistory.lastMotionPixels();
        float want;
        if (deep) {
            if (motion > MOTION_HI_PX) want = 0.55f;
            else if (motion > MOTION_LO_PX) want = 0.72f;
            else want = 1.0f;
        } else {
            if (motion > MOTION_HI_PX) want = 0.7f;
            else if (motion > MOTION_LO_PX) want = 0.85f;
            else want = 1.0f;
        }
        long now = System.nanoTime();
        // Any change of tier restarts the dwell, so flicker between tiers never applies either
        // one.
        if (want != motionPendingTarget) {
            motionPendingTarget = want;                      // a new tier appeared -> restart the dwell window.
            motionPendingSinceNs = now;
        }
        // 50ms when the wanted scale is lower than the current one, 200ms when it is higher.
        long need = want < cfg.motionScale ? 50_000_000L : MOTION_DWELL_NS;
        if (now - motionPendingSinceNs >= need) cfg.motionScale = want;
    }

    /** Build the static refinement level while still and within budget, drain it when over budget or moving. */
    private static void updateStaticRefine(SolbelioConfig cfg) {
        float motion = SolbelioFrameHistory.lastMotionPixels();
        long now = System.nanoTime();
        // The first call after a reset gets dt = 0, so the level does not jump on a stale
        // timestamp.
        float dt = staticLastNs == 0L ? 0.0f : (now - staticLastNs) / 1e9f;
        staticLastNs = now;
        dt = Math.max(0.0f, Math.min(0.1f, dt));                  // clamp a hitch so one stall can't leap the level
        float fps = realFpsForAuto();
        float target = cfg.targetFps.value;
        // An unknown FPS (≤ 0) counts as affordable and never as over budget.
        boolean canAfford = fps <= 0.0f || fps >= target * 1.10f;   // +10% headroom before building
        boolean overBudget = fps > 0.0f && fps < target;
        // Between target and 1.1 * target while still, the level neither builds nor drains.
        if (motion <= STATIC_STILL_PX && !overBudget) {
            if (canAfford) staticLevelRaw = Math.min(1.0f, staticLevelRaw + STATIC_BUILD_PER_SEC * dt);
        } else {
            if (overBudget) staticLevelRaw = Math.max(0.0f, staticLevelRaw - STATIC_BUILD_PER_SEC * dt);
            else { float fall = (motion - STATIC_STILL_PX) * STATIC_FALL_PER_PX_PER_SEC * dt; staticLevelRaw = Math.max(0.0f, staticLevelRaw - fall); }
        }
        // For example, a raw level of 0.37 is published as 0.4.
        cfg.staticProgress = Math.max(0.0f, Math.min(1.0f, Math.round(staticLevelRaw / STATIC_STEP) * STATIC_STEP)); // 0.1-step quantize
    }

    /** Upscale the scene target into {@code mainTarget} (spatial, supersample, FSR 1.0 or temporal), then run the post
     * chain and frame-gen bookkeeping. */
    public static void upscaleTo(RenderTarget mainTarget) {
        // Nothing has been set up until beginLevel has run.
        if (sceneTarget == null) return;
        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder enc = device.createCommandEncoder();

        // Inactive: the overlapping region is copied without upscaling, and frame-gen bookkeeping
        // still runs.
        if (!SolbelioConfig.get().isActive()) {
            int w = Math.min(sceneTarget.width, mainTarget.width);
            int h = Math.min(sceneTarget.height, mainTarget.height);
            enc.copyTextureToTexture(sceneTarget.getColorTexture(), mainTarget.getColorTexture(),
                    0, 0, 0, 0, 0, w, h);
            frameGenCompleteReal(device, enc, mainTarget);
            return;
        }
        // Returns without writing mainTarget or rolling the frame-gen pair.
        if (easuTarget == null || !pipelinesReady) { return; }   // FSR resources missing -> nothing to upscale with.
        logFirstUpscale(mainTarget);

        int lowW = sceneTarget.width;
        int lowH = sceneTarget.height;
        int outW = mainTarget.width;
        int outH = mainTarget.height;
        float sharpness = SolbelioConfig.get().sharpness;

        // Post chain: enabled and ready passes run in order after the upscaler; with none active the upscaler writes
        // straight to mainTarget.
        SolbelioConfig cfg = SolbelioConfig.get();
        // At rescue level 2+ the optional post passes are skipped.
        boolean shed = cfg.rescueLevel >= 2;
        // Rescue level 2 or higher also drops every optional post pass.
        boolean doFxaa = cfg.fxaa && !cfg.isTemporalMode() && !shed;   // temporal modes already anti-alias
        boolean doSharpen = cfg.outputSharpen && cfg.outputSharpenStrength > 0.001f && !shed;
        boolean doVibrance = cfg.vibrance && cfg.vibranceStrength > 0.001f && !shed;
        boolean doMotion = (cfg.motionSharpen || cfg.motionSharpenCamera)
                && cfg.motionSharpenStrength > 0.001f && !cfg.compareView && !shed;
        boolean doCompare = cfg.compareView;
        if (doFxaa) ensureFxaa(device);
        if (doSharpen) ensureSharpen(device);
        if (doVibrance) ensureVibrance(device);
        if (doMotion) ensureMotionSharpen(device, outW, outH);
        if (doCompare) ensureCompare(device);
        // Ready flags are checked after the ensure calls, so a pass whose compile failed drops out
        // here.
        doFxaa = doFxaa && fxaaReady;
        doSharpen = doSharpen && sharpenUbo != null;
        doVibrance = doVibrance && vibranceReady;
        doMotion = doMotion && motionSharpenReady && motionPrevTarget != null;
        doCompare = doCompare && compareReady;
        if (doFxaa || doSharpen || doVibrance || doMotion || doCompare) ensurePostTargets(device, outW, outH);
        // A pass needs both ping-pong buffers. If either is missing, the upscaler writes
        // mainTarget directly.
        boolean havePost = postA != null && postB != null;
        doFxaa = doFxaa && havePost; doSharpen = doSharpen && havePost; doVibrance = doVibrance && havePost;
        doMotion = doMotion && havePost; doCompare = doCompare && havePost;

        // The upscaler writes into postA when the post chain runs, else straight to mainTarget.
        RenderTarget stageOut = (doFxaa || doSharpen || doVibrance || doMotion || doCompare) ? postA : mainTarget;

        // Supersample also needs the spatial pipelines. Without them it falls through to the
        // spatial or FSR path.
        if (cfg.isSupersample() && spatialReady) {
            supersampleDownscale(enc, stageOut, lowW, lowH, outW, outH);
            finishPost(device, enc, mainTarget, stageOut, outW, outH, doFxaa, doSharpen, doVibrance, doMotion, doCompare);
            return;
        }

        // Simple spatial modes: a single resolve pass with the mode's pipeline.
        SolbelioConfig.UpscaleMode spatialMode = cfg.mode;
        CommunityUpscaler community = (spatialMode == SolbelioConfig.UpscaleMode.COMMUNITY)
                ? SolbelioUpscalerRegistry.get(cfg.communityId) : null;
        // compiled == null means not yet tried, so each community upscaler is compiled at most
        // once.
        if (community != null && community.compiled == null) {
            community.compiled = device.precompilePipeline(community.pipeline, community.shaderSource()).isValid();
            if (!community.compiled) Solbelio.LOGGER.warn("[Solbelio] Community upscaler '{}' shader failed to compile; falling back to FSR1", community.id);
        }
        // When false, the code falls through to the EASU + RCAS path below.
        boolean canSpatial = cfg.isSimpleSpatial() && switch (spatialMode) {
            case COMMUNITY -> community != null && Boolean.TRUE.equals(community.compiled);
            case NIS_STYLE -> nisReady;
            default -> spatialReady;
        };
        if (canSpatial) {
            RenderPipeline spatialPipeline; boolean spatialLinear; float spatialSharpness = 0.0f;
            switch (spatialMode) {
                // Without XS1 the BILINEAR pipeline runs with point sampling.
                case NEAREST -> { spatialPipeline = xs1Ready ? SolbelioShaders.XS1 : SolbelioShaders.BILINEAR; spatialLinear = false; }
                case COMMUNITY -> {
                    spatialPipeline = community.pipeline; spatialLinear = community.linear;
                    if (community.usesSharpness) spatialSharpness = sharpness;
                }
                case BILINEAR -> { spatialPipeline = SolbelioShaders.BILINEAR; spatialLinear = true; }
                case NIS_STYLE -> { spatialPipeline = SolbelioShaders.NIS_STYLE; spatialLinear = false; spatialSharpness = sharpness; }
                case BICUBIC -> { spatialPipeline = SolbelioShaders.BICUBIC; spatialLinear = false; }
                default -> { spatialPipeline = SolbelioShaders.BILINEAR; spatialLinear = false; }
            }
            // Optional reprojection: resolve into taaCurrentTarget, then blend with history into stageOut.
            boolean reproject = cfg.spatialReproject && !cfg.compareView && SolbelioFrameHistory.hasHistory()
                    && sceneTarget.getDepthTextureView() != null;
            // Reprojection needs the TAA targets. If they cannot be made, the spatial pass writes
            // stageOut directly.
            if (reproject) {
                ensureTaaResources(device, outW, outH);
                reproject = taaReady && taaCurrentTarget != null && taaHistoryTarget != null;
            }
            // With reprojection the spatial result is only the current frame; taaResolve blends it
            // into stageOut.
            RenderTarget spatialOut = reproject ? taaCurrentTarget : stageOut;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer data = Std140Builder.onStack(stack, UBO_SIZE)
                        .putVec4(lowW, lowH, outW, outH)
                        .putFloat(spatialSharpness).get();
                enc.writeToBuffer(easuUbo.slice(), data);
            }
            try (RenderPass pass = enc.createRenderPass(() -> "solbelio/spatial",
                    spatialOut.getColorTextureView(), NO_CLEAR)) {
                pass.setPipeline(spatialPipeline);
                bindTex(pass, "InSampler", sceneTarget.getColorTextureView(), spatialLinear);
                pass.setUniform("FsrConfig", easuUbo);
                draw(pass);
            }
            if (reproject) taaResolve(device, enc, stageOut, outW, outH);
            finishPost(device, enc, mainTarget, stageOut, outW, outH, doFxaa, doSharpen, doVibrance, doMotion, doCompare);
            return;
        }

        // 1) EASU -> easuTarget (skipped in native post mode).
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The EASU and RCAS uniforms are written into separate buffers, so both passes in this
            // frame see their own values.
            ByteBuffer easuData = Std140Builder.onStack(stack, UBO_SIZE)
                    .putVec4(lowW, lowH, outW, outH)                  // inputSize, outputSize
                    .putFloat(0.0f).get();                       // sharpness (EASU ignores)
            enc.writeToBuffer(easuUbo.slice(), easuData);
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer rcasData = Std140Builder.onStack(stack, UBO_SIZE)
                    .putVec4(outW, outH, outW, outH)
                    .putFloat(sharpness).get();
            enc.writeToBuffer(rcasUbo.slice(), rcasData);
        }
        // Native post mode skips EASU, and RCAS reads the scene target directly. beginLevel keeps
        // it at output size there, since supersample returned above.
        boolean nativePost = cfg.isNativePostMode();
        if (!nativePost) {
            try (RenderPass pass = enc.createRenderPass(() -> "solbelio/easu",
                    easuTarget.getColorTextureView(), NO_CLEAR)) {
                pass.setPipeline(SolbelioShaders.EASU);
                bindTex(pass, "InSampler", sceneTarget.getColorTextureView(), false);
                pass.setUniform("FsrConfig", easuUbo);
                draw(pass);
            }
        }

        // 2) RCAS -> output. Temporal modes route RCAS into the TAA current-frame target (or the denoise scratch), then
        //    resolve into stageOut.
        boolean temporal = cfg.isTemporalMode();
        // If the TAA targets are not ready, RCAS writes stageOut and no resolve runs.
        if (temporal) ensureTaaResources(device, outW, outH);
        boolean taaActive = temporal && taaReady && taaCurrentTarget != null && taaHistoryTarget != null;
        boolean rrDenoise = taaActive && cfg.rayReconDenoise && !shed;
        if (rrDenoise) ensureRayReconDenoise(device, outW, outH);
        rrDenoise = rrDenoise && rrDenoiseReady && rrDenoiseScratch != null;
        // Order of targets: RCAS, then the denoise scratch if used, then the TAA current frame,
        // then the resolve into stageOut.
        RenderTarget rcasOut = taaActive ? (rrDenoise ? rrDenoiseScratch : taaCurrentTarget) : stageOut;
        try (RenderPass pass = enc.createRenderPass(() -> "solbelio/rcas",
                rcasOut.getColorTextureView(), NO_CLEAR)) {
            pass.setPipeline(SolbelioShaders.RCAS);
            bindTex(pass, "InSampler", nativePost ? sceneTarget.getColorTextureView()
                    : easuTarget.getColorTextureView(), false);
            pass.setUniform("FsrConfig", rcasUbo);
            draw(pass);
        }
        // Must run before taaResolve, which reads taaCurrentTarget.
        if (rrDenoise) rayReconDenoisePass(enc, outW, outH);   // scratch -> denoise -> taaCurrentTarget
        if (taaActive) { taaResolve(device, enc, stageOut, outW, outH); }
        finishPost(device, enc, mainTarget, stageOut, outW, outH, doFxaa, doSharpen, doVibrance, doMotion, doCompare);
    }

    /** Run the enabled post passes over {@code stageOut}, ping-ponging through postA/postB; the last enabled pass writes
     * {@code mainTarget}. Then capture the motion-sharpen history and run frameGenCompleteReal. */
    private static void finishPost(GpuDevice device, CommandEncoder enc, RenderTarget mainTarget, RenderTarget stageOut,
                                   int outW, int outH, boolean doFxaa, boolean doSharpen, boolean doVibrance,
                                   boolean doMotion, boolean doCompare) {
        // stageOut is postA whenever any pass is enabled, so cur starts in the ping-pong pair.
        RenderTarget cur = stageOut;
        // FXAA, then sharpening, then vibrance, then motion sharpen, then compare last.
        if (doFxaa) {
            // Each pass writes the other buffer if a later pass is enabled, else mainTarget, so
            // the last enabled pass always lands in mainTarget.
            RenderTarget dst = (doSharpen || doVibrance || doMotion || doCompare) ? other(cur) : mainTarget;
            fxaaPass(enc, cur, dst, outW, outH);
            cur = dst;
        }
        if (doSharpen) {
            RenderTarget dst = (doVibrance || doMotion || doCompare) ? other(cur) : mainTarget;
            sharpenPass(enc, cur, dst, outW, outH, SolbelioConfig.get().outputSharpenStrength);
            cur = dst;
        }
        if (doVibrance) {
            RenderTarget dst = (doMotion || doCompare) ? other(cur) : mainTarget;
            vibrancePass(enc, cur, dst, outW, outH, SolbelioConfig.get().vibranceStrength);
            cur = dst;
        }
        if (doMotion) {
            RenderTarget dst = doCompare ? other(cur) : mainTarget;
            motionSharpenPass(enc, cur, dst, outW, outH, SolbelioConfig.get().motionSharpenStrength);
            cur = dst;
        }
        if (doCompare) {
            // Compare is always last and always writes mainTarget.
            comparePass(enc, cur, mainTarget, outW, outH);
        }
        // Keep this frame's output as the next frame's motion-sharpen history.
        if (doMotion && motionPrevTarget != null) {
            // The finished output, not stageOut, becomes motion history, so history includes every
            // earlier post pass.
            int w = Math.min(mainTarget.width, motionPrevTarget.width);
            int h = Math.min(mainTarget.height, motionPrevTarget.height);
            enc.copyTextureToTexture(mainTarget.getColorTexture(), motionPrevTarget.getColorTexture(), 0, 0, 0, 0, 0, w, h);
            motionPrevValid = true;
        }
        // Runs on every path that reaches the end of an upscale, so the frame-gen snapshot sees
        // the final image.
        frameGenCompleteReal(device, enc, mainTarget);
    }

    /** The post buffer not holding {@code cur}. */
    private static RenderTarget other(RenderTarget cur) { return cur == postA ? postB : postA; }

    /** Supersample: one linear resolve of the high-res scene down to the output size. */
    private static void supersampleDownscale(CommandEncoder enc, RenderTarget out, int lowW, int lowH, int outW, int outH) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, UBO_SIZE)
                    .putVec4(lowW, lowH, outW, outH).putFloat(0.0f).get();
            enc.writeToBuffer(easuUbo.slice(), data);
        }
        try (RenderPass pass = enc.createRenderPass(() -> "solbelio/ssaa_downscale",
                out.getColorTextureView(), NO_CLEAR)) {
            pass.setPipeline(SolbelioShaders.BILINEAR);
            bindTex(pass, "InSampler", sceneTarget.getColorTextureView(), true);
            pass.setUniform("FsrConfig", easuUbo);
            draw(pass);
        }
    }

    private static void ensureSharpen(GpuDevice device) {
        // There is no separate compile step; readiness is implied by the RCAS pipeline and the
        // sharpen UBO.
        if (!pipelinesReady) return;   // the sharpen pass reuses the RCAS pipeline
        if (sharpenUbo == null) {
            sharpenUbo = device.createBuffer(() -> "solbelio/sharpen_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
        }
    }

    /** Output sharpening: one RCAS pass from {@code src} to {@code dst} at the output size. */
    private static void sharpenPass(CommandEncoder enc, RenderTarget src, RenderTarget dst, int outW, int outH, float strength) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, UBO_SIZE)
                    .putVec4(outW, outH, outW, outH)     // inputSize == outputSize -> 1:1 (no resample)
                    .putFloat(strength).get();
            enc.writeToBuffer(sharpenUbo.slice(), data);
        }
        try (RenderPass pass = enc.createRenderPass(() -> "solbelio/output_sharpen",
                dst.getColorTextureView(), NO_CLEAR)) {
            pass.setPipeline(SolbelioShaders.RCAS);
            bindTex(pass, "InSampler", src.getColorTextureView(), false);
            pass.setUniform("FsrConfig", sharpenUbo);
            draw(pass);
        }
    }

    private static void ensureVibrance(GpuDevice device) {
        if (!vibranceTried) {
            vibranceReady = device.precompilePipeline(SolbelioShaders.VIBRANCE).isValid();
            vibranceTried = true;
            if (!vibranceReady) Solbelio.LOGGER.warn("[Solbelio] Vibrance pipeline compile failed; feature disabled");
        }
        if (vibranceReady && vibranceUbo == null)
            vibranceUbo = device.createBuffer(() -> "solbelio/vibrance_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
    }

    /** Vibrance pass from {@code src} to {@code dst}. */
    private static void vibrancePass(CommandEncoder enc, RenderTarget src, RenderTarget dst, int outW, int outH, float strength) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, UBO_SIZE)
                    .putVec4(outW, outH, outW, outH).putFloat(strength).get();
            enc.writeToBuffer(vibranceUbo.slice(), data);
        }
        try (RenderPass pass = enc.createRenderPass(() -> "solbelio/vibrance",
                dst.getColorTextureView(), NO_CLEAR)) {
            pass.setPipeline(SolbelioShaders.VIBRANCE);
            bindTex(pass, "InSampler", src.getColorTextureView(), true);
            pass.setUniform("FsrConfig", vibranceUbo);
            draw(pass);
        }
    }

    private static void ensureMotionSharpen(GpuDevice device, int w, int h) {
        if (!motionSharpenTried) {
            motionSharpenReady = device.precompilePipeline(SolbelioShaders.MOTION_SHARPEN).isValid();
            motionSharpenTried = true;
            if (!motionSharpenReady) Solbelio.LOGGER.warn("[Solbelio] Motion Sharpen pipeline compile failed; feature disabled");
        }
        if (!motionSharpenReady) return;
        if (motionUbo == null)
            motionUbo = device.createBuffer(() -> "solbelio/motion_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, MOTION_UBO_SIZE);
        if (motionPrevTarget == null) {
            motionPrevTarget = makeTarget("solbelio_motion_prev", w, h, false, Fmt.RGBA8);
            motionPrevValid = false;                         // fresh buffer -> no valid previous frame yet
        } else if (motionPrevTarget.width != w || motionPrevTarget.height != h) {
            motionPrevTarget.resize(w, h);
            motionPrevValid = false;                         // resolution change -> previous frame no longer valid
        }
    }

    /** Motion sharpen from {@code src} (and the previous output) to {@code dst}. */
    private static void motionSharpenPass(CommandEncoder enc, RenderTarget src, RenderTarget dst,
                                          int outW, int outH, float strength) {
        SolbelioConfig cfg = SolbelioConfig.get();
        float lumaEnable = cfg.motionSharpen ? 1.0f : 0.0f;
        // For example, 8px of motion gives 0.5. The value is clamped to 0..1.
        float cameraPan = cfg.motionSharpenCamera
                ? Math.max(0.0f, Math.min(1.0f, SolbelioFrameHistory.lastMotionPixels() / MOTION_SHARPEN_PAN_NORM))
                : 0.0f;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, MOTION_UBO_SIZE)
                    .putVec4(outW, outH, outW, outH)
                    .putVec4(strength, cameraPan, lumaEnable, 0.0f).get();
            enc.writeToBuffer(motionUbo.slice(), data);
        }
        RenderTarget prev = motionPrevValid ? motionPrevTarget : src;   // no previous frame yet -> use the current one
        try (RenderPass pass = enc.createRenderPass(() -> "solbelio/motion_sharpen",
                dst.getColorTextureView(), NO_CLEAR)) {
            pass.setPipeline(SolbelioShaders.MOTION_SHARPEN);
            bindTex(pass, "CurColor", src.getColorTextureView(), false);
            bindTex(pass, "PrevColor", prev.getColorTextureView(), false);
            pass.setUniform("MotionConfig", motionUbo);
            draw(pass);
        }
    }

    /** Frame pacing: holds frame release to the smoothed work time. Off under frame gen and while the rescue is active. */
    public static void framePaceTick() {
        SolbelioConfig cfg = SolbelioConfig.get();
        // The anchor is cleared, so pacing restarts without a stale interval when it turns back
        // on.
        if (!cfg.framePacing || cfg.isFrameGenActive() || cfg.rescueLevel > 0) { paceLastReleaseNs = 0L; return; }
        long now = System.nanoTime();
        if (paceLastReleaseNs > 0L) {
            // The interval includes the previous sleep, smoothed 0.9 old / 0.1 new. Readings of 1s
            // or more are ignored.
            float workMs = (now - paceLastReleaseNs) / 1_000_000.0f;
            if (workMs > 0.0f && workMs < 1000.0f) paceWorkMs = paceWorkMs * 0.9f + workMs * 0.1f;
            // Release is held until the last release time plus the smoothed interval.
            long targetNs = paceLastReleaseNs + (long) (paceWorkMs * 1_000_000.0f);
            if (now < targetNs) {
                sleepNanos(targetNs - now);
                now = System.nanoTime();
            }
        }
        paceLastReleaseNs = now;
    }

    /** Black frame insertion: on every other frame at or above {@link #BFI_MIN_FPS}, dim the finished output by the
     * configured strength. Disables itself on failure. */
    private static void applyBfiIfDark(GpuDevice device, CommandEncoder enc, RenderTarget mainTarget) {
        SolbelioConfig cfg = SolbelioConfig.get();
        if (!cfg.bfi || cfg.peekNative || cfg.compareView || cfg.benchmarkActive) return;
        // Counted before the FPS check, so parity keeps alternating below 90 fps even though
        // nothing is dimmed.
        long parity = bfiParity++;
        if ((parity & 1L) == 0L) return;                                            // even frames pass through
        if (Minecraft.getInstance().getFps() < BFI_MIN_FPS) return;
        float strength = Math.max(0.0f, Math.min(1.0f, cfg.bfiStrength));
        if (strength <= 0.001f) return;
        try {
            ensureBfi(device, mainTarget.width, mainTarget.height);
            if (!bfiReady || bfiScratch == null || bfiUbo == null || !samplersReady()) return;
            int w = Math.min(mainTarget.width, bfiScratch.width);
            int h = Math.min(mainTarget.height, bfiScratch.height);
            // The frame is copied first, so the pass reads a separate texture while writing
            // mainTarget.
            enc.copyTextureToTexture(mainTarget.getColorTexture(), bfiScratch.getColorTexture(),
                    0, 0, 0, 0, 0, w, h);
            // For example, strength 0.7 leaves 30% brightness on strobed frames.
            float dim = 1.0f - strength;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer data = Std140Builder.onStack(stack, UBO_SIZE)
                        .putVec4(mainTarget.width, mainTarget.height, mainTarget.width, mainTarget.height)
                        .putFloat(dim).get();                                 // inputSize == outputSize -> 1:1 scale
                enc.writeToBuffer(bfiUbo.slice(), data);
            }
            try (RenderPass pass = enc.createRenderPass(() -> "solbelio/bfi",
                    mainTarget.getColorTextureView(), NO_CLEAR)) {
                pass.setPipeline(SolbelioShaders.BFI);
                bindTex(pass, "InSampler", bfiScratch.getColorTextureView(), false);
                pass.setUniform("FsrConfig", bfiUbo);
                draw(pass);
            }
        } catch (Throwable t) {
            // Turned off in the config after one failure; it stays off until re-enabled.
            cfg.bfi = false;
            Solbelio.LOGGER.error("[Solbelio] BFI strobe pass failed; disabling it", t);
        }
    }

    private static void ensureBfi(GpuDevice device, int w, int h) {
        if (!bfiTried) {
            bfiReady = device.precompilePipeline(SolbelioShaders.BFI).isValid();
            bfiTried = true;
            if (!bfiReady) Solbelio.LOGGER.warn("[Solbelio] BFI pipeline compile failed; strobe disabled");
        }
        if (!bfiReady) return;
        if (bfiUbo == null) bfiUbo = device.createBuffer(() -> "solbelio/bfi_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
        if (bfiScratch == null) bfiScratch = makeTarget("solbelio_bfi_scratch", w, h, false, Fmt.RGBA8);
        else if (bfiScratch.width != w || bfiScratch.height != h) bfiScratch.resize(w, h);
    }

    /** Frame-gen cleanup: copy the generated frame in {@code out} to a scratch target, then one FG_CLEAN pass writes the
     * denoised / sharpened frame back into {@code out}. Does nothing when both are off; disables both on failure. */
    private static void applyFgClean(GpuDevice device, CommandEncoder enc, RenderTarget out) {
        SolbelioConfig cfg = SolbelioConfig.get();
        // Each amount is clamped to 0..1 and is zero when its toggle is off.
        float denoiseAmount = cfg.fgDenoise ? Math.max(0.0f, Math.min(1.0f, cfg.fgDenoiseStrength)) : 0.0f;
        float clarityAmount = cfg.fgClarity ? Math.max(0.0f, Math.min(1.0f, cfg.fgClarityStrength)) : 0.0f;
        if (denoiseAmount <= 0.001f && clarityAmount <= 0.001f) return;
        try {
            ensureFgClean(device, out.width, out.height);
            if (!fgCleanReady || fgCleanScratch == null || fgCleanUbo == null || !samplersReady()) return;
            int w = Math.min(out.width, fgCleanScratch.width);
            int h = Math.min(out.height, fgCleanScratch.height);
            // As with BFI, the pass reads a copy so it can write back into out.
            enc.copyTextureToTexture(out.getColorTexture(), fgCleanScratch.getColorTexture(),
                    0, 0, 0, 0, 0, w, h);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer data = Std140Builder.onStack(stack, FG_CLEAN_UBO_SIZE)
                        .putVec4(out.width, out.height, out.width, out.height)   // inputSize == outputSize -> 1:1
                        .putVec4(denoiseAmount, clarityAmount, 0.0f, 0.0f).get();
                enc.writeToBuffer(fgCleanUbo.slice(), data);
            }
            try (RenderPass pass = enc.createRenderPass(() -> "solbelio/fg_clean",
                    out.getColorTextureView(), NO_CLEAR)) {
                pass.setPipeline(SolbelioShaders.FG_CLEAN);
                bindTex(pass, "InSampler", fgCleanScratch.getColorTextureView(), false);
                pass.setUniform("FsrConfig", fgCleanUbo);
                draw(pass);
            }
        } catch (Throwable t) {
            // Both toggles are cleared, because both share this single pass.
            cfg.fgDenoise = false; cfg.fgClarity = false;
            Solbelio.LOGGER.error("[Solbelio] FG clean pass failed; disabling it", t);
        }
    }

    private static void ensureFgClean(GpuDevice device, int w, int h) {
        if (!fgCleanTried) {
            fgCleanReady = device.precompilePipeline(SolbelioShaders.FG_CLEAN).isValid();
            fgCleanTried = true;
            if (!fgCleanReady) Solbelio.LOGGER.warn("[Solbelio] FG clean pipeline compile failed; denoiser/clarity disabled");
        }
        if (!fgCleanReady) return;
        if (fgCleanUbo == null) fgCleanUbo = device.createBuffer(() -> "solbelio/fg_clean_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, FG_CLEAN_UBO_SIZE);
        if (fgCleanScratch == null) fgCleanScratch = makeTarget("solbelio_fg_clean_scratch", w, h, false, Fmt.RGBA8);
        else if (fgCleanScratch.width != w || fgCleanScratch.height != h) fgCleanScratch.resize(w, h);
    }

    /** Allocate or resize the two post ping-pong buffers at the output resolution. */
    private static void ensurePostTargets(GpuDevice device, int w, int h) {
        // Both buffers track the output size, since every post pass runs 1:1 at output resolution.
        if (postA == null) postA = makeTarget("solbelio_post_a", w, h, false, Fmt.RGBA8);
        else if (postA.width != w || postA.height != h) postA.resize(w, h);
        if (postB == null) postB = makeTarget("solbelio_post_b", w, h, false, Fmt.RGBA8);
        else if (postB.width != w || postB.height != h) postB.resize(w, h);
    }

    private static void ensureFxaa(GpuDevice device) {
        if (!fxaaTried) {
            fxaaReady = device.precompilePipeline(SolbelioShaders.FXAA).isValid();
            fxaaTried = true;
            if (!fxaaReady) Solbelio.LOGGER.warn("[Solbelio] FXAA pipeline compile failed; anti-aliasing disabled");
        }
        if (fxaaReady && fxaaUbo == null)
            fxaaUbo = device.createBuffer(() -> "solbelio/fxaa_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
    }

    private static void ensureCompare(GpuDevice device) {
        if (!compareTried) {
            compareReady = device.precompilePipeline(SolbelioShaders.COMPARE).isValid();
            compareTried = true;
            if (!compareReady) Solbelio.LOGGER.warn("[Solbelio] Compare pipeline compile failed; A/B view disabled");
        }
        if (compareReady && compareUbo == null)
            compareUbo = device.createBuffer(() -> "solbelio/compare_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
    }

    /** Screen-space AA from {@code src} to {@code dst}. */
    private static void fxaaPass(CommandEncoder enc, RenderTarget src, RenderTarget dst, int outW, int outH) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, UBO_SIZE)
                    .putVec4(outW, outH, outW, outH).putFloat(0.0f).get();
            enc.writeToBuffer(fxaaUbo.slice(), data);
        }
        try (RenderPass pass = enc.createRenderPass(() -> "solbelio/fxaa",
                dst.getColorTextureView(), NO_CLEAR)) {
            pass.setPipeline(SolbelioShaders.FXAA);
            bindTex(pass, "InSampler", src.getColorTextureView(), true);
            pass.setUniform("FsrConfig", fxaaUbo);
            draw(pass);
        }
    }

    /** A/B view: the pipeline output and the raw scene, split at 0.5, written to {@code dst}. */
    private static void comparePass(CommandEncoder enc, RenderTarget pipelineSrc, RenderTarget dst,
                                    int outW, int outH) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, UBO_SIZE)
                    .putVec4(outW, outH, outW, outH).putFloat(0.5f).get();
            enc.writeToBuffer(compareUbo.slice(), data);
        }
        try (RenderPass pass = enc.createRenderPass(() -> "solbelio/compare",
                dst.getColorTextureView(), NO_CLEAR)) {
            pass.setPipeline(SolbelioShaders.COMPARE);
            bindTex(pass, "Pipeline", pipelineSrc.getColorTextureView(), false);
            bindTex(pass, "Source", sceneTarget.getColorTextureView(), true);
            pass.setUniform("CmpConfig", compareUbo);
            draw(pass);
        }
    }

    // === Temporal resolve. ===========================================================

    /** Blend the current frame ({@code taaCurrentTarget}) with the resolved history into {@code out}, then copy the
     * result into the history target. On failure the temporal path is disabled. */
    private static void taaResolve(GpuDevice device, CommandEncoder enc, RenderTarget out,
                                   int outW, int outH) {
        try {
            // Without valid history, camera history or scene depth, the resolve runs with the
            // reprojection flag at 0.
            boolean canReproject = taaHistoryValid
                    && SolbelioFrameHistory.hasHistory()
                    && sceneTarget.getDepthTextureView() != null;

            // The same jitter translation is pre-applied to the current and previous matrices.
            Matrix4f jitter = jitterActive()
                    ? new Matrix4f().translation(SolbelioJitter.clipX(), SolbelioJitter.clipY(), 0.0f)
                    : null;
            Matrix4f invCur = new Matrix4f(SolbelioFrameHistory.currentViewProj());
            if (jitter != null) invCur = new Matrix4f(jitter).mul(invCur);
            // A singular matrix cannot be inverted. It is sent uninverted with the reprojection
            // flag at 0.
            if (canReproject && invCur.determinant() == 0.0f) canReproject = false; // singular matrix -> no reprojection
            if (canReproject) invCur.invert();

            Matrix4f prevVp = new Matrix4f(SolbelioFrameHistory.previousViewProj());
            if (jitter != null) prevVp = new Matrix4f(jitter).mul(prevVp);

            float[] delta = new float[3];
            SolbelioFrameHistory.cameraDelta(delta);

            float zZeroToOne = zZeroToOne(device);
            SolbelioConfig cfg = SolbelioConfig.get();
            // The per-mode base weight is scaled by the user's history-strength factor.
            float historyWeight = historyWeight() * cfg.historyStrengthFactor();
            float ghostMul = cfg.ghostMultiplier();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer data = Std140Builder.onStack(stack, TAA_UBO_SIZE)
                        .putMat4f(invCur)
                        .putMat4f(prevVp)
                        .putVec4(delta[0], delta[1], delta[2], 0.0f)
                        .putVec4(zZeroToOne, 0.0f, historyWeight, canReproject ? 1.0f : 0.0f)
                        .putVec4(outW, outH, ghostMul, 0.0f)
                        .get();
                enc.writeToBuffer(taaUbo.slice(), data);
            }
            try (RenderPass pass = enc.createRenderPass(() -> "solbelio/taa",
                    out.getColorTextureView(), NO_CLEAR)) {
                pass.setPipeline(resolvePipeline());
                bindTex(pass, "CurColor", taaCurrentTarget.getColorTextureView(), false);
                bindTex(pass, "History", taaHistoryTarget.getColorTextureView(), true);
                bindTex(pass, "CurDepth", sceneTarget.getDepthTextureView(), false);
                pass.setUniform("TaaConfig", taaUbo);
                draw(pass);
            }

            // The resolved frame becomes the next frame's history.
            int w = Math.min(out.width, taaHistoryTarget.width);
            int h = Math.min(out.height, taaHistoryTarget.height);
            enc.copyTextureToTexture(out.getColorTexture(), taaHistoryTarget.getColorTexture(),
                    0, 0, 0, 0, 0, w, h);
            // Valid only after a successful copy, so the first resolve after any reset blends
            // without history.
            taaHistoryValid = true;
        } catch (Throwable t) {
            // Clearing taaReady makes the next ensureTaaResources compile again, so the temporal
            // path is retried next frame.
            taaReady = false;
            taaHistoryValid = false;
            Solbelio.LOGGER.error("[Solbelio] TAA resolve failed; falling back to FSR1", t);
        }
    }

    /** Compile the resolve pipeline for the current mode (recompiled when the mode changes), the sampler, the UBO, and the
     * current/history pair at (w, h). */
    private static void ensureTaaResources(GpuDevice device, int w, int h) {
        RenderPipeline want = resolvePipeline();
        // Recompiles after a failure or when the mode's resolve pipeline differs from the compiled
        // one.
        if (!taaReady || taaCompiledPipeline != want) {
            taaReady = device.precompilePipeline(want).isValid();
            taaCompiledPipeline = taaReady ? want : null;
            if (!taaReady) {
                Solbelio.LOGGER.error("[Solbelio] Temporal resolve pipeline compile failed");
                return;
            }
        }
        if (linearSampler == null) {
            linearSampler = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                    FilterMode.LINEAR, FilterMode.LINEAR,
                    1, OptionalDouble.empty());
        }
        if (taaUbo == null) {
            taaUbo = device.createBuffer(() -> "solbelio/taa_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, TAA_UBO_SIZE);
        }

        if (taaCurrentTarget == null) {
            taaCurrentTarget = makeTarget("solbelio_taa_cur", w, h, false, Fmt.RGBA8);
        } else if (taaCurrentTarget.width != w || taaCurrentTarget.height != h) {
            taaCurrentTarget.resize(w, h);
            // Resizing the current frame alone also invalidates history.
            taaHistoryValid = false; // resolution change -> invalidate
        }
        if (taaHistoryTarget == null) {
            taaHistoryTarget = makeTarget("solbelio_taa_hist", w, h, false, Fmt.RGBA8);
            taaHistoryValid = false;
        } else if (taaHistoryTarget.width != w || taaHistoryTarget.height != h) {
            taaHistoryTarget.resize(w, h);
            taaHistoryValid = false;
        }
    }

    private static void ensureRayReconDenoise(GpuDevice device, int w, int h) {
        if (!rrDenoiseTried) {
            rrDenoiseReady = device.precompilePipeline(SolbelioShaders.RAY_RECON_DENOISE).isValid();
            rrDenoiseTried = true;
            if (!rrDenoiseReady) Solbelio.LOGGER.warn("[Solbelio] Ray Reconstruction-Style denoise pipeline compile failed; feature disabled");
        }
        if (!rrDenoiseReady) return;
        if (rrDenoiseUbo == null)
            rrDenoiseUbo = device.createBuffer(() -> "solbelio/rayrecon_denoise_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
        if (rrDenoiseScratch == null) {
            rrDenoiseScratch = makeTarget("solbelio_rayrecon_scratch", w, h, false, Fmt.RGBA8);
        } else if (rrDenoiseScratch.width != w || rrDenoiseScratch.height != h) {
            rrDenoiseScratch.resize(w, h);
        }
    }

    /** Denoise the RCAS output in the scratch target into {@code taaCurrentTarget}, guided by scene depth. */
    private static void rayReconDenoisePass(CommandEncoder enc, int outW, int outH) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, UBO_SIZE)
                    .putVec4(outW, outH, outW, outH).putFloat(0.0f).get();
            enc.writeToBuffer(rrDenoiseUbo.slice(), data);
        }
        try (RenderPass pass = enc.createRenderPass(() -> "solbelio/rayrecon_denoise",
                taaCurrentTarget.getColorTextureView(), NO_CLEAR)) {
            pass.setPipeline(SolbelioShaders.RAY_RECON_DENOISE);
            bindTex(pass, "InColor", rrDenoiseScratch.getColorTextureView(), false);
            bindTex(pass, "InDepth", sceneTarget.getDepthTextureView(), false);
            pass.setUniform("DenoiseConfig", rrDenoiseUbo);
            draw(pass);
        }
    }

    // === Base-FPS cap. =============================================================

    private static long baseFpsPrevNanos = 0L;                    // last release deadline; 0 = uninitialized
    private static final float PACE_MAX_REAL_FPS = 144f;         // generated frames are not paced above this real rate

    /** Hard frame-rate cap. {@code <= 0} disables it. Otherwise waits for an absolute deadline: sleeps while more than 2ms
     * remain, then spins. */
    public static void baseFpsLimitTick() {
        // Changing the cap to 0 clears the anchor, so re-enabling starts from a fresh first frame.
        int cap = SolbelioConfig.get().baseFpsCap;
        if (cap <= 0) { baseFpsPrevNanos = 0L; return; }

        // For example, a cap of 60 gives 16,666,666ns.
        long intervalNs = 1_000_000_000L / cap;
        long prev = baseFpsPrevNanos;
        // The first frame after enabling only records the time and does not wait.
        if (prev == 0L) { baseFpsPrevNanos = System.nanoTime(); return; }   // first frame only anchors
        // The deadline is based on the previous deadline, not on now, so sleep overshoot does not
        // accumulate.
        long deadline = prev + intervalNs;
        long now = System.nanoTime();
        while (now < deadline) {
            long remaining = deadline - now;
            if (remaining > 2_000_000L) {
                // Sleeps to about 1ms before the deadline and spins the rest. For example, 5.4ms
                // remaining sleeps 4ms.
                try { Thread.sleep((remaining - 1_000_000L) / 1_000_000L); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            } else {
                Thread.onSpinWait();
            }
            now = System.nanoTime();
        }
        // More than 4 intervals late -> re-anchor at now instead of catching up in a burst.
        baseFpsPrevNanos = (now - deadline > intervalNs * 4) ? now : deadline;
    }

    // === Frame-gen front end. =====================================================

    /** Decide whether this frame is a generated one. TRUE = a generated frame was written to {@code mainTarget} and the
     * real render should be skipped; FALSE = render a real frame. */
    public static boolean frameGenBegin(RenderTarget mainTarget) {
        SolbelioConfig cfg = SolbelioConfig.get();
        long now = System.nanoTime();

        // Frame gen off or broken: the pair and the generated count reset, so a later enable
        // starts from two fresh real frames.
        if (frameGenBroken || !cfg.isFrameGenActive()) { fgPairCount = 0; consecutiveGenerated = 0; return false; }

        // A stale pair (no real present for a while) is dropped.
        if (fgPairCount > 0 && fgLastRealPresentNs > 0L && now - fgLastRealPresentNs > FG_STALE_NS) {
            // A pause longer than 0.5s would interpolate across a stale gap, so the pair is
            // refilled.
            fgPairCount = 0;
            consecutiveGenerated = 0;
        }
        maybeWarnFgPresentCap();
        int factor = cfg.frameGenFactor();
        // Up to factor-1 generated frames follow each real frame.
        boolean generateNow = fgPairCount >= 2 && factor >= 2 && consecutiveGenerated < factor - 1;
        if (generateNow) {
            // Pacing waits before the GPU work, so the generated frame is presented in its slot.
            if (cfg.fgPacing) paceGeneratedFrame(factor, now);

            try {
                GpuDevice device = RenderSystem.getDevice();
                CommandEncoder enc = device.createCommandEncoder();
                // False (no pair or a singular matrix) falls through to a real frame.
                if (presentInterpolated(device, enc, mainTarget)) {
                    consecutiveGenerated++;
                    if (PROFILE) { profGen++; profPresentTick(); }
                    applyBfiIfDark(device, enc, mainTarget);
                    return true;
                }
            } catch (Throwable t) {
                // Frame gen stays off until requestReset clears the flag.
                frameGenBroken = true;   // per-session kill switch
                Solbelio.LOGGER.error("[Solbelio] Frame-gen interpolation failed; disabling it for this session", t);
            }
            // No generated frame: this becomes a real frame.
            fgRealStartNs = System.nanoTime();
            // The real-frame start is re-read after the failed attempt, so the time spent on it is
            // not counted as render time.
            return false;
        }
        // This start time feeds fgRenderMs when the real frame completes.
        fgRealStartNs = now;
        return false;
    }

    /** Sleep until this generated frame's slot in the smoothed real cycle ({@code last + (i+1) * cycle/f}). Skipped above
     * {@link #PACE_MAX_REAL_FPS} real FPS; the wait is capped at one cycle. */
    private static void paceGeneratedFrame(int factor, long now) {
        if (fgLastRealPresentNs <= 0L || fgCycleMs <= 0.1f) return;   // no real anchor / no cycle yet
        if (factor < 2) return;
        float realFps = 1000.0f / fgCycleMs;
        if (realFps > PACE_MAX_REAL_FPS) return;
        // For example, a 30ms cycle at factor 3 gives 10ms slots, so the second generated frame
        // targets the last real present plus 20ms.
        long cycleNs = (long) (fgCycleMs * 1_000_000.0f);
        long slotNs = cycleNs / factor;
        long target = fgLastRealPresentNs + (consecutiveGenerated + 1) * slotNs;
        long wait = target - now;
        if (wait <= 0L) return;                                        // late -> present now
        // Capped at one cycle, so a bad estimate cannot stall longer than that.
        sleepNanos(Math.min(wait, cycleNs));
    }

    /** Stash the current frame's camera (view-projection, position, view angles) for the next frame-gen pair. */
    public static void frameGenStashCamera(Matrix4f viewProj, double camX, double camY, double camZ,
                                           float camYaw, float camPitch) {
        fgPendingVp.set(viewProj);                   // copy - the caller's matrix is reused
        fgPendX = camX; fgPendY = camY; fgPendZ = camZ;
        fgPendYaw = camYaw; fgPendPitch = camPitch;
        fgPendingValid = true;
    }

    /** True if the frame pair barely differs in view angle and position; the latest real frame is then presented as is. */
    private static boolean isStaticPair() {
        float dyaw = fgYawB - fgYawA;
        // For example, going from 355 to 5 degrees gives dyaw = -350, which wraps to 10.
        dyaw -= 360.0f * Math.round(dyaw / 360.0f);   // wrap to nearest +-180
        float dpitch = fgPitchB - fgPitchA;
        double dx = fgPosBX - fgPosAX, dy = fgPosBY - fgPosAY, dz = fgPosBZ - fgPosAZ;
        double move = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return Math.abs(dyaw) < FG_STATIC_DEG
                && Math.abs(dpitch) < FG_STATIC_DEG
                && move < FG_STATIC_POS;
    }

    /** True if the frame pair's view-angle delta exceeds {@link #FG_FLICK_DEG}. */
    private static boolean isFlickPair() {
        float dyaw = fgYawB - fgYawA;
        dyaw -= 360.0f * Math.round(dyaw / 360.0f);
        float dpitch = fgPitchB - fgPitchA;
        // Compared squared. For example, dyaw 8 and dpitch 7 give 113 > 100, which counts as a
        // flick.
        return dyaw * dyaw + dpitch * dpitch > FG_FLICK_DEG * FG_FLICK_DEG;
    }

    /** Sleep ~{@code nanos}: sleep the bulk, then spin the rest against the clock. */
    private static void sleepNanos(long nanos) {
        long end = System.nanoTime() + nanos;
        // For example, 5.5ms sleeps 4ms, then spins to the end. Waits of 2ms or less spin only.
        long ms = nanos / 1_000_000L;
        if (ms > 1L) {
            // Interrupt is restored and the wait is cut short without spinning.
            try { Thread.sleep(ms - 1L); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
        while (System.nanoTime() < end) Thread.onSpinWait();
    }

    /** Frame-gen factor ceiling: with {@code fgMinRealFps} set, allow one step up while the real rate clears it and one
     * step down while it doesn't; otherwise {@link SolbelioConfig#FG_FACTOR_MAX}. */
    private static void updateFgFactorCeiling(SolbelioConfig cfg) {
        // With no minimum set, or no measured cycle, the ceiling stays at the maximum.
        if (cfg.fgMinRealFps <= 0 || fgCycleMs <= 0.1f) { cfg.fgFactorCeiling = SolbelioConfig.FG_FACTOR_MAX; return; }
        int factor = Math.max(1, cfg.frameGenFactor());
        float realFps = 1000.0f / fgCycleMs;
        // Moves at most one step from the current factor per call. Below the minimum at factor 1,
        // the ceiling is left unchanged.
        if (realFps >= cfg.fgMinRealFps) {
            cfg.fgFactorCeiling = Math.min(SolbelioConfig.FG_FACTOR_MAX, factor + 1);
        } else if (factor > 1) {
            cfg.fgFactorCeiling = factor - 1;
        }
    }

    /** Pick the lowest factor in 2..4 whose predicted presented rate reaches the target FPS; 4 if none does. */
    public static void updateDynamicFrameGenFactor(SolbelioConfig cfg) {
        // Predicted gain is f^2/(2f-1). For example, at 16ms work, natural is 62.5 fps and f = 2,
        // 3, 4 predict 83.3, 112.5 and 142.9.
        float naturalFps = 1000.0f / Math.max(1.0f, fgRenderMs);
        int chosen = 4;
        for (int f = 2; f <= 4; f++) {
            float presented = naturalFps * (f * f) / (2.0f * f - 1f);
            if (presented >= cfg.targetFps.value) { chosen = f; break; }
        }
        cfg.dynamicFgFactor = chosen;
    }

    /** Write a generated frame to {@code out}. Static pairs (and flicks under the quick-turn guard) present the latest
     * real frame; otherwise the pair is interpolated at the current fraction of the real cycle, or, in live mode,
     * reprojected to the live view angles. FALSE = no complete pair or a degenerate matrix. */
    private static boolean presentInterpolated(GpuDevice device, CommandEncoder enc, RenderTarget out) {
        // Also returns false without any scene depth, since the interpolation binds it.
        if (!interpReady || fgPairCount < 2 || fgColorA == null || fgColorB == null
                || sceneTarget == null || sceneTarget.getDepthTextureView() == null) { return false; }

        SolbelioConfig cfg = SolbelioConfig.get();
        long now = System.nanoTime();
        SolbelioConfig.FgEngine userEng = cfg.fgEngine;
        SolbelioConfig.FgEngine eng = resolveEngine(cfg);
        boolean live = (eng == SolbelioConfig.FgEngine.REPROJECTION) && liveViewAngles();
        // The quick-turn guard does not apply when the user picked FLUID, even though FLUID
        // resolves to optical flow.
        boolean quickTurnGuard = cfg.fgQuickTurnGuard && userEng != SolbelioConfig.FgEngine.FLUID;
        // Static pairs always repeat frame B. Flicks repeat it only outside live mode.
        if (isStaticPair() || (quickTurnGuard && !live && isFlickPair())) {
            // Only the overlapping region is copied.
            int sw = Math.min(fgColorB.width, out.width), sh = Math.min(fgColorB.height, out.height);
            enc.copyTextureToTexture(fgColorB.getColorTexture(), out.getColorTexture(), 0, 0, 0, 0, 0, sw, sh);
            return true;
        }

        float liveMode = 0f;
        Matrix4f invMid;
        double midX, midY, midZ;
        float frac;
        if (live) {
            // Rotate frame B's view-projection by the delta between B's and the live view angles.
            FG_Q_B.rotationYXZ((float) Math.PI - fgYawB * DEG2RAD, -fgPitchB * DEG2RAD, 0f);
            FG_Q_LIVE.rotationYXZ((float) Math.PI - fgLiveAngles[0] * DEG2RAD, -fgLiveAngles[1] * DEG2RAD, 0f).conjugate();
            FG_Q_B.mul(FG_Q_LIVE, FG_Q_DELTA);
            FG_M_MID.set(fgVpB).mul(FG_M_DELTA.rotation(FG_Q_DELTA));
            invMid = FG_M_INV.set(FG_M_MID);
            // A singular result falls back to a real frame.
            if (invMid.determinant() == 0f) return false;
            invMid.invert();
            // Above standard reprojection quality, extrapolate the position along the A->B motion.
            float predict = 0f;
            if (cfg.reprojectQuality != SolbelioConfig.FgReprojectQuality.STANDARD
                    && fgLastRealPresentNs > 0L && fgCycleMs > 0.1f)
                predict = (now - fgLastRealPresentNs) / (fgCycleMs * 1e6f);
            predict = Math.max(0f, Math.min(1f, predict));
            midX = fgPosBX + (fgPosBX - fgPosAX) * predict;
            midY = fgPosBY + (fgPosBY - fgPosAY) * predict;
            midZ = fgPosBZ + (fgPosBZ - fgPosAZ) * predict;
            // Live mode always samples at B's time; only rotation and predicted position change.
            frac = 1f;
            liveMode = 1f;
        } else {
            // Fraction of the real cycle elapsed since the last real present.
            float rawFrac = 0f;
            if (fgLastRealPresentNs > 0L && fgCycleMs > 0.1f)
                rawFrac = (now - fgLastRealPresentNs) / (fgCycleMs * 1e6f);
            rawFrac = Math.max(0f, rawFrac);
            // frameWarp takes precedence over lowLatency; only the plain path caps frac at 1.
            if (cfg.frameWarp) frac = Math.min(FRAME_WARP_MAX, rawFrac * FRAME_WARP_GAIN);
            else if (cfg.lowLatency) frac = (float) Math.pow(Math.min(1f, rawFrac), LOW_LATENCY_EXPONENT);
            else frac = Math.min(1f, rawFrac);
            if (cfg.fgRealisticLatency) {
                int extraGen = Math.max(0, cfg.frameGenGenerated() - 1);
                frac = Math.max(0f, frac - FG_LATENCY_PER_GEN * extraGen);
            }
            // The view-projection is lerped element by element between A and B.
            FG_M_MID.set(fgVpA).lerp(fgVpB, frac);
            invMid = FG_M_INV.set(FG_M_MID);
            if (invMid.determinant() == 0f) return false;
            invMid.invert();
            midX = fgPosAX + (fgPosBX - fgPosAX) * frac;
            midY = fgPosAY + (fgPosBY - fgPosAY) * frac;
            midZ = fgPosAZ + (fgPosBZ - fgPosAZ) * frac;
        }

        if (PROFILE) { profFracMin = Math.min(profFracMin, frac); profFracMax = Math.max(profFracMax, frac); }

        float zZeroToOne = zZeroToOne(device);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, INTERP_UBO_SIZE)
                    .putMat4f(invMid).putMat4f(fgVpA).putMat4f(fgVpB)
                    .putVec4((float) (midX - fgPosAX), (float) (midY - fgPosAY), (float) (midZ - fgPosAZ), 0f)
                    .putVec4((float) (midX - fgPosBX), (float) (midY - fgPosBY), (float) (midZ - fgPosBZ), 0f)
                    .putVec4(zZeroToOne, 0f, frac, liveMode)   // x=depth range, z=fraction, w=live mode
                    .putVec4(cinematicGuard(cfg, userEng), cfg.fgEdgeFill ? 1.0f : 0.0f,
                            cfg.reprojectQuality.ordinal(), 0f)
                    .get();
            enc.writeToBuffer(interpUbo.slice(), data);
        }

        // Optical flow is used only outside live mode and only if its shader compiled; otherwise
        // INTERP.
        RenderPipeline interpPipe = (eng == SolbelioConfig.FgEngine.OPTICAL_FLOW && interpFlowReady && liveMode < 0.5f)
                ? SolbelioShaders.INTERP_FLOW : SolbelioShaders.INTERP;
        try (RenderPass pass = enc.createRenderPass(() -> "solbelio/framegen_interp",
                out.getColorTextureView(), NO_CLEAR)) {
            pass.setPipeline(interpPipe);
            bindTex(pass, "ColorA", fgColorA.getColorTextureView(), true);
            bindTex(pass, "ColorB", fgColorB.getColorTextureView(), true);
            // Frame B's depth is read from the live scene depth, not from the fgDepthB copy.
            bindTex(pass, "DepthB", sceneTarget.getDepthTextureView(), false);
            // Without the depth copies, frame A's depth falls back to the scene depth.
            bindTex(pass, "DepthA", fgDepthReady && fgDepthA != null ? fgDepthA.getColorTextureView()
                    : sceneTarget.getDepthTextureView(), false);
            pass.setUniform("InterpConfig", interpUbo);
            draw(pass);
        }
        // Cleanup runs on interpolated frames only, not on the static or flick copy above.
        applyFgClean(device, enc, out);

        return true;
    }

    /** True when VSync is on or the frame-rate limit is 250 or below. */
    public static boolean presentCapActive() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) return false;
        boolean vsync = mc.options.enableVsync().get();
        int limit = mc.options.framerateLimit().get();
        // A framerate limit of 250 or below counts as a cap, as does VSync.
        return vsync || limit <= 250;
    }

    /** Warn once (log + toast) that a present cap keeps frame gen from adding frames. */
    private static void maybeWarnFgPresentCap() {
        if (fgCapWarned) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) return;
        boolean vsync = mc.options.enableVsync().get();
        int limit = mc.options.framerateLimit().get();
        // The same test as presentCapActive, so the warning appears exactly when that reports a
        // cap.
        if (!vsync && limit > 250) return;
        fgCapWarned = true;
        String reason = vsync ? "VSync on" : ("Max Framerate " + limit);
        Solbelio.LOGGER.info("[Solbelio] Frame gen: a present cap is active ({}). "
                + "Presented FPS is capped, so frame gen cannot raise it - the real (motion) rate becomes cap/factor. "
                + "Turn VSync OFF and set Max Framerate to Unlimited for frame gen to actually add frames.", reason);
        SolbelioHud.showToast("Solbelio", (vsync ? "VSync is on" : "Max Framerate is capped")
                + " - Frame Gen can't add frames. Turn it off for FG to help.");
    }

    // Latch for the motion-switched engines, with hysteresis between ADAPT_LO_PX and ADAPT_HI_PX.
    private static boolean adaptiveLive = false;
    private static final float ADAPT_HI_PX = 5.0f;
    private static final float ADAPT_LO_PX = 2.0f;

    /** Map the configured engine to the concrete engine for this frame; ADAPTIVE, SMART and HYBRID switch on camera motion. */
    private static SolbelioConfig.FgEngine resolveEngine(SolbelioConfig cfg) {
        SolbelioConfig.FgEngine engine = cfg.fgEngine;
        float motion = SolbelioFrameHistory.lastMotionPixels();
        return switch (engine) {
            case ADAPTIVE -> {
                // One latch is shared by ADAPTIVE, SMART and HYBRID, so switching among them keeps
                // its state. Between 2 and 5px it holds.
                if (motion > ADAPT_HI_PX) adaptiveLive = true;
                else if (motion < ADAPT_LO_PX) adaptiveLive = false;
                yield adaptiveLive ? SolbelioConfig.FgEngine.REPROJECTION : SolbelioConfig.FgEngine.INTERPOLATION;
            }
            case SMART -> {
                if (motion > ADAPT_HI_PX) adaptiveLive = true;
                else if (motion < ADAPT_LO_PX) adaptiveLive = false;
                if (adaptiveLive) yield SolbelioConfig.FgEngine.REPROJECTION;
                // SMART, unlatched, above 2px uses optical flow; at 2px or below it uses plain
                // interpolation.
                yield motion > ADAPT_LO_PX ? SolbelioConfig.FgEngine.OPTICAL_FLOW : SolbelioConfig.FgEngine.INTERPOLATION;
            }
            case HYBRID -> {
                if (motion > ADAPT_HI_PX) adaptiveLive = true;
                else if (motion < ADAPT_LO_PX) adaptiveLive = false;
                yield adaptiveLive ? SolbelioConfig.FgEngine.REPROJECTION : SolbelioConfig.FgEngine.OPTICAL_FLOW;
            }
            // FLUID and CINEMATIC map to fixed engines and never touch the latch.
            case FLUID -> SolbelioConfig.FgEngine.OPTICAL_FLOW;
            case CINEMATIC -> SolbelioConfig.FgEngine.INTERPOLATION;
            default -> engine;
        };
    }

    /** Artifact-guard strength, clamped to 0..1; at least 0.6 for the cinematic engine. */
    private static float cinematicGuard(SolbelioConfig cfg, SolbelioConfig.FgEngine userEng) {
        float g = Math.max(0f, Math.min(1f, cfg.fgArtifactGuard));
        // CINEMATIC raises the guard to at least 0.6; user values above that are kept.
        if (userEng == SolbelioConfig.FgEngine.CINEMATIC) g = Math.max(g, 0.6f);
        return g;
    }

    /** Read the camera entity's (or player's) current view angles into {@link #fgLiveAngles}. */
    private static boolean liveViewAngles() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return false;
        Entity cam = mc.getCameraEntity();
        if (cam == null) cam = mc.player;
        if (cam == null) return false;
        // Partial tick 1.0 takes the most recent angles.
        fgLiveAngles[0] = cam.getViewYRot(1.0f);
        fgLiveAngles[1] = cam.getViewXRot(1.0f);
        return true;
    }

    /** After a real frame: roll the frame-gen snapshots, then apply BFI. */
    private static void frameGenCompleteReal(GpuDevice device, CommandEncoder enc, RenderTarget mainTarget) {
        // Snapshots are rolled before BFI, so the copy into frame B is taken before any dimming.
        frameGenRollAndPresent(device, enc, mainTarget);
        applyBfiIfDark(device, enc, mainTarget);
    }

    /** Update the real-frame timing, shift the pending camera and this frame's color/depth into the snapshot pair, and
     * present an interpolated frame once the pair is complete. */
    private static void frameGenRollAndPresent(GpuDevice device, CommandEncoder enc, RenderTarget mainTarget) {
        SolbelioConfig cfg = SolbelioConfig.get();
        if (frameGenBroken || !cfg.isFrameGenActive()) { fgPairCount = 0; fgPendingValid = false; return; }
        try {
            ensureInterpResources(device, mainTarget.width, mainTarget.height);
            long now = System.nanoTime();

            // Render time runs from frameGenBegin's stamp to here, smoothed 0.85 / 0.15; readings
            // of 1s or more are ignored.
            if (fgRealStartNs > 0) {
                float renderMs = (now - fgRealStartNs) / 1e6f;
                if (renderMs > 0 && renderMs < 1000) fgRenderMs = fgRenderMs * 0.85f + renderMs * 0.15f;
            }
            if (fgLastRealPresentNs > 0) {
                // The cycle spans the real frame plus the generated frames presented since the
                // previous real present.
                float cycleMs = (now - fgLastRealPresentNs) / 1e6f;   // real frame + the generated ones
                if (cycleMs > 0 && cycleMs < 1000) fgCycleMs = fgCycleMs * 0.85f + cycleMs * 0.15f;
            }
            // Updated even when the pair cannot advance, so pacing and staleness use this present.
            fgLastRealPresentNs = now;
            updateFgFactorCeiling(cfg);
            consecutiveGenerated = 0;             // a real frame just went out
            if (PROFILE) { profReal++; profPresentTick(); }

            // Without the pipeline or snapshot targets, the pair is emptied so that it refills
            // once they exist.
            if (!interpReady || fgColorA == null || fgColorB == null) { fgPairCount = 0; return; }

            // Admit the pending real frame as the new B; the old B becomes A.
            if (fgPendingValid) {
                // Textures are swapped rather than copied: the old A texture is reused as the new
                // B and overwritten below.
                TextureTarget swap = fgColorA; fgColorA = fgColorB; fgColorB = swap;
                TextureTarget dswap = fgDepthA; fgDepthA = fgDepthB; fgDepthB = dswap;
                fgVpA.set(fgVpB);
                fgPosAX = fgPosBX; fgPosAY = fgPosBY; fgPosAZ = fgPosBZ;
                fgYawA = fgYawB; fgPitchA = fgPitchB;
                fgVpB.set(fgPendingVp);
                fgPosBX = fgPendX; fgPosBY = fgPendY; fgPosBZ = fgPendZ;
                fgYawB = fgPendYaw; fgPitchB = fgPendPitch;
                fgPendingValid = false;

                int w = Math.min(fgColorB.width, mainTarget.width);
                int h = Math.min(fgColorB.height, mainTarget.height);
                enc.copyTextureToTexture(mainTarget.getColorTexture(), fgColorB.getColorTexture(),
                        0, 0, 0, 0, 0, w, h);
                // B's depth is copied right after its colour, from the same scene depth.
                fgDepthCopy(enc, fgDepthB);
                // Counts up to 2. The first real frame after a reset gives 1, and no frame is
                // generated until the second.
                fgPairCount = Math.min(2, fgPairCount + 1);
            }
            if (fgPairCount >= 2) {
                // With a full pair, the output of presentInterpolated is written over mainTarget
                // after the copy into frame B.
                presentInterpolated(device, enc, mainTarget);
            }
        } catch (Throwable t) {
            // Frame gen stays off for the session until requestReset.
            frameGenBroken = true;
            Solbelio.LOGGER.error("[Solbelio] Frame-gen snapshot failed; disabling it for this session", t);
        }
    }

    /** Compile the interpolation pipelines and create the sampler, UBOs and snapshot targets at the current size. */
    private static void ensureInterpResources(GpuDevice device, int w, int h) {
        if (!interpReady) {
            // Only a successful compile is latched, so a failure is retried on the next real
            // frame.
            interpReady = device.precompilePipeline(SolbelioShaders.INTERP).isValid();
            if (!interpReady) {
                Solbelio.LOGGER.error("[Solbelio] Frame-gen interpolation pipeline compile failed");
                return;
            }
        }
        // Optical-flow shader is optional and only compiled when the config may use it; without it INTERP is used.
        if (SolbelioConfig.get().mayUseOpticalFlow() && !interpFlowTried) {
            // Compiled at most once, and only when the config can select optical flow.
            interpFlowReady = device.precompilePipeline(SolbelioShaders.INTERP_FLOW).isValid();
            interpFlowTried = true;
            if (!interpFlowReady)
                Solbelio.LOGGER.warn("[Solbelio] Optical-flow interpolation shader failed to compile; using camera-reprojection frame gen");
        }
        if (linearSampler == null) {
            linearSampler = device.createSampler(
                    AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                    FilterMode.LINEAR, FilterMode.LINEAR,
                    1, OptionalDouble.empty());
        }
        if (interpUbo == null) {
            interpUbo = device.createBuffer(() -> "solbelio/interp_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, INTERP_UBO_SIZE);
        }
        if (fgColorA == null) {
            fgColorA = makeTarget("solbelio_fg_a", w, h, false, Fmt.RGBA8);
        } else if (fgColorA.width != w || fgColorA.height != h) {
            // Any snapshot resize empties the pair, because the old contents no longer match.
            fgColorA.resize(w, h); fgPairCount = 0; // resolution change -> refill the pair
        }
        if (fgColorB == null) {
            fgColorB = makeTarget("solbelio_fg_b", w, h, false, Fmt.RGBA8);
        } else if (fgColorB.width != w || fgColorB.height != h) {
            fgColorB.resize(w, h); fgPairCount = 0;
        }

        // Per-snapshot depth copies (R32F color targets written by DEPTH_COPY).
        if (!depthCopyTried) {
            depthCopyReady = device.precompilePipeline(SolbelioShaders.DEPTH_COPY).isValid();
            depthCopyTried = true;
            if (!depthCopyReady)
                Solbelio.LOGGER.warn("[Solbelio] Depth-copy pipeline compile failed; frame-gen hand guard disabled");
        }
        if (depthCopyReady) {
            if (depthCopyUbo == null)
                depthCopyUbo = device.createBuffer(() -> "solbelio/depth_copy_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
            if (fgDepthA == null) {
                fgDepthA = makeTarget("solbelio_fg_depth_a", w, h, false, Fmt.R32F);
            } else if (fgDepthA.width != w || fgDepthA.height != h) {
                fgDepthA.resize(w, h); fgPairCount = 0;
            }
            if (fgDepthB == null) {
                fgDepthB = makeTarget("solbelio_fg_depth_b", w, h, false, Fmt.R32F);
            } else if (fgDepthB.width != w || fgDepthB.height != h) {
                fgDepthB.resize(w, h); fgPairCount = 0;
            }
            // Recomputed on every call from depthCopyReady.
            fgDepthReady = true;
        } else {
            fgDepthReady = false;
        }
    }

    /** Copy the scene depth into {@code dst} (R32F) with the DEPTH_COPY pass. */
    private static void fgDepthCopy(CommandEncoder enc, TextureTarget dst) {
        // Skipped when any input is missing. Frame A's depth then falls back to scene depth in
        // presentInterpolated.
        if (!fgDepthReady || dst == null || depthCopyUbo == null || !samplersReady()
                || sceneTarget == null || sceneTarget.getDepthTextureView() == null) return;
        int dw = dst.width, dh = dst.height;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, UBO_SIZE)
                    .putVec4(dw, dh, dw, dh).putFloat(0.0f).get();       // 1:1 (inputSize == outputSize)
            enc.writeToBuffer(depthCopyUbo.slice(), data);
        }
        try (RenderPass pass = enc.createRenderPass(() -> "solbelio/fg_depth_copy",
                dst.getColorTextureView(), NO_CLEAR)) {
            pass.setPipeline(SolbelioShaders.DEPTH_COPY);
            bindTex(pass, "InSampler", sceneTarget.getDepthTextureView(), false); // nearest depth sample
            pass.setUniform("FsrConfig", depthCopyUbo);
            draw(pass);
        }
    }

    // === Lifecycle. =================================================================================

    /** Release every GPU resource this renderer owns. */
    public static void dispose() { releaseGpuResources(); }

    private static void releaseGpuResources() {
        // Cleared first, so isInsideLevel and shouldDeferHand turn false before the targets go
        // away.
        insideLevel = false;
        if (sceneTarget != null) { sceneTarget.destroyBuffers(); sceneTarget = null; }
        if (easuTarget != null) { easuTarget.destroyBuffers(); easuTarget = null; }
        if (fgColorA != null) { fgColorA.destroyBuffers(); fgColorA = null; }
        if (fgColorB != null) { fgColorB.destroyBuffers(); fgColorB = null; }
        if (fgDepthA != null) { fgDepthA.destroyBuffers(); fgDepthA = null; }
        if (fgDepthB != null) { fgDepthB.destroyBuffers(); fgDepthB = null; }
        fgDepthReady = false;
        if (taaCurrentTarget != null) { taaCurrentTarget.destroyBuffers(); taaCurrentTarget = null; }
        if (taaHistoryTarget != null) { taaHistoryTarget.destroyBuffers(); taaHistoryTarget = null; }
        if (postA != null) { postA.destroyBuffers(); postA = null; }
        if (postB != null) { postB.destroyBuffers(); postB = null; }
        if (motionPrevTarget != null) { motionPrevTarget.destroyBuffers(); motionPrevTarget = null; }
        motionPrevValid = false;
        if (bfiScratch != null) { bfiScratch.destroyBuffers(); bfiScratch = null; }
        if (fgCleanScratch != null) { fgCleanScratch.destroyBuffers(); fgCleanScratch = null; }
        if (mvecTarget != null) { mvecTarget.destroyBuffers(); mvecTarget = null; }
        if (rrDenoiseScratch != null) { rrDenoiseScratch.destroyBuffers(); rrDenoiseScratch = null; }
        if (easuUbo != null) { easuUbo.close(); easuUbo = null; }
        if (fxaaUbo != null) { fxaaUbo.close(); fxaaUbo = null; }
        if (compareUbo != null) { compareUbo.close(); compareUbo = null; }
        if (sharpenUbo != null) { sharpenUbo.close(); sharpenUbo = null; }
        if (vibranceUbo != null) { vibranceUbo.close(); vibranceUbo = null; }
        if (motionUbo != null) { motionUbo.close(); motionUbo = null; }
        if (bfiUbo != null) { bfiUbo.close(); bfiUbo = null; }
        if (fgCleanUbo != null) { fgCleanUbo.close(); fgCleanUbo = null; }
        if (mvecUbo != null) { mvecUbo.close(); mvecUbo = null; }
        if (entityMvecUbo != null) { entityMvecUbo.close(); entityMvecUbo = null; }
        if (depthCopyUbo != null) { depthCopyUbo.close(); depthCopyUbo = null; }
        if (rrDenoiseUbo != null) { rrDenoiseUbo.close(); rrDenoiseUbo = null; }
        if (rcasUbo != null) { rcasUbo.close(); rcasUbo = null; }
        if (interpUbo != null) { interpUbo.close(); interpUbo = null; }
        if (taaUbo != null) { taaUbo.close(); taaUbo = null; }
        if (pointSampler != null) { pointSampler.close(); pointSampler = null; }
        if (linearSampler != null) { linearSampler.close(); linearSampler = null; }
        // Frame-gen and TAA state are cleared with the resources, so nothing reads released
        // textures later.
        fgPairCount = 0;
        fgPendingValid = false;
        consecutiveGenerated = 0;
        taaHistoryValid = false;
    }

    /** Invalidate temporal and frame-gen state after a camera teleport / world change. */
    public static void requestReset() {
        taaHistoryValid = false;
        fgPendingValid = false;
        fgPairCount = 0;
        consecutiveGenerated = 0;
        // Unlike dispose, this also re-arms frame gen after a session kill.
        frameGenBroken = false;          // give frame gen another try
        paceLastReleaseNs = 0L;
        // Clearing the anchor means the next beginLevel applies the exact computed size.
        sceneAppliedW = 0; sceneAppliedH = 0;   // drop the size hysteresis
        // The rescue ladder restarts at full scale after a teleport or world change.
        resetRescue(SolbelioConfig.get());
    }

    // === Resource setup. ======================================================================

    private static void ensureResources(int lowW, int lowH, int outW, int outH) {
        GpuDevice device = RenderSystem.getDevice();

        // Retried until both EASU and RCAS compile, since upscaleTo returns early without them.
        if (!pipelinesReady) {
            boolean easuOk = device.precompilePipeline(SolbelioShaders.EASU).isValid();
            boolean rcasOk = device.precompilePipeline(SolbelioShaders.RCAS).isValid();
            pipelinesReady = easuOk && rcasOk;
            if (!pipelinesReady)
                Solbelio.LOGGER.error("[Solbelio] FSR pipeline compile failed (easu={}, rcas={})", easuOk, rcasOk);
        }
        // Spatial pipelines; XS1 is optional.
        if (!spatialTried) {
            boolean biOk = device.precompilePipeline(SolbelioShaders.BILINEAR).isValid();
            boolean bcOk = device.precompilePipeline(SolbelioShaders.BICUBIC).isValid();
            xs1Ready = device.precompilePipeline(SolbelioShaders.XS1).isValid();
            // XS1 is excluded from spatialReady; its absence only swaps in the bilinear pipeline.
            spatialReady = biOk && bcOk;
            spatialTried = true;
            if (!spatialReady)
                Solbelio.LOGGER.warn("[Solbelio] Spatial pipeline compile failed (bilinear={}, bicubic={})", biOk, bcOk);
            if (!xs1Ready) Solbelio.LOGGER.warn("[Solbelio] XS1 pipeline compile failed; XS1 falls back to bilinear");
        }
        // NIS-style pipeline - a miss only affects that mode.
        if (!nisTried) {
            nisReady = device.precompilePipeline(SolbelioShaders.NIS_STYLE).isValid();
            nisTried = true;
            if (!nisReady) Solbelio.LOGGER.warn("[Solbelio] NIS-Style pipeline compile failed; that mode falls back to FSR1");
        }
        // Created before any pass runs, so samplersReady() turns true here.
        if (pointSampler == null) {
            pointSampler = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                    FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.empty());
        }
        if (linearSampler == null) {
            linearSampler = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                    FilterMode.LINEAR, FilterMode.LINEAR, 1, OptionalDouble.empty());
        }
        if (easuUbo == null) {
            easuUbo = device.createBuffer(() -> "solbelio/easu_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
        }
        if (rcasUbo == null) {
            rcasUbo = device.createBuffer(() -> "solbelio/rcas_ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_SIZE);
        }

        // Resize each target only when its dimensions changed.
        if (sceneTarget == null) {
            // The scene target is the only target with a depth attachment. Temporal, denoise,
            // frame-gen and depth-copy passes all read it.
            sceneTarget = makeTarget("solbelio_scene", lowW, lowH, true, Fmt.RGBA8);
        } else if (sceneTarget.width != lowW || sceneTarget.height != lowH) {
            sceneTarget.resize(lowW, lowH);
        }
        if (easuTarget == null) {
            easuTarget = makeTarget("solbelio_easu", outW, outH, false, Fmt.RGBA8);
        } else if (easuTarget.width != outW || easuTarget.height != outH) {
            easuTarget.resize(outW, outH);
        }
    }

}
