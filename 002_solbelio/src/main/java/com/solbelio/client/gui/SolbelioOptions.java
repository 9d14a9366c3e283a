/*
 * Builds the game's option-screen widgets for the Solbelio settings. Each factory takes a
 * SolbelioConfig and returns an OptionInstance whose initial value is read from the config; its
 * change callback writes back to the config and, in all factories but performanceMode, calls
 * save(), so edits are stored at once. Enum-valued options pair a fixed value list with a string
 * codec and a label method that turns each constant into display text. Only the upscaler, quality,
 * sharpness, frame-generation and render-scale options, plus advanceUpscaler, call markCustom()
 * before saving. The helpers at the end step cfg.mode through the built-in upscalers and then the
 * SolbelioUpscalerRegistry entries, keeping communityId in step.
 */
package com.solbelio.client.gui;

import com.solbelio.config.SolbelioConfig;

import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/**
 * "Solbelio" options. Each option reads its initial value from a {@link SolbelioConfig} field and
 * writes it back (and saves) on change.
 */
public final class SolbelioOptions {

    /** Top-of-page header row. */
    public static final Component HEADER = Component.translatable("solbelio.option.header");

    // Codecs for the enum-valued options.
    private static final com.mojang.serialization.Codec<SolbelioConfig.Quality> QUALITY_CODEC =
            com.mojang.serialization.Codec.STRING.xmap(SolbelioConfig.Quality::valueOf, Enum::name);
    /**
     * Each codec writes a constant by its name() and reads it back through valueOf, which throws
     * IllegalArgumentException for any string that matches no constant, so renaming an enum
     * constant changes what these codecs accept.
     */
    private static final com.mojang.serialization.Codec<SolbelioConfig.FrameGen> FRAMEGEN_CODEC =
            com.mojang.serialization.Codec.STRING.xmap(SolbelioConfig.FrameGen::valueOf, Enum::name);
    private static final com.mojang.serialization.Codec<SolbelioConfig.UpscaleMode> MODE_CODEC =
            com.mojang.serialization.Codec.STRING.xmap(SolbelioConfig.UpscaleMode::valueOf, Enum::name);
    private static final com.mojang.serialization.Codec<SolbelioConfig.TargetFps> TARGETFPS_CODEC =
            com.mojang.serialization.Codec.STRING.xmap(SolbelioConfig.TargetFps::valueOf, Enum::name);
    /** Centralised upscaler cycle order: built-ins (shown with friendly labels) first, community appended. */
    public static final List<SolbelioConfig.UpscaleMode> BUILTIN_UPSCALERS = List.of(
            SolbelioConfig.UpscaleMode.NEAREST, SolbelioConfig.UpscaleMode.FSR3, SolbelioConfig.UpscaleMode.XAIS2_ULTRA,
            SolbelioConfig.UpscaleMode.XESS, SolbelioConfig.UpscaleMode.DLSS);

    /**
     * Private constructor: the class only holds static factories, constants and label helpers.
     */
    private SolbelioOptions() {}

