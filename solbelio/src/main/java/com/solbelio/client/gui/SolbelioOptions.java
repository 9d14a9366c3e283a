/*
 * Builds Minecraft OptionInstance controls bound to one SolbelioConfig: each factory takes its
 * starting value from a config field, and its change callback writes the new value back and, in
 * all but performanceMode, calls save(). The upscaler, quality, sharpness, frame generation and
 * render scale factories also call markCustom() before saving, while the overlay, frame-generation
 * tuning and post-effect controls do not. Enum pickers need a string codec and a fixed value list,
 * and their captions come from the label helpers below. The upscaler picker offers only the
 * built-in list, but advanceUpscaler steps through that list and then the upscalers held by
 * SolbelioUpscalerRegistry.
 */
package com.solbelio.client.gui;

import com.mojang.serialization.Codec;
import com.solbelio.client.upscaler.CommunityUpscaler;
import com.solbelio.client.upscaler.SolbelioUpscalerRegistry;
import com.solbelio.config.SolbelioConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/**
 * Factories for the Solbelio GUI controls. Each setter writes the shared
 * config and saves it.
 */
public final class SolbelioOptions {

    /**
     * Translatable component holding only a key, so the shown text follows the client's language
     * file rather than a fixed string.
     */
    public static final Component HEADER = Component.translatable("solbelio.option.header");

    /**
     * Every member is static, so no instance is ever needed.
     */
    private SolbelioOptions() {}

    // --- Enum codecs (OptionInstance.Enum requires one). ---
    private static final Codec<SolbelioConfig.Quality> QUALITY_CODEC =
            Codec.STRING.xmap(SolbelioConfig.Quality::valueOf, SolbelioConfig.Quality::name);
    /**
     * Each codec maps a constant to its name() string and back through valueOf, which throws
     * IllegalArgumentException for a string that names no constant instead of producing a codec
     * error.
     */
    private static final Codec<SolbelioConfig.FrameGen> FRAMEGEN_CODEC =
            Codec.STRING.xmap(SolbelioConfig.FrameGen::valueOf, SolbelioConfig.FrameGen::name);
    private static final Codec<SolbelioConfig.UpscaleMode> MODE_CODEC =
            Codec.STRING.xmap(SolbelioConfig.UpscaleMode::valueOf, SolbelioConfig.UpscaleMode::name);
    private static final Codec<SolbelioConfig.TargetFps> TARGETFPS_CODEC =
            Codec.STRING.xmap(SolbelioConfig.TargetFps::valueOf, SolbelioConfig.TargetFps::name);
    private static final Codec<SolbelioConfig.FgEngine> FGENGINE_CODEC =
            Codec.STRING.xmap(SolbelioConfig.FgEngine::valueOf, SolbelioConfig.FgEngine::name);
    private static final Codec<SolbelioConfig.FgReprojectQuality> REPROJQ_CODEC =
            Codec.STRING.xmap(SolbelioConfig.FgReprojectQuality::valueOf, SolbelioConfig.FgReprojectQuality::name);

    /** The built-in upscalers offered in the picker: Off, Nearest (XS1),
     *  Bilinear, Bicubic, FSR 3, XAIS 2 and XeSS. Other modes, including
     *  community upscalers, aren't listed here. */
    public static final List<SolbelioConfig.UpscaleMode> BUILTIN_UPSCALERS = buildUpscalerList();

    /**
     * Plain on/off switch for the whole feature; unlike the upscaling controls it leaves the
     * preset state alone and only saves.
     */
    public static OptionInstance<Boolean> enabled(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.enabled", cfg.enabled, v -> {
            cfg.enabled = v;
            cfg.save();
        });
    }

    /**
     * The picker cycles through BUILTIN_UPSCALERS only, so a stored mode outside that list, such
     * as COMMUNITY or FSR1, is shown as NEAREST; cfg.mode itself is written only when the callback
     * runs.
     */
    public static OptionInstance<SolbelioConfig.UpscaleMode> upscaler(SolbelioConfig cfg) {
        // Captions come from modeLabel as literal text, not translation keys, so they stay in
        // English in every language.
        return new OptionInstance<>("solbelio.option.upscaler", OptionInstance.noTooltip(),
                (caption, v) -> Component.literal(modeLabel(v)),
                new OptionInstance.Enum<>(BUILTIN_UPSCALERS, MODE_CODEC),
                BUILTIN_UPSCALERS.contains(cfg.mode) ? cfg.mode : SolbelioConfig.UpscaleMode.NEAREST,
                v -> { cfg.mode = v; cfg.markCustom(); cfg.save(); });
    }

    /**
     * The offered list runs from supersampling down to Ultra Performance and then Dynamic; CUSTOM
     * is left out, so a custom scale can only be reached through the renderScale slider.
     */
    public static OptionInstance<SolbelioConfig.Quality> quality(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.quality", OptionInstance.noTooltip(),
                (caption, v) -> qualityLabel(v),
                new OptionInstance.Enum<>(List.of(SolbelioConfig.Quality.SSAA_2X,
                        SolbelioConfig.Quality.SSAA_15X,
                        SolbelioConfig.Quality.SSAA_125X,
                        SolbelioConfig.Quality.NATIVE_AA,
                        SolbelioConfig.Quality.MAX_QUALITY,
                        SolbelioConfig.Quality.ULTRA_QUALITY,
                        SolbelioConfig.Quality.QUALITY,
                        SolbelioConfig.Quality.BALANCED,
                        SolbelioConfig.Quality.PERFORMANCE,
                        SolbelioConfig.Quality.ULTRA_PERFORMANCE,
                        SolbelioConfig.Quality.DYNAMIC), QUALITY_CODEC),
                cfg.quality,
                v -> { cfg.quality = v; cfg.markCustom(); cfg.save(); });
    }

    /**
     * UnitDouble keeps the value in 0..1, and the caption rounds it to a percent, so 0.347 shows
     * as 35%; the float field is widened for the slider and narrowed back with floatValue() on
     * change.
     */
    public static OptionInstance<Double> sharpness(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.sharpness", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption,
                        Component.literal(Math.round(v * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.sharpness,
                v -> { cfg.sharpness = v.floatValue(); cfg.markCustom(); cfg.save(); });
    }

    /**
     * Example: a stored fgFactor of 3 opens the slider at 2 with the caption 2×, and dragging to 0
     * stores a factor of 1 and shows Off; IntRange(0, 9) caps the stored factor at 10, and a
     * stored factor of 0 or below opens at 0.
     */
    public static OptionInstance<Integer> frameGeneration(SolbelioConfig cfg) {
        // The slider shows generated frames (FG factor - 1); 0 = Off.
        // The stored factor is >= 1.
        return new OptionInstance<>("solbelio.option.frame_generation", OptionInstance.noTooltip(),
                (caption, v) -> Component.literal(v <= 0 ? "Off" : v + "×"),
                new OptionInstance.IntRange(0, 9),
                Math.max(0, cfg.fgFactor - 1),
                v -> { cfg.fgFactor = Math.max(1, v + 1); cfg.markCustom(); cfg.save(); });
    }

    /**
     * Captions show each constant's numeric value field; only these four rates are offered, and
     * the choice does not mark the preset as custom.
     */
    public static OptionInstance<SolbelioConfig.TargetFps> targetFps(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.target_fps", OptionInstance.noTooltip(),
                (caption, v) -> Component.literal(Integer.toString(v.value)),
                new OptionInstance.Enum<>(List.of(SolbelioConfig.TargetFps.FPS60,
                        SolbelioConfig.TargetFps.FPS90,
                        SolbelioConfig.TargetFps.FPS120,
                        SolbelioConfig.TargetFps.FPS144), TARGETFPS_CODEC),
                cfg.targetFps,
                v -> { cfg.targetFps = v; cfg.save(); });
    }

    /**
     * Toggles the on-screen overlay; saving is the only side effect.
     */
    public static OptionInstance<Boolean> overlay(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.overlay", cfg.showOverlay, v -> {
            cfg.showOverlay = v;
            cfg.save();
        });
    }

    /**
     * Separate flag from showOverlay, so both can be set independently here.
     */
    public static OptionInstance<Boolean> overlayDetailed(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.overlay_detailed", cfg.overlayDetailed, v -> {
            cfg.overlayDetailed = v;
            cfg.save();
        });
    }

    /**
     * Offers every FgEngine constant in declaration order, because the list is built from
     * values().
     */
    public static OptionInstance<SolbelioConfig.FgEngine> fgEngine(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.fg_engine", OptionInstance.noTooltip(),
                (caption, v) -> Component.literal(fgEngineLabel(v)),
                new OptionInstance.Enum<>(List.of(fgEngines()), FGENGINE_CODEC),
                cfg.fgEngine,
                v -> { cfg.fgEngine = v; cfg.save(); });
    }

    /**
     * Exactly three reprojection levels are offered; the order of this list is the cycling order
     * of the button.
     */
    public static OptionInstance<SolbelioConfig.FgReprojectQuality> reprojectQuality(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.reproject_quality", OptionInstance.noTooltip(),
                (caption, v) -> Component.literal(reprojectQualityLabel(v)),
                new OptionInstance.Enum<>(List.of(SolbelioConfig.FgReprojectQuality.STANDARD,
                        SolbelioConfig.FgReprojectQuality.BALANCED,
                        SolbelioConfig.FgReprojectQuality.QUALITY), REPROJQ_CODEC),
                cfg.reprojectQuality,
                v -> { cfg.reprojectQuality = v; cfg.save(); });
    }

    /** All FG engine values, as offered in the picker. */
    public static SolbelioConfig.FgEngine[] fgEngines() {
        // values() returns a new array on each call, so wrapping it in List.of cannot change the
        // enum's own order.
        return SolbelioConfig.FgEngine.values();
    }

    /** Display label for an FG engine value. */
    public static String fgEngineLabel(SolbelioConfig.FgEngine e) {
        // The switch has no default branch, so adding an FgEngine constant stops compilation until
        // it gets a label here; a null engine throws NullPointerException.
        return switch (e) {
            case INTERPOLATION -> "Interpolation";
            case OPTICAL_FLOW -> "Optical Flow";
            case REPROJECTION -> "Live Reprojection";
            case ADAPTIVE -> "Adaptive (Auto)";
            case SMART -> "Smart (3-way Auto)";
            case HYBRID -> "Hybrid (Flow + Warp)";
            case FLUID -> "Fluid (Max Smooth)";
            case CINEMATIC -> "Cinematic (Clean)";
        };
    }

    /**
     * Same exhaustive switch as fgEngineLabel: each FgReprojectQuality constant needs a case or
     * the class won't compile.
     */
    public static String reprojectQualityLabel(SolbelioConfig.FgReprojectQuality q) {
        return switch (q) {
            case STANDARD -> "Standard";
            case BALANCED -> "Balanced";
            case QUALITY -> "Quality";
        };
    }

    /**
     * Frame warp switch, kept in the config field frameWarp and saved on each change.
     */
    public static OptionInstance<Boolean> frameWarp(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.frame_warp", cfg.frameWarp, v -> {
            cfg.frameWarp = v;
            cfg.save();
        });
    }

    /**
     * Turns the vibrance effect on or off; its strength is a separate slider below.
     */
    public static OptionInstance<Boolean> vibrance(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.vibrance", cfg.vibrance, v -> {
            cfg.vibrance = v;
            cfg.save();
        });
    }

    /**
     * 0..1 slider shown as a percent; changing it does not call markCustom, so it leaves the
     * preset state as it is.
     */
    public static OptionInstance<Double> vibranceStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.vibrance_strength", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption,
                        Component.literal(Math.round(v * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.vibranceStrength,
                v -> { cfg.vibranceStrength = v.floatValue(); cfg.save(); });
    }

    /**
     * Same percent slider pattern, stored in historyStrength as a float.
     */
    public static OptionInstance<Double> historyStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.history_strength", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption,
                        Component.literal(Math.round(v * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.historyStrength,
                v -> { cfg.historyStrength = v.floatValue(); cfg.save(); });
    }

    /**
     * Same percent slider pattern, stored in ghostReduction; 0.5 is shown as 50%.
     */
    public static OptionInstance<Double> ghostReduction(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.ghost_reduction", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption,
                        Component.literal(Math.round(v * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.ghostReduction,
                v -> { cfg.ghostReduction = v.floatValue(); cfg.save(); });
    }

    /**
     * The initial value is rounded and clamped: a scale of 0.667 gives 67, 0.004 gives 0 and is
     * raised to 1, and 1.5 gives 150 and is lowered to 100.
     */
    public static OptionInstance<Integer> renderScale(SolbelioConfig cfg) {
        // Render scale in percent (1..100); moving the slider switches the
        // quality to CUSTOM with that scale.
        int initial = Math.max(1, Math.min(100, Math.round(cfg.effectiveRenderScale() * 100f)));
        // Caption is the whole-number percent, so a value of 67 reads 67%.
        return new OptionInstance<>("solbelio.option.render_scale", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption, Component.literal(v + "%")),
                new OptionInstance.IntRange(1, 100, true),
                initial,
                v -> { cfg.quality = SolbelioConfig.Quality.CUSTOM;
                       // Dividing by the float literal avoids integer division, so 67 becomes
                       // 0.67f rather than 0; quality is set to CUSTOM first so this scale is the
                       // one that applies.
                       cfg.customRenderScale = v / 100f;
                       cfg.markCustom(); cfg.save(); });
    }

    /**
     * Toggles motionAdaptive and saves; no other field changes.
     */
    public static OptionInstance<Boolean> motionAdaptive(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.motion_adaptive", cfg.motionAdaptive, v -> {
            cfg.motionAdaptive = v;
            cfg.save();
        });
    }

    // Performance mode is applied through the config's own setter.
    public static OptionInstance<Boolean> performanceMode(SolbelioConfig cfg) {
        // This callback neither calls save() nor markCustom() itself; whatever setPerformanceMode
        // does with the value is all that happens on change.
        return OptionInstance.createBoolean("solbelio.option.performance_mode",
                cfg.performanceMode, v -> cfg.setPerformanceMode(v));
    }

    /**
     * Toggles lowFpsRescue and saves.
     */
    public static OptionInstance<Boolean> lowFpsRescue(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.low_fps_rescue", cfg.lowFpsRescue, v -> {
            cfg.lowFpsRescue = v;
            cfg.save();
        });
    }

    /**
     * Toggles staticRefine and saves.
     */
    public static OptionInstance<Boolean> staticRefine(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.static_refine", cfg.staticRefine, v -> {
            cfg.staticRefine = v;
            cfg.save();
        });
    }

    /**
     * Frame-generation pacing flag, separate from the general framePacing toggle further down.
     */
    public static OptionInstance<Boolean> fgPacing(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_pacing", cfg.fgPacing, v -> {
            cfg.fgPacing = v;
            cfg.save();
        });
    }

    /**
     * Toggles entityMvec and saves.
     */
    public static OptionInstance<Boolean> entityMvec(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.entity_mvec", cfg.entityMvec, v -> {
            cfg.entityMvec = v;
            cfg.save();
        });
    }

    /**
     * Toggles handNative and saves; it is independent of handMvec.
     */
    public static OptionInstance<Boolean> handNative(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.hand_native", cfg.handNative, v -> {
            cfg.handNative = v;
            cfg.save();
        });
    }

    /**
     * Toggles handMvec and saves.
     */
    public static OptionInstance<Boolean> handMvec(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.hand_mvec", cfg.handMvec, v -> {
            cfg.handMvec = v;
            cfg.save();
        });
    }

    /**
     * Toggles the fxaa flag and saves.
     */
    public static OptionInstance<Boolean> fxaa(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fxaa", cfg.fxaa, v -> {
            cfg.fxaa = v;
            cfg.save();
        });
    }

    /**
     * Toggles rayReconDenoise and saves.
     */
    public static OptionInstance<Boolean> rayReconDenoise(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.ray_recon_denoise", cfg.rayReconDenoise, v -> {
            cfg.rayReconDenoise = v;
            cfg.save();
        });
    }

    /**
     * Toggles lowLatency and saves.
     */
    public static OptionInstance<Boolean> lowLatency(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.low_latency", cfg.lowLatency, v -> {
            cfg.lowLatency = v;
            cfg.save();
        });
    }

    /**
     * Switch for output sharpening; its strength is the next slider.
     */
    public static OptionInstance<Boolean> outputSharpen(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.output_sharpen", cfg.outputSharpen, v -> {
            cfg.outputSharpen = v;
            cfg.save();
        });
    }

    /**
     * 0..1 strength shown as a percent, stored as a float.
     */
    public static OptionInstance<Double> outputSharpenStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.output_sharpen_strength", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption,
                        Component.literal(Math.round(v * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.outputSharpenStrength,
                v -> { cfg.outputSharpenStrength = v.floatValue(); cfg.save(); });
    }

    /**
     * Toggles fgQuickTurnGuard and saves.
     */
    public static OptionInstance<Boolean> fgQuickTurnGuard(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_quick_turn_guard", cfg.fgQuickTurnGuard, v -> {
            cfg.fgQuickTurnGuard = v;
            cfg.save();
        });
    }

    /**
     * Artifact guard level as a 0..1 percent slider, stored in fgArtifactGuard.
     */
    public static OptionInstance<Double> fgArtifactGuard(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.fg_artifact_guard", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption,
                        Component.literal(Math.round(v * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.fgArtifactGuard,
                v -> { cfg.fgArtifactGuard = v.floatValue(); cfg.save(); });
    }

    /**
     * Toggles fgEdgeFill and saves.
     */
    public static OptionInstance<Boolean> fgEdgeFill(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_edge_fill", cfg.fgEdgeFill, v -> {
            cfg.fgEdgeFill = v;
            cfg.save();
        });
    }

    /**
     * Toggles fgRealisticLatency and saves.
     */
    public static OptionInstance<Boolean> fgRealisticLatency(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_realistic_latency", cfg.fgRealisticLatency, v -> {
            cfg.fgRealisticLatency = v;
            cfg.save();
        });
    }

    /**
     * Toggles fgMotionResolution and saves.
     */
    public static OptionInstance<Boolean> fgMotionResolution(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_motion_resolution", cfg.fgMotionResolution, v -> {
            cfg.fgMotionResolution = v;
            cfg.save();
        });
    }

    /**
     * The translation key says reprojection but the field written is spatialReproject; renaming
     * one does not rename the other.
     */
    public static OptionInstance<Boolean> reprojection(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.reprojection", cfg.spatialReproject, v -> {
            cfg.spatialReproject = v;
            cfg.save();
        });
    }

    /**
     * Switch for motion sharpening; its strength slider and camera toggle are separate controls.
     */
    public static OptionInstance<Boolean> motionSharpen(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.motion_sharpen", cfg.motionSharpen, v -> {
            cfg.motionSharpen = v;
            cfg.save();
        });
    }

    /**
     * Motion sharpen strength as a 0..1 percent slider.
     */
    public static OptionInstance<Double> motionSharpenStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.motion_sharpen_strength", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption,
                        Component.literal(Math.round(v * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.motionSharpenStrength,
                v -> { cfg.motionSharpenStrength = v.floatValue(); cfg.save(); });
    }

    /**
     * Switch for frame-generation denoising; strength follows.
     */
    public static OptionInstance<Boolean> fgDenoise(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_denoise", cfg.fgDenoise, v -> {
            cfg.fgDenoise = v;
            cfg.save();
        });
    }

    /**
     * Denoise strength as a 0..1 percent slider, stored in fgDenoiseStrength.
     */
    public static OptionInstance<Double> fgDenoiseStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.fg_denoise_strength", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption,
                        Component.literal(Math.round(v * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.fgDenoiseStrength,
                v -> { cfg.fgDenoiseStrength = v.floatValue(); cfg.save(); });
    }

    /**
     * Switch for fgClarity; strength follows.
     */
    public static OptionInstance<Boolean> fgClarity(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_clarity", cfg.fgClarity, v -> {
            cfg.fgClarity = v;
            cfg.save();
        });
    }

    /**
     * Clarity strength as a 0..1 percent slider, stored in fgClarityStrength.
     */
    public static OptionInstance<Double> fgClarityStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.fg_clarity_strength", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption,
                        Component.literal(Math.round(v * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.fgClarityStrength,
                v -> { cfg.fgClarityStrength = v.floatValue(); cfg.save(); });
    }

    /**
     * General frame pacing flag, stored apart from fgPacing.
     */
    public static OptionInstance<Boolean> framePacing(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.frame_pacing", cfg.framePacing, v -> {
            cfg.framePacing = v;
            cfg.save();
        });
    }

    /**
     * Toggles motionSharpenCamera and saves.
     */
    public static OptionInstance<Boolean> motionSharpenCamera(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.motion_sharpen_camera", cfg.motionSharpenCamera, v -> {
            cfg.motionSharpenCamera = v;
            cfg.save();
        });
    }

    /**
     * Switch for bfi; its strength is the next slider.
     */
    public static OptionInstance<Boolean> bfi(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.bfi", cfg.bfi, v -> {
            cfg.bfi = v;
            cfg.save();
        });
    }

    /**
     * bfi strength as a 0..1 percent slider, stored in bfiStrength.
     */
    public static OptionInstance<Double> bfiStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.bfi_strength", OptionInstance.noTooltip(),
                (caption, v) -> Options.genericValueLabel(caption,
                        Component.literal(Math.round(v * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.bfiStrength,
                v -> { cfg.bfiStrength = v.floatValue(); cfg.save(); });
    }

    // --- Labels ---
    private static Component qualityLabel(SolbelioConfig.Quality q) {
        // DYNAMIC and CUSTOM get literal English text while the rest use translation keys; CUSTOM
        // needs a case even though the picker never offers it, because the switch must cover every
        // constant.
        return switch (q) {
            case SSAA_2X -> Component.translatable("solbelio.quality.ssaa_2x");
            case SSAA_15X -> Component.translatable("solbelio.quality.ssaa_15x");
            case SSAA_125X -> Component.translatable("solbelio.quality.ssaa_125x");
            case NATIVE_AA -> Component.translatable("solbelio.quality.native_aa");
            case MAX_QUALITY -> Component.translatable("solbelio.quality.max_quality");
            case ULTRA_QUALITY -> Component.translatable("solbelio.quality.ultra_quality");
            case QUALITY -> Component.translatable("solbelio.quality.quality");
            case BALANCED -> Component.translatable("solbelio.quality.balanced");
            case PERFORMANCE -> Component.translatable("solbelio.quality.performance");
            case ULTRA_PERFORMANCE -> Component.translatable("solbelio.quality.ultra_performance");
            case DYNAMIC -> Component.literal("Dynamic");
            case CUSTOM -> Component.literal("Custom");
        };
    }

    /** Plain text name for any quality value. */
    public static String qualityName(SolbelioConfig.Quality q) {
        // Plain-string twin of qualityLabel with no translation; each Quality constant needs a
        // case here as well.
        return switch (q) {
            case SSAA_2X -> "SSAA 2×";
            case SSAA_15X -> "SSAA 1.5×";
            case SSAA_125X -> "SSAA 1.25×";
            case NATIVE_AA -> "Native (no upscale)";
            case MAX_QUALITY -> "Max Quality";
            case ULTRA_QUALITY -> "Ultra Quality";
            case QUALITY -> "Quality";
            case BALANCED -> "Balanced";
            case PERFORMANCE -> "Performance";
            case ULTRA_PERFORMANCE -> "Ultra Performance";
            case DYNAMIC -> "Dynamic";
            case CUSTOM -> "Custom";
        };
    }

    public static String frameGenLabel(SolbelioConfig.FrameGen fg) {
        // OFF is checked first; any other value shows generatedFrames() with an ASCII x, unlike
        // the × used by the frame generation slider.
        return fg == SolbelioConfig.FrameGen.OFF ? "Off" : (fg.generatedFrames() + "x");
    }

    public static String presetLabel(SolbelioConfig.Preset p) {
        // Exhaustive switch over Preset; a new preset needs a label here.
        return switch (p) {
            case MAX_FPS -> "Max FPS";
            case PERFORMANCE_PRESET -> "Performance";
            case BALANCED_PRESET -> "Balanced";
            case QUALITY_PRESET -> "Quality";
            case CUSTOM_PRESET -> "Custom";
        };
    }

    public static String modeLabel(SolbelioConfig.UpscaleMode m) {
        // Covers every UpscaleMode, including those not in BUILTIN_UPSCALERS; COMMUNITY gets only
        // a generic word, and upscalerLabel swaps in the registered name.
        return switch (m) {
            case OFF -> "Off";
            case NEAREST -> "XS1";
            case BILINEAR -> "Bilinear (Fast)";
            case BICUBIC -> "Bicubic (Sharp)";
            case NIS_STYLE -> "NIS";
            case FSR1 -> "FSR 1 (Fast)";
            case FSR3 -> "FSR 3 (Temporal + FG)";
            case XAIS1 -> "XAIS 1 (Quality)";
            case XAIS2_ULTRA -> "XAIS 2";
            case XESS -> "XeSS";
            case DLAA -> "DLAA (Native AA)";
            case SHARPEN -> "Sharpen Only";
            case COMMUNITY -> "Community";
        };
    }

    /**
     * The order added here is both the picker order and the index order that advanceUpscaler
     * relies on: OFF is index 0 and XESS index 6.
     */
    private static List<SolbelioConfig.UpscaleMode> buildUpscalerList() {
        List<SolbelioConfig.UpscaleMode> l = new ArrayList<>();
        l.add(SolbelioConfig.UpscaleMode.OFF);
        l.add(SolbelioConfig.UpscaleMode.NEAREST);
        l.add(SolbelioConfig.UpscaleMode.BILINEAR);
        l.add(SolbelioConfig.UpscaleMode.BICUBIC);
        l.add(SolbelioConfig.UpscaleMode.FSR3);
        l.add(SolbelioConfig.UpscaleMode.XAIS2_ULTRA);
        l.add(SolbelioConfig.UpscaleMode.XESS);
        // List.copyOf yields an unmodifiable list, so the shared constant cannot be changed at run
        // time.
        return List.copyOf(l); // built-ins only
    }

    /** Display label for the current upscaler, including registered community upscalers. */
    public static String upscalerLabel(SolbelioConfig cfg) {
        // Only COMMUNITY needs a registry lookup; every other mode goes straight to modeLabel.
        if (cfg.mode == SolbelioConfig.UpscaleMode.COMMUNITY) {
            // Looks up the stored communityId; a null result means no registered upscaler has that
            // id.
            CommunityUpscaler cu = SolbelioUpscalerRegistry.get(cfg.communityId);
            // An id that is not registered falls back to the generic label instead of failing.
            return cu != null ? cu.name : "Community";
        }
        return modeLabel(cfg.mode);
    }

    /** Steps the upscaler by {@code dir} through the built-ins followed by the
     *  registered community upscalers, wrapping around. A mode that isn't in
     *  the list counts as the first entry. */
    public static void advanceUpscaler(SolbelioConfig cfg, int dir) {
        // Reads the registry on each call, so upscalers registered later join the cycle without a
        // restart.
        List<CommunityUpscaler> community = SolbelioUpscalerRegistry.all();
        int builtinCount = BUILTIN_UPSCALERS.size();
        // Built-ins come first, then community entries; with the seven built-ins total is at least
        // 7, so the modulo below never divides by zero.
        int total = builtinCount + community.size();
        int idx = 0;
        // If the stored communityId matches no registered upscaler, the loop finds nothing and idx
        // stays 0, the OFF slot.
        if (cfg.mode == SolbelioConfig.UpscaleMode.COMMUNITY) {
            for (int i = 0; i < community.size(); i++) {
                if (community.get(i).id.equals(cfg.communityId)) { idx = builtinCount + i; break; }
            }
        } else {
            // indexOf returns -1 for enum modes kept out of the list, such as FSR1 or SHARPEN.
            int bi = BUILTIN_UPSCALERS.indexOf(cfg.mode);
            idx = bi >= 0 ? bi : 0; // unlisted entry -> start at OFF, step forward
        }
        // Adding total before the second modulo keeps the result non-negative: with total 9, idx 0
        // and dir -1, -1 % 9 is -1, plus 9 is 8, so the step lands on the last community entry.
        idx = ((idx + dir) % total + total) % total;
        // Indices 0..builtinCount-1 map to built-ins; the rest map to community entry idx -
        // builtinCount, e.g. 8 - 7 = 1.
        if (idx < builtinCount) {
            cfg.mode = BUILTIN_UPSCALERS.get(idx);
        } else {
            // communityId is written only on this branch, so stepping to a built-in leaves the
            // previous id stored.
            cfg.mode = SolbelioConfig.UpscaleMode.COMMUNITY;
            cfg.communityId = community.get(idx - builtinCount).id;
        }
        // Marks the preset as custom before saving, as the upscaler control's own callback does.
        cfg.markCustom();
        cfg.save();
    }
}