    /**
     * Plain toggle: the callback stores the new value and saves without markCustom(), like the
     * other boolean options below.
     */
    public static OptionInstance<Boolean> enabled(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.enabled",
                cfg.enabled, v -> { cfg.enabled = v; cfg.save(); });
    }

    /** Upscaler dropdown over the built-in upscalers; any other current mode starts at NEAREST. */
    public static OptionInstance<SolbelioConfig.UpscaleMode> upscaler(SolbelioConfig cfg) {
        // The dropdown cycles only the five BUILTIN_UPSCALERS. If cfg.mode is anything else, for
        // example OFF, BILINEAR or COMMUNITY, the widget starts on NEAREST; cfg.mode itself is not
        // written here, only by the callback once the user picks a value.
        return new OptionInstance<>("solbelio.option.upscaler", OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(modeLabel(value)),
                new OptionInstance.Enum<>(BUILTIN_UPSCALERS, MODE_CODEC),
                BUILTIN_UPSCALERS.contains(cfg.mode) ? cfg.mode : SolbelioConfig.UpscaleMode.NEAREST,
                v -> { cfg.mode = v; cfg.markCustom(); cfg.save(); });
    }

    public static OptionInstance<SolbelioConfig.Quality> quality(SolbelioConfig cfg) {
        // Values cycle in this list's order, from SSAA_2X down to DYNAMIC. CUSTOM is left out of
        // the cycle, yet cfg.quality may already be CUSTOM because renderScale sets it; it is then
        // the starting value and qualityLabel still has a label for it.
        return new OptionInstance<>("solbelio.option.quality", OptionInstance.noTooltip(),
                (caption, value) -> qualityLabel(value),
                new OptionInstance.Enum<>(List.of(SolbelioConfig.Quality.SSAA_2X, SolbelioConfig.Quality.SSAA_15X,
                        SolbelioConfig.Quality.ULTRA_QUALITY, SolbelioConfig.Quality.QUALITY, SolbelioConfig.Quality.BALANCED,
                        SolbelioConfig.Quality.PERFORMANCE, SolbelioConfig.Quality.ULTRA_PERFORMANCE, SolbelioConfig.Quality.DYNAMIC), QUALITY_CODEC),
                cfg.quality, v -> { cfg.quality = v; cfg.markCustom(); cfg.save(); });
    }

    public static OptionInstance<Double> sharpness(SolbelioConfig cfg) {
        // UnitDouble limits the slider to 0.0–1.0 and the label shows value times 100 rounded, so
        // 0.456 reads as 46%. The double is narrowed to float on write, and the config is marked
        // custom.
        return new OptionInstance<>("solbelio.option.sharpness", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE,
                (double) cfg.sharpness, v -> { cfg.sharpness = v.floatValue(); cfg.markCustom(); cfg.save(); });
    }

    /** Frame generation slider: 0 = Off, otherwise the slider value N is stored as fgFactor N + 1. */
    public static OptionInstance<Integer> frameGeneration(SolbelioConfig cfg) {
        // Worked mapping: fgFactor 3 opens the slider at 2 and shows "2×"; moving it to 0 shows
        // "Off" and stores fgFactor 1; the top position 9 stores fgFactor 10. A stored fgFactor of
        // 0 or below opens at 0 through Math.max.
        return new OptionInstance<>("solbelio.option.frame_generation", OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(value <= 0 ? "Off" : value + "×"),
                new OptionInstance.IntRange(0, 9), Math.max(0, cfg.fgFactor - 1),
                v -> { cfg.fgFactor = Math.max(1, v + 1); cfg.markCustom(); cfg.save(); });
    }

    public static OptionInstance<SolbelioConfig.TargetFps> targetFps(SolbelioConfig cfg) {
        // The label prints the TargetFps constant's numeric value field rather than its name, and
        // unlike the render-shaping options this change does not call markCustom().
        return new OptionInstance<>("solbelio.option.target_fps", OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(Integer.toString(value.value)),
                new OptionInstance.Enum<>(List.of(SolbelioConfig.TargetFps.FPS60, SolbelioConfig.TargetFps.FPS90,
                        SolbelioConfig.TargetFps.FPS120, SolbelioConfig.TargetFps.FPS144), TARGETFPS_CODEC),
                cfg.targetFps, v -> { cfg.targetFps = v; cfg.save(); });
    }

    /**
     * Independent of overlayDetailed; each of the two toggles writes only its own field.
     */
    public static OptionInstance<Boolean> overlay(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.overlay", cfg.showOverlay, v -> { cfg.showOverlay = v; cfg.save(); });
    }

    /** Detailed variant of the overlay. */
    public static OptionInstance<Boolean> overlayDetailed(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.overlay_detailed", cfg.overlayDetailed, v -> { cfg.overlayDetailed = v; cfg.save(); });
    }

    /** Frame-generation engine selector over all {@link SolbelioConfig.FgEngine} values. */
    public static OptionInstance<SolbelioConfig.FgEngine> fgEngine(SolbelioConfig cfg) {
        // The value list comes from FgEngine.values(), so a new constant joins the cycle in
        // declaration order. fgEngineLabel's switch expression has no default, so that constant
        // also needs a case there or the class will not compile.
        return new OptionInstance<>("solbelio.option.fg_engine", OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(fgEngineLabel(value)),
                new OptionInstance.Enum<>(List.of(SolbelioConfig.FgEngine.values()), FGENGINE_CODEC),
                cfg.fgEngine, v -> { cfg.fgEngine = v; cfg.save(); });
    }

    /**
     * Declared after fgEngine() but still set during class initialisation, before any static
     * method can be called from outside, so the factory above sees it assigned.
     */
    private static final com.mojang.serialization.Codec<SolbelioConfig.FgEngine> FGENGINE_CODEC =
            com.mojang.serialization.Codec.STRING.xmap(SolbelioConfig.FgEngine::valueOf, Enum::name);

    /**
     * Maps each engine to a fixed English string used as the cycle button text.
     */
    public static String fgEngineLabel(SolbelioConfig.FgEngine e) {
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

    /** Reprojection quality tier. */
    public static OptionInstance<SolbelioConfig.FgReprojectQuality> reprojectQuality(SolbelioConfig cfg) {
        // Only three tiers, cycled STANDARD, BALANCED, QUALITY; the change saves without
        // markCustom().
        return new OptionInstance<>("solbelio.option.reproject_quality", OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(reprojectQualityLabel(value)),
                new OptionInstance.Enum<>(List.of(SolbelioConfig.FgReprojectQuality.STANDARD, SolbelioConfig.FgReprojectQuality.BALANCED,
                        SolbelioConfig.FgReprojectQuality.QUALITY), REPROJQ_CODEC),
                cfg.reprojectQuality, v -> { cfg.reprojectQuality = v; cfg.save(); });
    }

    /**
     * Same name-based codec shape as the ones at the top of the class.
     */
    private static final com.mojang.serialization.Codec<SolbelioConfig.FgReprojectQuality> REPROJQ_CODEC =
            com.mojang.serialization.Codec.STRING.xmap(SolbelioConfig.FgReprojectQuality::valueOf, Enum::name);

    /**
     * Exhaustive over the three tiers; a new FgReprojectQuality constant needs a case here to
     * compile.
     */
    public static String reprojectQualityLabel(SolbelioConfig.FgReprojectQuality q) {
        return switch (q) {
            case STANDARD -> "Standard";
            case BALANCED -> "Balanced";
            case QUALITY -> "Quality";
        };
    }

    public static OptionInstance<Boolean> frameWarp(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.frame_warp", cfg.frameWarp, v -> { cfg.frameWarp = v; cfg.save(); });
    }

    public static OptionInstance<Boolean> vibrance(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.vibrance", cfg.vibrance, v -> { cfg.vibrance = v; cfg.save(); });
    }

    /** Vibrance strength slider (0-100%). */
    public static OptionInstance<Double> vibranceStrength(SolbelioConfig cfg) {
        // Same 0–100% slider shape as sharpness, but this change saves without markCustom().
        return new OptionInstance<>("solbelio.option.vibrance_strength", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE, (double) cfg.vibranceStrength,
                v -> { cfg.vibranceStrength = v.floatValue(); cfg.save(); });
    }

    /** History strength slider (0-100%). */
    public static OptionInstance<Double> historyStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.history_strength", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE, (double) cfg.historyStrength,
                v -> { cfg.historyStrength = v.floatValue(); cfg.save(); });
    }

    /** Ghost reduction slider (0-100%). */
    public static OptionInstance<Double> ghostReduction(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.ghost_reduction", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE, (double) cfg.ghostReduction,
                v -> { cfg.ghostReduction = v.floatValue(); cfg.save(); });
    }

    /** 1-100 integer slider for custom render percentage; changing it switches quality to CUSTOM. */
    public static OptionInstance<Integer> renderScale(SolbelioConfig cfg) {
        // Starting position is the current effective scale in percent, rounded and clamped to
        // 1–100: 0.667 opens at 67, and any scale that rounds to 0 opens at 1.
        int initial = Math.max(1, Math.min(100, Math.round(cfg.effectiveRenderScale() * 100)));
        // Any move forces quality to CUSTOM and stores the percent as a fraction, e.g. 67 becomes
        // a customRenderScale of 0.67f, so a quality option built afterwards starts from CUSTOM.
        return new OptionInstance<>("solbelio.option.render_scale", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(value + "%")),
                new OptionInstance.IntRange(1, 100, true),
                initial,
                v -> { cfg.quality = SolbelioConfig.Quality.CUSTOM; cfg.customRenderScale = v / 100f; cfg.markCustom(); cfg.save(); });
    }

    public static OptionInstance<Boolean> motionAdaptive(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.motion_adaptive", cfg.motionAdaptive, v -> { cfg.motionAdaptive = v; cfg.save(); });
    }

    /** Performance Mode toggle; applied through {@link SolbelioConfig#setPerformanceMode}. */
    public static OptionInstance<Boolean> performanceMode(SolbelioConfig cfg) {
        // The callback only forwards the value; any saving or side effects are left to
        // setPerformanceMode.
        return OptionInstance.createBoolean("solbelio.option.performance_mode",
                cfg.performanceMode, v -> cfg.setPerformanceMode(v));
    }

    public static OptionInstance<Boolean> lowFpsRescue(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.low_fps_rescue",
                cfg.lowFpsRescue, v -> { cfg.lowFpsRescue = v; cfg.save(); });
    }

    public static OptionInstance<Boolean> staticRefine(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.static_refine",
                cfg.staticRefine, v -> { cfg.staticRefine = v; cfg.save(); });
    }

    /** DLSS model / preset picker. */
    public static OptionInstance<SolbelioConfig.DlssPreset> dlssPreset(SolbelioConfig cfg) {
        // Cycles DEFAULT, TRANSFORMER_K, TRANSFORMER_J, CNN_E in that order, labelled by
        // dlssPresetLabel.
        return new OptionInstance<>("solbelio.option.dlss_preset", OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(dlssPresetLabel(value)),
                new OptionInstance.Enum<>(List.of(SolbelioConfig.DlssPreset.DEFAULT, SolbelioConfig.DlssPreset.TRANSFORMER_K,
                        SolbelioConfig.DlssPreset.TRANSFORMER_J, SolbelioConfig.DlssPreset.CNN_E), DLSS_PRESET_CODEC),
                cfg.dlssPreset, v -> { cfg.dlssPreset = v; cfg.save(); });
    }

    /**
     * Name-based codec declared next to its use and set during class initialisation like the
     * others.
     */
    private static final com.mojang.serialization.Codec<SolbelioConfig.DlssPreset> DLSS_PRESET_CODEC =
            com.mojang.serialization.Codec.STRING.xmap(SolbelioConfig.DlssPreset::valueOf, Enum::name);

    /**
     * Exhaustive switch: each preset constant needs a case here.
     */
    public static String dlssPresetLabel(SolbelioConfig.DlssPreset p) {
        return switch (p) {
            case DEFAULT -> "Default";
            case TRANSFORMER_K -> "Transformer (K)";
            case TRANSFORMER_J -> "Transformer (J)";
            case CNN_E -> "CNN (E)";
        };
    }

    /**
     * Writes only entityMvec; the hand motion-vector toggle further down is saved separately.
     */
    public static OptionInstance<Boolean> entityMvec(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.entity_mvec", cfg.entityMvec, v -> { cfg.entityMvec = v; cfg.save(); });
    }

    /** NVIDIA Reflex latency mode: Off, On or Boost. */
    public static OptionInstance<SolbelioConfig.ReflexMode> reflexMode(SolbelioConfig cfg) {
        // Three-way cycle OFF, ON, BOOST, labelled by reflexLabel.
        return new OptionInstance<>("solbelio.option.reflex", OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(reflexLabel(value)),
                new OptionInstance.Enum<>(List.of(SolbelioConfig.ReflexMode.OFF, SolbelioConfig.ReflexMode.ON,
                        SolbelioConfig.ReflexMode.BOOST), REFLEX_CODEC),
                cfg.reflexMode, v -> { cfg.reflexMode = v; cfg.save(); });
    }

    private static final com.mojang.serialization.Codec<SolbelioConfig.ReflexMode> REFLEX_CODEC =
            com.mojang.serialization.Codec.STRING.xmap(SolbelioConfig.ReflexMode::valueOf, Enum::name);

    public static String reflexLabel(SolbelioConfig.ReflexMode m) {
        return switch (m) {
            case OFF -> "Off";
            case ON -> "On";
            case BOOST -> "Boost";
        };
    }

    public static OptionInstance<Boolean> handMvec(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.hand_mvec", cfg.handMvec, v -> { cfg.handMvec = v; cfg.save(); });
    }

    public static OptionInstance<Boolean> fxaa(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fxaa", cfg.fxaa, v -> { cfg.fxaa = v; cfg.save(); });
    }

    public static OptionInstance<Boolean> rayReconDenoise(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.ray_recon_denoise", cfg.rayReconDenoise, v -> { cfg.rayReconDenoise = v; cfg.save(); });
    }

    public static OptionInstance<Boolean> lowLatency(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.low_latency", cfg.lowLatency, v -> { cfg.lowLatency = v; cfg.save(); });
    }

    public static OptionInstance<Boolean> outputSharpen(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.output_sharpen", cfg.outputSharpen, v -> { cfg.outputSharpen = v; cfg.save(); });
    }

    /** Output-sharpening strength (0-100%). */
    public static OptionInstance<Double> outputSharpenStrength(SolbelioConfig cfg) {
        // Strength paired with the outputSharpen toggle above; each is saved on its own and
        // neither checks the other.
        return new OptionInstance<>("solbelio.option.output_sharpen_strength", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE, (double) cfg.outputSharpenStrength,
                v -> { cfg.outputSharpenStrength = v.floatValue(); cfg.save(); });
    }

    public static OptionInstance<Boolean> fgQuickTurnGuard(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_quick_turn_guard", cfg.fgQuickTurnGuard, v -> { cfg.fgQuickTurnGuard = v; cfg.save(); });
    }

    /** FG Artifact Guard strength (0-100%). */
    public static OptionInstance<Double> fgArtifactGuard(SolbelioConfig cfg) {
        // Saves without markCustom(); the label rounds like the other unit sliders, so 0.25 shows
        // 25%.
        return new OptionInstance<>("solbelio.option.fg_artifact_guard", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE, (double) cfg.fgArtifactGuard,
                v -> { cfg.fgArtifactGuard = v.floatValue(); cfg.save(); });
    }

    public static OptionInstance<Boolean> fgEdgeFill(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_edge_fill", cfg.fgEdgeFill, v -> { cfg.fgEdgeFill = v; cfg.save(); });
    }

    public static OptionInstance<Boolean> fgRealisticLatency(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_realistic_latency", cfg.fgRealisticLatency, v -> { cfg.fgRealisticLatency = v; cfg.save(); });
    }

    public static OptionInstance<Boolean> fgMotionResolution(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_motion_resolution", cfg.fgMotionResolution, v -> { cfg.fgMotionResolution = v; cfg.save(); });
    }

    /** Spatial reprojection toggle. */
    public static OptionInstance<Boolean> reprojection(SolbelioConfig cfg) {
        // The option key says reprojection but the field written is spatialReproject; the block
        // form does the same store-then-save as the one-line toggles.
        return OptionInstance.createBoolean("solbelio.option.reprojection", cfg.spatialReproject, v -> {
            cfg.spatialReproject = v;
            cfg.save();
        });
    }

    public static OptionInstance<Boolean> motionSharpen(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.motion_sharpen", cfg.motionSharpen, v -> { cfg.motionSharpen = v; cfg.save(); });
    }

    public static OptionInstance<Double> motionSharpenStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.motion_sharpen_strength", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE, (double) cfg.motionSharpenStrength,
                v -> { cfg.motionSharpenStrength = v.floatValue(); cfg.save(); });
    }

    public static OptionInstance<Boolean> fgDenoise(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_denoise", cfg.fgDenoise, v -> { cfg.fgDenoise = v; cfg.save(); });
    }

    /** FG denoise strength (0-100%). */
    public static OptionInstance<Double> fgDenoiseStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.fg_denoise_strength", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE, (double) cfg.fgDenoiseStrength,
                v -> { cfg.fgDenoiseStrength = v.floatValue(); cfg.save(); });
    }

    public static OptionInstance<Boolean> fgClarity(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.fg_clarity", cfg.fgClarity, v -> { cfg.fgClarity = v; cfg.save(); });
    }

    public static OptionInstance<Double> fgClarityStrength(SolbelioConfig cfg) {
        return new OptionInstance<>("solbelio.option.fg_clarity_strength", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE, (double) cfg.fgClarityStrength,
                v -> { cfg.fgClarityStrength = v.floatValue(); cfg.save(); });
    }

    public static OptionInstance<Boolean> framePacing(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.frame_pacing", cfg.framePacing, v -> { cfg.framePacing = v; cfg.save(); });
    }

    public static OptionInstance<Boolean> motionSharpenCamera(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.motion_sharpen_camera", cfg.motionSharpenCamera, v -> { cfg.motionSharpenCamera = v; cfg.save(); });
    }

    /** Black Frame Insertion toggle. */
    public static OptionInstance<Boolean> bfi(SolbelioConfig cfg) {
        return OptionInstance.createBoolean("solbelio.option.bfi", cfg.bfi, v -> { cfg.bfi = v; cfg.save(); });
    }

    /** BFI strength (0-100%). */
    public static OptionInstance<Double> bfiStrength(SolbelioConfig cfg) {
        // Strength slider paired with bfi, stored as float like the other 0–100% sliders.
        return new OptionInstance<>("solbelio.option.bfi_strength", OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
                OptionInstance.UnitDouble.INSTANCE, (double) cfg.bfiStrength,
                v -> { cfg.bfiStrength = v.floatValue(); cfg.save(); });
    }

    /**
     * Returns a Component so the translatable tiers follow the client's language, while DYNAMIC
     * and CUSTOM use fixed literal text.
     */
    private static Component qualityLabel(SolbelioConfig.Quality q) {
        return switch (q) {
            case SSAA_2X -> Component.translatable("solbelio.quality.ssaa_2x");
            case SSAA_15X -> Component.translatable("solbelio.quality.ssaa_15x");
            case ULTRA_QUALITY -> Component.translatable("solbelio.quality.ultra_quality");
            case QUALITY -> Component.translatable("solbelio.quality.quality");
            case BALANCED -> Component.translatable("solbelio.quality.balanced");
            case PERFORMANCE -> Component.translatable("solbelio.quality.performance");
            case ULTRA_PERFORMANCE -> Component.translatable("solbelio.quality.ultra_performance");
            case DYNAMIC -> Component.literal("Dynamic");
            case CUSTOM -> Component.literal("Custom"); // shouldn't appear in cycle but maps for completeness
        };
    }

    /** English display name (Component text is locale-resolved; this stays English). */
    public static String qualityName(SolbelioConfig.Quality q) {
        // Mirrors qualityLabel case for case but returns plain strings, so callers get the same
        // text whatever the client locale.
        return switch (q) {
            case SSAA_2X -> "SSAA 2×";
            case SSAA_15X -> "SSAA 1.5×";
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
        // OFF maps to "Off"; any other value prints generatedFrames() followed by a plain x, so a
        // value generating 2 frames reads "2x".
        return fg == SolbelioConfig.FrameGen.OFF ? "Off" : fg.generatedFrames() + "x";
    }

    public static String modeLabel(SolbelioConfig.UpscaleMode m) {
        // Covers every UpscaleMode, including modes outside BUILTIN_UPSCALERS; COMMUNITY only gets
        // a generic label here, and upscalerLabel swaps in the registered name.
        return switch (m) {
            case OFF -> "Off";
            case NEAREST -> "XS1 (Recommended)";
            case BILINEAR -> "Bilinear (Fast)";
            case BICUBIC -> "Bicubic (Sharp)";
            case NIS_STYLE -> "NIS";
            case FSR1 -> "FSR 1 (Fast)";
            case FSR3 -> "FSR 3 (Temporal + FG)";
            case XAIS1 -> "XAIS 1 (Quality)";
            case XAIS2_ULTRA -> "XAIS 2";
            case XESS -> "XeSS";
            case DLSS -> "DLSS (RTX)";
            case DLAA -> "DLAA (Native AA)";
            case SHARPEN -> "Sharpen Only";
            case COMMUNITY -> "Community";
        };
    }

    // ---- Upscaler dropdown helpers ----

    /** Label of the currently selected upscaler (builtin or community name). */
    public static String upscalerLabel(SolbelioConfig cfg) {
        // For a community selection the name comes from the registry by communityId; if nothing is
        // registered under that id, the generic "Community" text is shown.
        if (cfg.mode == SolbelioConfig.UpscaleMode.COMMUNITY) {
            com.solbelio.client.upscaler.CommunityUpscaler cu = com.solbelio.client.upscaler.SolbelioUpscalerRegistry.get(cfg.communityId);
            return cu != null ? cu.name : "Community";
        }
        // Any built-in mode, in or out of the dropdown list, falls through to modeLabel.
        return modeLabel(cfg.mode);
    }

    /** Step the upscaler dropdown by dir (+1 next / -1 prev) through builtins + community, marking Custom and saving. */
    public static void advanceUpscaler(SolbelioConfig cfg, int dir) {
        // The community list is read fresh on each call, so the cycle follows the registry's
        // current contents and order.
        List<com.solbelio.client.upscaler.CommunityUpscaler> community =
                com.solbelio.client.upscaler.SolbelioUpscalerRegistry.all();
        int builtinCount = BUILTIN_UPSCALERS.size();
        // Positions 0 to builtinCount-1 are built-ins and the rest are community entries in
        // registry order; total is at least 5, so the modulo below never divides by zero.
        int total = builtinCount + community.size();
        int idx;
        // A community selection is found by id; if that id is no longer registered, idx stays 0
        // and the step proceeds as if NEAREST were selected.
        if (cfg.mode == SolbelioConfig.UpscaleMode.COMMUNITY) {
            idx = 0;
            for (int i = 0; i < community.size(); i++) {
                if (community.get(i).id.equals(cfg.communityId)) { idx = builtinCount + i; break; }
            }
        } else {
            // OFF is treated as NEAREST, so stepping forward from OFF lands on FSR3, the second
            // entry.
            SolbelioConfig.UpscaleMode cur = cfg.mode == SolbelioConfig.UpscaleMode.OFF
                    ? SolbelioConfig.UpscaleMode.NEAREST : cfg.mode;
            int bi = BUILTIN_UPSCALERS.indexOf(cur);
            // Built-ins outside the dropdown list, such as BILINEAR, also start from index 0.
            idx = bi >= 0 ? bi : 0;
        }
        // Adding total before the second modulo keeps backward steps non-negative: with 5
        // built-ins and 2 community entries, idx 0 and dir -1 gives ((-1 % 7) + 7) % 7 = 6, the
        // last community entry, while idx 6 and dir +1 wraps to 0, NEAREST.
        idx = ((idx + dir) % total + total) % total;
        // A built-in pick leaves communityId untouched; only a community pick overwrites it.
        if (idx < builtinCount) {
            cfg.mode = BUILTIN_UPSCALERS.get(idx);
        } else {
            cfg.mode = SolbelioConfig.UpscaleMode.COMMUNITY;
            cfg.communityId = community.get(idx - builtinCount).id;
        }
        // Every step marks the config custom and saves, as the upscaler OptionInstance callback
        // does.
        cfg.markCustom();
        cfg.save();
    }
}
